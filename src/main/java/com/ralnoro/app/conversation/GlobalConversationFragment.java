/*
 * Shows the member conversations of one group conversation, whose id arrives as the "globalConvId"
 * extra of the hosting activity's intent. onCreateView wires the views and starts
 * loadConversations, which first fetches the group record to set the activity title from its
 * "globalReceivers" field. It then fetches the Conversation rows linked to that record through
 * "globalConv" where the current user is sender or receiver. buildRow turns each result into a row
 * with an icon for the last message state, the other party's name and a relative time from
 * timeAgo, and tapping a row opens that conversation. A failure of either query finishes the
 * hosting activity.
 */
package com.ralnoro.app.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.ralnoro.app.ConversationActivity;
import com.ralnoro.app.R;

import java.util.ArrayList;
import java.util.List;

public class GlobalConversationFragment extends Fragment {

    /**
     * Units for timeAgo, each a whole count of milliseconds, so 60000 is one minute and 86400000
     * is one day.
     */
    private static final long MILLIS_PER_MINUTE = 60000L;
    private static final long MILLIS_PER_HOUR = 3600000L;
    private static final long MILLIS_PER_DAY = 86400000L;

    private SweetAlertDialog progressDialog;
    private TableLayout conversationTable;
    private ScrollView scrollView;
    private String globalConvId;

