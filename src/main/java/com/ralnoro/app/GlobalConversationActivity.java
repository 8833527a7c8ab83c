/*
 * Shows the group conversation fragment and reloads it on each "ReloadActivity" broadcast received
 * while the screen is resumed.
 */
package com.ralnoro.app;

import android.support.v4.app.Fragment;

import com.ralnoro.app.conversation.GlobalConversationFragment;

public class GlobalConversationActivity extends FragmentHostActivity {

    public GlobalConversationActivity() {
        super("ReloadActivity");
    }

    @Override
    protected Fragment createFragment() {
        return new GlobalConversationFragment();
    }

    @Override
    protected void onReload() {
        ((GlobalConversationFragment) getFragment()).reload();
    }
}
