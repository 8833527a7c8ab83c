/*
 * Shows the current user's conversations as a table, or a welcome message with a tooltip on the
 * shot button when there are none. loadConversations fetches Conversation rows where the user is
 * receiver, or sender without a "hasGlobalConv" field, newest first, and buildRow renders each
 * one. Rows without a "to" user are group conversations that open GlobalConversationActivity, and
 * the rest open ConversationActivity. onCreateView runs the first load with a progress dialog, and
 * each onResume reloads silently after a one-time dialog for a filter flag found in shared
 * preferences. The shot button reaches openCamera only once the camera and storage permissions are
 * granted.
 */
package com.ralnoro.app.conversation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.joanzapata.iconify.widget.IconButton;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.ralnoro.app.Camera.CameraActivity;
import com.ralnoro.app.ConversationActivity;
import com.ralnoro.app.GlobalConversationActivity;
import com.ralnoro.app.SendingSettingsActivity;

import info.hoang8f.widget.FButton;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer to the camera request.
     */
    private static final int PERMISSION_CAMERA = 1;
    private static final long MILLIS_PER_MINUTE = 60000L;
    private static final long MILLIS_PER_HOUR = 3600000L;
    private static final long MILLIS_PER_DAY = 86400000L;
    /**
     * requestCameraAccess asks for all three whenever camera or write-storage access is missing;
     * read-storage is not checked on its own.
     */
    private static String[] cameraPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private SweetAlertDialog progressDialog;
    /**
     * Replaced by a new dialog on each showError call.
     */
    private SweetAlertDialog errorDialog;
    private TableLayout convTable;
    private ScrollView scrollView;
    private LinearLayout noConvLayout;
    private TextView noConvText;
    private Button shotButton;
    private IconButton filtersButton;

    /**
     * Built once in onCreateView and shown or hidden by loadConversations depending on whether any
     * conversation came back.
     */
    private Tooltip.TooltipView tooltip;
    /**
     * Preferences file that onResume reads the filter flags from; the editor is kept to remove
     * those flags once shown.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Set to true at the end of onCreateView, once the views, preferences and tooltip exist and
     * just before the first load.
     */
    public Boolean initialized;

    /**
     * Gate checked at the start of loadConversations; while it is false, every load runs.
     */
    private boolean cancelled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(com.ralnoro.app.R.layout.fragment_home, container, false);
        progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        convTable = (TableLayout) rootView.findViewById(com.ralnoro.app.R.id.convTable);
        scrollView = (ScrollView) rootView.findViewById(com.ralnoro.app.R.id.scrollViewConv);
        noConvLayout = (LinearLayout) rootView.findViewById(com.ralnoro.app.R.id.noConvLayout);
        noConvText = (TextView) rootView.findViewById(com.ralnoro.app.R.id.no_conv_text_view);

        // toEmoji turns the code point into a string that is appended after the welcome text shown
        // in the empty state.
        String text = "Welcome to Shotous.\nMeet new people by sharing shots all around the world " + toEmoji(0x1F609);
        noConvText.setText(text);
        noConvText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        noConvText.setTextSize(18);

        // onResume reads prefs, which works because onCreateView runs before onResume in the
        // fragment lifecycle.
        prefs = getActivity().getSharedPreferences("shotouspref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The view is cast to FButton but stored as a plain Button, so only Button methods are
        // used on it.
        shotButton = (FButton) rootView.findViewById(com.ralnoro.app.R.id.shot_btn);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Requête d'accès à la caméra
                requestCameraAccess();
            }
        });

        filtersButton = (IconButton) rootView.findViewById(com.ralnoro.app.R.id.filters_btn);
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SendingSettingsActivity.class);
                startActivity(intent);
            }
        });

        // The tooltip is anchored above the shot button and built here without being shown; it
        // appears only when a load returns no conversations.
        tooltip = Tooltip.make(getContext(),
                new Tooltip.Builder(101)
                        .anchor(this.shotButton, Tooltip.Gravity.TOP)
                        .text("Start by sending a beautiful shot " + toEmoji(0x1F60A) + " !")
                        .withArrow(true)
                        .withOverlay(false)
                        .withStyleId(com.ralnoro.app.R.style.ToolTipLayoutCustomStyle)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .build()
        );

        initialized = true;

        // This first load shows the spinner; onResume then calls reload, so on first display two
        // loads run, the second without a dialog.
        loadConversations(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Vérification de la sauvegarde des réglages de filtres
        if (prefs.contains("filter_just_saved")) {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE);
            sweetAlertDialog.setTitleText("Cool !");
            sweetAlertDialog.setContentText("Your settings have been saved.\nYou can still change or reset them when you want.");
            sweetAlertDialog.show();

            prefsEditor.remove("filter_just_saved");
            // commit writes the removal synchronously, so the flag is already gone when reload
            // runs below.
            prefsEditor.commit();
        } else if (prefs.contains("filter_just_reset")) {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE);
            sweetAlertDialog.setTitleText("Okay !");
            sweetAlertDialog.setContentText("Your settings have been changed to the default ones.");
            sweetAlertDialog.show();

            prefsEditor.remove("filter_just_reset");
            prefsEditor.commit();
        }

        // Refreshes without a spinner each time the fragment returns to the foreground, such as
        // after coming back from the camera or settings screen.
        reload();
    }

    /**
     * Silent refresh used by onResume: with false, loadConversations neither shows nor hides the
     * progress dialog.
     */
    public void reload() {
        loadConversations(false);
    }

    /**
     * Combines two queries with or(): q1 keeps conversations the user started that have no
     * "hasGlobalConv" field, and q2 keeps every conversation addressed to the user. include
     * fetches the from and to users with each row for buildRow. The result size chooses between
     * the list and the empty state before rows are rebuilt.
     */
    private void loadConversations(final boolean showDialog) {
        if (!cancelled) {
            if (showDialog) {
                if (!progressDialog.isShowing())
                    showProgress();
            }

            ParseQuery<ParseObject> q1 = ParseQuery.getQuery("Conversation");
            q1.whereEqualTo("from", ParseUser.getCurrentUser());
            // This filter sits only on q1, so a row addressed to the user is listed even when it
            // has that field.
            q1.whereDoesNotExist("hasGlobalConv");

            ParseQuery<ParseObject> q2 = ParseQuery.getQuery("Conversation");
            q2.whereEqualTo("to", ParseUser.getCurrentUser());

            List<ParseQuery<ParseObject>> queries = new ArrayList<>();
            queries.add(q1);
            queries.add(q2);

            ParseQuery<ParseObject> query = ParseQuery.or(queries);
            query.include("from");
            query.include("to");
            // Newest first; rows are appended in this order, so the latest conversation sits at
            // the top.
            query.orderByDescending("lastMessageDate");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> conversations, ParseException e) {
                    if (e == null) {
                        // A non-empty result shows the list and hides the tooltip, and an empty
                        // one shows the welcome layout and the tooltip; the filters button is made
                        // visible in both cases.
                        if (conversations.size() > 0) {
                            noConvLayout.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            tooltip.hide();
                            filtersButton.setVisibility(View.VISIBLE);
                        } else {
                            noConvLayout.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                            tooltip.show();
                            filtersButton.setVisibility(View.VISIBLE);
                        }

                        // Emptied only after a successful fetch, so a failed load keeps the
                        // previous rows.
                        clearList();
                        //Creation de la liste
                        for (final ParseObject conversation : conversations) {
                            TableRow row;

                            try {
                                FragmentActivity activity = getActivity();
                                // A row is skipped when getActivity() is null or isAdded() is false, and
                                // the loop continues.
                                if (isAdded() && activity != null) {
                                    row = buildRow(conversation);
                                    convTable.addView(row);
                                }
                            } catch (java.text.ParseException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (showDialog)
                            hideProgress();
                    } else {
                        if (showDialog)
                            hideProgress();

                        // The rows already shown are left in place, and only the error dialog is
                        // added, while the screen is still shown.
                        if (isAdded())
                            showError("We couldn't get your last conversations for the moment :-( !");
                    }
                }
            });
        }
    }

    /**
     * A null "to" marks a group conversation, shown with its "globalReceivers" text and opening
     * GlobalConversationActivity with "globalConvId". Otherwise the row names the other user and
     * opens ConversationActivity with "convId". Both branches need lastMessageBy and
     * lastMessageNSDate present, since they are dereferenced without a check.
     */
    private TableRow buildRow(final ParseObject conversation) throws java.text.ParseException {
        TableRow row;

        final ParseUser to = conversation.getParseUser("to");

        row = new TableRow(getActivity());

        if (to == null) {
            //Conversation de groupe
            ParseUser currentUser = ParseUser.getCurrentUser();

            ParseUser lastMessageBy = conversation.getParseUser("lastMessageBy");
            // getBoolean gives false for a missing field, so an absent flag selects the unseen or
            // the text icon.
            Boolean seen = conversation.getBoolean("lastMessageSeen");
            Boolean shot = conversation.getBoolean("lastMessageShot");

            Long lastMessageTime = conversation.getDate("lastMessageNSDate").getTime();
            // Relative English time, or null for a future date; e.g. a date 3 hours back gives "3
            // hours ago".
            String dateDiff = timeAgo(lastMessageTime, getContext());

            String globalReceivers = conversation.getString("globalReceivers");

            int px15 = dpToPx(15);
            LinearLayout linearLayoutCol1 = new LinearLayout(getContext());
            linearLayoutCol1.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutCol1.setPadding(px15, px15, px15, px15);
            linearLayoutCol1.setWeightSum(6);

            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.height = TableRow.LayoutParams.MATCH_PARENT;
            // Full screen width in pixels so the right-aligned date view reaches the right edge.
            params.width = getResources().getDisplayMetrics().widthPixels;
            linearLayoutCol1.setLayoutParams(params);

            ImageView imageIcon = new ImageView(getContext());
            // Icon chosen by sender, then photo or text, then seen; e.g. the user's own unseen
            // text message gives text_sent.
            if (lastMessageBy.getObjectId().equals(currentUser.getObjectId())) {
                //Dernier message envoyé par l'utilisateur
                if (shot) {
                    //C'est un photo
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_read);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_sent);
                } else {
                    //C'est un message de texte
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_sent_seen);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_sent);
                }
            } else {
                //Dernier message envoyé par l'interlocuteur
                if (shot) {
                    //C'est un photo
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_received_seen);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_received);
                } else {
                    //C'est un message de texte
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_received_seen);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_received);
                }
            }
            imageIcon.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            int px35 = dpToPx(35);
            // Height fixed at 35 dp, width left as WRAP_CONTENT.
            imageIcon.getLayoutParams().height = px35;

            int px10 = dpToPx(10);
            int px5 = dpToPx(5);
            TextView usernameTextView = new TextView(getContext());
            TextView dateTextView = new TextView(getContext());

            dateTextView.setText(dateDiff);
            dateTextView.setTextColor(ContextCompat.getColor(getContext(), com.ralnoro.app.R.color.gray));
            dateTextView.setTextSize(12);
            dateTextView.setPadding(px10, 0, 0, 0);
            dateTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            dateTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // Single line with an end ellipsis, so a long date text is cut instead of wrapping
            // onto a second line.
            dateTextView.setEllipsize(TextUtils.TruncateAt.END);
            dateTextView.setSingleLine();


            // The receivers text is shown as stored, without the capitalisation that one-to-one
            // rows apply to usernames.
            usernameTextView.setText(globalReceivers);
            usernameTextView.setTextColor(Color.WHITE);
            usernameTextView.setTextSize(17);
            usernameTextView.setPadding(px10, px5, 0, 0);
            usernameTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            usernameTextView.setGravity(Gravity.CENTER_VERTICAL);
            // Same single-line ellipsis, so a long receivers list is cut at its end and the row
            // keeps one line.
            usernameTextView.setEllipsize(TextUtils.TruncateAt.END);
            usernameTextView.setSingleLine();

            linearLayoutCol1.addView(imageIcon);
            linearLayoutCol1.addView(usernameTextView);
            linearLayoutCol1.addView(dateTextView);

            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            row.setBackgroundResource(com.ralnoro.app.R.drawable.row_border_bottom);
            row.addView(linearLayoutCol1);

            //Action au clic
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GlobalConversationActivity.class);
                    Bundle bundle = new Bundle();
                    // The key is "globalConvId", the extra name GlobalConversationFragment reads,
                    // unlike the "convId" key of one-to-one rows.
                    bundle.putString("globalConvId", conversation.getObjectId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        } else {
            ParseUser from = conversation.getParseUser("from");
            ParseUser currentUser = ParseUser.getCurrentUser();

            ParseUser lastMessageBy = conversation.getParseUser("lastMessageBy");
            Boolean seen = conversation.getBoolean("lastMessageSeen");
            Boolean shot = conversation.getBoolean("lastMessageShot");

            Long lastMessageTime = conversation.getDate("lastMessageNSDate").getTime();
            String dateDiff = timeAgo(lastMessageTime, getContext());

            ParseUser distantInterlocutor;
            // The other participant is whichever of from and to is not the current user by
            // objectId; if the user is from, the row names to.
            if (from.getObjectId().equals(currentUser.getObjectId()))
                distantInterlocutor = to;
            else
                distantInterlocutor = from;

            String username = distantInterlocutor.getUsername();

            int px15 = dpToPx(15);
            LinearLayout linearLayoutCol1 = new LinearLayout(getContext());
            linearLayoutCol1.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutCol1.setPadding(px15, px15, px15, px15);
            linearLayoutCol1.setWeightSum(6);

            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.height = TableRow.LayoutParams.MATCH_PARENT;
            params.width = getResources().getDisplayMetrics().widthPixels;
            linearLayoutCol1.setLayoutParams(params);

            ImageView imageIcon = new ImageView(getContext());
            if (lastMessageBy.getObjectId().equals(currentUser.getObjectId())) {
                //Dernier message envoyé par l'utilisateur
                if (shot) {
                    //C'est un photo
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_read);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_sent);
                } else {
                    //C'est un message de texte
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_sent_seen);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_sent);
                }
            } else {
                //Dernier message envoyé par l'interlocuteur
                if (shot) {
                    //C'est un photo
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_received_seen);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.photo_received);
                } else {
                    //C'est un message de texte
                    if (seen)
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_received_seen);
                    else
                        imageIcon.setImageResource(com.ralnoro.app.R.drawable.text_received);
                }
            }
            imageIcon.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            int px35 = dpToPx(35);
            imageIcon.getLayoutParams().height = px35;

            int px10 = dpToPx(10);
            int px5 = dpToPx(5);
            TextView usernameTextView = new TextView(getContext());
            TextView dateTextView = new TextView(getContext());

            dateTextView.setText(dateDiff);
            dateTextView.setTextColor(ContextCompat.getColor(getContext(), com.ralnoro.app.R.color.gray));
            dateTextView.setTextSize(12);
            dateTextView.setPadding(px10, 0, 0, 0);
            dateTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            dateTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            // First character upper case and the rest lower, so "bOB" shows as "Bob"; an empty
            // username would make substring(0, 1) throw.
            usernameTextView.setText(username.substring(0, 1).toUpperCase() + username.substring(1).toLowerCase());
            usernameTextView.setTextColor(Color.WHITE);
            usernameTextView.setTextSize(17);
            usernameTextView.setPadding(px10, px5, 0, 0);
            usernameTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            usernameTextView.setGravity(Gravity.CENTER_VERTICAL);

            linearLayoutCol1.addView(imageIcon);
            linearLayoutCol1.addView(usernameTextView);
            linearLayoutCol1.addView(dateTextView);

            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            row.setBackgroundResource(com.ralnoro.app.R.drawable.row_border_bottom);
            row.addView(linearLayoutCol1);

            //Action au clic
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("convId", conversation.getObjectId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        return row;
    }

    /**
     * Convertisseur de DP en pixel
     *
     * @param dp
     * @return px in integer
     */
    private int dpToPx(int dp) {
        // Density multiply then truncation: 35 dp at density 2.0 gives 70, and at 1.5 gives 52.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Character.toChars yields one char for a code point up to 0xFFFF and a surrogate pair above
     * it, so both kinds become a valid string.
     */
    public String toEmoji(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /***********************************************/
    /*******************Loading*********************/
    /***********************************************/

    private void showProgress() {
        // Not cancelable by the user, so only hideProgress closes it.
        progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), com.ralnoro.app.R.color.colorAccent));
        progressDialog.setTitleText("Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Called by loadConversations only when that same load showed the spinner.
     */
    public void hideProgress() {
        progressDialog.dismiss();
    }

    /***********************************************/
    /********************Errors*********************/
    /***********************************************/

    private void showError(String text) {
        // A new dialog per call, with the field keeping only the latest one.
        errorDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
        errorDialog.setTitleText("Oups");
        errorDialog.setContentText(text);
        errorDialog.show();
    }

    /***********************************************/
    /********************Metier*********************/
    /***********************************************/

    private void clearList() {
        // Removes every row before the rebuild, so the table holds only the latest results.
        convTable.removeAllViews();
    }

    /**
     * Timestamps below 10^12 are treated as seconds and scaled by 1000; a future time, zero or a
     * negative value yields null.
     */
    public static String timeAgo(long time_ago, Context context) {
        // Attentions, toutes les dates doivent être en milliseconds
        if (time_ago < 1000000000000L)
            time_ago *= 1000;

        long now = System.currentTimeMillis();

        if (time_ago > now || time_ago <= 0) {
            return null;
        }

        // TODO: localize
        final long diff = now - time_ago;

        // Examples: 45 s gives "just now", 100 s "a minute ago", 20 min "20 minutes ago", 80 min
        // "an hour ago", 5 h "5 hours ago".
        if (diff < MILLIS_PER_MINUTE) {
            return "just now";
        } else if (diff < 2 * MILLIS_PER_MINUTE) {
            return "a minute ago";
        } else if (diff < 50 * MILLIS_PER_MINUTE) {
            return diff / MILLIS_PER_MINUTE + " minutes ago";
        } else if (diff < 90 * MILLIS_PER_MINUTE) {
            return "an hour ago";
        } else if (diff < 24 * MILLIS_PER_HOUR) {
            // From 90 minutes on, so 90 to 119 minutes give "2 hours ago".
            return Math.max(2, diff / MILLIS_PER_HOUR) + " hours ago";
        } else if (diff < 48 * MILLIS_PER_HOUR) {
            // Everything from 24 up to 48 hours, e.g. 40 hours.
            return "yesterday";
        } else {
            // Truncating division, so 50 hours gives "2 days ago" and 96 hours "4 days ago".
            return diff / MILLIS_PER_DAY + " days ago";
        }
    }

    /**
     * Asks for permissions when either camera or write-storage access is missing; the camera opens
     * directly only when both are granted, and otherwise opening waits for
     * onRequestPermissionsResult.
     */
    private void requestCameraAccess() {
        int permissionCheckWriteStorage = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckCamera = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED || permissionCheckWriteStorage != PackageManager.PERMISSION_GRANTED) {
            // The fragment's requestPermissions routes the answer back to this fragment's
            // onRequestPermissionsResult with the same request code.
            requestPermissions(cameraPermissions, PERMISSION_CAMERA);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA: {
                // Logs each grant result under the "ERR" tag before deciding.
                Log.e("ERR", "PERMISSIONS:\n");
                for (int r : grantResults)
                    Log.e("ERR", String.valueOf(r));
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && !containsValue(grantResults, PackageManager.PERMISSION_DENIED)) {
                    // Reached only when every requested permission was granted, read storage
                    // included.
                    openCamera();
                } else {
                    // A single denial among the three shows this error instead of opening the
                    // camera.
                    showError("You have to allow these permissions in order to use the camera.");
                }
                return;
            }
        }
    }

    private void openCamera() {
        startActivity(new Intent(getActivity(), CameraActivity.class));
    }

    /**
     * Linear scan that stops at the first match; an empty array returns false.
     */
    private boolean containsValue(int[] arr, int value) {
        boolean contains = false;

        for (int i : arr) {
            if (i == value) {
                contains = true;
                break;
            }
        }

        return contains;
    }

}
