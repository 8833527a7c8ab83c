/*
 * Tests of the sign-up form. A helper fills in the form and submits it. A valid sign-up must open
 * HomeActivity on a cleared task and store the chosen gender and age. A taken username must
 * surface the server's error text in a SweetAlertDialog. An age outside 13 to 99 must be refused
 * with a dialog before any backend call.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * The gender is chosen by clicking the radio view with the given id; the helper returns right
     * after submitting, without waiting for the backend.
     */
    private static SignUpActivity signUp(String username, int genderId, String age) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_login)).setText(username);
        ((EditText) activity.findViewById(R.id.input_password)).setText("secret");
        activity.findViewById(genderId).performClick();
        ((EditText) activity.findViewById(R.id.input_age)).setText(age);
        activity.findViewById(R.id.btnSignUp).performClick();
        return activity;
    }

    /**
     * Casts the latest dialog, so it throws if that dialog is not a SweetAlertDialog or none has
     * been shown.
     */
    private static String dialogText() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
    }

    @Test
    public void signUpSavesGenderAndAgeAndOpensHome() throws Exception {
        // The random 8-character suffix keeps the username unique when the backend already holds
        // users from earlier runs.
        String username = "newbie" + UUID.randomUUID().toString().substring(0, 8);
        final SignUpActivity activity = signUp(username, R.id.gender_woman, "31");
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the sign-up screen is not left on
        // the back stack under home.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        JSONArray users = Backend.find("_User", "{\"username\":\"" + username + "\"}");
        assertEquals(1, users.length());
        // The woman choice is stored as gender 2, and the age text "31" as the number 31.
        assertEquals(2, users.getJSONObject(0).getInt("gender"));
        assertEquals(31, users.getJSONObject(0).getInt("age"));
    }

    @Test
    public void takenUsernameShowsTheServersMessage() throws Exception {
        String taken = Backend.newUser("taken", 1, 20).getUsername();
        // The user is logged out right after creation, so the sign-up runs with no session.
        ParseUser.logOut();

        signUp(taken, R.id.gender_man, "20");
        // The type and null checks come first, so dialogText's cast and contains() are only
        // reached once the server's error dialog is up.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && dialogText() != null && dialogText().contains("already exists"));
    }

    @Test
    public void ageOutsideTheFilterRangeIsRefusedLocally() {
        signUp("youngster", R.id.gender_man, "12");
        // Asserted with no wait: 12 is below 13, so the refusal dialog must appear synchronously
        // on the click.
        assertEquals("Your age must be between 13 and 99!", dialogText());
    }
}
