/*
 * Replies with a shot inside an existing conversation. onShotTaken fetches the conversation named
 * by the "convId" extra and uploads the shot. Then reply updates the conversation's counters and
 * last-message fields, and those of the linked group conversation if there is one. It saves them
 * with the new message and pushes to the other participant.
 */
package com.ralnoro.app.Camera;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replies with a shot in the conversation of the "convId" extra, which unlocks it.
 */
public class CameraReplyActivity extends ShotActivity {

    @Override
    protected void onShotTaken(final ParseFile shot) {
        ParseQuery<ParseObject> convQ = ParseQuery.getQuery("Conversation");
        convQ.whereEqualTo("objectId", getIntent().getStringExtra("convId"));
        // Fetches the linked group conversation's fields in the same query, because reply changes
        // and saves that object too.
        convQ.include("globalConv");
        convQ.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject conversation, ParseException e) {
                // Any query error ends the reply with the error dialog, which closes the screen.
                if (e != null) {
                    showError("Whoops! Error while sending this shot.");
                    return;
                }
                saveShot(shot, () -> reply(conversation, shot));
            }
        });
    }

    private void reply(ParseObject conversation, ParseFile shot) {
        List<ParseObject> objects = new ArrayList<>();
        putLastShot(conversation);
        conversation.increment("nbMessages");
        conversation.put("unlocked", true);
        objects.add(conversation);
        // The has() check comes first, since one-to-one conversations made without a group carry
        // no such field.
        if (conversation.has("hasGlobalConv") && conversation.getBoolean("hasGlobalConv")) {
            ParseObject group = conversation.getParseObject("globalConv");
            putLastShot(group);
            group.increment("nbMessages");
            objects.add(group);
        }
        objects.add(newShotMessage(conversation, shot));

        // The other participant is whichever side is not the current user.
        ParseUser from = conversation.getParseUser("from");
        // If the current user started the conversation, the push goes to "to"; otherwise it goes
        // to "from". Only this one person is pushed, even when a group exists.
        ParseUser userTo = from.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())
                ? conversation.getParseUser("to") : from;
        saveAndPush(objects, Collections.singletonList(userTo),
                ParseUser.getCurrentUser().getUsername() + " replied with a shot!");
    }
}
