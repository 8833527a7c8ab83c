/*
 * Robolectric tests of the entry screens: MainActivity on first launch and with a stored web mode,
 * and the LoginActivity form. For the form they cover the local length checks and the server
 * sign-in. Sign-in tests create a user through Backend, log it out, then call signIn, which fills
 * both fields and clicks the button. Results are read from the next started intent, the latest
 * SweetAlert dialog or Backend queries. Configuration goes through ConfigPrefs, and ParseReset
 * runs after each test.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.ralnoro.app.utils.ConfigPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndLoginTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Casts without checking, so it throws ClassCastException when the latest dialog is not a
     * SweetAlertDialog; the polling caller checks instanceof first.
     */
    private static String dialogText() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
    }

    /**
     * setup drives the activity to resumed, so its views exist before they are filled and clicked;
     * the activity is returned so callers can inspect what it started.
     */
    private static LoginActivity signIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_login)).setText(username);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btnSignIn).performClick();
        return activity;
    }

    @Test
    public void signInOpensHomeAndLinksTheInstallation() throws Exception {
        String username = Backend.newUser("login", 1, 30).getUsername();
        // The id is read while newUser's account is still current, because after logOut
        // getCurrentUser is null, as the wrong-password test asserts.
        String userId = ParseUser.getCurrentUser().getObjectId();
        ParseUser.logOut();

        final LoginActivity activity = signIn(username, "secret");
        // Sign-in answers asynchronously, so the test waits until some activity has been started
        // before taking it.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home must replace the whole task: exactly these two flags and no others are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The installation is linked to the user after sign-in completes, so the test polls for
        // exactly one _Installation row that carries both this installationId and the user
        // pointer.
        Backend.waitFor(() -> {
            try {
                return Backend.find("_Installation", "{\"installationId\":\"" + installationId
                        + "\",\"user\":" + Backend.pointer("_User", userId) + "}").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void wrongPasswordAndShortUsernameShowTheirMessages() throws Exception {
        String username = Backend.newUser("wrong", 2, 25).getUsername();
        ParseUser.logOut();

        // A wrong password is rejected by the server, so its message is awaited, and afterwards no
        // user is logged in.
        signIn(username, "not-the-password");
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && "Wrong username or password!".equals(dialogText()));
        assertNull(ParseUser.getCurrentUser());

        // The check is local: the message is there before any answer could come back.
        signIn("abc", "secret");
        assertEquals("Username must be greater than 4 characters!", dialogText());
        // Username "abcd" passes the username check, so only the password message appears for it.
        signIn("abcd", "abc");
        assertEquals("Password must be greater than 4 characters!", dialogText());
    }

    @Test
    public void firstLaunchStoresTheConfigServersAnswer() {
        // The config answer arrives asynchronously, so the test waits until a login mode is
        // stored. In native mode nothing is started on its own, and only the sign-in button opens
        // LoginActivity.
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> ConfigPrefs.hasLoginMode(activity));

        assertTrue(ConfigPrefs.isNativeLoginMode(activity));
        assertEquals("http://localhost:1337/site/", ConfigPrefs.getSiteUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedWebModeOpensTheSite() {
        // With web mode stored in advance, MainActivity starts WebViewActivity during setup with
        // the site URL and backBtnDisabled set to true; the sign-in button opens the same screen
        // again.
        ConfigPrefs.saveNativeLoginMode(RuntimeEnvironment.getApplication(), false);
        ConfigPrefs.saveSiteUrl(RuntimeEnvironment.getApplication(), "http://localhost:1337/site/");

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:1337/site/", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("backBtnDisabled", false));

        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The web screen is built from the captured intent. With back disabled, onBackPressed does
        // not finish it, and the WebView, the first child of the content view, still shows the
        // site URL.
        WebViewActivity site = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        site.onBackPressed();
        assertFalse(site.isFinishing());
        assertEquals("http://localhost:1337/site/",
                shadowOf((WebView) ((ViewGroup) site.findViewById(android.R.id.content)).getChildAt(0))
                        .getLastLoadedUrl());
    }
}
