/*
 * Opens a single image message named by the host activity's intent extras messageId and convId,
 * and finishes the activity if either one is missing. loadMessage fetches the message and its
 * author from Parse. When the viewer is not the author and the message is unseen, it marks the
 * message, its conversation and any linked global conversation as seen, then calls the sendPush
 * cloud function for the author. After a successful fetch, the image at fileUrl is loaded with
 * Picasso and the close button is shown once loading ends, whether it succeeded or failed.
 */
package com.ralnoro.app.conversation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.ralnoro.app.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class ShowShotFragment extends Fragment{

    private SweetAlertDialog loadingDialog;
    private SweetAlertDialog errorDialog;
    private ImageView closeView;
    private ImageView shotView;
    /**
     * Read from the intent extras in onCreateView and used by the queries in loadMessage.
     */
    private String messageId, convId;

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_show_shot, container, false);

        loadingDialog = new SweetAlertDialog(this.getContext(),SweetAlertDialog.PROGRESS_TYPE);

        shotView = (ImageView)rootView.findViewById(R.id.shotView);

        closeView = (ImageView)rootView.findViewById(R.id.closeView);

        closeView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                getActivity().finish();
            }
        });

        // Extras come from the activity's intent, not from fragment arguments.
        Bundle params = getActivity().getIntent().getExtras();
        messageId = params.getString("messageId");
        if(messageId==null){
            // The activity is finished before any query starts, so loadMessage runs only when both
            // ids are present.
            loadingDialog = null;
            getActivity().finish();
            return rootView;
        }

        convId = params.getString("convId");
        if(convId==null){
            loadingDialog = null;
            getActivity().finish();
            return rootView;
        }

        loadMessage();

        return rootView;
    }

    private void loadMessage(){
        showLoading();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
        query.include("author");
        query.whereEqualTo("objectId", messageId);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject message, ParseException e) {
                // After a failed fetch the image is never loaded and the close button is not made
                // visible here; only the error dialog appears.
                if (e != null) {
                    showError("No receiver available for the moment. Please try again later!");
                    hideLoading();
                }else{
                    Boolean seen = message.getBoolean("seen");
                    final String fileUrl = message.getString("fileUrl");
                    final ParseUser author = message.getParseUser("author");
                    final String authorId = author.getObjectId();
                    // Only a first view by someone other than the author counts; the author
                    // opening their own message, or a repeat view, changes nothing on the server.
                    if(!seen && !(ParseUser.getCurrentUser().getObjectId().equals(authorId))){
                        message.put("seen",true);
                        // The saves run in the background; the image load below starts without
                        // waiting for them.
                        message.saveInBackground();

                        ParseQuery<ParseObject> queryConv = ParseQuery.getQuery("Conversation");
                        queryConv.whereEqualTo("objectId", convId);
                        // Including globalConv fetches the linked object together with the
                        // conversation, so it can be updated without another query.
                        queryConv.include("globalConv");
                        queryConv.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject conversation, ParseException e) {
                                if(e == null) {
                                    conversation.put("lastMessageSeen",true);
                                    conversation.saveInBackground();

                                    // update the linked global conversation as well, if exists
                                    if(conversation.has("hasGlobalConv") && conversation.getBoolean("hasGlobalConv")) {
                                        ParseObject globalConv = conversation.getParseObject("globalConv");
                                        globalConv.put("lastMessageSeen", true);
                                        globalConv.saveInBackground();
                                    }

                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("userTo", author.getObjectId());
                                    // The author's id is the push recipient, and the message text
                                    // is sent empty.
                                    params.put("message", "");

                                    ParseCloud.callFunctionInBackground("sendPush", params, new FunctionCallback<String>() {
                                        @Override
                                        public void done(String result, ParseException e) {
                                            logResult(result, e);
                                        }

                                        public void logResult(String result, ParseException e) {

                                            // Push results are only logged; a failure does not
                                            // change the screen.
                                            if (result != null) {
                                                Log.d("result", result);
                                            }
                                            if (e != null) {
                                                Log.e("Error Push", e.getLocalizedMessage());
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    // Invalidating first drops any cached copy for this URL, so the image is
                    // fetched again.
                    Picasso.with(getContext()).invalidate(fileUrl);
                    Picasso.with(getContext())
                        .load(fileUrl)
                        .into(shotView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Images taller than they are wide keep the view's layout scale
                                // type; others switch to CENTER, so 1080x1920 keeps the layout
                                // scale type and 1920x1080 is centered without scaling.
                                Bitmap bmp = ((BitmapDrawable)shotView.getDrawable()).getBitmap();

                                if(bmp.getHeight()>bmp.getWidth()) {
                                    shotView.setImageBitmap(bmp);
                                }else{
                                    shotView.setScaleType(ImageView.ScaleType.CENTER);
                                    shotView.setImageBitmap(bmp);
                                }

                                hideLoading();
                                closeView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                // The close button appears on a load error too, so the user can
                                // still leave.
                                hideLoading();
                                closeView.setVisibility(View.VISIBLE);
                            }
                        });
                }
            }
        });
    }

    private void showLoading() {

        loadingDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
        loadingDialog.setTitleText("Loading");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        return;
    }

    private void showError(String message) {

        // A new dialog is made on each call and replaces the one held in the field.
        errorDialog = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
        errorDialog.setTitleText("Oups");
        errorDialog.setContentText(message);
        errorDialog.show();

        return;
    }

    private void hideLoading(){

        // loadingDialog is null only on the missing-id path, and loadMessage never runs on that
        // path, so this call always has a dialog.
        loadingDialog.dismiss();

    }
}
