/*
 * Picks up to five random receivers that match the stored sending filter and sends each of them a
 * just-taken shot. onShotTaken queries the users and uploads the shot through saveShot. Then send
 * builds one conversation and one message per receiver, plus a shared group conversation when
 * there are several. It hands all the messages to saveAndPush, which saves them and sends the
 * pushes.
 */
package com.ralnoro.app.Camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends a new shot to up to five people, picked at random among those who match the sending
 * filter that SendingSettingsFragment saves. Several receivers share a group conversation.
 */
public class CameraActivity extends ShotActivity {

    /**
     * Caps how many matching users receive one shot; fewer matches simply mean fewer receivers.
     */
    private static final int MAX_RECEIVERS = 5;

    @Override
    protected void onShotTaken(final ParseFile shot) {
        // Missing keys fall back to both genders and ages 13 to 99, the same range that sign-up
        // enforces.
        SharedPreferences prefs = getSharedPreferences("shotouspref", Context.MODE_PRIVATE);
        // Gender codes are 0 for both, 1 for men and 2 for women.
        int genderFilter = prefs.getInt("filter_gender", 0);

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Excludes the sender, so a shot never goes back to its author.
        query.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        if (genderFilter != 0)
            query.whereEqualTo("gender", genderFilter);
        query.whereGreaterThanOrEqualTo("age", prefs.getInt("filter_age_min", 13));
        query.whereLessThanOrEqualTo("age", prefs.getInt("filter_age_max", 99));
        // Raises the page size, so the random pick draws from up to 1000 matches rather than only
        // the server's default first page.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> users, ParseException e) {
                // An error or an empty result ends the send with the error dialog, which closes
                // the screen.
                if (e != null || users.isEmpty()) {
                    showError("No receiver available for the moment. Please try again later!");
                    return;
                }
                Collections.shuffle(users);
                // Shuffling first makes the head of the list a random sample: 12 matches give 5
                // random receivers, and 3 matches give all 3.
                final List<ParseUser> receivers = users.subList(0, Math.min(MAX_RECEIVERS, users.size()));
                // The upload must finish first, because each message stores the file's URL.
                saveShot(shot, () -> send(shot, receivers));
            }
        });
    }

    private void send(ParseFile shot, List<ParseUser> receivers) {
        ParseUser me = ParseUser.getCurrentUser();
        ParseObject group = null;
        // A group conversation is made only for two or more receivers; a single receiver gets a
        // plain one-to-one conversation.
        if (receivers.size() > 1) {
            List<String> names = new ArrayList<>();
            for (ParseUser receiver : receivers)
                names.add(receiver.getUsername());
            group = newConversation(me);
            // The receivers' usernames joined with commas, for example "ann, bob, cy".
            group.put("globalReceivers", TextUtils.join(", ", names));
        }

        List<ParseObject> messages = new ArrayList<>();
        for (ParseUser receiver : receivers) {
            // Each receiver gets a separate conversation with "to" set, linked to the shared group
            // when there is one.
            ParseObject conversation = newConversation(me);
            conversation.put("to", receiver);
            if (group != null) {
                conversation.put("hasGlobalConv", true);
                conversation.put("globalConv", group);
            }
            messages.add(newShotMessage(conversation, shot));
        }

        // Saving the messages saves the new conversations, and the group, that they point to.
        saveAndPush(messages, receivers, me.getUsername() + " sent you a new shot!");
    }

    /**
     * A new conversation from the given user, already marked with the shot as its first and last
     * message.
     */
    private static ParseObject newConversation(ParseUser from) {
        ParseObject conversation = ParseObject.create("Conversation");
        conversation.put("from", from);
        putLastShot(conversation);
        conversation.put("nbMessages", 1);
        return conversation;
    }
}