    /**
     * Gate checked at the start of loadConversations; while it is false, every call goes ahead
     * with the queries.
     */
    private boolean cancelled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_global_conversation, container, false);
        // The dialog is created once per view and reused by showProgress and hideProgress, so
        // loadConversations can test isShowing on the same instance.
        progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        conversationTable = (TableLayout) rootView.findViewById(R.id.convTable);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollViewConv);
        // Whatever this extra holds is used as the objectId of the group record in every later
        // load, both the first one and each reload.
        globalConvId = getActivity().getIntent().getExtras().getString("globalConvId");

        // finish only asks the activity to close, so execution still continues to the first
        // loadConversations call below.
        if (globalConvId == null)
            getActivity().finish();

        loadConversations(true);

        return rootView;
    }


    /**
     * Refreshes without the progress dialog, so a reload does not block the screen with a spinner
     * the user cannot cancel.
     */
    public void reload() {
        loadConversations(false);
    }

    /**
     * Runs two chained background queries: the group record lookup, and inside its callback the
     * member conversations query, so the second starts only once the first has returned without
     * error. When showDialog is true, the spinner is shown before the first query and hidden on
     * success or on either failure path.
     */
    private void loadConversations(final boolean showDialog) {
        if (!cancelled) {
            if (showDialog) {
                // Skips showProgress when a spinner from an earlier load is still up, so the same
                // dialog is not configured and shown a second time.
                if (!progressDialog.isShowing())
                    showProgress();
            }

            ParseQuery<ParseObject> globalQuery = ParseQuery.getQuery("Conversation");
            globalQuery.whereEqualTo("objectId", globalConvId);

            // An error from this lookup closes the screen; only a found record goes on to set the
            // title and run the member query.
            globalQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject globalConv, ParseException e) {
                    // Nothing is left to update once the user has left the screen.
                    if (getActivity() == null)
                        return;

                    if (e != null) {
                        if (showDialog)
                            hideProgress();
                        getActivity().finish();
                        return;
                    }

                    //Définition du titre de la discussion
                    getActivity().setTitle(globalConv.getString("globalReceivers"));

                    // q1 and q2 match rows where the current user is the sender or the receiver,
                    // and or() combines them into one query.
                    ParseQuery<ParseObject> q1 = ParseQuery.getQuery("Conversation");
                    q1.whereEqualTo("from", ParseUser.getCurrentUser());

                    ParseQuery<ParseObject> q2 = ParseQuery.getQuery("Conversation");
                    q2.whereEqualTo("to", ParseUser.getCurrentUser());

                    List<ParseQuery<ParseObject>> queries = new ArrayList<>();
                    queries.add(q1);
                    queries.add(q2);

                    // Conditions added after or() apply on top of both branches, so only
                    // conversations linked to this group come back. include fetches the from and
                    // to users with each row so buildRow can read their ids and usernames.
                    ParseQuery<ParseObject> query = ParseQuery.or(queries);
                    query.include("from");
                    query.include("to");
                    query.whereEqualTo("globalConv", globalConv);
                    // Newest first by lastMessageDate, which becomes the top-to-bottom order
                    // because rows are appended in result order.
                    query.orderByDescending("lastMessageDate");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> conversations, ParseException e) {
                            if (e == null) {
                                // The table is emptied only after a successful fetch, so the
                                // previous rows stay in place until the new list is ready.
                                clearList();

                                //Creation de la liste
                                for (final ParseObject conversation : conversations) {
                                    TableRow row;

                                    try {
                                        FragmentActivity activity = getActivity();
                                        // A row is skipped when getActivity() is null or isAdded() is
                                        // false, and the loop goes on with the next entry.
                                        if (isAdded() && activity != null) {
                                            row = buildRow(conversation);
                                            conversationTable.addView(row);
                                        }
                                    } catch (java.text.ParseException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Hidden only after all rows are added, so the spinner stays up
                                // while the table is rebuilt.
                                if (showDialog)
                                    hideProgress();
                            } else {
                                if (showDialog)
                                    hideProgress();
                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The other participant is whichever of from and to is not the current user, compared by
     * objectId. Requires from, to, lastMessageBy and lastMessageNSDate to be present, since each
     * is dereferenced without a check.
     */
    private TableRow buildRow(final ParseObject conversation) throws java.text.ParseException {
        TableRow row;

        final ParseUser to = conversation.getParseUser("to");

        row = new TableRow(getActivity());

        ParseUser from = conversation.getParseUser("from");
        ParseUser currentUser = ParseUser.getCurrentUser();

        ParseUser lastMessageBy = conversation.getParseUser("lastMessageBy");
        // getBoolean yields false for a missing field, so an absent flag selects the unseen or the
        // text icon.
        Boolean seen = conversation.getBoolean("lastMessageSeen");
        Boolean shot = conversation.getBoolean("lastMessageShot");

        // Converted to epoch milliseconds for timeAgo, which returns null when the date lies in
        // the future.
        Long lastMessageTime = conversation.getDate("lastMessageNSDate").getTime();
        String dateDiff = timeAgo(lastMessageTime, getContext());

        ParseUser distantInterlocutor;
        // Example: when from is the current user, the row names the to user; when the current user
        // is to, the row names from.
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
        // The inner layout is forced to the full screen width in pixels so the date view, with
        // MATCH_PARENT and right gravity, reaches the right edge.
        params.width = getResources().getDisplayMetrics().widthPixels;
        linearLayoutCol1.setLayoutParams(params);

        ImageView imageIcon = new ImageView(getContext());
        // The branch picks sent or received from lastMessageBy, then photo or text from shot, then
        // the read variant from seen. Example: a seen photo from the other user gives
        // photo_received_seen.
        if (lastMessageBy.getObjectId().equals(currentUser.getObjectId())) {
            //Dernier message envoyé par l'utilisateur
            if (shot) {
                //C'est un photo
                if (seen)
                    imageIcon.setImageResource(R.drawable.photo_read);
                else
                    imageIcon.setImageResource(R.drawable.photo_sent);
            } else {
                //C'est un message de texte
                if (seen)
                    imageIcon.setImageResource(R.drawable.text_sent_seen);
                else
                    imageIcon.setImageResource(R.drawable.text_sent);
            }
        } else {
            //Dernier message envoyé par l'interlocuteur
            if (shot) {
                //C'est un photo
                if (seen)
                    imageIcon.setImageResource(R.drawable.photo_received_seen);
                else
                    imageIcon.setImageResource(R.drawable.photo_received);
            } else {
                //C'est un message de texte
                if (seen)
                    imageIcon.setImageResource(R.drawable.text_received_seen);
                else
                    imageIcon.setImageResource(R.drawable.text_received);
            }
        }
        imageIcon.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        int px35 = dpToPx(35);
        // Only the height is fixed at 35 dp; the width stays WRAP_CONTENT.
        imageIcon.getLayoutParams().height = px35;

        int px10 = dpToPx(10);
        int px5 = dpToPx(5);
        TextView usernameTextView = new TextView(getContext());
        TextView dateTextView = new TextView(getContext());

        dateTextView.setText(dateDiff);
        dateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        dateTextView.setTextSize(12);
        dateTextView.setPadding(px10, 0, 0, 0);
        dateTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

        dateTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // Capitalises the first character and lowercases the rest, so "aLICE" shows as "Alice";
        // the username needs at least one character or substring(0, 1) throws.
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
        row.setBackgroundResource(R.drawable.row_border_bottom);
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

        return row;
    }

    /**
     * Convertisseur de DP en pixel
     *
     * @param dp
     * @return px in integer
     */
    private int dpToPx(int dp) {
        // applyDimension multiplies by the display density and the cast truncates, e.g. 15 dp at
        // density 1.5 gives 22.5 and returns 22.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /***********************************************/
    /*******************Loading*********************/
    /***********************************************/

    private void showProgress() {
        // The dialog cannot be dismissed by the user; it closes only through hideProgress.
        progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        progressDialog.setTitleText("Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * loadConversations calls this only when that same load asked for the spinner.
     */
    public void hideProgress() {
        progressDialog.dismiss();
    }

    /***********************************************/
    /********************Metier*********************/
    /***********************************************/

    private void clearList() {
        // Removes every row, including those from an earlier load, so each successful load shows
        // exactly the latest results.
        conversationTable.removeAllViews();
    }

    /**
     * Turns an epoch timestamp into a short English phrase. Values below 10^12 are read as seconds
     * and multiplied by 1000, so 1,500,000,000 becomes 1,500,000,000,000 ms. A time in the future,
     * at zero or below gives null.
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

        // Bands by elapsed time: 30 s gives "just now", 90 s "a minute ago", 10 min "10 minutes
        // ago", 49 min 59 s "49 minutes ago", 70 min "an hour ago".
        if (diff < MILLIS_PER_MINUTE) {
            return "just now";
        } else if (diff < 2 * MILLIS_PER_MINUTE) {
            return "a minute ago";
        } else if (diff < 50 * MILLIS_PER_MINUTE) {
            return diff / MILLIS_PER_MINUTE + " minutes ago";
        } else if (diff < 90 * MILLIS_PER_MINUTE) {
            return "an hour ago";
        } else if (diff < 24 * MILLIS_PER_HOUR) {
            // From 90 minutes on, so 90 to 119 minutes give "2 hours ago", and 23.9 hours gives
            // "23 hours ago".
            return Math.max(2, diff / MILLIS_PER_HOUR) + " hours ago";
        } else if (diff < 48 * MILLIS_PER_HOUR) {
            // Everything from 24 up to 48 hours reads "yesterday", e.g. 30 hours.
            return "yesterday";
        } else {
            // Whole days by truncating division, so 72 hours gives "3 days ago" and 71 hours gives
            // "2 days ago".
            return diff / MILLIS_PER_DAY + " days ago";
        }
    }
}
