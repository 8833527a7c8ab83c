/*
 * Shows the home fragment and reloads it on either of two broadcast actions, received only while
 * the screen is resumed.
 */
package com.ralnoro.app;

import android.support.v4.app.Fragment;

import com.ralnoro.app.conversation.HomeFragment;

public class HomeActivity extends FragmentHostActivity {

    public HomeActivity() {
        super("ReloadActivity", "com.ralnoro.app.HomeActivity");
    }

    @Override
    protected Fragment createFragment() {
        return new HomeFragment();
    }

    @Override
    protected void onReload() {
        ((HomeFragment) getFragment()).reload();
    }
}
