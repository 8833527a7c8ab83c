/*
 * Shows the sign-up fragment full screen and listens to no reload broadcasts.
 */
package com.ralnoro.app;

import android.support.v4.app.Fragment;

import com.ralnoro.app.conversation.SignUpFragment;

public class SignUpActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SignUpFragment();
    }
}
