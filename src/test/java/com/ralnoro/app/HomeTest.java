/*
 * Robolectric tests of HomeActivity's conversation table and of GlobalConversationActivity's
 * member list. They also cover reloads on a background broadcast, screens torn down before their
 * queries answer, and the camera permission flow on home and in a conversation. The table, row,
 * icon and text helpers read rows that are assumed to wrap a row view whose first child is an
 * ImageView and whose later children are TextViews. Data is created with Backend and ParseObject
 * saves, and Backend.logIn switches the current user between steps. Queries answer asynchronously,
 * so the tests poll with Backend.waitFor, and ParseReset runs after each test.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.ralnoro.app.Camera.CameraActivity;
import com.ralnoro.app.Camera.CameraReplyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    private static TableLayout table(Activity activity) {
        return (TableLayout) activity.findViewById(R.id.convTable);
    }

    private static ViewGroup row(Activity activity, int index) {
        // Each table child wraps the row's cells in its first child, so the row is one level down.
        return (ViewGroup) ((ViewGroup) table(activity).getChildAt(index)).getChildAt(0);
    }

    private static int icon(ViewGroup row) {
        // Returns the drawable resource id the icon was created from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private static String text(ViewGroup row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    @Test
    public void homeListsConversationsAndGroupsNewestFirst() throws Exception {
        ParseUser olga = Backend.newUser("oLGA", 2, 45);
        ParseUser me = Backend.newUser("hank", 1, 45);
        Backend.logIn(olga);
        ParseObject fromOlga = Backend.shotTo(me);
        // Both conversations involve hank; the wait below puts the group a clear second after
        // olga's shot, so newest-first order is fixed.
        Backend.logIn(me);
        Thread.sleep(1100);
        ParseObject group = ParseObject.create("Conversation");
        group.put("from", me);
        group.put("globalReceivers", "ann, bea");
        Backend.send(group, "hello");

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.waitFor(() -> table(home).getChildCount() == 2);
        // Row 0 is the newer group, showing its globalReceivers, a text_sent icon and the time
        // "just now". Row 1 is olga's shot, named with its first letter upper case and the rest
        // lower case, so "oLGA" becomes "Olga".
        assertEquals("ann, bea", text(row(home, 0), 1));
        assertEquals(R.drawable.text_sent, icon(row(home, 0)));
        assertEquals("just now", text(row(home, 0), 2));
        assertEquals("Olga" + olga.getUsername().substring(4).toLowerCase(), text(row(home, 1), 1));
        assertEquals(R.drawable.photo_received, icon(row(home, 1)));

        // Clicking the group row opens GlobalConversationActivity with the id under
        // "globalConvId", while a plain row opens ConversationActivity with the id under "convId".
        table(home).getChildAt(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(GlobalConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(group.getObjectId(), open.getStringExtra("globalConvId"));
        table(home).getChildAt(1).performClick();
        open = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(fromOlga.getObjectId(), open.getStringExtra("convId"));
    }

    @Test
    public void emptyHomeWelcomesAndFilterDialogsShowOnce() throws Exception {
        Backend.newUser("lonely", 1, 45);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        // With no conversations, the welcome layout replaces the scroll view, and a window prompts
        // for a first shot.
        Backend.waitFor(() -> home.findViewById(R.id.noConvLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.scrollViewConv).getVisibility());
        assertTrue(((TextView) home.findViewById(R.id.no_conv_text_view)).getText().toString().startsWith("Welcome to Shotous."));
        assertTrue(Backend.windowShows("Start by sending a beautiful shot"));

        SharedPreferences prefs = home.getSharedPreferences("shotouspref", 0);
        // Both flags are set at once. The first resume leaves "Cool !" as the latest dialog and
        // the second "Okay !", and the third shows nothing new, with both keys removed.
        prefs.edit().putBoolean("filter_just_saved", true).putBoolean("filter_just_reset", true).commit();
        controller.pause().resume();
        assertEquals("Cool !", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        controller.pause().resume();
        assertEquals("Okay !", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        Dialog last = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertSame(last, ShadowDialog.getLatestDialog());
        assertFalse(prefs.contains("filter_just_saved") || prefs.contains("filter_just_reset"));
    }

    @Test
    public void groupListsItsMemberConversationsAndClosesWithoutAnId() throws Exception {
        ParseUser ann = Backend.newUser("ann", 2, 45);
        ParseUser bea = Backend.newUser("bea", 2, 45);
        ParseUser me = Backend.newUser("gus", 1, 45);
        // The group is never saved directly; it gets its objectId when the first member
        // conversation pointing at it is saved.
        ParseObject group = ParseObject.create("Conversation");
        group.put("from", me);
        group.put("globalReceivers", ann.getUsername() + ", " + bea.getUsername());
        for (ParseUser receiver : new ParseUser[] {ann, bea}) {
            ParseObject conversation = ParseObject.create("Conversation");
            conversation.put("from", me);
            conversation.put("to", receiver);
            conversation.put("hasGlobalConv", true);
            conversation.put("globalConv", group);
            Backend.send(conversation, null);
        }

        Intent open = new Intent().putExtra("globalConvId", group.getObjectId());
        final GlobalConversationActivity screen = Robolectric.buildActivity(GlobalConversationActivity.class, open).setup().get();
        Backend.waitFor(() -> table(screen).getChildCount() == 2);
        // The group screen is titled with globalReceivers and lists one row per member
        // conversation, and row 0 shows a photo_sent icon.
        assertEquals(group.getString("globalReceivers"), screen.getTitle().toString());
        assertEquals(R.drawable.photo_sent, icon(row(screen, 0)));

        // Without a globalConvId extra, the screen finishes itself during setup.
        Intent noId = new Intent().putExtras(new Bundle());
        assertTrue(Robolectric.buildActivity(GlobalConversationActivity.class, noId).setup().get().isFinishing());
    }

    @Test
    public void pushDataReloadsTheShownScreens() throws Exception {
        ParseUser olga = Backend.newUser("olga", 2, 45);
        ParseUser me = Backend.newUser("ivan", 1, 45);
        // Home is opened as ivan before any conversation exists, so only the broadcast below can
        // make it show one.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.waitFor(() -> home.findViewById(R.id.noConvLayout).getVisibility() == View.VISIBLE);
        ParseObject conversation = Backend.shotTo(olga);
        Backend.logIn(olga);
        conversation.put("unlocked", true);
        Backend.send(conversation, "hi");
        Intent open = new Intent().putExtra("convId", conversation.getObjectId());
        final ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        Backend.waitFor(() -> ((android.widget.ListView) chat.findViewById(R.id.chat_list_view)).getCount() == 2);
        Backend.logIn(me);
        Backend.send(conversation, "news");

        Bundle data = new Bundle();
        data.putBoolean("isActive", true);
        // A background broadcast whose data bundle has isActive true reloads the screens that are
        // shown. Home gains the conversation, and the chat shows ivan's "news" as its third
        // message.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
        Backend.waitFor(() -> table(home).getChildCount() == 1
                && ((android.widget.ListView) chat.findViewById(R.id.chat_list_view)).getCount() == 3);
    }

    /**
     * Runs the main looper long enough for the answers of queries already sent to arrive.
     */
    private static void settle() {
        // waitFor serves as a timed wait here: the condition ignores the app and becomes true 1500
        // ms from now.
        final long until = System.currentTimeMillis() + 1500;
        Backend.waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void screensLeftBeforeTheirAnswersArriveStayQuiet() throws Exception {
        ParseUser ann = Backend.newUser("ann", 2, 45);
        Backend.newUser("gus", 1, 45);
        ParseObject conversation = Backend.shotTo(ann);
        ParseObject group = ParseObject.create("Conversation");
        group.put("globalReceivers", ann.getUsername());
        group.save();
        Intent openGroup = new Intent().putExtra("globalConvId", group.getObjectId());
        // The screen is started and destroyed at once, so any query answer can only be handled
        // afterwards, during settle.
        Robolectric.buildActivity(GlobalConversationActivity.class, openGroup).create().start().stop().destroy();
        Intent openConversation = new Intent().putExtra("convId", conversation.getObjectId());
        Robolectric.buildActivity(ConversationActivity.class, openConversation).create().start().stop().destroy();
        // The test passes if answers reaching destroyed screens raise no exception while settle
        // runs.
        settle();

        // An ended session makes the home query fail.
        String session = Backend.find("_Session", "{\"sessionToken\":\""
                + ParseUser.getCurrentUser().getSessionToken() + "\"}").getJSONObject(0).getString("objectId");
        // Deleting the current session through the REST endpoint with the master key ends the
        // session token, so the home query below answers with an error.
        HttpURLConnection end = (HttpURLConnection) new URL("http://localhost:1337/parse/classes/_Session/" + session).openConnection();
        end.setRequestMethod("DELETE");
        end.setRequestProperty("X-Parse-Application-Id", "shotous");
        end.setRequestProperty("X-Parse-Master-Key", "shotous-master");
        assertEquals(200, end.getResponseCode());
        Robolectric.buildActivity(HomeActivity.class).create().start().stop().destroy();
        settle();
    }

    private static void answer(Fragment fragment, int result) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Only the low byte is compared, because requests made from a support fragment carry extra
        // bits above the request code.
        assertEquals(1, shadowOf(fragment.getActivity()).getLastRequestedPermission().requestCode & 0xff);
        // The same result is delivered for all three permissions, so each call is a complete
        // denial or a complete grant.
        fragment.onRequestPermissionsResult(1, permissions, new int[] {result, result, result});
    }

    @Test
    public void cameraPermissionsOnHomeAndInAConversation() throws Exception {
        ParseUser olga = Backend.newUser("olga", 2, 45);
        Backend.newUser("yuri", 1, 45);
        ParseObject conversation = Backend.shotTo(olga);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent open = new Intent().putExtra("convId", conversation.getObjectId());
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();

        home.findViewById(R.id.shot_btn).performClick();
        // The request comes from the fragment at android.R.id.content. Denial shows the
        // explanation dialog, and a grant starts CameraActivity from home but CameraReplyActivity
        // from a conversation.
        answer(home.getSupportFragmentManager().findFragmentById(android.R.id.content), PackageManager.PERMISSION_DENIED);
        assertEquals("You have to allow these permissions in order to use the camera.", Backend.dialogText());
        answer(home.getSupportFragmentManager().findFragmentById(android.R.id.content), PackageManager.PERMISSION_GRANTED);
        assertEquals(CameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        chat.findViewById(R.id.cameraicon).performClick();
        answer(chat.getSupportFragmentManager().findFragmentById(android.R.id.content), PackageManager.PERMISSION_DENIED);
        assertEquals("You have to allow these permissions in order to use the camera.", Backend.dialogText());
        answer(chat.getSupportFragmentManager().findFragmentById(android.R.id.content), PackageManager.PERMISSION_GRANTED);
        assertEquals(CameraReplyActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
