/*
 * Base activity that puts one fragment in the content area and, while resumed, calls onReload for
 * chosen broadcast actions. Subclasses pass the actions to the constructor and build the fragment
 * in createFragment. They override onReload to reach the fragment through getFragment.
 */
package com.ralnoro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows one fragment as the whole screen. While the screen is shown, the broadcasts named in the
 * constructor call onReload.
 */
public abstract class FragmentHostActivity extends FragmentActivity {

    /**
     * Empty when a subclass passes none; in that case no receiver is ever registered.
     */
    private final String[] reloadActions;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReload();
        }
    };

    protected FragmentHostActivity(String... reloadActions) {
        this.reloadActions = reloadActions;
    }

    protected abstract Fragment createFragment();

    protected void onReload() {
    }

    protected Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the fragment itself, so a new one is
        // added only when none is present; adding it again would stack two.
        if (getFragment() == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, createFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers only when there are actions, so that onPause unregisters only what was
        // registered; unregistering a receiver that was never registered throws.
        if (reloadActions.length > 0) {
            IntentFilter filter = new IntentFilter();
            for (String action : reloadActions)
                filter.addAction(action);
            // Registered here and removed in onPause, so reloads reach the screen only while it is
            // in front.
            registerReceiver(reloadReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        if (reloadActions.length > 0)
            unregisterReceiver(reloadReceiver);
        super.onPause();
    }
}
