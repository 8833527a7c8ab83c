/*
 * End-to-end test of replying to a received shot. A shot is sent to rita and she opens the
 * conversation; once its reply button shows, clicking it must start CameraReplyActivity with the
 * same convId. That camera screen runs until it finishes itself. The stored conversation must then
 * be unlocked, with two messages and rita as last author. After a pause and resume, her list shows
 * both messages, one push reaches sid, and sid's own view of the conversation shows its bottom
 * layout.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.ralnoro.app.Camera.CameraReplyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    @Test
    public void replyingWithAShotUnlocksTheConversation() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 50);
        final ParseUser sid = Backend.newUser("sid", 1, 50);
        ParseObject conversation = Backend.shotTo(rita);
        Backend.logIn(rita);
        // Camera and storage permissions are granted on the application before any screen is
        // built, so later permission checks see them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent open = new Intent().putExtra("convId", conversation.getObjectId());
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        final ConversationActivity screen = controller.get();
        // The reply button only turns visible once the conversation has loaded, which happens
        // asynchronously, so the test polls rather than asserting at once.
        Backend.waitFor(() -> screen.findViewById(R.id.reply_btn).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.reply_btn).performClick();
        // getNextStartedActivity takes the intent recorded by the click off the started-activities
        // queue.
        Intent reply = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(conversation.getObjectId(), reply.getStringExtra("convId"));

        final CameraReplyActivity camera = Backend.startWithCamera(CameraReplyActivity.class, reply);
        // The camera screen finishing is the only signal the test waits for before it reads the
        // backend.
        Backend.waitFor(camera::isFinishing);

        JSONObject saved = Backend.find("Conversation", "{\"objectId\":\"" + conversation.getObjectId() + "\"}").getJSONObject(0);
        assertTrue(saved.getBoolean("unlocked"));
        // Two messages: the original shot plus rita's reply.
        assertEquals(2, saved.getInt("nbMessages"));
        assertEquals(rita.getObjectId(), saved.getJSONObject("lastMessageBy").getString("objectId"));

        // Pausing and resuming is what the test relies on to make the screen reload its list with
        // the reply saved meanwhile.
        controller.pause().resume();
        final ListView list = (ListView) screen.findViewById(R.id.chat_list_view);
        Backend.waitFor(() -> list.getAdapter().getCount() == 2);
        // Type 1: a shot by the current user, not seen yet.
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomlayout).getVisibility());
        // The wait condition cannot throw checked exceptions, so a failing backend query is
        // rethrown as an AssertionError.
        Backend.waitFor(() -> {
            try {
                return Backend.pushesTo(sid.getObjectId()) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // The same intent, with the same convId, is reused to open the conversation as the other
        // participant.
        Backend.logIn(sid);
        final ConversationActivity sidScreen = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        Backend.waitFor(() -> sidScreen.findViewById(R.id.bottomlayout).getVisibility() == View.VISIBLE);
    }
}
