/*
 * Shows the landing fragment full screen and listens to no reload broadcasts.
 */
package com.ralnoro.app;

import android.support.v4.app.Fragment;

import com.ralnoro.app.conversation.LandingFragment;

public class MainActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new LandingFragment();
    }
}
