/*
 * Robolectric tests that send a shot through CameraActivity, then read back through Backend what
 * was stored for the sender: conversations, messages and pushes. Each test creates users with
 * Backend.newUser and writes a gender and age filter into shared preferences. It then starts the
 * camera screen and waits until the screen finishes or shows an error dialog. The filter values
 * select which of the created users receive the shot. ParseReset runs after every test so Parse
 * state does not carry into the next one.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseReset;
import com.parse.ParseUser;
import com.ralnoro.app.Camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test filters on ages that no other test's users have.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Runs after every test so one test's logged-in user and client setup do not leak into the
     * next.
     */
    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Writes the receiver filter before the shot is sent; commit writes synchronously, so the
     * values are stored before the activity is started.
     */
    private static void filter(int gender, int minAge, int maxAge) {
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("shotouspref", 0).edit();
        prefs.putInt("filter_gender", gender).putInt("filter_age_min", minAge).putInt("filter_age_max", maxAge).commit();
    }

    /**
     * The send completes after this returns, so callers poll isFinishing or the latest dialog
     * instead of asserting at once.
     */
    private static CameraActivity sendShot() throws Exception {
        return Backend.startWithCamera(CameraActivity.class, null);
    }

    /**
     * Matches rows by their from pointer, so both the per-receiver conversations and the group
     * conversation of the sender are returned.
     */
    private static JSONArray conversationsFrom(ParseUser user) throws Exception {
        return Backend.find("Conversation", "{\"from\":" + Backend.pointer("_User", user.getObjectId()) + "}");
    }

    /**
     * Only ann and bea match gender 2 and ages 61 to 62, since carl has gender 1. Three
     * conversations are therefore expected: one per receiver with a to field, and one group row
     * without to.
     */
    @Test
    public void severalMatchesGetAGroupAndTheirOwnConversations() throws Exception {
        final ParseUser ann = Backend.newUser("ann", 2, 61);
        final ParseUser bea = Backend.newUser("bea", 2, 62);
        Backend.newUser("carl", 1, 62);
        final ParseUser sender = Backend.newUser("sam", 1, 40);
        filter(2, 61, 62);

        final CameraActivity activity = sendShot();
        Backend.waitFor(activity::isFinishing);

        JSONArray conversations = conversationsFrom(sender);
        assertEquals(3, conversations.length());
        // The group row can come after the per-receiver rows, so a first pass finds its objectId
        // and the second pass checks the links against it.
        String groupId = null, receivers = null;
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            assertTrue(conversation.getBoolean("lastMessageShot"));
            assertFalse(conversation.getBoolean("lastMessageSeen"));
            assertEquals(1, conversation.getInt("nbMessages"));
            assertFalse(conversation.has("unlocked"));
            if (!conversation.has("to")) {
                groupId = conversation.getString("objectId");
                receivers = conversation.getString("globalReceivers");
                // The order of names inside globalReceivers is not fixed, so both orders are
                // accepted.
                assertTrue(receivers.equals(ann.getUsername() + ", " + bea.getUsername())
                        || receivers.equals(bea.getUsername() + ", " + ann.getUsername()));
            }
        }
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            if (conversation.has("to")) {
                assertTrue(conversation.getBoolean("hasGlobalConv"));
                assertEquals(groupId, conversation.getJSONObject("globalConv").getString("objectId"));
            }
        }
        // Two messages are expected for three conversations, matching the number of receivers
        // rather than the number of conversation rows.
        JSONArray messages = Backend.find("Message", "{\"author\":" + Backend.pointer("_User", sender.getObjectId()) + "}");
        assertEquals(2, messages.length());
        assertTrue(messages.getJSONObject(0).getBoolean("isShot"));
        assertTrue(messages.getJSONObject(0).getString("fileUrl").startsWith("http://localhost:1337/parse/files/"));
        // Pushes land after the activity finishes, so their counts are polled; query exceptions
        // are rethrown unchecked as AssertionError to fail the test.
        Backend.waitFor(() -> {
            try {
                return Backend.pushesTo(ann.getObjectId()) == 1 && Backend.pushesTo(bea.getObjectId()) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // On the sender's home screen the table holds one row, and its second child shows the same
        // text as the stored globalReceivers.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TableLayout table = (TableLayout) home.findViewById(R.id.convTable);
        Backend.waitFor(() -> table.getChildCount() == 1);
        ViewGroup row = (ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
        assertEquals(receivers, ((TextView) row.getChildAt(1)).getText().toString());
    }

    /**
     * Filter gender 0 still matches dan, whose gender is 1. A single match yields one conversation
     * whose to points at him and which has no hasGlobalConv field.
     */
    @Test
    public void oneMatchGetsAPlainConversation() throws Exception {
        ParseUser dan = Backend.newUser("dan", 1, 65);
        ParseUser sender = Backend.newUser("sue", 2, 40);
        filter(0, 65, 65);

        final CameraActivity activity = sendShot();
        Backend.waitFor(activity::isFinishing);

        JSONArray conversations = conversationsFrom(sender);
        assertEquals(1, conversations.length());
        assertEquals(dan.getObjectId(), conversations.getJSONObject(0).getJSONObject("to").getString("objectId"));
        assertFalse(conversations.getJSONObject(0).has("hasGlobalConv"));
    }

    /**
     * No user is aged 69, so nothing matches. The test waits for an error-type SweetAlert dialog,
     * then checks that no conversation was saved for the sender.
     */
    @Test
    public void noMatchShowsTheErrorAndSavesNothing() throws Exception {
        ParseUser sender = Backend.newUser("tom", 1, 40);
        filter(0, 69, 69);

        final CameraActivity activity = sendShot();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("No receiver available for the moment. Please try again later!",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals(0, conversationsFrom(sender).length());
    }
}
