package com.ralnoro.app;

import static org.junit.Assert.fail;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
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

    /**
     * Runs the main looper until the condition holds, for the server's answers to arrive.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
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

    static String pointer(String className, String objectId) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }
}
