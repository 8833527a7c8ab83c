/*
 * Shows the conversation fragment and refreshes it whenever a "ReloadActivity" broadcast arrives
 * while the screen is in front.
 */
package com.ralnoro.app;

import android.support.v4.app.Fragment;

import com.ralnoro.app.conversation.ConversationFragment;

public class ConversationActivity extends FragmentHostActivity {

    public ConversationActivity() {
        super("ReloadActivity");
    }

    @Override
    protected Fragment createFragment() {
        return new ConversationFragment();
    }

    @Override
    protected void onReload() {
        ((ConversationFragment) getFragment()).refresh();
    }
}
