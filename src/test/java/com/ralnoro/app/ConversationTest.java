/*
 * Robolectric tests of ConversationActivity, which is opened with a conversation objectId under
 * "convId" in its start intent. Each test builds users and conversations through Backend and
 * ParseObject, and uses Backend.logIn to view a conversation as its starter or its receiver. It
 * then polls views, the chat list adapter or rows read back with saved until the asynchronous
 * loads and saves land. The tests cover lock states, the newest-thirty window, seen marking,
 * sending texts, group counters, pushes and reported conversations. ParseReset runs after each
 * test.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;

import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Builds and resumes a fresh screen on each call, so one conversation can be opened as
     * different users after Backend.logIn.
     */
    private static ConversationActivity open(ParseObject conversation) {
        Intent open = new Intent().putExtra("convId", conversation.getObjectId());
        return Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
    }

    /**
     * Fetches the adapter on every call instead of caching it, so polling loops see whatever
     * adapter the list holds at that moment.
     */
    private static ListAdapter list(ConversationActivity screen) {
        return ((ListView) screen.findViewById(R.id.chat_list_view)).getAdapter();
    }

    private static int visibility(ConversationActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Reads the stored row by objectId instead of the local ParseObject, so assertions see changes
     * the activity saved; it throws if no row is found.
     */
    private static JSONObject saved(ParseObject object) throws Exception {
        return Backend.find(object.getClassName(), "{\"objectId\":\"" + object.getObjectId() + "\"}").getJSONObject(0);
    }

    @Test
    public void lockStatesFollowWhoStartedTheConversation() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 40);
        ParseUser sam = Backend.newUser("sam", 1, 40);
        // Backend.newUser leaves the last created user current, so sam is the starter here and
        // rita the receiver.
        ParseObject conversation = Backend.shotTo(rita);

        final ConversationActivity starter = open(conversation);
        // The starter, waiting on a locked conversation, sees only the wait notice, with both the
        // reply button and the input bar hidden.
        Backend.waitFor(() -> visibility(starter, R.id.wait_reply) == View.VISIBLE);
        assertEquals(View.GONE, visibility(starter, R.id.reply_btn));
        assertEquals(View.GONE, visibility(starter, R.id.bottomlayout));
        // The title is the other user's name with the first letter in upper case; substring(4) is
        // whatever follows "rita" in the username.
        assertEquals("Rita" + rita.getUsername().substring(4), starter.getTitle().toString());

        Backend.logIn(rita);
        // The receiver of a locked conversation sees only the reply button, and a window explains
        // that a shot reply unlocks the conversation.
        final ConversationActivity receiver = open(conversation);
        Backend.waitFor(() -> visibility(receiver, R.id.reply_btn) == View.VISIBLE);
        assertEquals(View.GONE, visibility(receiver, R.id.bottomlayout));
        assertTrue(Backend.windowShows("Reply with a shot to unlock the conversation."));
        assertEquals("Sam" + sam.getUsername().substring(3), receiver.getTitle().toString());

        // Once unlocked is saved, opening the conversation as rita shows the input bar and hides
        // the reply button.
        conversation.put("unlocked", true);
        conversation.save();
        final ConversationActivity unlocked = open(conversation);
        Backend.waitFor(() -> visibility(unlocked, R.id.bottomlayout) == View.VISIBLE);
        assertEquals(View.GONE, visibility(unlocked, R.id.reply_btn));
    }

    @Test
    public void showsTheNewestThirtyMessagesInSixRowTypes() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 40);
        ParseUser sam = Backend.newUser("sam", 1, 40);
        ParseObject conversation = Backend.shotTo(rita);
        // Index 0 holds the shot message created by shotTo, found through its conversation
        // pointer; indexes 1 to 31 are added below, giving 32 messages in creation order.
        String[] ids = new String[32];
        ids[0] = Backend.find("Message", "{\"conversation\":" + Backend.pointer("Conversation", conversation.getObjectId()) + "}")
                .getJSONObject(0).getString("objectId");
        // Kind i % 6: sam's text, unseen shot, seen shot, then rita's.
        for (int i = 1; i < 32; i++) {
            ParseObject message = ParseObject.create("Message");
            message.put("conversation", conversation);
            message.put("author", i % 6 < 3 ? sam : rita);
            // Worked example: for i = 4, 4 % 6 = 4 gives author rita, and 4 % 3 = 1 gives isShot
            // true and seen false, which is an unseen shot by rita.
            message.put("isShot", i % 3 != 0);
            message.put("seen", i % 3 == 2);
            message.put("messageText", "m" + i);
            message.put("fileUrl", "http://localhost:1337/parse/files/missing.jpg");
            message.save();
            ids[i] = message.getObjectId();
        }

        final ConversationActivity screen = open(conversation);
        // Only the 30 newest of 32 messages load, so item j is message j + 2, and ids[0] and
        // ids[1] are left out.
        Backend.waitFor(() -> list(screen).getCount() == 30);
        ListView listView = (ListView) screen.findViewById(R.id.chat_list_view);
        for (int j = 0; j < 30; j++) {
            assertEquals(ids[j + 2], ((ParseObject) list(screen).getItem(j)).getObjectId());
            // The view type equals the creation index modulo 6. For example, j = 0 is message 2,
            // type 2, a seen shot by sam.
            assertEquals((j + 2) % 6, list(screen).getItemViewType(j));
            // No recycled view is passed in, and the 30 rows cycle through all six types, so each
            // row layout is built at least once.
            assertTrue(list(screen).getView(j, null, listView) != null);
        }
        // The input bar shows for sam, the starter, even though unlocked was never set in this
        // test.
        assertEquals(View.VISIBLE, visibility(screen, R.id.bottomlayout));
    }

    @Test
    public void openingAReceivedTextMarksItSeenAndReloadsHome() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 40);
        Backend.newUser("sam", 1, 40);
        ParseObject conversation = Backend.shotTo(rita);
        conversation.put("unlocked", true);
        // Backend.send also stores the conversation, which is how the unlocked flag set just above
        // reaches the server.
        Backend.send(conversation, "hey");
        Backend.logIn(rita);
        // Rita's home table starts with one row, and it must grow to two after she opens the
        // conversation.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TableLayout table = (TableLayout) home.findViewById(R.id.convTable);
        Backend.waitFor(() -> table.getChildCount() == 1);
        // Creating tess makes her the current user, so the next shot to rita comes from tess, and
        // rita has to log in again before opening.
        Backend.newUser("tess", 2, 40);
        Backend.shotTo(rita);
        Backend.logIn(rita);

        open(conversation);
        // Opening a received text marks lastMessageSeen on the stored row and reloads the home
        // table, which then picks up tess's shot as a second row.
        Backend.waitFor(() -> {
            try {
                return saved(conversation).getBoolean("lastMessageSeen") && table.getChildCount() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aConversationWithoutMessagesOpensEmptyAndIsMarkedSeen() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 40);
        Backend.newUser("sam", 1, 40);
        ParseObject conversation = ParseObject.create("Conversation");
        conversation.put("from", ParseUser.getCurrentUser());
        conversation.put("to", rita);
        conversation.put("unlocked", true);
        // The object returned by send is deleted at once, leaving a stored conversation with no
        // messages.
        Backend.send(conversation, "gone").delete();
        Backend.logIn(rita);

        final ConversationActivity screen = open(conversation);
        Backend.waitFor(() -> {
            try {
                return saved(conversation).getBoolean("lastMessageSeen");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // An empty conversation still opens with zero rows and the input bar, and the wait above
        // shows it is marked seen anyway.
        assertEquals(0, list(screen).getCount());
        assertEquals(View.VISIBLE, visibility(screen, R.id.bottomlayout));
    }

    /**
     * Types into the chat field and clicks send. Callers poll afterwards, except for the
     * empty-text check, whose dialog is already present when the click returns.
     */
    private static void send(ConversationActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.chat_edit_text1)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void sendingATextUpdatesTheConversationAndItsGroup() throws Exception {
        final ParseUser rita = Backend.newUser("rita", 2, 40);
        Backend.newUser("sam", 1, 40);
        ParseObject group = ParseObject.create("Conversation");
        group.put("globalReceivers", rita.getUsername());
        ParseObject conversation = ParseObject.create("Conversation");
        conversation.put("from", ParseUser.getCurrentUser());
        conversation.put("to", rita);
        conversation.put("unlocked", true);
        conversation.put("hasGlobalConv", true);
        conversation.put("globalConv", group);
        // Stores the conversation, and through it the group, with a message whose text is null;
        // the group's count is then set to 1 to match.
        Backend.send(conversation, null);
        group.put("nbMessages", 1);
        group.save();

        final ConversationActivity screen = open(conversation);
        Backend.waitFor(() -> list(screen).getCount() == 1);
        // An empty text is refused locally with a dialog, and no message is added.
        send(screen, "");
        assertEquals("Whoops! Please write something!", Backend.dialogText());
        send(screen, "hello rita");
        Backend.waitFor(() -> list(screen).getCount() == 2);
        // After a send the field is cleared and the new text is the last list item. The stored
        // conversation then counts 2 messages with lastMessageShot false.
        assertEquals("", ((EditText) screen.findViewById(R.id.chat_edit_text1)).getText().toString());
        assertEquals("hello rita", ((ParseObject) list(screen).getItem(1)).getString("messageText"));

        JSONObject savedConversation = saved(conversation);
        assertFalse(savedConversation.getBoolean("lastMessageShot"));
        assertEquals(2, savedConversation.getInt("nbMessages"));
        // The group's counter reaches 2 later than the conversation's own counter, so it is
        // polled.
        Backend.waitFor(() -> {
            try {
                return saved(group).getInt("nbMessages") == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // This overload of pushesTo returns the condition itself, which waitFor polls until rita
        // has one push.
        Backend.waitFor(Backend.pushesTo(rita, 1));
    }

    @Test
    public void aReportedConversationRefusesTextsWithTheReportersMessage() throws Exception {
        ParseUser rita = Backend.newUser("rita", 2, 40);
        ParseUser sam = Backend.newUser("sam", 1, 40);
        ParseObject conversation = Backend.shotTo(rita);
        conversation.put("unlocked", true);
        conversation.save();
        Backend.logIn(rita);
        ParseObject report = ParseObject.create("ReportedConversations");
        report.put("conversation", conversation);
        // from_user holds rita's objectId as a string, not a pointer as the other relations in
        // these tests do.
        report.put("from_user", rita.getObjectId());
        report.save();

        final ConversationActivity reporter = open(conversation);
        Backend.waitFor(() -> list(reporter).getCount() == 1);
        send(reporter, "hi");
        // Rita, who reported the conversation, is refused with the "You blocked" text.
        Backend.waitFor(() -> "You blocked this user. You can't send him any new messages.".equals(Backend.dialogText()));

        Backend.logIn(sam);
        final ConversationActivity reported = open(conversation);
        Backend.waitFor(() -> list(reported).getCount() == 1);
        send(reported, "hi");
        // Sam, the reported user, is refused with his own text. nbMessages stays at 1, the initial
        // shot only, so neither attempt was stored.
        Backend.waitFor(() -> "You have been blocked by this user. You can't send him any new messages.".equals(Backend.dialogText()));
        assertEquals(1, saved(conversation).getInt("nbMessages"));
    }
}
