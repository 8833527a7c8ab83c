/*
 * Shows one chat conversation stored in Parse, lets the user send text messages into it, and opens
 * the camera reply screen. onCreateView wires the views and click handlers, reads the conversation
 * id from the hosting activity's intent, and starts loadConversation. That load is also rerun on
 * resume, on refresh and after each sent message. Loading chains three background queries: the
 * conversation itself, a message count, then the newest 30 messages. Along the way it decides
 * which of the input bar, the reply button or the waiting text is visible. Sending chains a
 * conversation fetch, a block check, a conversation save, a message save and a push cloud call;
 * the canSend and sending flags guard against overlapping sends, and the loading flag keeps only
 * one load chain running at a time.
 */
package com.ralnoro.app.conversation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.ralnoro.app.Camera.CameraReplyActivity;
import com.ralnoro.app.R;
import com.ralnoro.app.adapters.ChatMessageAdapter;

import info.hoang8f.widget.FButton;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationFragment extends Fragment {

    private ImageView cameraButton;
    private File photoFile = null;

    /**
     * Permissions requested together under request code 1. openCamera checks only camera and write
     * storage before asking, but all three are requested.
     */
    private static String[] cameraPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Creation date of the newest message from the last successful load. When a load returns no
     * messages it keeps its previous value.
     */
    private Date lastMessageDate;
    private SweetAlertDialog loadingDialog,errorDialog;
    private ListView chatListView;
    private EditText messageInput;
    private ImageView sendButton;
    private String conversationId;
    /**
     * loading is true while a load chain is in flight and makes any further loadConversation call
     * return at once. loadDisabled, when true, blocks every load.
     */
    private Boolean loading = false,loadDisabled,firstLoad = true;
    private List<ParseObject> messages;
    public Boolean isFirstLoad;
    private ChatMessageAdapter messageAdapter;
    private ProgressBar progressBar;
    private FButton replyButton;
    private TextView waitReplyText;
    private LinearLayout bottomLayout;
    /**
     * Text captured when send is tapped. The message save reads it later, after several background
     * calls, and the input box is cleared only on success.
     */
    private String pendingMessage;
    /**
     * canSend blocks a second tap while a send chain runs. Both flags are reset on each failure
     * exit and after the message save succeeds.
     */
    private Boolean canSend,sending;
    private Tooltip.TooltipView replyTooltip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        // One progress dialog is reused for all loads; showLoading styles and shows it, and
        // dismissLoading hides it.
        loadingDialog = new SweetAlertDialog(getContext(),SweetAlertDialog.PROGRESS_TYPE);
        messages = new ArrayList<>();
        chatListView = (ListView) rootView.findViewById(R.id.chat_list_view);
        messageInput = (EditText) rootView.findViewById(R.id.chat_edit_text1);
        sendButton = (ImageView) rootView.findViewById(R.id.sendButton);
        cameraButton = (ImageView) rootView.findViewById(R.id.cameraicon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottomlayout);
        replyButton = (FButton) rootView.findViewById(R.id.reply_btn);
        waitReplyText = (TextView)rootView.findViewById(R.id.wait_reply);

        // Loads later clear and refill this same messages list and then call notifyDataSetChanged,
        // instead of creating a new adapter.
        messageAdapter = new ChatMessageAdapter(messages,this.getActivity());
        chatListView.setAdapter(messageAdapter);

        canSend = true;
        sending = false;

        loadDisabled = false;
        isFirstLoad = true;

        // loadConversation shows this tooltip only to the recipient of a locked conversation and
        // hides it in every other case.
        replyTooltip = Tooltip.make(this.getContext(),new Tooltip
                .Builder(101)
                .anchor(replyButton, Tooltip.Gravity.BOTTOM)
                .text("Reply with a shot to unlock the conversation.")
                .withArrow(true)
                .withOverlay(false)
                .withStyleId(R.style.ToolTipLayoutCustomStyle)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                .build()
        );

        // The reply button and the camera icon both go through openCamera, so both share the same
        // permission check.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            openCamera();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });

        //Send new message
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while canSend is false is ignored. The flag goes false right away and is
                // set back to true on each exit of the chain below.
                if(canSend)
                {
                    canSend = false;
                    pendingMessage = messageInput.getText().toString();
                    sending = true;
                    // Empty text is rejected before any network call. Whitespace-only text is not
                    // equal to the empty string, so it is sent.
                    if (pendingMessage.equals("")) {
                        showError("Whoops! Please write something!");
                        canSend = true;
                        sending = false;
                    } else {

                        // The bar jumps to 80 while sending and reaches 100 only after the message
                        // is saved.
                        progressBar.setProgress(80);
                        progressBar.setVisibility(View.VISIBLE);

                        // The conversation is fetched fresh here, so the block check and the
                        // counter updates work on the state fetched at send time.
                        ParseQuery<ParseObject> convQ = ParseQuery.getQuery("Conversation");
                        convQ.whereEqualTo("objectId",conversationId);
                        // Including globalConv lets the message-save step change that linked
                        // object's fields without another fetch.
                        convQ.include("globalConv");
                        convQ.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject conversation, ParseException e) {
                                if(e != null || conversation == null)
                                {
                                    showError("Whoops! Error while sending this message.");
                                    sending = false;
                                    canSend = true;
                                    progressBar.setVisibility(View.GONE);
                                    progressBar.setProgress(0);
                                } else {
                                    // A ReportedConversations row pointing at this conversation
                                    // blocks sending for both participants. from_user picks the
                                    // text: it equals the current user's id when that user made
                                    // the report, and the other user sees the blocked-by text.
                                    ParseQuery<ParseObject> rConv = ParseQuery.getQuery("ReportedConversations");
                                    rConv.whereEqualTo("conversation",conversation);
                                    rConv.getFirstInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject reportConv, ParseException e) {
                                            if(reportConv != null)
                                            {
                                                sending = false;
                                                canSend = true;
                                                progressBar.setVisibility(View.GONE);
                                                progressBar.setProgress(0);
                                                if(reportConv.getString("from_user").equals(ParseUser.getCurrentUser().getObjectId()))
                                                {
                                                    showError("You blocked this user. You can't send him any new messages.");
                                                } else {
                                                    showError("You have been blocked by this user. You can't send him any new messages.");
                                                }
                                            } else {
                                                // Seconds since the epoch as a string, reused for
                                                // both the conversation and its global copy; for
                                                // example, 1234567 ms becomes "1234".
                                                final String ts = Long.valueOf(System.currentTimeMillis()/1000).toString();
                                                // The conversation's last-message fields and message
                                                // count are saved first. The Message row is created
                                                // only after that save succeeds.
                                                conversation.put("lastMessageShot", false);
                                                conversation.put("lastMessageSeen", false);
                                                conversation.put("lastMessageDate", Integer.parseInt(ts));
                                                conversation.put("lastMessageNSDate", new Date());
                                                conversation.put("newMessage", true);
                                                conversation.put("lastMessageBy", ParseUser.getCurrentUser());
                                                conversation.increment("nbMessages");

                                                conversation.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if(e != null)
                                                        {
                                                            showError("Whoops! Error while sending this message.");
                                                            sending = false;
                                                            canSend = true;
                                                            progressBar.setVisibility(View.GONE);
                                                            progressBar.setProgress(0);
                                                        } else {
                                                            // The new message links to the conversation and
                                                            // starts unseen. Its isShot false matches
                                                            // lastMessageShot false set on the conversation
                                                            // above.
                                                            final ParseObject message = ParseObject.create("Message");
                                                            message.put("conversation",conversation);
                                                            message.put("messageText", pendingMessage);
                                                            message.put("isShot", false);
                                                            message.put("author", ParseUser.getCurrentUser());
                                                            message.put("seen", false);
                                                            message.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if(e != null) {
                                                                        showError("Whoops! Error while sending this message.");
                                                                        sending = false;
                                                                        canSend = true;
                                                                        progressBar.setVisibility(View.GONE);
                                                                        progressBar.setProgress(0);
                                                                    } else {
                                                                        // When the conversation has a linked global
                                                                        // conversation, the same last-message fields and
                                                                        // counter are copied onto it. That save is not
                                                                        // awaited, and its result is not reported.
                                                                        if(conversation.has("hasGlobalConv") && conversation.getBoolean("hasGlobalConv")) {
                                                                            ParseObject gc = conversation.getParseObject("globalConv");
                                                                            gc.put("lastMessageShot",false);
                                                                            gc.put("lastMessageSeen",false);
                                                                            gc.put("lastMessageDate", Integer.parseInt(ts));
                                                                            gc.put("lastMessageNSDate", new Date());
                                                                            gc.put("newMessage", true);
                                                                            gc.put("lastMessageBy", ParseUser.getCurrentUser());
                                                                            gc.increment("nbMessages");
                                                                            gc.saveInBackground();
                                                                        }
                                                                        // The send flags are cleared here, before the push
                                                                        // and the reload, so another message can be sent
                                                                        // while those run.
                                                                        sending = false;
                                                                        canSend = true;

                                                                        final ParseUser from = conversation.getParseUser("from");
                                                                        final ParseUser to = conversation.getParseUser("to");

                                                                        // The push goes to whichever participant is not the
                                                                        // current user. If the current user is from, it goes
                                                                        // to to; otherwise it goes to from.
                                                                        ParseUser userTo;
                                                                        if(!from.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                                                                            userTo = from;
                                                                        else
                                                                            userTo = to;

                                                                        Map<String,String> params = new HashMap<String, String>();
                                                                        params.put("userTo",userTo.getObjectId());
                                                                        params.put("message", ParseUser.getCurrentUser().getUsername() + " sent you a new message!");
                                                                        // The push is sent only after the message is already
                                                                        // saved, so its outcome does not affect the message,
                                                                        // the flags or the input box.
                                                                        ParseCloud.callFunctionInBackground("sendPush",params,new FunctionCallback<String>() {
                                                                            @Override
                                                                            public void done(String data, ParseException e) {
                                                                                handlePushResult(data,e);
                                                                            }

                                                                            public void handlePushResult(String data, ParseException e)
                                                                            {

                                                                            }
                                                                        });

                                                                        // Reloading shows the new message. If a load is
                                                                        // already running, this call returns without effect,
                                                                        // and the message shows up on a later load.
                                                                        loadConversation(false);

                                                                        messageInput.setText("");

                                                                        // The full bar stays visible for 500 ms before it is
                                                                        // hidden and reset to 0 for the next send.
                                                                        progressBar.setProgress(100);
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progressBar.setVisibility(View.GONE);
                                                                                progressBar.setProgress(0);
                                                                            }
                                                                        },500);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        }
                }
            }
        });

        // The id must be read before loadConversation runs, because every query filters on it. The
        // hosting activity's intent must carry a convId extra.
        conversationId = this.getActivity().getIntent().getExtras().getString("convId");
        // The first load shows the blocking dialog. The onResume load that follows is dropped
        // while this one is still in flight, because loading is already true.
        loadConversation(true);

        return rootView;
    }

    /**
     * Public reload without the dialog. It does nothing while another load is running.
     */
    public void refresh()
    {
        loadConversation(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadConversation(false);
    }

    private void loadConversation(final boolean showLoadingDialog)
    {
        // Only one load chain runs at a time. loading goes back to false on each error branch and
        // after the messages are shown.
        if(!loading && !loadDisabled) {
            loading = true;

            // The dialog is shown only when the caller asks for it, and not if it is already
            // visible.
            if(showLoadingDialog && !loadingDialog.isShowing())
            {
                showLoading();
            }

            // from and to are included because their usernames are read for the title, and
            // globalConv because markLastMessageSeen may update it.
            ParseQuery<ParseObject> convQ = ParseQuery.getQuery("Conversation");
            convQ.include("from");
            convQ.include("to");
            convQ.include("globalConv");

            convQ.whereEqualTo("objectId",conversationId);
            convQ.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject conv, ParseException e) {
                    // Nothing is left to update once the user has left the screen.
                    if(!isAdded())
                        return;
                    if(e != null || conv == null){
                        showError("Whoops! Error while loading the conversation. ");
                        if(showLoadingDialog) {
                            dismissLoading();
                        }
                        loading = false;
                    } else{
                        Boolean isUnlocked = conv.getBoolean("unlocked");
                        final ParseUser from = conv.getParseUser("from");
                        final ParseUser to = conv.getParseUser("to");

                        // The title is the other participant's username with the first letter
                        // upper-case and the rest lower-case; for example, "aLICE" becomes
                        // "Alice".
                        if(!from.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                            getActivity().setTitle(from.getUsername().substring(0, 1).toUpperCase() + from.getUsername().substring(1).toLowerCase());
                        else
                            getActivity().setTitle(to.getUsername().substring(0, 1).toUpperCase() + to.getUsername().substring(1).toLowerCase());


                        // An unlocked conversation gets the input bar. A locked one hides the bar:
                        // the from user sees the waiting text, and the other user sees the reply
                        // button with its tooltip.
                        if(isUnlocked)
                        {
                            bottomLayout.setVisibility(View.VISIBLE);
                            replyButton.setVisibility(View.GONE);
                            waitReplyText.setVisibility(View.GONE);
                            replyTooltip.hide();
                        } else {
                            if(from.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                            {
                                replyButton.setVisibility(View.GONE);
                                replyTooltip.hide();
                                waitReplyText.setVisibility(View.VISIBLE);
                            } else {
                                waitReplyText.setVisibility(View.GONE);
                                replyButton.setVisibility(View.VISIBLE);
                                replyTooltip.show();
                            }
                            bottomLayout.setVisibility(View.GONE);
                        }

                        // This query is only counted. The count decides both the override below
                        // and how many messages the next query skips.
                        ParseQuery<ParseObject> msgQ = ParseQuery.getQuery("Message");
                        msgQ.include("conversation");
                        msgQ.include("author");
                        msgQ.whereEqualTo("conversation",conv);
                        msgQ.orderByAscending("createdAt");
                        msgQ.countInBackground(new CountCallback() {
                            @Override
                            public void done(final int nb, ParseException e) {
                                if(!isAdded())
                                    return;
                                if( e != null )
                                {
                                    showError("Whoops! No messages in this conversation.");
                                    if(showLoadingDialog) {
                                        dismissLoading();
                                    }
                                    loading = false;
                                } else {
                                    // With two or more messages, the input bar is shown and the
                                    // reply controls are hidden, overriding the locked layout set
                                    // above.
                                    if(nb > 1)
                                    {
                                        waitReplyText.setVisibility(View.GONE);
                                        replyButton.setVisibility(View.GONE);
                                        replyTooltip.hide();
                                        bottomLayout.setVisibility(View.VISIBLE);
                                    }
                                    // Only the last 30 messages are loaded
                                    final ParseQuery<ParseObject> msgQ2 = ParseQuery.getQuery("Message");
                                    msgQ2.include("conversation");
                                    msgQ2.include("author");
                                    msgQ2.whereEqualTo("conversation",conv);
                                    msgQ2.orderByAscending("createdAt");
                                    // Skipping nb - 30 of the oldest-first results leaves the
                                    // newest 30. For example, nb = 100 gives a skip of 70 and
                                    // returns messages 71 to 100, still in ascending order.
                                    msgQ2.setLimit(30);
                                    msgQ2.setSkip(nb - 30);

                                    msgQ2.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if(!isAdded())
                                                return;
                                            if( e != null )
                                            {
                                                showError("Whoops! No messages in this conversation.");
                                                if(showLoadingDialog) {
                                                    dismissLoading();
                                                }
                                                loading = false;
                                            } else {
                                                if(showLoadingDialog) {
                                                    dismissLoading();
                                                }
                                                loading = false;

                                                // The results are oldest-first, so the last element
                                                // is the newest loaded message. With none, the date
                                                // already known stays.
                                                Date mDate = objects.isEmpty() ? lastMessageDate : objects.get(objects.size() - 1).getCreatedAt();

                                                if(lastMessageDate == null)
                                                {
                                                    lastMessageDate = mDate;
                                                }

                                                // Marking the conversation seen happens on every
                                                // successful load, using the conversation fetched at
                                                // the start of this chain.
                                                markLastMessageSeen(conv);

                                                // The list is replaced, not appended to, so each
                                                // load shows exactly the fetched window of at most
                                                // 30 messages.
                                                messages.clear();
                                                messages.addAll(objects);

                                                // The scroll is posted, so it runs after
                                                // notifyDataSetChanged below and sees the new item
                                                // count.
                                                scrollToBottom();

                                                messageAdapter.notifyDataSetChanged();

                                                lastMessageDate = mDate;

                                                firstLoad = false;
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }
                }
            });

        }
    }

    private void dismissLoading(){
        loadingDialog.dismiss();
    }

    /**
     * The dialog is not cancelable, so the user cannot close it. Only dismissLoading, called from
     * the load callbacks, removes it.
     */
    private void showLoading() {
        loadingDialog.getProgressHelper().setBarColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent));
        loadingDialog.setTitleText("Loading");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * A new error dialog is built on each call and the field keeps only the latest one, so several
     * errors in a row open several dialogs.
     */
    private void showError(String message) {
        errorDialog = new SweetAlertDialog(this.getContext(),SweetAlertDialog.ERROR_TYPE);
        errorDialog.setTitleText("Oups");
        errorDialog.setContentText(message);
        errorDialog.show();
    }

    /**
     * Posting waits for the list's pending layout. With 30 rows it selects position 29, the newest
     * message.
     */
    private void scrollToBottom()
    {
        chatListView.post(new Runnable() {
            @Override
            public void run() {
                chatListView.setSelection(messageAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Marks the conversation seen only when the last message was written by someone else and was
     * not a shot. The current user's own messages and shots leave the flag untouched.
     */
    private void markLastMessageSeen(ParseObject conv)
    {
        final ParseUser to = conv.getParseUser("lastMessageBy");
        Boolean lastIsShot = conv.getBoolean("lastMessageShot");
        if(!ParseUser.getCurrentUser().getObjectId().equals(to.getObjectId()))
        {
            if(!lastIsShot) {
                conv.put("lastMessageSeen",true);
                // Both seen saves run in the background without waiting, and the broadcast below
                // is sent right away.
                conv.saveInBackground();

                if(conv.has("hasGlobalConv") && conv.getBoolean("hasGlobalConv")) {
                    ParseObject gc = conv.getParseObject("globalConv");
                    gc.put("lastMessageSeen",true);
                    gc.saveInBackground();
                }

                // The broadcast carries only this action string and no extras.
                Intent pushNotification = new Intent("com.ralnoro.app.HomeActivity");
                getActivity().sendBroadcast(pushNotification);
            }
        }
    }

    /**
     * Both the reply button and the camera icon land here. A missing camera or write-storage
     * permission starts a request; otherwise the camera screen opens directly.
     */
    public void openCamera()
    {
        int permissionCheckWriteStorage = android.support.v4.app.ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckCamera = android.support.v4.app.ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA);

        // Any permission that is not granted triggers a request.
        if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED || permissionCheckWriteStorage != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value onRequestPermissionsResult matches.
            this.requestPermissions(cameraPermissions, 1);
        } else {
            launchCameraActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Each grant result is logged, one per line, before the decision.
                Log.e("ERR","PERMISSIONS:\n");
                for (int i : grantResults)
                {
                    Log.e("ERR",String.valueOf(i));
                }

                // An empty result array, as delivered when a request is interrupted, counts as a
                // refusal. Any single denial also shows the error.
                if (grantResults.length > 0
                        && !containsValue(grantResults, PackageManager.PERMISSION_DENIED)) {

                    launchCameraActivity();
                } else {
                    showError("You have to allow these permissions in order to use the camera.");
                }
                return;
            }
        }
    }

    /**
     * The camera screen receives the same convId extra this fragment was started with.
     */
    private void launchCameraActivity(){
        Intent cameraIntent = new Intent(this.getActivity(),CameraReplyActivity.class);
        Bundle cData = new Bundle();
        cData.putString("convId",conversationId);
        cameraIntent.putExtras(cData);
        this.startActivity(cameraIntent);
    }

    /**
     * Linear search that stops at the first match. An empty array returns false.
     */
    private boolean containsValue(int[] array, int value) {
        int length = array.length;
        boolean contains = false;
        for (int i = 0; i<length; i++) {
            if (array[i] == value) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
