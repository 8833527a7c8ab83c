/*
 * Turns a conversation's messages into list rows, choosing one of six row layouts from three
 * tests: whether the author is the current user, whether the message is a shot (an image), and
 * whether it has been seen. getItemViewType and getView run the same tests in the same order, so
 * the ListView only hands getView a recycled row built for the same layout, and that row's tag
 * holds the matching holder class. Text rows show the name, text and relative time. Shot rows load
 * fileUrl with Picasso, and an unseen received shot is shown blurred through blur. Tapping any
 * shot opens ShowShotActivity with the conversation and message ids.
 */
package com.ralnoro.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.ralnoro.app.R;
import com.ralnoro.app.ShowShotActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows are rebuilt on demand from the message list, so all per-row state lives in the views and
 * their tagged holders, not in the adapter.
 */
public class ChatMessageAdapter extends BaseAdapter
  {
    /**
     * The formatter of the message time
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The homologous activity context
     */
    private Context context;
    /**
     * List of all user messages
     */
    private List<ParseObject> messages;

    /**
     * Starts the adapter and its variables
     */
    public ChatMessageAdapter(List<ParseObject> messages, Context context)
      {
        // The caller's list reference is kept as it is, so rows follow whatever that list holds
        // once the adapter is told its data changed.
        this.messages = messages;
        // This context inflates rows, drives Picasso and RenderScript, and starts ShowShotActivity
        // from the click handlers.
        this.context = context;
      }

    @Override
    public int getCount()
      {
        // An empty list gives zero rows, so getView and getItemViewType are never called.
        return messages.size();
      }

    @Override
    public Object getItem(int position)
      {
        return messages.get(position);
      }

    @Override
    public long getItemId(int position)
      {
        // The position is the id, so an id names a place in the list rather than a particular
        // message.
        return position;
      }

    /**
     * Set all needed statements for every Chat row
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
      {
        //Gets the parseobject row
        ParseObject data = messages.get(position);
        //Gets the parseuser of message
        ParseUser author = data.getParseUser("author");
        //Gets the name of user of message
        String name = author.getString("username").substring(0, 1).toUpperCase() + author
            .getString("username").substring(1).toLowerCase();
        //Gets the isshot status
        Boolean isShot = data.getBoolean("isShot");
        //Gets the parseobject id
        final String objectId = data.getObjectId();
        //Gets the conversation
        final ParseObject conversation = data.getParseObject("conversation");
        //Gets the message status
        Boolean seen = data.getBoolean("seen");
        //Gets the image url
        final String fileUrl = data.getString("fileUrl");
        //Gets the messages date of creation
        Date createdAt = data.getCreatedAt();
        //Verifies if the message is from the current user
        if (author.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
          {
            //Verifies if is a text message
            if (!isShot)
              {
                // Only text rows read messageText; shot rows use fileUrl instead.
                String messageText = data.getString("messageText");

                SentMessageHolder holder;
                // If there is no recycled view, inflate a new view as per the chosen list style
                if (convertView == null)
                  {
                    // Type 0 row: current user's text message. The parent is null and attachToRoot
                    // is false, so the row is inflated on its own and the ListView attaches it
                    // later.
                    convertView = LayoutInflater.from(context).inflate(R.layout.chat_user1_msg, null, false);
                    holder = new SentMessageHolder();
                    holder.username = (TextView)convertView.findViewById(R.id.username);
                    holder.messageText = (TextView)convertView.findViewById(R.id.message_text);
                    holder.timeText = (RelativeTimeTextView)convertView.findViewById(R.id.time_text);
                    // Keeping the holder as the tag lets a recycled row skip findViewById; the
                    // cast below works only because getItemViewType gave 0 for this same case.
                    convertView.setTag(holder);
                  }
                else
                  {
                    holder = (SentMessageHolder)convertView.getTag();
                  }

                // Every field is set on each bind, because a recycled row still shows the values
                // of the message it held before.
                holder.username.setText(name);
                holder.messageText.setText(messageText);
                // Date.getTime gives milliseconds since the epoch, which is the reference time the
                // relative-time view counts from.
                holder.timeText.setReferenceTime(createdAt.getTime());

              }
            else //This image message is from the current user
              //Verifies if the image message had been seen yet
              if (!seen)
                {
                  // Type 1 row: a shot sent by the current user that the other side has not seen
                  // yet.
                  SentUnseenShotHolder holder;
                  // If there is no recycled view, inflate a new view as per the chosen list style
                  if (convertView == null)
                    {
                      convertView = LayoutInflater.from(context).inflate(R.layout.chat_user1_shot_not_seen, null,
                                                                         false);
                      holder = new SentUnseenShotHolder();
                      holder.username = (TextView)convertView.findViewById(R.id.username);
                      holder.timeText = (RelativeTimeTextView)convertView.findViewById(R.id.time_text);
                      holder.shot = (ImageView)convertView.findViewById(R.id.shot);
                      holder.seenStatus = (TextView)convertView.findViewById(R.id.seenStatus);
                      convertView.setTag(holder);
                    }
                  else
                    {
                      holder = (SentUnseenShotHolder)convertView.getTag();
                    }

                  holder.username.setText(name);
                  holder.timeText.setReferenceTime(createdAt.getTime());
                  // The status text is fixed by the branch: this branch always shows "Not Seen"
                  // and the seen branch shows "Seen".
                  holder.seenStatus.setText("Not Seen");
                  // The image loads asynchronously into the holder's view; both callbacks are
                  // empty, so a sent shot is shown as it is, unblurred.
                  Picasso.with(context).load(fileUrl).into(holder.shot, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                  });

                  // A new listener is set on every bind, so a tap on a recycled row opens the
                  // message now bound to it. objectId and conversation are final locals captured
                  // for that purpose.
                  holder.shot.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                        {
                          //redirects to ShowShotActivity
                          Intent intent = new Intent(context, ShowShotActivity.class);

                          Bundle bundle = new Bundle();
                          // The ids are read when the tap happens, from the objects captured at
                          // bind time.
                          bundle.putString("convId", conversation.getObjectId());
                          bundle.putString("messageId", objectId);

                          intent.putExtras(bundle);
                          context.startActivity(intent);
                        }
                    });

                }
              else
                {
                  // Type 2 row: a shot sent by the current user that has been seen. It is bound
                  // like type 1 apart from the status text.
                  SentSeenShotHolder holder;
                  // If there is no recycled view, inflate a new view as per the chosen list style
                  if (convertView == null)
                    {
                      convertView = LayoutInflater.from(context).inflate(R.layout.chat_user1_shot_seen, null, false);
                      holder = new SentSeenShotHolder();
                      holder.username = (TextView)convertView.findViewById(R.id.username);
                      holder.timeText = (RelativeTimeTextView)convertView.findViewById(R.id.time_text);
                      holder.shot = (ImageView)convertView.findViewById(R.id.shot);
                      holder.seenStatus = (TextView)convertView.findViewById(R.id.seenStatus);
                      convertView.setTag(holder);
                    }
                  else
                    {
                      holder = (SentSeenShotHolder)convertView.getTag();
                    }

                  holder.username.setText(name);
                  holder.timeText.setReferenceTime(createdAt.getTime());
                  holder.seenStatus.setText("Seen");
                  Picasso.with(context).load(fileUrl).into(holder.shot, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                  });

                  holder.shot.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                        {
                          //redirects to ShowShotActivity
                          Intent intent = new Intent(context, ShowShotActivity.class);

                          Bundle bundle = new Bundle();
                          bundle.putString("convId", conversation.getObjectId());
                          bundle.putString("messageId", objectId);

                          intent.putExtras(bundle);
                          context.startActivity(intent);
                        }
                    });

                }
          }
        else
          {
            //Verifies if is a text message
            if (!isShot)
              {
                // Type 3 row: a text message from the other user, bound like type 0 but with the
                // received layout.
                String messageText = data.getString("messageText");

                ReceivedMessageHolder holder;
                // If there is no recycled view, inflate a new view as per the chosen list style
                if (convertView == null)
                  {
                    convertView = LayoutInflater.from(context).inflate(R.layout.chat_user2_msg, null, false);
                    holder = new ReceivedMessageHolder();
                    holder.username = (TextView)convertView.findViewById(R.id.username);
                    holder.messageText = (TextView)convertView.findViewById(R.id.message_text);
                    holder.timeText = (RelativeTimeTextView)convertView.findViewById(R.id.time_text);
                    convertView.setTag(holder);
                  }
                else
                  {
                    holder = (ReceivedMessageHolder)convertView.getTag();
                  }

                holder.username.setText(name);
                holder.messageText.setText(messageText);
                holder.timeText.setReferenceTime(createdAt.getTime());

              }
            else //This image message is from the other user
              //Verifies if the image message had been seen yet
              if (!seen)
                {
                  // Type 4 row: an unseen shot from the other user. The holder is final so the
                  // Picasso callback and the click listener can both reach it.
                  final ReceivedUnseenShotHolder holder;
                  // If there is no recycled view, inflate a new view as per the chosen list style
                  if (convertView == null)
                    {
                      convertView = LayoutInflater.from(context).inflate(R.layout.chat_user2_shot_not_seen, null,
                                                                         false);
                      holder = new ReceivedUnseenShotHolder();
                      // Only the received shot layouts have an eye icon, so only the two received
                      // shot holders look it up.
                      holder.eyeIcon = (ImageView)convertView.findViewById(R.id.eyeicon);
                      holder.username = (TextView)convertView.findViewById(R.id.username);
                      holder.timeText = (RelativeTimeTextView)convertView.findViewById(R.id.time_text);
                      holder.shot = (ImageView)convertView.findViewById(R.id.shot);
                      holder.seenStatus = (TextView)convertView.findViewById(R.id.seenStatus);
                      convertView.setTag(holder);
                    }
                  else
                    {
                      holder = (ReceivedUnseenShotHolder)convertView.getTag();
                    }

                  holder.username.setText(name);
                  holder.timeText.setReferenceTime(createdAt.getTime());
                  holder.seenStatus.setText("Not Seen");
                  // The eye icon is shown again on every bind, because the click handler below
                  // hides it on this same view and a recycled type 4 row may come back with it
                  // gone.
                  holder.eyeIcon.setVisibility(View.VISIBLE);
                  Picasso.with(context).load(fileUrl).into(holder.shot, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Once onSuccess runs, Picasso has already put the image in the view, so
                        // its bitmap is read back and replaced by a blurred copy. The original
                        // bitmap is not changed, because blur draws into a new one.
                        Bitmap blurry = ((BitmapDrawable) holder.shot.getDrawable()).getBitmap();
                        holder.shot.setImageBitmap(blur(blurry));
                    }

                    @Override
                    public void onError() {

                    }
                  });

                  holder.shot.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                        {
                          //redirects to ShowShotActivity
                          Intent intent = new Intent(context, ShowShotActivity.class);

                          Bundle bundle = new Bundle();
                          bundle.putString("convId", conversation.getObjectId());
                          bundle.putString("messageId", objectId);

                          intent.putExtras(bundle);
                          context.startActivity(intent);

                          // After opening the shot, only this row's views switch to the seen
                          // state. The message's own seen field is not changed here, so a later
                          // rebind from the same list data would take the unseen branch again.
                          holder.seenStatus.setText("Seen");
                          holder.eyeIcon.setVisibility(View.GONE);
                          // invalidate removes fileUrl from Picasso's memory cache, so the next
                          // load fetches the image again. That load has no callback, so the image
                          // shows without blur.
                          Picasso.with(context).invalidate(fileUrl);
                          Picasso.with(context).load(fileUrl).into(holder.shot);
                        }
                    });

                }
              else
                {
                  // Type 5 row: a seen shot from the other user. It loads unblurred, and its eye
                  // icon is looked up but left as the layout sets it.
                  ReceivedSeenShotHolder holder;
                  // If there is no recycled view, inflate a new view as per the chosen list style
                  if (convertView == null)
                    {
                      convertView = LayoutInflater.from(context).inflate(R.layout.chat_user2_shot_seen, null, false);
                      holder = new ReceivedSeenShotHolder();
                      holder.eyeIcon = (ImageView)convertView.findViewById(R.id.eyeicon);
                      holder.username = (TextView)convertView.findViewById(R.id.username);
                      holder.timeText = (RelativeTimeTextView)convertView.findViewById(R.id.time_text);
                      holder.shot = (ImageView)convertView.findViewById(R.id.shot);
                      holder.seenStatus = (TextView)convertView.findViewById(R.id.seenStatus);
                      convertView.setTag(holder);
                    }
                  else
                    {
                      holder = (ReceivedSeenShotHolder)convertView.getTag();
                    }

                  holder.username.setText(name);
                  holder.timeText.setReferenceTime(createdAt.getTime());
                  holder.seenStatus.setText("Seen");
                  Picasso.with(context).load(fileUrl).into(holder.shot, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                  });

                  holder.shot.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View v)
                        {
                          //redirects to ShowShotActivity
                          Intent intent = new Intent(context, ShowShotActivity.class);

                          Bundle bundle = new Bundle();
                          bundle.putString("convId", conversation.getObjectId());
                          bundle.putString("messageId", objectId);

                          intent.putExtras(bundle);
                          context.startActivity(intent);
                        }
                    });
                }
          }
        // The returned view is either the recycled one or the one just inflated, and in both cases
        // its tag holds the holder of the chosen layout.
        return convertView;
      }

    @Override
    public int getViewTypeCount()
      {
        // This must match the six distinct values getItemViewType returns (0 to 5), because
        // ListView keeps a separate recycle pool for each type.
        return 6;
      }

    /**
     * Must run the same tests in the same order as getView. For example, a shot from another user
     * with seen false gives 4, and getView inflates chat_user2_shot_not_seen for that same case.
     */
    @Override
    public int getItemViewType(int position)
      {
        ParseObject data = messages.get(position);
        ParseUser author = data.getParseUser("author");
        Boolean isShot = data.getBoolean("isShot");
        Boolean seen = data.getBoolean("seen");

        //Sent message
        if (author.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
          {
            // Sent messages: 0 for text, 1 for an unseen shot, 2 for a seen shot. Received
            // messages follow with 3, 4 and 5.
            if (!isShot)
              return 0;
            else //Shot
              if (!seen)
                return 1;
              else
                return 2;
          }
        else
          {
            //Received text message
            if (!isShot)
              return 3;
            else
              //Shot
              if (!seen)
                return 4;
              else
                return 5;
          }
      }

    /**
     * Each holder caches the child views of one layout and is stored as the tag of the row it was
     * built for.
     */
    private class SentMessageHolder
      {
        public RelativeTimeTextView timeText;
        public TextView messageText;
        public TextView username;
      }

    private class ReceivedMessageHolder
      {
        public TextView messageText;
        public RelativeTimeTextView timeText;
        public TextView username;
      }

    /**
     * This has the same fields as SentUnseenShotHolder, but a separate class keeps each tag cast
     * tied to a single view type.
     */
    private class SentSeenShotHolder
      {
        public RelativeTimeTextView timeText;
        public ImageView shot;
        public TextView seenStatus;
        public TextView username;

      }

    private class SentUnseenShotHolder
      {
        public RelativeTimeTextView timeText;
        public TextView seenStatus;
        public ImageView shot;
        public TextView username;

      }

    /**
     * Like ReceivedUnseenShotHolder, but getView never changes this holder's eye icon.
     */
    private class ReceivedSeenShotHolder
      {
        public RelativeTimeTextView timeText;
        public TextView seenStatus;
        public ImageView shot;
        public TextView username;
        public ImageView eyeIcon;
      }

    private class ReceivedUnseenShotHolder
      {
        public RelativeTimeTextView timeText;
        public TextView seenStatus;
        public ImageView shot;
        public TextView username;
        public ImageView eyeIcon;

      }

    /**
     * Returns a new bitmap of the same size and config holding a blurred copy of image, or null
     * when image is null. Each call builds and tears down its own RenderScript context.
     */
    public Bitmap blur(Bitmap image) {
      // A null bitmap returns before any RenderScript objects are created, so nothing needs
      // freeing.
      if (null == image) return null;

      // A new bitmap, so the image that the image library caches is left as it is.
      Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
      final RenderScript renderScript = RenderScript.create(context);
      // The input and output allocations wrap the source and the new bitmap, so the blur reads
      // from one and writes to the other.
      Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
      Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

      //Intrinsic Gausian blur filter
      ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
      // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur it can
      // give in one pass.
      theIntrinsic.setRadius(25F);
      theIntrinsic.setInput(tmpIn);
      // forEach runs the blur from tmpIn into tmpOut. The result stays in the allocation until
      // copyTo writes it into outputBitmap's pixels.
      theIntrinsic.forEach(tmpOut);
      tmpOut.copyTo(outputBitmap);
      // Frees the native memory that each call takes.
      tmpIn.destroy();
      tmpOut.destroy();
      theIntrinsic.destroy();
      // The RenderScript context is destroyed last, after the objects created from it.
      renderScript.destroy();

      return outputBitmap;
    }

  }
