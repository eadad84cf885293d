/*
 * Arranges the device before launch: the Bluetooth LE feature, an enabled adapter and both
 * location permissions. The launcher activity is then resolved from the manifest's launch intent,
 * so the activity class is never named here. ServiceHost is installed as a shadow for services.
 * Three one-second rounds of advertising run before the toolbar text is read. The window is then
 * drawn, natively, at the size the qualifiers set.
 */
package com.dalvetix.tools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalvetix.device.BeaconAdvertiser;
import com.dalvetix.device.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;

/**
 * The start example (README): does the host's part and no more. It starts the app from the
 * manifest's launcher intent on a phone with Bluetooth LE on and location granted, lets two
 * stand-in iBeacons advertise, prints the toolbar's title and subtitle and writes a screenshot of
 * the window to target/start.png. Run with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ServiceHost.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so its setup() already finds Bluetooth LE present, the
        // adapter on and location granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the component's class and narrows it to Activity; asSubclass throws
        // ClassCastException for any other class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the window has a laid-out
        // decor view to draw.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        // Each round advertises both beacons once, then runs the main looper one second ahead:
        // three seconds in all.
        for (int second = 0; second < 3; second++) {
            // The first beacon's UUID comes from the app's dalvetix_uuid string resource.
            BeaconAdvertiser.advertise("C0:00:00:00:00:01", UUID.fromString(app.getString(R.string.dalvetix_uuid)), 1, 10, -59, -62);
            BeaconAdvertiser.advertise("C0:00:00:00:00:02", UUID.fromString("8B0C7E21-3D5A-4F6B-9E1C-2A7D4B6F0C35"), 7, 3, -59, -75);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());

        View decor = activity.getWindow().getDecorView();
        // The w360dp-h640dp-xhdpi qualifiers give a screen of 360 by 640 dp at xhdpi's factor of
        // 2, that is 720 by 1280 pixels, and NATIVE graphics mode draws real pixels into the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory is missing; try-with-resources closes the
        // stream. PNG is lossless, so the quality of 100 is ignored.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
