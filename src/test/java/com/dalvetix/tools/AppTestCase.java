/*
 * Base class for the Robolectric tests. setUpPhone turns on the Bluetooth LE feature and adapter
 * and grants both location permissions before each test. start records every activity controller
 * it sets up, so tearDownApp can destroy them afterwards. tearDownApp then runs pending looper
 * tasks, resets the ServiceHost shadow and closes and clears the static SQLiteManager through
 * reflection. It also gives each TabMain constant a new fragment of the same class, so no state
 * carries into the next test.
 */
package com.dalvetix.tools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.constant.TabMain;
import com.dalvetix.tools.helper.SQLiteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import com.dalvetix.device.ServiceHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests: a phone with Bluetooth LE switched on and location granted, the app started
 * as its manifest says, and every activity destroyed afterwards; the process-wide tab fragments
 * and SQLiteManager are made anew, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public abstract class AppTestCase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDownApp() throws Exception {
        // Destroys the newest activity first and skips any that a test already destroyed itself,
        // as BeaconActivityTest does.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Lets tasks posted during destruction run before the services and the database are reset.
        idle();
        ServiceHost.reset();
        Field instance = SQLiteManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Closed before being cleared, so the next test's SQLiteManager opens a new connection.
        if (instance.get(null) != null) ((SQLiteManager) instance.get(null)).close();
        instance.set(null, null);
        Field fragment = TabMain.class.getDeclaredField("fragment");
        fragment.setAccessible(true);
        // Replaces each tab's fragment with a new instance of its current class through its
        // no-argument constructor, so fragments tied to destroyed activities are not reused.
        for (TabMain tab : TabMain.values()) fragment.set(tab, tab.getFragment().getClass().newInstance());
    }

    protected <T extends Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        // setup drives the activity through create, start, post-create, resume and visible; idling
        // afterwards runs what those steps posted.
        controller.setup();
        idle();
        return controller.get();
    }

    protected MainActivity startMain() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /** Starts the activity that the last startActivity call asked for. */
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity is opened
        // at most once.
        return start(Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the main looper clock by the given milliseconds and runs every task that falls
        // due; BeaconTestCase uses 1000 for each advertising round.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static CharSequence subtitle(AppCompatActivity activity) {
        return activity.getSupportActionBar().getSubtitle();
    }

    protected static CharSequence title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }
}
