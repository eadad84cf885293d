/*
 * Hosts the app's tabbed screens under a bottom navigation bar. Each selection swaps the TabMain
 * fragment for that tab into the container and retitles the toolbar. setTitle and setSubtitle, the
 * ActionBarListener methods, forward to the support action bar once onCreate has stored it.
 * onStart warns when Bluetooth Low Energy is unavailable, onResume runs the system requirement
 * check, and Back from any other tab returns to the locate tab.
 */
package com.dalvetix.tools.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.dalvetix.tools.R;
import com.dalvetix.tools.callback.ActionBarListener;
import com.dalvetix.tools.constant.TabMain;
import com.dalvetix.tools.helper.BottomNavigationViewHelper;
import com.eyro.dalvetix.SystemRequirementChecker;
import com.eyro.dalvetix.SystemRequirementManager;

public class MainActivity extends BaseActivity implements ActionBarListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private BottomNavigationView navigation;
    private ActionBar actionBar;
    /**
     * The menu item id is mapped to a TabMain index, which gives the fragment and the title. The
     * title is also used as the fragment's tag, and the subtitle is cleared. The first selection
     * adds to the empty container and later ones replace. executePendingTransactions applies the
     * commit immediately rather than later, and returning true marks the item as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = item -> {
        int index = TabMain.getIndex(item.getItemId());
        TabMain tabMain = TabMain.values()[index];
        Fragment fragment = tabMain.getFragment();
        fragment.setUserVisibleHint(true);
        String title = getString(tabMain.getResTitle());
        setTitle(title);
        setSubtitle(null);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            transaction.add(R.id.container, fragment, title);
        } else {
            transaction.replace(R.id.container, fragment, title);
        }
        transaction.commit();

        getSupportFragmentManager().executePendingTransactions();

        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        navigation = findViewById(R.id.navigation);
        BottomNavigationViewHelper.removeShiftMode(navigation);
        // The listener is attached before the default-tab click below, so the first page is loaded
        // through the same path as any other tab.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // set default page
        navigation.findViewById(R.id.tab_locate).performClick();
    }

    @Override
    public void onBackPressed() {
        // Back from any tab other than the first menu item simulates a click on the locate tab;
        // only from the first tab does it leave the activity.
        if (!navigation.getMenu().getItem(0).isChecked()) {
            navigation.findViewById(R.id.tab_locate).performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the requirement check repeats each time the screen returns
        // to the foreground.
        SystemRequirementManager.checkAllRequirementUsingDefaultDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start. "IT'S OKAY" only dismisses the dialog, while "EXIT APP"
        // finishes the activity.
        if (!SystemRequirementChecker.isBluetoothLeAvailable(this)) {
            new AlertDialog.Builder(this).setMessage("Your device does not have Bluetooth Low Energy")
                    .setNegativeButton("IT'S OKAY", null)
                    .setPositiveButton("EXIT APP", (dialog, which) -> finish()).show();
        }
    }

    @Override
    public void setTitle(@Nullable String title) {
        // actionBar is null until onCreate stores it, so title and subtitle calls made earlier are
        // ignored.
        if (actionBar != null) actionBar.setTitle(title);
    }

    @Override
    public void setSubtitle(@Nullable String subtitle) {
        if (actionBar != null) actionBar.setSubtitle(subtitle);
    }
}
