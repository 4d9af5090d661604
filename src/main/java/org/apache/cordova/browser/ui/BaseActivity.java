/*
 * Tracks in onTop whether the activity is resumed. The flag is set before the framework's onResume
 * runs and cleared before its onPause, so code running inside super.onResume already sees isOnTop
 * as true.
 */
package org.apache.cordova.browser.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that knows whether it is the one on top (between onResume and onPause).
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean onTop;

    public boolean isOnTop() {
        return onTop;
    }

    @Override
    protected void onResume() {
        onTop = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        onTop = false;
        super.onPause();
    }
}
