/*
 * Base screen for sending a shot. It launches the camera app on first creation, reads the captured
 * JPEG into memory, shows a progress dialog and passes the bytes to the subclass as an unsaved
 * ParseFile. Subclasses then call saveShot to upload it and saveAndPush to store the objects and
 * notify receivers. Both paths end the screen: finish on success, or showError, whose confirmation
 * finishes it. The helpers putLastShot and newShotMessage fill the fields that both send paths
 * share.
 */
package com.ralnoro.app.Camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.ralnoro.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes a photo with the device's camera app, then hands it to onShotTaken as a ParseFile that is
 * not saved yet. A cancelled capture closes the screen.
 */
public abstract class ShotActivity extends Activity {

    /**
     * Matched in onActivityResult, so only the capture's result is handled.
     */
    private static final int REQUEST_CAPTURE = 1;

    /**
     * Created in onCreate and shown once the photo is read. It is dismissed by showError or after
     * a successful save.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Called with the non-cancelable progress dialog already shown. The implementation has to end
     * in saveShot, saveAndPush or showError so that the dialog goes away.
     */
    protected abstract void onShotTaken(ParseFile shot);

    /**
     * One fixed path in the app's external files directory, so each capture overwrites the
     * previous one. The camera app and onActivityResult both use this path to find the photo.
     */
    private File photoFile() {
        return new File(getExternalFilesDir(null), "shot.jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        // Launches the camera only on first creation; a screen recreated while the camera app is
        // open waits for its result instead of opening the camera again.
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app to write the full-size photo to the file rather than return a
            // thumbnail.
            capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
            startActivityForResult(capture, REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE)
            return;
        // A cancelled or failed capture closes the screen with no error shown.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        File file = photoFile();
        // Sized to the file, then filled by repeated reads, since one read may return fewer bytes
        // than asked.
        byte[] jpeg = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < jpeg.length)
                read += in.read(jpeg, read, jpeg.length - read);
        } catch (IOException e) {
            showError("Whoops! The shot could not be read.");
            return;
        }

        progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        progressDialog.setTitleText("Sending");
        // Not cancelable, so the user cannot leave while the upload and save run.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The file is not uploaded here; the subclass decides when to upload it through saveShot.
        onShotTaken(new ParseFile("shot.jpg", jpeg));
    }

    /**
     * The fields that the conversation lists read for a last message that is a new shot by the
     * current user. lastMessageDate is in seconds, as ConversationFragment writes it.
     */
    protected static void putLastShot(ParseObject conversation) {
        conversation.put("lastMessageShot", true);
        conversation.put("lastMessageSeen", false);
        // Seconds since the epoch as an int; 1,700,000,000,000 ms gives 1,700,000,000.
        conversation.put("lastMessageDate", (int) (System.currentTimeMillis() / 1000));
        conversation.put("lastMessageNSDate", new Date());
        conversation.put("newMessage", true);
        conversation.put("lastMessageBy", ParseUser.getCurrentUser());
    }

    protected static ParseObject newShotMessage(ParseObject conversation, ParseFile shot) {
        ParseObject message = ParseObject.create("Message");
        message.put("conversation", conversation);
        message.put("isShot", true);
        // Needs the shot already uploaded, since an unsaved ParseFile has no URL yet; both
        // subclasses call this only from saveShot's success callback.
        message.put("fileUrl", shot.getUrl());
        message.put("author", ParseUser.getCurrentUser());
        message.put("seen", false);
        return message;
    }

    /**
     * Uploads the shot, then runs next, or shows the send error.
     */
    protected void saveShot(ParseFile shot, final Runnable next) {
        // next runs inside the callback, and only after the upload succeeded.
        shot.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null)
                    showError("Whoops! Error while sending this shot.");
                else
                    next.run();
            }
        });
    }

    /**
     * Saves the objects, then pushes the message to each receiver and closes the screen.
     */
    protected void saveAndPush(List<ParseObject> objects, final List<ParseUser> receivers, final String message) {
        ParseObject.saveAllInBackground(objects, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Pushes go out only after the batch save succeeded, so no receiver is notified
                // about objects that failed to store.
                if (e != null) {
                    showError("Whoops! Error while sending this shot.");
                    return;
                }
                for (ParseUser userTo : receivers) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userTo", userTo.getObjectId());
                    params.put("message", message);
                    // One cloud function call per receiver, keyed by the receiver's objectId; its
                    // result and any error are ignored.
                    ParseCloud.callFunctionInBackground("sendPush", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String result, ParseException e) {
                        }
                    });
                }
                // The screen closes right after the push calls start, without waiting for their
                // answers.
                progressDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * The error dialog; confirming it closes the screen.
     */
    protected void showError(String message) {
        // Dismissing the progress dialog first leaves the error dialog as the only one shown.
        progressDialog.dismiss();
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Oups")
                .setContentText(message)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismiss();
                        // Any error closes the screen, so a failed send is not retried here and
                        // the user starts again.
                        finish();
                    }
                })
                .show();
    }
}
