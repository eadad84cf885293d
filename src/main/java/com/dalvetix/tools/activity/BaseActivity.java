/*
 * Plays a slide-left transition whenever a screen is opened and a slide-right transition whenever
 * one is closed.
 */
package com.dalvetix.tools.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.dalvetix.tools.R;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
    }

    public void startActivityAndFinishThis(Intent intent) {
        startActivity(intent);
        // Calling super.finish skips the overridden finish, so only the slide-left transition
        // plays.
        super.finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }
}
