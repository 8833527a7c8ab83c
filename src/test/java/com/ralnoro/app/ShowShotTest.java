/*
 * Tests the screen that displays one shot. The shot is sent from sam to rita in a conversation
 * linked to a group conversation, and the message is given a real uploaded JPEG. Viewing it before
 * logging in as rita shows the image but leaves it unseen. Rita's view marks the message, the
 * conversation and the group as seen, and pushes sam once. Opening the screen without extras makes
 * it finish at once.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShowShotTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Opens the screen with both ids and returns only after closeView is visible, which the tests
     * use as the sign that loading has finished.
     */
    private static ShowShotActivity show(ParseObject conversation, ParseObject message) {
        Intent open = new Intent().putExtra("convId", conversation.getObjectId()).putExtra("messageId", message.getObjectId());
        final ShowShotActivity screen = Robolectric.buildActivity(ShowShotActivity.class, open).setup().get();
        Backend.waitFor(() -> screen.findViewById(R.id.closeView).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Looks the object up on the backend by objectId. Messages carry the flag as "seen" and every
     * other class as "lastMessageSeen"; optBoolean yields false when the field is absent.
     */
    private static boolean seen(ParseObject object) throws Exception {
        return Backend.find(object.getClassName(), "{\"objectId\":\"" + object.getObjectId() + "\"}")
                .getJSONObject(0).optBoolean(object.getClassName().equals("Message") ? "seen" : "lastMessageSeen");
    }

    @Test
    public void theReceiversFirstViewMarksTheShotSeenAndPushesTheAuthor() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 40);
        ParseUser sam = Backend.newUser("sam", 1, 40);
        // The group conversation lists rita as a global receiver; the direct conversation points
        // at it through globalConv, so marking seen has to reach it as well.
        ParseObject group = ParseObject.create("Conversation");
        group.put("globalReceivers", rita.getUsername());
        ParseObject conversation = ParseObject.create("Conversation");
        conversation.put("from", sam);
        conversation.put("to", rita);
        conversation.put("hasGlobalConv", true);
        conversation.put("globalConv", group);
        ParseObject message = Backend.send(conversation, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 6x8 bitmap is compressed to JPEG at quality 90 and saved, so fileUrl points at a real
        // uploaded image that the screen can decode.
        Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ParseFile shot = new ParseFile("shot.jpg", jpeg.toByteArray());
        shot.save();
        message.put("fileUrl", shot.getUrl());
        message.save();

        ShowShotActivity own = show(conversation, message);
        assertTrue(((ImageView) own.findViewById(R.id.shotView)).getDrawable() != null);
        // Viewing before the login as rita below must not change the seen state.
        assertFalse(seen(message));

        Backend.logIn(rita);
        show(conversation, message);
        // This overload of pushesTo returns the wait condition itself, one push to sam.
        Backend.waitFor(Backend.pushesTo(sam, 1));
        assertTrue(seen(message) && seen(conversation) && seen(group));

        // With an empty extras bundle there is no convId or messageId, and the screen must close
        // itself during setup.
        assertTrue(Robolectric.buildActivity(ShowShotActivity.class, new Intent().putExtras(new Bundle()))
                .setup().get().isFinishing());
    }
}
