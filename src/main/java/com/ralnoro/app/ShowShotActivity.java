/*
 * Shows the shot display fragment full screen and listens to no reload broadcasts.
 */
package com.ralnoro.app;

import android.support.v4.app.Fragment;

import com.ralnoro.app.conversation.ShowShotFragment;

public class ShowShotActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ShowShotFragment();
    }
}
