package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers against the stand-in servers that stubs/start.sh runs.
 */
final class Backend {

    /**
     * Signs up a new user through the SDK, as the app's users do; it stays the current user.
     */
    static ParseUser newUser(String name, int gender, int age) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name + UUID.randomUUID().toString().substring(0, 8));
        user.setPassword("secret");
        user.put("gender", gender);
        user.put("age", age);
        user.signUp();
        return user;
    }

    static ParseUser logIn(ParseUser user) throws Exception {
        return ParseUser.logIn(user.getUsername(), "secret");
    }

    /**
     * A message by the current user, saved with the conversation fields that the app writes for
     * it; a new conversation is saved with it.
     */
    static ParseObject send(ParseObject conversation, String text) throws Exception {
        ParseUser me = ParseUser.getCurrentUser();
        conversation.put("lastMessageShot", text == null);
        conversation.put("lastMessageSeen", false);
        conversation.put("lastMessageDate", (int) (System.currentTimeMillis() / 1000));
        conversation.put("lastMessageNSDate", new Date());
        conversation.put("newMessage", true);
        conversation.put("lastMessageBy", me);
        conversation.increment("nbMessages");
        ParseObject message = ParseObject.create("Message");
        message.put("conversation", conversation);
        message.put("isShot", text == null);
        if (text == null)
            message.put("fileUrl", "http://localhost:1337/parse/files/missing.jpg");
        else
            message.put("messageText", text);
        message.put("author", me);
        message.put("seen", false);
        message.save();
        return message;
    }

    /**
     * A new one-to-one conversation from the current user, opened with a shot.
     */
    static ParseObject shotTo(ParseUser to) throws Exception {
        ParseObject conversation = ParseObject.create("Conversation");
        conversation.put("from", ParseUser.getCurrentUser());
        conversation.put("to", to);
        send(conversation, null);
        return conversation;
    }

    /**
     * Whether a window, the activity's or a popup's, shows a view with the text.
     */
    static boolean windowShows(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty())
                return true;
        }
        return false;
    }

    static String dialogText() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
    }

    static BooleanSupplier pushesTo(final ParseUser user, final int count) {
        return () -> {
            try {
                return pushesTo(user.getObjectId()) == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * Runs the main looper until the condition holds, for the server's answers to arrive; its
     * clock follows, for what is posted with a delay.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * The objects of a class that match the where clause, read with the master key.
     */
    static JSONArray find(String className, String where) throws Exception {
        URL url = new URL("http://localhost:1337/parse/classes/" + className + "?where="
                + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "shotous");
        connection.setRequestProperty("X-Parse-Master-Key", "shotous-master");
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("results");
        }
    }

    /**
     * Starts a camera activity and plays the camera app for it: writes a JPEG to the output file
     * and answers RESULT_OK. The media scanner, which Android asks about a file:// output for an
     * app that targets SDK 23, answers with the file's own address.
     */
    static <T extends Activity> T startWithCamera(Class<T> type, Intent intent) throws Exception {
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return activity;
    }

    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The pushes that the stand-in kept for the user, read from parse-server's _PushStatus.
     */
    static int pushesTo(String userId) throws Exception {
        JSONArray pushes = find("_PushStatus", "{}");
        int count = 0;
        for (int i = 0; i < pushes.length(); i++)
            if (pushes.getJSONObject(i).getString("query").contains(userId))
                count++;
        return count;
    }

    static String pointer(String className, String objectId) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }
}
