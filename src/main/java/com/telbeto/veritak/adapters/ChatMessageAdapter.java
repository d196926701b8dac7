/*
 * Binds a list of ChatMessage objects to recycled chat_msgitem rows of a ListView, drawing each as
 * a left or right bubble with sender header, avatar, masked phone number, read and delivery marks,
 * and text, image, video, audio or PDF content. getView stores the message being drawn in the
 * shared currentMessage field, which bindMediaContent then reads, so the two run in that order
 * within one bind. Each newly inflated row gets a counter label that keys one SwipeTouchListener
 * in touchListeners, and that listener is rebound to the row's current holder and message on every
 * bind. A leftward drag slides the row open to reveal a share action, and dragging past a set
 * width shares at once with a short vibration. Selection lives in each message's selected flag and
 * is read back by getSelectedMessages.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ChatMessage;
import com.telbeto.veritak.utils.CircleTransform;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.MediaItemView;
import com.telbeto.veritak.views.PdfItemView;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hosting screen reads and writes the public fields directly; chatActivity is not set in the
 * constructor, so it must be assigned before an avatar is clicked, a row is swiped or
 * scrollToLatest runs.
 */
public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Replaced by the list given to the constructor; getCount, getItem, getView and the selection
     * methods all read this one list, so changes show on screen after notifyDataSetChanged.
     */
    public ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    public Context context;
    public Typeface iconFont;
    public KastChatActivity chatActivity;
    /**
     * Ten density-independent pixels in raw pixels, set in the constructor; used for bubble
     * margins and, times 20, as the image height cap.
     */
    public int padding = 0;
    public MediaManager fileManager;
    /**
     * Read during field initialisation, before the constructor body runs, so
     * LKApp.instance.session must already exist when the adapter is built.
     */
    public DeviceRegistrationRequest settings = LKApp.instance.session;
    /**
     * The message of the row being bound; set by getView, read by bindMediaContent, and also
     * overwritten by AvatarClickListener when an avatar is tapped.
     */
    public ChatMessage currentMessage;
    public File profilePhotoFile;
    /**
     * Counts inflated row views, not messages: the first inflated row is keyed 1, the second 2,
     * and so on, and a recycled row keeps the key it was given.
     */
    int rowCount = 0;
    /**
     * One swipe listener per physical row view, keyed by that row's counter text, so listeners
     * follow view recycling rather than list positions.
     */
    Map<String, SwipeTouchListener> touchListeners = new HashMap<String, SwipeTouchListener>();

    /**
     * Keeps the caller's list itself rather than a copy, so addMessage and updateMessage change
     * the same list the caller holds.
     */
    public ChatMessageAdapter(Context context, ArrayList messages) {
        // profilePhotoFile is only set when a profile photo path was configured. It is null
        // otherwise, and the own-avatar load receives that null.
        if (!settings.profilePhotoMPath.isEmpty()) {
            profilePhotoFile = new File(settings.profilePhotoMPath);
        }
        this.messages = messages;
        this.context = context;
        // Loaded once here and applied to the two read marks of every newly inflated row.
        this.iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        this.fileManager = new MediaManager(context);
        // Converts 10 dp to pixels for this display; at a density of 2.0 padding is 20, which
        // gives 40 px top margins for group heads and a 400 px image height cap.
        this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
    }

    /**
     * Flips the selected flag of the message at position and repaints the given row at once, so
     * the highlight appears without a rebind; getView paints from the same flag whenever the row
     * is bound again.
     */
    public void toggleSelection(int position, View selView) {
        messages.get(position).selected = !messages.get(position).selected;
        if (messages.get(position).selected) {
            selView.setBackgroundColor(Color.LTGRAY);
            selView.setBackgroundColor(Color.parseColor("#7b8b74ff"));
        } else {
            selView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Fills the content area of a row by currentMessage.contentType; it relies on getView having
     * set currentMessage and hidden every content view first, since each case turns on only the
     * views it needs.
     */
    protected void bindMediaContent(ViewHolder holder, View convertView) {
        // a recycled row stops the polls of the message it showed before
        if (holder.mediaItem != null) holder.mediaItem.stopPolls();
        // content types: 0 text, 1 image, 2 video, 3 audio, 4 pdf
        // An incoming media message not downloaded yet: the download rules decide, for all four kinds
        if (currentMessage.contentType > 0 && currentMessage.outgoing == 0 && currentMessage.downloadState == 0)
            fileManager.retrySend(currentMessage);
        switch (currentMessage.contentType) {
            case 0:

                // Text messages only show the text view; the media container stays hidden from the
                // reset in getView.
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText(currentMessage.text);
                break;

            case 1:
                // Image rows show the shared media container with its image player and keep the
                // audio and PDF players hidden.
                holder.audioPlayerView.setVisibility(View.GONE);
                holder.mediaPlayerContainer.setVisibility(View.VISIBLE);
                holder.imagePlayerView.setVisibility(View.VISIBLE);
                holder.pdfPlayerView.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = null;
                String path = null;


                // Full width and natural height; with CENTER_CROP and the 20-padding height cap,
                // tall images are cut down to that cap.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                ImageView img = (ImageView) holder.mediaPlayerContainer.findViewById(R.id.ip_Msgimage);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setMaxHeight(20 * padding);
                img.setLayoutParams(params);
                // Chat files sit under the app's private files directory in
                // LK/Chat/<threadId>/<fileName>; the same layout is used for audio and PDF below.
                path = context.getFilesDir() + "/LK/Chat/" + currentMessage.threadId+"/"+ currentMessage.fileName;
                // Kept in the holder so the next bind of this row can stop its polls before
                // showing another message.
                MediaItemView mview = holder.mediaItem = new MediaItemView(context, convertView, path);

                mview.setCropEnabled(false);
                mview.showPlayButton = false;
                mview.bind(currentMessage);

                break;

            case 2:
                holder.mediaPlayerContainer.setVisibility(View.VISIBLE);
                holder.audioPlayerView.setVisibility(View.GONE);
                holder.imagePlayerView.setVisibility(View.VISIBLE);
                holder.pdfPlayerView.setVisibility(View.GONE);
                // Video rows show a still preview named pv<id> rather than the video file itself.
                path = context.getFilesDir() + "/LK/Chat/" + currentMessage.threadId+"/pv" + currentMessage.id+".jpeg";
                File f=new File(path);
                // The lowercase .jpeg name is used when that file exists; otherwise the path
                // switches to the uppercase .JPEG name.
                if (!f.exists()){
                    path = context.getFilesDir() + "/LK/Chat/" + currentMessage.threadId+"/pv" + currentMessage.id+".JPEG";

                }
                else {
                    path = context.getFilesDir() + "/LK/Chat/" + currentMessage.threadId +"/pv" + currentMessage.id+".jpeg";
                }
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                img = (ImageView) holder.mediaPlayerContainer.findViewById(R.id.ip_Msgimage);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setMaxHeight(20 * padding);
                img.setLayoutParams(params);

                // Bound like an image, with the play button flag off and cropping disabled, and
                // stored in the holder for the same poll cleanup.
                mview = holder.mediaItem = new MediaItemView(context, convertView, path);
                mview.setCropEnabled(false);
                mview.showPlayButton=false;
                mview.bind(currentMessage);

                break;

            case 3:
                holder.mediaPlayerContainer.setVisibility(View.VISIBLE);
                holder.imagePlayerView.setVisibility(View.GONE);
                holder.audioPlayerView.setVisibility(View.VISIBLE);
                holder.pdfPlayerView.setVisibility(View.GONE);
                path = context.getFilesDir() + "/LK/Chat/" + currentMessage.threadId+"/"+ currentMessage.fileName;
                // When this message is the one held by the static current player, the new player
                // view resumes from the shared MediaPlayer's position and play state, so a clip
                // scrolled off and back on keeps its progress.
                if (AudioPlayer2.currentPlayer != null && currentMessage.id == AudioPlayer2.currentPlayer.message.id) {
                    AudioPlayer2 player = new AudioPlayer2(context, holder.audioPlayerView, path, 0);
                    player.playMessage(AudioPlayer2.mediaPlayer.getCurrentPosition(), AudioPlayer2.mediaPlayer.isPlaying(), currentMessage);

                } else {
                    // Any other audio message gets a new player view set up from the message
                    // alone.
                    AudioPlayer2 player = new AudioPlayer2(context, holder.audioPlayerView, path, 0);
                    player.setupMessage(currentMessage);
                }
                break;

            case 4:
                holder.mediaPlayerContainer.setVisibility(View.VISIBLE);
                holder.imagePlayerView.setVisibility(View.GONE);
                holder.audioPlayerView.setVisibility(View.GONE);
                holder.pdfPlayerView.setVisibility(View.VISIBLE);

                path = context.getFilesDir() + "/LK/Chat/" + currentMessage.threadId+"/"+ currentMessage.fileName;
                // Unlike image and video, the PDF view is not stored in holder.mediaItem.
                PdfItemView pview = new PdfItemView(context, holder.pdfPlayerView, path);
                pview.bindFile(currentMessage);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id doubles as the stable row id.
        return messages.get(position).id;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Stored in the shared field so bindMediaContent can read it later in this same call.
        currentMessage = messages.get(position);
        boolean hasSameUser = false;
        // The first row always starts a new sender group, so it always gets the full header.
        if (position != 0) {
            ChatMessage prevMessage = messages.get(position - 1);

            if (prevMessage != null) {
                // A message counts as the same sender as the one above it when uid matches.
                // Such rows drop the header, pointer and avatar so consecutive messages stack into
                // one group. uid must not be null when there is a previous message.
                if (prevMessage.uid.equals(currentMessage.uid)) {
                    hasSameUser = true;
                }
            }
        }
        ViewHolder holder = null;
        // New rows are inflated and their child views looked up once into a ViewHolder kept as the
        // view's tag; recycled rows skip this and read the tag back.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            parent.getId();

            convertView = inflater.inflate(R.layout.chat_msgitem, parent, false);

            holder.dateHeader = convertView.findViewById(R.id.fp_chatcontheader);

            holder.leftPhoto = convertView.findViewById(R.id.photoleft);
            holder.rightPhoto = convertView.findViewById(R.id.photoright);

            holder.mediaPlayerContainer = convertView.findViewById(R.id.cp_msg_mediaplayer);
            holder.leftPointer = (IconTextView) convertView.findViewById(R.id.cp_leftpointer);
            holder.rightPointer = (IconTextView) convertView.findViewById(R.id.cp_rightpointer);
            holder.rightAvatar = (ImageView) convertView.findViewById(R.id.cp_creatorPhotoright);
            holder.leftAvatar = (ImageView) convertView.findViewById(R.id.cp_creatorPhotoleft);

            holder.rightAvatarFallback = (IconTextView) convertView.findViewById(R.id.cp_creatorPhoto_faright);
            holder.leftAvatarFallback = (IconTextView) convertView.findViewById(R.id.cp_creatorPhoto_faleft);
            holder.readStatus = (IconTextView) convertView.findViewById(R.id.cp_isread);
            holder.readStatusHeader = (IconTextView) convertView.findViewById(R.id.cp_isread_hdr);
            // The font is set only at inflation; recycled rows already carry it.
            holder.readStatus.setTypeface(iconFont);
            holder.readStatusHeader.setTypeface(iconFont);
            holder.deliveryStatus = (IconTextView) convertView.findViewById(R.id.cp_delvstatus);
            holder.creatorName = (TextView) convertView.findViewById(R.id.cp_creatorName);
            holder.creatorPhone = (TextView) convertView.findViewById(R.id.cp_creatorPhoneNo);
            holder.timeAgo = (TextView) convertView.findViewById(R.id.cp_hrsago);
            holder.messageText = (TextView) convertView.findViewById(R.id.cp_msgtext);
            holder.contentBubble = convertView.findViewById(R.id.cp_chatcontent);
            holder.imagePlayerView = convertView.findViewById(R.id.image_player);
            holder.audioPlayerView = convertView.findViewById(R.id.audio_player);
            holder.pdfPlayerView = convertView.findViewById(R.id.pdf_player);
            holder.visibleRow= convertView.findViewById(R.id.visiblerow);
            holder.leftHiddenRow= convertView.findViewById(R.id.hiddenrow_left);
            holder.rightHiddenRow= convertView.findViewById(R.id.hiddenrow_right);
            holder.shareButton=(IconTextView)convertView.findViewById(R.id.doshare);
            holder.deleteButton=(IconTextView)convertView.findViewById(R.id.dodelete);
            holder.shareLabel=(TextView)convertView.findViewById(R.id.sharetitle);
            holder.deleteLabel=(TextView)convertView.findViewById(R.id.deletetitle);
            // The counter text becomes this row's lasting key in touchListeners; because it lives
            // in a TextView of the row, the key travels with the view through recycling.
            rowCount++;
            holder.rowPosition = (TextView) convertView.findViewById(R.id.rowpos);
            holder.rowPosition.setText(Integer.toString(rowCount));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs before the listener is attached below, so even the first bind of a new row finds
        // its listener already in the map.
        setTouchListener(holder.rowPosition.getText().toString(), currentMessage, holder);


        // Every optional part starts hidden because rows are reused; the branches below turn back
        // on only what this message needs, so nothing from the previous message shows through.
        holder.leftPhoto.setVisibility(View.GONE);
        holder.rightPhoto.setVisibility(View.GONE);
        holder.leftAvatar.setVisibility(View.GONE);
        holder.leftAvatarFallback.setVisibility(View.GONE);
        holder.rightAvatar.setVisibility(View.GONE);
        holder.rightAvatarFallback.setVisibility(View.GONE);
        holder.leftPointer.setVisibility(View.GONE);
        holder.rightPointer.setVisibility(View.GONE);
        holder.messageText.setVisibility(View.GONE);
        holder.mediaPlayerContainer.setVisibility(View.GONE);
        holder.deliveryStatus.setVisibility(View.INVISIBLE);
        holder.readStatus.setVisibility(View.INVISIBLE);
        holder.readStatusHeader.setVisibility(View.INVISIBLE);
        holder.imagePlayerView.setVisibility(View.GONE);
        holder.audioPlayerView.setVisibility(View.GONE);
        holder.pdfPlayerView.setVisibility(View.GONE);

        // Clears any slide offset left by a swipe on the message this row showed before.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.visibleRow.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;
        holder.visibleRow.setLayoutParams(params);
        // Detaches, then attaches the row's own swipe listener looked up by its key.
        convertView.setOnTouchListener(null);
        convertView.setOnTouchListener(touchListeners.get(holder.rowPosition.getText().toString()));

        // The bubble's params are edited in place; each side branch sets its anchor to a photo
        // column and its margins.
        params = (RelativeLayout.LayoutParams) holder.contentBubble.getLayoutParams();

        // side 0: message from another user, shown on the left
        if (currentMessage.side == 0) {

            params.addRule(RelativeLayout.RIGHT_OF, R.id.photoleft);
            holder.deliveryStatus.setVisibility(View.INVISIBLE);
            // First message of a group from another user: date header, header read mark, pointer
            // and photo column are shown and the bubble gets a double top margin.
            if (!hasSameUser) {

                params.setMargins(padding, 2 * padding, padding, 0);
                holder.contentBubble.setLayoutParams(params);
                holder.dateHeader.setVisibility(View.VISIBLE);
                holder.readStatusHeader.setVisibility(View.VISIBLE);
                holder.leftPointer.setVisibility(View.VISIBLE);
                holder.leftPhoto.setVisibility(View.VISIBLE);


                // An empty photoUrl shows the icon fallback instead of the photo.
                if (!currentMessage.photoUrl.isEmpty()) {
                    holder.leftAvatar.setVisibility(View.VISIBLE);
                    // Cleared first so a recycled avatar never keeps an earlier row's click
                    // target; a profile opens only for sender types other than 5 and when the
                    // one-to-one chat config string is "1".
                    holder.leftAvatar.setOnClickListener(null);
                    if (currentMessage.senderType != 5 && context.getString(R.string.config_enable_onetoone_chat).equals("1")) {
                        holder.leftAvatar.setOnClickListener(new AvatarClickListener(position));
                    }
                    // Clears the old bitmap so the previous sender's face does not show while
                    // Glide loads the new one.
                    holder.leftAvatar.setImageBitmap(null);
                    // Caching depends on the session's network type: type 1, and type 2 on 3G or
                    // 4G, load with no disk cache; every other case caches the transformed result
                    // on disk.
                    if (settings.getNetworkType() == 1) {
                        Glide
                                .with(context)
                                .load(currentMessage.photoUrl)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false)
                                .transform(new CircleTransform(context))
                                .into(holder.leftAvatar);
                    } else if (settings.getNetworkType() == 2) {
                        String mobiletype = settings.getNetworkGeneration();
                        // This compares references with ==, so it only matches when
                        // getNetworkGeneration returns these exact interned literals.
                        if (mobiletype == "3G" || mobiletype == "4G") {
                            Glide
                                    .with(context)
                                    .load(currentMessage.photoUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(false)
                                    .transform(new CircleTransform(context))
                                    .into(holder.leftAvatar);
                        } else {
                            Glide
                                    .with(context)
                                    .load(currentMessage.photoUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .transform(new CircleTransform(context))
                                    .into(holder.leftAvatar);
                        }
                    } else {
                        Glide
                                .with(context)
                                .load(currentMessage.photoUrl)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .transform(new CircleTransform(context))
                                .into(holder.leftAvatar);
                    }
                } else {
                    // The icon fallback follows the same click rule as the photo.
                    holder.leftAvatarFallback.setVisibility(View.VISIBLE);
                    holder.leftAvatarFallback.setOnClickListener(null);
                    if (currentMessage.senderType != 5 && context.getString(R.string.config_enable_onetoone_chat).equals("1")) {
                        holder.leftAvatarFallback.setOnClickListener(new AvatarClickListener(position));
                    }
                }
            } else {
                // Follow-up message in a group: no header, pointer or top margin, and the photo
                // column goes INVISIBLE rather than GONE, so it keeps its width and the bubble
                // stays aligned under the first one of the group.
                params.setMargins(padding, 0, padding, 0);
                holder.contentBubble.setLayoutParams(params);
                holder.dateHeader.setVisibility(View.GONE);
                holder.readStatus.setVisibility(View.VISIBLE);

                holder.leftPointer.setVisibility(View.GONE);
                holder.deliveryStatus.setVisibility(View.INVISIBLE);
                holder.leftPhoto.setVisibility(View.INVISIBLE);

            }
        } else {
            // Own messages anchor left of the right photo column and follow the same grouping
            // rules as the left side.
            params.addRule(RelativeLayout.LEFT_OF, R.id.photoright);
            if (!hasSameUser) {
                params.setMargins(padding, 2 * padding, padding, 0);
                holder.contentBubble.setLayoutParams(params);
                holder.dateHeader.setVisibility(View.VISIBLE);
                holder.readStatusHeader.setVisibility(View.VISIBLE);
                holder.rightPointer.setVisibility(View.VISIBLE);
                holder.rightPhoto.setVisibility(View.VISIBLE);
                // Whether the own avatar shows depends on profilePhotoUrl, while the picture
                // itself is loaded from profilePhotoFile, built from profilePhotoMPath.
                if (!settings.profilePhotoUrl.isEmpty()) {
                    holder.rightAvatar.setVisibility(View.VISIBLE);
                    holder.rightAvatar.setImageBitmap(null);
                    // The own avatar is loaded from profilePhotoFile with both caches skipped, so a
                    // changed profile photo shows at once. profilePhotoFile stays null when
                    // profilePhotoMPath was empty.
                    Glide
                            .with(context)
                            .load(profilePhotoFile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .transform(new CircleTransform(context))
                            .into(holder.rightAvatar);
                } else {
                    // Without a profile photo URL the icon fallback stands in for the own avatar.
                    holder.rightAvatarFallback.setVisibility(View.VISIBLE);
                }
            } else {
                params.setMargins(padding, 0, padding, 0);
                holder.contentBubble.setLayoutParams(params);
                holder.dateHeader.setVisibility(View.GONE);
                holder.readStatus.setVisibility(View.VISIBLE);
                holder.rightPointer.setVisibility(View.GONE);
                holder.rightPhoto.setVisibility(View.INVISIBLE);
            }

            // Only own messages show a delivery mark: 0 hourglass, 1 grey check, 2 green check, 3
            // red check, 4 green double check.
            holder.deliveryStatus.setVisibility(View.VISIBLE);
            switch (currentMessage.deliveryStatus) {
                case 0:
                    holder.deliveryStatus.setText("{fa-hourglass-half 12dp}");
                    holder.deliveryStatus.setTextColor(Color.parseColor("#66000000"));
                    break;
                case 1:
                    holder.deliveryStatus.setText("{mdi-check 20dp}");
                    holder.deliveryStatus.setTextColor(Color.parseColor("#66000000"));
                    break;
                case 2:
                    holder.deliveryStatus.setText("{mdi-check 20dp}");
                    holder.deliveryStatus.setTextColor(Color.parseColor("#00EE00"));
                    break;
                case 3:
                    holder.deliveryStatus.setText("{mdi-check 20dp}");
                    holder.deliveryStatus.setTextColor(Color.RED);
                    break;
                case 4:
                    holder.deliveryStatus.setText("{mdi-check-all 20dp}");
                    holder.deliveryStatus.setTextColor(Color.parseColor("#00EE00"));
                    break;

            }
        }

        holder.creatorName.setText(currentMessage.creatorName);

        // Sender type 1 always shows the full number; other senders are masked only in thread type
        // 0.
        String phN = "";
        if (currentMessage.senderType == 1) {
            phN = currentMessage.creatorPhone;
        } else {
            if (currentMessage.threadType == 0) {
                // mask the middle of the number, keeping the first four and last two characters
                String ph = currentMessage.creatorPhone.substring(4, currentMessage.creatorPhone.length() - 2);
                // The class matches one lowercase letter or digit, so each such character becomes
                // X while signs such as + stay; for +15550001234 the middle 500012 becomes XXXXXX,
                // giving +155XXXXXX34.
                String regex = "[[a-z][0-9]]";

                ph = ph.replaceAll(regex, "X");
                // Needs at least six characters; with fewer, the substring calls throw.
                phN = currentMessage.creatorPhone.substring(0, 4) + ph + currentMessage.creatorPhone.substring(currentMessage.creatorPhone.length() - 2, currentMessage.creatorPhone.length());
            } else {
                phN = currentMessage.creatorPhone;
            }
        }

        holder.creatorPhone.setText(phN);

        // readFlag 0 tints both read marks with the highlight colour; any other value greys them.
        if (currentMessage.readFlag == 0) {
            holder.readStatus.setTextColor(Color.parseColor("#cb95d922"));
            holder.readStatusHeader.setTextColor(Color.parseColor("#cb95d922"));
        } else {
            holder.readStatus.setTextColor(Color.parseColor("#33000000"));
            holder.readStatusHeader.setTextColor(Color.parseColor("#33000000"));
        }

        // Thread type 1 shows the sender's name and number in red; all other threads use a
        // translucent grey.
        if (currentMessage.threadType == 1) {
            holder.creatorPhone.setTextColor(Color.RED);
            holder.creatorName.setTextColor(Color.RED);
        } else {
            holder.creatorPhone.setTextColor(Color.parseColor("#66000000"));
            holder.creatorName.setTextColor(Color.parseColor("#66000000"));
        }
        holder.timeAgo.setText(settings.formatDateTime(currentMessage.timestamp));


        // System types 1 to 3 render the same way: plain text in the system bubble, no pointer and
        // the system fallback circle; they skip bindMediaContent, so their media fields are not
        // shown.
        if (currentMessage.systemType == 1) {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(currentMessage.text);
            holder.contentBubble.setBackgroundResource(R.drawable.chatmsgbgsys);
            if (currentMessage.side == 1) {

                holder.rightAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photosys);
                holder.rightPointer.setVisibility(View.GONE);
            } else {
                holder.leftPointer.setVisibility(View.GONE);
                holder.leftAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photosys);

            }
        } else if (currentMessage.systemType == 2) {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(currentMessage.text);
            holder.contentBubble.setBackgroundResource(R.drawable.chatmsgbgsys);
            if (currentMessage.side == 1) {
                holder.rightPointer.setVisibility(View.GONE);
                holder.rightAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photosys);
            } else {
                holder.leftPointer.setVisibility(View.GONE);
                holder.leftAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photosys);
            }
        } else if (currentMessage.systemType == 3) {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(currentMessage.text);
            holder.contentBubble.setBackgroundResource(R.drawable.chatmsgbgsys);
            if (currentMessage.side == 1) {
                holder.rightPointer.setVisibility(View.GONE);
                holder.rightAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photosys);
            } else {
                holder.leftPointer.setVisibility(View.GONE);
                holder.leftAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photosys);
            }
        } else {
            // Regular messages get their content from bindMediaContent, then side-specific
            // pointer, bubble and avatar backgrounds.
            bindMediaContent(holder, convertView);
            if (currentMessage.side == 1) {
                holder.rightPointer.setTextColor(Color.parseColor("#6452a9ff"));
                holder.contentBubble.setBackgroundResource(R.drawable.chatmsgbgmine);
                holder.rightAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photomine);
                holder.rightAvatar.setBackgroundResource(R.drawable.circle_chat_photomine_whitbd);

            } else {
                holder.leftPointer.setTextColor(Color.WHITE);
                holder.contentBubble.setBackgroundResource(R.drawable.chatmsgbg);
                holder.leftAvatarFallback.setBackgroundResource(R.drawable.circle_chat_photo_clickable);
                holder.leftAvatar.setBackgroundResource(R.drawable.circle_chat_photo_clickable);

            }
        }

        // Reapplied on every bind because the recycled row may still carry the highlight of a
        // selected message it showed before.
        if (messages.get(position).selected) {
            convertView.setBackgroundColor(Color.LTGRAY);
            convertView.setBackgroundColor(Color.parseColor("#7b8b74ff"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }


        return convertView;
    }

    /**
     * Creates the listener for a row key the first time and afterwards rebinds it to the row's
     * current holder and message, so a swipe always shares the message now shown, not the one the
     * row first held.
     */
    public void setTouchListener(String key, ChatMessage msg, ViewHolder holder) {

        SwipeTouchListener sp = touchListeners.get(key);
        if (sp == null) {
            touchListeners.put(key, new SwipeTouchListener(holder, msg));

        } else {
            sp.setRow(holder, msg);
        }
    }

    /**
     * Collects the selected messages in list order; with nothing selected it returns an empty
     * array.
     */
    public ChatMessage[] getSelectedMessages() {
        List<ChatMessage> selectedMessages = new ArrayList<ChatMessage>();

        for (ChatMessage msg : messages) {
            if (msg.selected) {
                selectedMessages.add(msg);

            }
        }

        ChatMessage[] selArray = new ChatMessage[selectedMessages.size()];
        for (int i = 0; i < selectedMessages.size(); i++) {
            selArray[i] = selectedMessages.get(i);
        }

        return selArray;
    }

    /**
     * Clears only the flags; rows already on screen keep their highlight until they are bound
     * again, for example after notifyDataSetChanged.
     */
    public void clearSelection() {
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                messages.get(i).selected = false;
            }

        }
    }

    /**
     * Appends to the end, creating the list when it is null; the screen updates after
     * notifyDataSetChanged.
     */
    public void addMessage(ChatMessage msg) {
        if (messages == null) {
            messages = new ArrayList<ChatMessage>();
            messages.add(msg);
        } else {
            messages.add(msg);
        }
    }

    /**
     * Swaps stored messages with msg at the same index, keeping order; when no id matches nothing
     * is added, and when several entries share the id each is replaced by the same object.
     */
    public void updateMessage(ChatMessage msg) {
        if (messages == null) {
            messages = new ArrayList<ChatMessage>();
            messages.add(msg);
        } else {
            // replace every entry with the same id in place
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).id == msg.id) {
                    // Removing then inserting at i keeps the size unchanged, so the downward index
                    // stays valid.
                    messages.remove(i);
                    messages.add(i, msg);
                }
            }
        }
    }

    /**
     * Caches the child views of one row so binds avoid findViewById; mediaItem is the image or
     * video view bound last, kept so the next bind can stop its polls.
     */
    protected static class ViewHolder {
        TextView rowPosition;
        View dateHeader;
        View leftPhoto;
        View rightPhoto;

        View mediaPlayerContainer;
        IconTextView leftPointer;
        IconTextView rightPointer;
        ImageView rightAvatar;
        ImageView leftAvatar;
        IconTextView rightAvatarFallback;
        IconTextView leftAvatarFallback;
        IconTextView readStatus;
        IconTextView readStatusHeader;
        IconTextView deliveryStatus;
        TextView creatorName;
        TextView creatorPhone;
        TextView timeAgo;
        TextView messageText;
        View contentBubble;

        View imagePlayerView;
        View audioPlayerView;
        View pdfPlayerView;
        MediaItemView mediaItem;

        View visibleRow;
        View leftHiddenRow;
        View rightHiddenRow;
        IconTextView shareButton;
        IconTextView deleteButton;
        TextView shareLabel;
        TextView deleteLabel;
    }

    /**
     * Holds the list position from bind time and reads the message at that position only when
     * tapped, so a list change between bind and tap opens whatever message then sits there.
     */
    class AvatarClickListener implements View.OnClickListener {

        public int position;

        public AvatarClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            // Also overwrites the shared currentMessage, which getView sets again on the next
            // bind.
            currentMessage = messages.get(position);

            chatActivity.openProfile(currentMessage);
        }
    }

    /**
     * Tracks one row's horizontal drag in raw pixels: a leftward drag slides the visible row to
     * uncover the right hidden row, a release at 140 px or more parks it open, and passing
     * revealWidth shares the message at once. actionState 1 marks that the share has fired in this
     * gesture so it is not repeated; resetRow returns every state to its start.
     */
    public class SwipeTouchListener implements View.OnTouchListener {

        public ChatMessage message;
        /**
         * Distance in raw pixels past which sliding shares immediately; it is not scaled by screen
         * density.
         */
        private final int revealWidth = 290;
        /**
         * 0 means no action yet and 1 that the share fired; resetRow additionally treats 2 by
         * refreshing the list and the delete label.
         */
        int actionState = 0;
        /**
         * Becomes 1 once a leftward drag passes 15 px and goes back to 0 in resetRow.
         */
        int swipeState = 0;
        private ViewHolder holder;
        private float touchStartX;
        private float touchX;
        /**
         * Set once the row has slid 140 px or more; a short release then closes the row instead of
         * counting as a tap.
         */
        private boolean revealed = false;
        /**
         * Makes sure the parent ListView is asked only once per gesture to stop intercepting
         * touches.
         */
        private boolean interceptDisallowed = false;
        private long touchDownTime = 0;
        private boolean longPressFired = false;

        /**
         * Created by setTouchListener on a row's first bind and later rebound through setRow.
         */
        public SwipeTouchListener(ViewHolder holder, ChatMessage message) {
            this.holder = holder;
            this.message = message;
        }

        /**
         * Moves the visible row left by distance pixels through equal and opposite margins; with
         * animate false the params are reapplied unchanged but the revealed flag is still set.
         * Example: a 200 px drag gives rightMargin 200 and leftMargin -200, arms the share button
         * since 200 lies between 160 and 290, and marks the row revealed.
         */
        private void slideRow(final int distance, final boolean animate) {

            final View visibleRow = holder.visibleRow;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visibleRow.getLayoutParams();

            if (animate) {
                params.rightMargin = distance;
                params.leftMargin = -distance;
            }
            visibleRow.setLayoutParams(params);

            // Between 160 and 290 px the right hidden row becomes a share button; tapping it
            // shares, sets actionState to 1 and closes the row, and resetRow then sets actionState
            // back to 0.
            if (distance > 160 && distance < revealWidth && animate) {
                View ll = holder.rightHiddenRow;
                ll.setBackgroundResource(R.drawable.chathiddenbtn);
                ll.setClickable(true);
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                        actionState = 1;
                        resetRow();
                    }
                });
            }

            // Past 290 px the share fires once: actionState goes to 1 at once, so later moves skip
            // this block, while the vibration and share run in a task posted to run after this
            // event is handled.
            if (distance > revealWidth && actionState == 0) {
                if (animate) {
                    actionState = 1;
                }
                android.os.Handler mHandler = new android.os.Handler();
                mHandler.post(new Runnable() {
                    public void run() {
                        if (animate) {
                            LocalDataStore localDataStore = new LocalDataStore(context);
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(50);
                            share();
                            View ll = holder.rightHiddenRow;
                            ll.setBackgroundResource(0);
                        }

                    }
                });

            }

            if (distance >= 140) {
                revealed = true;
            }
        }

        /**
         * Closes the row: hides both hidden rows, zeroes the margins, strips the button
         * backgrounds and click listeners, and clears revealed, swipeState and actionState, so the
         * next gesture starts fresh.
         */
        private void resetRow() {
            swipeState = 0;
            holder.leftHiddenRow.setVisibility(View.GONE);
            holder.rightHiddenRow.setVisibility(View.GONE);
            final View visibleRow = holder.visibleRow;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visibleRow.getLayoutParams();
            params.rightMargin = 0;
            params.leftMargin = 0;
            visibleRow.setLayoutParams(params);
            revealed = false;
            View ll = holder.rightHiddenRow;
            ll.setBackgroundResource(0);
            ll.setOnClickListener(null);
            ll.setClickable(false);
            ll = holder.leftHiddenRow;
            ll.setBackgroundResource(0);
            ll.setOnClickListener(null);
            ll.setClickable(false);

            // Only state 2 reloads the list through scrollToLatest and restores the delete label's
            // text and colour.
            if (actionState == 2) {
                scrollToLatest();
                TextView txtView = holder.deleteLabel;
                txtView.setText(context.getResources().getString(R.string.delete));
                txtView.setTextColor(Color.parseColor("#72000000"));
            }
            actionState = 0;
        }

        /**
         * Text goes out as plain text; media needs downloadState 2 and a file name, and is then
         * sent as a content URI with a MIME type picked by content type.
         */
        public void share() {

            if (message.contentType == 0) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.text);
                sendIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(sendIntent, "Share using"));
            } else {
                // Media can be shared only when downloadState is 2 and a file name exists.
                // Otherwise a toast explains why nothing happens.
                if (message.downloadState == 2) {
                    // A downloaded message with no file name shows a toast and shares nothing.
                    if (message.fileName.isEmpty()) {
                        settings.showToast(context.getString(R.string.toast_kastsharemednodown), Toast.LENGTH_LONG);
                    } else {

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final Uri uri = Uri.parse("content://com.telbeto.veritak.fileprovider/datadir/Chat/"+message.threadId+"/"+message.fileName);
                        if (message.contentType == 1) {

                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("image/png");
                        } else if (message.contentType == 3) {
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("audio/*");
                        } else if (message.contentType == 2) {
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("video/*");

                        } else if (message.contentType == 4) {
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("application/pdf");

                        }
                        // Read access is granted on the intent and also to every app that can
                        // handle it, so whichever app is picked in the chooser can open the URI.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        final PackageManager pm = context.getPackageManager();
                        final List<ResolveInfo> activityList = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

                        for (final ResolveInfo app : activityList) {
                            final String packageName = app.activityInfo.packageName;
                            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        }
                        context.startActivity(Intent.createChooser(share, "Share using"));
                    }
                } else {
                    // Media not yet downloaded cannot be shared; a toast says so.
                    settings.showToast(context.getString(R.string.toast_kastsharenomed), Toast.LENGTH_LONG);
                }

            }
        }

        /**
         * Called on each bind of the row so later gestures act on the newly shown views and
         * message.
         */
        public void setRow(ViewHolder holder, ChatMessage message) {
            this.holder = holder;
            this.message = message;

        }

        /**
         * If the last message is on screen, the list reloads with transcript mode set to always
         * scroll so it stays at the bottom; otherwise it remembers the first visible item and its
         * top offset, reloads with scrolling off and restores that spot, so item 12 with its top
         * at -30 px is put back 30 px above the list top.
         */
        public void scrollToLatest() {
            int lastItemVisible = chatActivity.messageList.getLastVisiblePosition();
            if ((messages.size() - 1) == lastItemVisible) {
                chatActivity.messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                chatActivity.reloadMessages(true);
                chatActivity.adapter.notifyDataSetChanged();
            } else {
                chatActivity.messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                int index = chatActivity.messageList.getFirstVisiblePosition();
                View v = chatActivity.messageList.getChildAt(0);
                // An empty list has no child view, so the offset defaults to 0.
                int top = (v == null) ? 0 : v.getTop();
                chatActivity.reloadMessages(false);
                chatActivity.adapter.notifyDataSetChanged();
                chatActivity.messageList.setSelectionFromTop(index, top);
            }
        }

        /**
         * Distances are touchStartX minus the current x, so a positive value means the finger
         * moved left; 15 px separates a tap from a drag.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new gesture records where and when it started and clears the long press
                    // latch; DOWN itself returns false.
                    touchStartX = event.getX();
                    touchDownTime = System.currentTimeMillis();
                    longPressFired = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = event.getX();
                    float diffX = touchStartX - touchX;
                    // A leftward drag of 15 px or more starts the swipe; the slide follows the
                    // finger up to 320 px and holds beyond that. Example: down at x 400, now at
                    // 250, so diffX is 150 and the row slides 150 px and counts as revealed.
                    if (diffX > 0 && Math.abs(diffX) >= 15) {

                        if (swipeState == 0) {
                            swipeState = 1;
                        }

                        if (swipeState == 1) {

                            if (diffX >= 15 && diffX <= 320) {
                                if (!interceptDisallowed) {
                                    chatActivity.messageList.requestDisallowInterceptTouchEvent(true);
                                    interceptDisallowed = true;
                                }
                                // The right hidden row is made visible before sliding so it shows
                                // in the gap the slide opens.
                                holder.rightHiddenRow.setVisibility(View.VISIBLE);
                                slideRow((int) diffX, true);
                            }

                        } else {

                            if (Math.abs(diffX) > 15) {
                                resetRow();
                            }

                        }

                    } else {
                        // A rightward drag of 15 px or more closes any open row.
                        if (diffX < 0 && Math.abs(diffX) >= 15) {
                            resetRow();
                        } else if (diffX == 0 && Math.abs(diffX) < 15) {
                            long pressDuration = System.currentTimeMillis() - touchDownTime;
                            if (!longPressFired && pressDuration >= ViewConfiguration.getLongPressTimeout()) {
                                longPressFired = true;
                                v.performLongClick();
                            }
                        }
                    }
                    // Moves are consumed so the row's own handlers do not see them.
                    handled = true;


                    break;
                case MotionEvent.ACTION_UP:
                    touchX = event.getX();
                    diffX = touchStartX - touchX;

                    // A release within 15 px of the start on a closed row is judged by how long
                    // the finger was down; a long press already fired during moves is not
                    // repeated.
                    if (Math.abs(diffX) < 15 && !revealed) {
                        long pressDuration = System.currentTimeMillis() - touchDownTime;
                        if (pressDuration < ViewConfiguration.getLongPressTimeout()) {
                            v.performClick();
                        } else if (!longPressFired) {
                            v.performLongClick();
                        }
                        // a tap is forwarded as a click without consuming the event
                        break;
                    } else {
                        // A leftward release of 140 px or more parks the row open at 140 px unless
                        // the share already fired, in which case it closes; shorter or rightward
                        // releases close it. Example: releasing at diffX 200 with actionState 0
                        // leaves the row open at 140 px, with the share button armed earlier in
                        // the drag.
                        if (diffX > 0) {

                            if (swipeState == 1) {
                                if (diffX >= 140) {
                                    if (actionState > 0) {
                                        resetRow();
                                    } else {
                                        slideRow(140, true);
                                    }
                                } else {
                                    resetRow();
                                }
                            } else {
                                resetRow();
                            }
                        } else {

                            resetRow();
                        }
                    }
                    // Hands touch interception back to the ListView so vertical scrolling works
                    // again for the next gesture.
                    chatActivity.messageList.requestDisallowInterceptTouchEvent(false);
                    interceptDisallowed = false;
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // The gesture was taken away, so the row closes and interception is released;
                    // CANCEL returns false.
                    resetRow();
                    chatActivity.messageList.requestDisallowInterceptTouchEvent(false);
                    interceptDisallowed = false;
                    break;
            }
            return handled;
        }
    }
}
