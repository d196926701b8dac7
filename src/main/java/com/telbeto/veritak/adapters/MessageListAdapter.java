package com.telbeto.veritak.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.fragments.KastInboxFragment;
import com.telbeto.veritak.fragments.KastInboxFragment2;
import com.telbeto.veritak.models.Kast2;
import com.telbeto.veritak.models.Subscription2;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.utils.MessageMapper;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * List adapter for message rows that also serves as its own date comparator. Each row can be
 * swiped to reveal a bookmark action on the right or a delete action on the left, and can show a
 * selection checkbox for deleting several rows at once.
 */
public class MessageListAdapter extends BaseAdapter implements Comparator
{
    /**
     * This is read once from the app instance here; the constructor then replaces it with the
     * session from the context's application.
     */
    public DeviceRegistrationRequest userSession = LKApp.instance.session;
    public boolean selectionMode = false; /* Shows the selection checkboxes in the rows */
    public KastInboxFragment remoteStore = null;
    private KastInboxFragment2 localStore = null;
    private MessageListAdapter self = this;
    /**
     * Maps a kast id, cast to int, to 1 when the row is checked and 0 when it is not. A row that
     * was unchecked keeps an entry with value 0, so size() counts every row that has ever been
     * touched, not only the checked ones.
     */
    private SparseArray<Integer> selectedRows = new SparseArray<>();
    private ListView listView;
    private long lastUpdate = 0;
    /**
     * Keyed by the row counter text stored in each inflated view. There is one listener per
     * physical row view, and it is reused as that view is recycled for other items.
     */
    private Map<String, SwipeTouchListener> swipeListeners = new HashMap<>();
    /**
     * Counts the row views inflated so far; each new view's counter value becomes its cache key in
     * swipeListeners.
     */
    private int rowCounter = 0;
    public String searchText;
    public Context context;
    public Typeface iconFont;
    MediaManager mediaManager;
    public String filesDir;
    long channelId;
    private LocalDataStore database;
    private ArrayList<Kast2> items;
    private boolean showAll;

    /**
     * Sorting happens in place on the caller's list, so the caller sees the new order too. The
     * sort only runs when ServerConfig.groupBy is 0. A null list is stored as given, but getCount
     * and isEmpty will then throw.
     */
    public MessageListAdapter(Context context, ArrayList<Kast2> items, long channelId, String searchText, boolean showAll) {
        /* Get the parameters*/
        this.searchText = searchText;
        this.items = items;
        /* Sort by date when the sort mode is 0 */
        if (ServerConfig.groupBy == 0 && this.items != null) Collections.sort(this.items, this);

        this.context = context;

        /* Initialze font icons for the icon labels */
        iconFont = Typeface.createFromAsset(context.getAssets(),
                "fontawesome-webfont.ttf");

        mediaManager = new MediaManager(context);

        /* Initialize database */
        database = new LocalDataStore(context);

        /* The location of files */
        filesDir = context.getFilesDir().toString();

        /* Get the current userSession */
        this.userSession = ((LKApp) context.getApplicationContext()).session;

        /* Channel */
        this.channelId = channelId;

        /* Show all */
        this.showAll = showAll;

        /* The channel last update */
        this.lastUpdate = database.getLastUpdate(channelId);
    }

    /**
     * Turns the HTML message into plain text and colours every case-insensitive match of
     * searchText. For example, with text "Hello hello" and searchText "LO", spans cover 3..5 and
     * 9..11. Matches can overlap, because the next search starts at i + 1 and not at the end of
     * the previous match.
     */
    private SpannableString highlightString(String message) {
        String str;
        // The two-argument fromHtml only exists from API 24 (N). Older devices take the
        // one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) str = Html.fromHtml(message).toString();
        else str = Html.fromHtml(message, 63).toString();
        /* Put this through a trim to make sure there are no extra new lines
        * caused by unnecessary tags; search the trimmed text so the spans line up */
        str = str.trim();
        // The spans index into this trimmed string, so trimming must happen before any match
        // offsets are computed.
        SpannableString spannableString = new SpannableString(str);

        /* If there is no searchText set in parent view, just return plain text */
        if (this.searchText == null || this.searchText.isEmpty()) return spannableString;

        int color = Color.rgb(50, 144, 200);
        // The match ignores case and is made on the original text, so the offsets line up with
        // str.
        int i = indexOfIgnoreCase(str, 0);

        while (i != -1) {
            int start = i;
            int end = i + searchText.length();
            /* Set color of selected text */
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            /* Apply it to the spannable */
            spannableString.setSpan(fcs, start, end, 0);
            //Find the next one
            i = indexOfIgnoreCase(str, i + 1);
        }
        return spannableString;
    }

    private int indexOfIgnoreCase(String str, int from) {
        int len = this.searchText.length();
        for (int j = Math.max(from, 0); j + len <= str.length(); j++) {
            if (str.regionMatches(true, j, this.searchText, 0, len)) return j;
        }
        return -1;
    }

    /**
     * Rebinds every part of a recycled row to the given item. Each visual property that one branch
     * sets must be reset on the other paths, or the state from the previous item stays visible.
     * The type label text colour is one example: it is set to white and then possibly overridden
     * further down.
     */
    private void initiateRow(ViewHolder viewHolder, Kast2 item) {
        /* Get a hint of what row this is for quick future access */
        cacheRow(viewHolder.rowPosition.getText().toString(), item, viewHolder);

        /* Clear any tint left on the logo from a previous iteration */
        viewHolder.logo.clearColorFilter();

        /* Set up the logo icon font */
        viewHolder.logoIcon.setTypeface(iconFont);

        /* Checkbox selection and disabled state */
        if (this.selectionMode) {
            viewHolder.markCheckBox.setButtonDrawable(R.drawable.radiobutton_s);
            viewHolder.markCheckBox.setVisibility(View.VISIBLE);
            viewHolder.markCheckBox.setEnabled(true);
            // The old listener is removed before setChecked. Otherwise restoring the checked state
            // of a recycled row would fire the previous item's listener and record the wrong kast
            // id.
            viewHolder.markCheckBox.setOnCheckedChangeListener(null);
            // Rows that were never touched default to unchecked. The long id is narrowed to int,
            // so ids outside the int range could collide.
            viewHolder.markCheckBox.setChecked(this.selectedRows.get((int) item.kastId, 0) == 1);
            viewHolder.markCheckBox.setOnCheckedChangeListener(new CheckChangeListener(item.kastId));
            /* Disable this item if it is not deletable */
            if (item.canDelete == 0) {
                viewHolder.markCheckBox.setOnCheckedChangeListener(null);
                viewHolder.markCheckBox.setChecked(false);
                // The checkbox is enabled again above when the view is bound to a deletable item.
                viewHolder.markCheckBox.setEnabled(false);
                viewHolder.markCheckBox.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.markCheckBox.setVisibility(View.GONE);
        }

        /* Always set the createdOn/kastUpdatedOn as a human readable date. */
        if (item.kastUpdatedOn.isEmpty()) {
            viewHolder.hoursAgo.setText(userSession.formatDateTime(item.createdOn));
        } else {
            viewHolder.hoursAgo.setText(userSession.formatDateTime(item.kastUpdatedOn));
        }

        /* Make the title bold */
        viewHolder.messageTitle.setTypeface(null, Typeface.BOLD);

        /* Color the unread label; gray if read */
        if (item.isRead == 0) {
            viewHolder.redStatus.setTextColor(context.getResources().getColor(R.color.adapter_kast_unread));
        } else {
            viewHolder.redStatus.setTextColor(Color.GRAY);
        }

        /* Title with the search text highlighted */
        String m = item.title;

        viewHolder.messageTitle.setText(highlightString(m));

        /* Set tag default text color to white */
        viewHolder.typeLabel.setTextColor(Color.WHITE);
        viewHolder.typeLabel.clearAnimation();
        viewHolder.typeLabel.setVisibility(View.GONE);

        AnimationSet animation;
        // The kastCategory tag is set first. The PAY tag and the approvalStatus switch below may
        // then overwrite its text, background and colour, so the last matching rule wins.
        switch (item.kastCategory) {
            /* Type 1 has no tag */
            case 1:
                viewHolder.typeLabel.setVisibility(View.GONE);
                break;
            /* Type 2 is a poll */
            case 2:
                viewHolder.typeLabel.setVisibility(View.VISIBLE);
                viewHolder.typeLabel.setText("POLL");

                if (item.isParticipated == 0) {
                    if (item.isPollClosed == 0) {
                        viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorgreen);
                    } else {
                        viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    }
                } else {
                    // The flash animation is attached here; it is cleared before each bind so a
                    // recycled label does not keep it.
                    if (item.hasNewUpdate == 1) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.flash);
                        viewHolder.typeLabel.setAnimation(animation);
                        viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblue);
                    } else {
                        viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    }
                }
                break;
            /* Type 3 is a survey */
            case 3:
                viewHolder.typeLabel.setVisibility(View.VISIBLE);
                viewHolder.typeLabel.setText("SURVEY");
                // A missing subscription, a trial-only one, or one with no expiry all show black.
                // Green only appears for a subscription with an expiry that has not expired yet.
                Subscription2 sub = database.getSubscription(item.timestamp, this.lastUpdate);
                if (sub == null || sub.trialOnly || !sub.hasExpiry) {
                    viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                } else {
                    if (!sub.expired) {
                        viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorgreen);
                    } else {
                        viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    }
                }

                // Padding is only applied for surveys, so other tag types reuse whatever padding
                // the recycled view already has.
                viewHolder.typeLabel.setPadding(10, 2, 10, 2);
                break;
        }

        /* Show the payment order tag if there is a payment order attached */
        if (item.order != 0) {
            viewHolder.typeLabel.setVisibility(View.VISIBLE);
            viewHolder.typeLabel.setText("PAY");
            viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
        }

        /* Override the type label with an ACT/INFO tag */
        switch (item.approvalStatus) {
            case 1:
                viewHolder.typeLabel.setVisibility(View.VISIBLE);
                if (item.isApprovalReceipt == 0) viewHolder.typeLabel.setText("ACT");
                else viewHolder.typeLabel.setText("INFO");
                viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorgreen);
                break;
            case 2:
                viewHolder.typeLabel.setVisibility(View.VISIBLE);
                if (item.isApprovalReceipt == 0) viewHolder.typeLabel.setText("ACT");
                else viewHolder.typeLabel.setText("INFO");
                viewHolder.typeLabel.setTextColor(Color.GREEN);
                viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                break;
            case 3:
                viewHolder.typeLabel.setVisibility(View.VISIBLE);
                if (item.isApprovalReceipt == 0) viewHolder.typeLabel.setText("ACT");
                else viewHolder.typeLabel.setText("INFO");
                viewHolder.typeLabel.setTextColor(Color.RED);
                viewHolder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                break;
        }

        /* Hide the video cue */
        viewHolder.videoBg.setVisibility(View.GONE);

        /* Reset the row to the center position */
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.visibleRow.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;
        viewHolder.visibleRow.setLayoutParams(params);

        /* Set up swipe handler, clear existing handlers first */
        viewHolder.rootView.setOnTouchListener(null);
        viewHolder.rootView.setOnTouchListener(swipeListeners.get(viewHolder.rowPosition.getText().toString()));

        /* Show the bookmark state of the row */
        if (item.isBookmarked == 1) {
            /* Set the icon to bookmarked */
            viewHolder.bookmarkIcon.setText("{fa-bookmark}");
            /* Set the text to unbookmark */
            viewHolder.bookmarkTitle.setText(this.context.getResources().getString(R.string.unbookmark));
            /* Mark that this is bookmarked item */
            viewHolder.bookmarkMark.setVisibility(View.VISIBLE);
        } else {
            /* Set the icon to unbookmarked */
            viewHolder.bookmarkIcon.setText("{fa-bookmark-o}");
            /* Now hide the bookmark mark symbol */
            viewHolder.bookmarkMark.setVisibility(View.INVISIBLE);
            /* Set the text to bookmark */
            viewHolder.bookmarkTitle.setText(this.context.getResources().getString(R.string.bookmark));
        }

        /* Format the delete view */
        viewHolder.deleteTitle.setTextColor(Color.DKGRAY);
        viewHolder.deleteTitle.setText(this.context.getResources().getString(R.string.delete));

        String txsequence; /* Transaction sequence status icon per message */
        String deliverystatus;

        /* Read status of the message */
        switch (item.kastChatType) {
            // Values 4 and 0 hide all chat indicators. Values 1 and 2 show the comment icon
            // together with the unread count when chatUnreadCount is positive. Other values leave
            // the recycled state unchanged.
            case 4:
            case 0:
                viewHolder.chatIcon.setVisibility(View.GONE);
                viewHolder.chatText.setVisibility(View.GONE);
                viewHolder.chatDeliveryStatus.setVisibility(View.GONE);
                viewHolder.chatStatusIcon.setVisibility(View.GONE);
                viewHolder.chatUnreadCount.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                viewHolder.chatIcon.setVisibility(View.GONE);
                viewHolder.chatStatusIcon.setVisibility(View.VISIBLE);
                /* Unread message, number of chats */
                if (item.chatUnreadCount > 0) {
                    viewHolder.chatUnreadCount.setVisibility(View.VISIBLE);
                    viewHolder.chatUnreadCount.setText(Integer.toString(item.chatUnreadCount));
                } else {
                    /* Nothing unread, remove highlight */
                    viewHolder.chatStatusIcon.setTextColor(Color.GRAY);
                    /* Remove the unread counter from view */
                    viewHolder.chatUnreadCount.setVisibility(View.INVISIBLE);
                }
                viewHolder.chatText.setVisibility(View.VISIBLE);
                viewHolder.chatText.setText("");
                viewHolder.chatDeliveryStatus.setVisibility(View.VISIBLE);
                viewHolder.chatDeliveryStatus.setText(context.getString(R.string.no_chat));
                // A non-zero lastChatThreadId selects the "commenting" icon variant; zero selects
                // the plain comment icon.
                if (item.lastChatThreadId != 0) txsequence = "{fa-commenting-o}";
                else txsequence = "{fa-comment-o}";
                /* Set the txsequence icon per message */
                viewHolder.chatStatusIcon.setText(txsequence);
                if (item.kastChatUserStatus == 1) viewHolder.chatIcon.setTextColor(Color.parseColor("#66000000"));
                else viewHolder.chatIcon.setTextColor(Color.parseColor("#FFCC0000"));
                break;
        }

        /* Message summary of the message */
        if (item.content != null || item.contentType != 0) {
            viewHolder.chatStatusIcon.setVisibility(View.VISIBLE);
            viewHolder.chatText.setVisibility(View.VISIBLE);
            viewHolder.chatDeliveryStatus.setVisibility(View.VISIBLE);
            viewHolder.chatIcon.setVisibility(View.GONE);
            /* if contentType is 0, show the content text as the chat text */
            deliverystatus = "";
            // Content types 0 to 4 are handled. For type 0 the content text is shown and
            // deliverystatus stays empty. Other types leave chatText empty.
            viewHolder.chatText.setText("");
            switch (item.contentType) {
                case 0:
                    if (item.content != null) viewHolder.chatText.setText(item.content);
                    break;
                case 1:
                    deliverystatus = "{fa-camera} Image";
                    break;
                case 2:
                    deliverystatus = "{fa-video-camera} Video";
                    break;
                case 3:
                    deliverystatus += "{fa-headphones} Audio";
                    break;
                case 4:
                    deliverystatus += "{fa-file-pdf-o} Pdf";
                    break;
            }
            /* Delivery status icon for own messages */
            if (item.isMine == 1) {
                switch (item.deliveryStatus) {
                    case 0:
                        deliverystatus = "{fa-hourglass-half #66000000 12dp}  " + deliverystatus;
                        break;
                    case 1:
                        deliverystatus = "{mdi-check #66000000 20dp} " + deliverystatus;
                        break;
                    case 2:
                        deliverystatus = "{mdi-check #00EE00 20dp} " + deliverystatus;
                        break;
                    case 3:
                        deliverystatus = "{mdi-check @color/red 20dp} " + deliverystatus;
                        break;
                    case 4:
                        deliverystatus = "{mdi-check-all #00EE00 20dp} " + deliverystatus;
                        break;
                }
            }
            /* from your or from me? */
            if (item.isMine == 1)
                deliverystatus = "me: " + deliverystatus;
            else if (item.fromName != null) {
                // Only the first space-separated word of fromName is used as the sender label.
                // For example, "Ann Lee" shows as "Ann: ". A fromName that starts with a space
                // gives an empty name.
                String sender = item.fromName.split(" ")[0];
                deliverystatus = sender + ": " + deliverystatus;
            }
            try {
                viewHolder.chatDeliveryStatus.setText(deliverystatus);
            } catch (Exception ignored) {}

            // A zero chatUnreadCount greys the status icon; any other value tints it with the
            // unread colour.
            int status = item.chatUnreadCount;
            /* The state of the chat */
            if (status == 0) {
                /* The state of chat with no commenting activity */
                viewHolder.chatStatusIcon.setTypeface(iconFont);
                viewHolder.chatStatusIcon.setTextColor(Color.GRAY);
                viewHolder.chatText.setTypeface(null, Typeface.NORMAL);
            } else { /* Unread chats */
                /* Show that there are unread chats */
                viewHolder.chatText.setTypeface(null, Typeface.NORMAL);
                viewHolder.chatStatusIcon.setTypeface(iconFont);
                viewHolder.chatStatusIcon.setTextColor(context.getResources().getColor(R.color.adapter_chat_unread));
            }
        }

        /* check if this message is deletable and restrict deletion if necessary */
        if (item.canDelete == 1) {
            viewHolder.deleteIcon.setEnabled(true);
            viewHolder.deleteIcon.setText(R.string.delete_icn);
            viewHolder.deleteIcon.setTextColor(context.getResources().getColor(R.color.menublue));
            viewHolder.deleteTitle.setText(R.string.delete);
        } else {
            viewHolder.deleteIcon.setEnabled(false);
            viewHolder.deleteIcon.setText(R.string.cant_delete_icn);
            viewHolder.deleteTitle.setText(R.string.cant_deleted);
            viewHolder.deleteIcon.setTextColor(context.getResources().getColor(R.color.gray));
        }
    }

    /**
     * Creates or updates the swipe listener cached for a row
     */
    private void cacheRow(String cacheKey, Kast2 item, ViewHolder row) {
        SwipeTouchListener holder = this.swipeListeners.get(cacheKey);
        if (holder == null) {
            this.swipeListeners.put(cacheKey, new SwipeTouchListener(row, item.kastId, item.channelId, item.isBookmarked, item.canDelete));
        } else {
            holder.update(row, item.kastId, item.channelId, item.isBookmarked, item.canDelete);
        }
    }

    /**
     * Parses a UTC "yyyy-MM-dd HH:mm:ss" string. It returns null for null input or any parse
     * failure and never throws.
     */
    private Date parseDate(String s) {
        Date d = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            d = sdf.parse(s);

        } catch (Exception e) {
        }

        return d;
    }

    /**
     * Newest first. A createdDate that is not set is parsed from createdOn. Items with a missing
     * date sort after dated items. Equal dates compare as 0.
     */
    public int compareByDate(Kast2 lhs, Kast2 rhs) {
        Date dateLeft  = lhs.createdDate != null ? lhs.createdDate : parseDate(lhs.createdOn);
        Date dateRight = rhs.createdDate != null ? rhs.createdDate : parseDate(rhs.createdOn);

        if (dateLeft == null || dateRight == null) {
            if (dateLeft == dateRight) return 0;
            return dateLeft == null ? 1 : -1;
        }

        return dateRight.compareTo(dateLeft);
    }

    /**
     * Deletes the selected rows in the background
     */
    public void deleteSelected() {
        // THREAD_POOL_EXECUTOR lets the delete run in parallel with other AsyncTasks, which run
        // serially by default from API 11 onward.
        DeleteTask deleteTask = new DeleteTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else deleteTask.execute();
    }

    /**
     * Records the checked state of a row
     */
    public class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        long kastId;

        CheckChangeListener(long kastId) {
            this.kastId = kastId;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            selectedRows.put((int) this.kastId, isChecked ? 1 : 0);
        }
    }

    /**
     * This class manages the swiping row actions
     */
    public class SwipeTouchListener implements View.OnTouchListener {
        private float startX, currentX;

        private ViewHolder holder;
        public long messageId, channelId;
        public boolean bookmarked = false;
        public int deletable = 1;
        /**
         * Set when an action has been taken, or when the row was moved far enough to act.
         * resetSwipe reloads the list when it sees this flag.
         */
        boolean revealed = false;
        /* states are 0=standby, 1=swipe row left, 2=swipe row right */
        int swipeState = 0;
        private boolean pastThreshold = false;
        private boolean disallowSet = false;

        SwipeTouchListener(ViewHolder holder, long messageId, long channelId, int isBookmarked, int canDelete) {
            this.holder = holder;
            this.messageId = messageId;
            this.channelId = channelId;
            this.bookmarked = isBookmarked == 1;
            this.deletable = canDelete;
        }

        /**
         * Centres the row and disarms both hidden buttons. If an action was taken, it then reloads
         * the items: from the current source when showAll is false, or from every source when it
         * is true. The reload does not re-sort the list the way setItems does.
         */
        private void resetSwipe() {
            this.swipeState = 0; // reset swipe state

            /* Reset the row to the center position */
            View row = holder.visibleRow;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
            params.rightMargin = 0;
            params.leftMargin = 0;
            row.setLayoutParams(params);
            pastThreshold = false;

            View bookmarkBg = holder.hiddenRowRight;
            bookmarkBg.setBackgroundResource(0);
            bookmarkBg.setOnClickListener(null);
            bookmarkBg.setClickable(false);

            View deleteBg = holder.hiddenRowLeft;
            deleteBg.setBackgroundResource(0);
            deleteBg.setOnClickListener(null);
            deleteBg.setClickable(false);

            if (this.revealed) { /* refresh list if deleted or bookmarked */
                MessageMapper messageMapper = new MessageMapper(context);
                ArrayList<Kast2> items;
                if (!showAll)
                    items = messageMapper.loadMessages(channelId, searchText);
                else
                    items = messageMapper.loadMessages(0, searchText);
                MessageListAdapter.this.items = items;
                notifyDataSetChanged();
            }
            this.revealed = false;
        }

        /**
         * Shifts the visible row by amount px. left moves it toward the left edge to reveal the
         * right-hand bookmark area. A negative amount reverses the direction.
         */
        private void moveRow(int amount, final boolean left) {
            View row = holder.visibleRow;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
            if (left) {
                params.rightMargin = amount;
                params.leftMargin = -amount;
            } else {
                params.rightMargin = -amount;
                params.leftMargin = amount;
            }
            row.setLayoutParams(params);

            // Inside this window the hidden button is armed, so it acts when tapped. This branch
            // runs again on every move event, which adds a new listener and a short vibration each
            // time.
            if (amount > 240 && amount < 370) {
                if (left) {
                    View bookmarkBg = holder.hiddenRowRight;
                    bookmarkBg.setBackgroundResource(R.drawable.imgrounded_cornor_borderblue);
                    bookmarkBg.setClickable(true);
                    /* Set up the listener for this cell to handle clicks */
                    bookmarkBg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (bookmarked) {
                                database.setBookmark(messageId, 0, userSession.getUserId());
                            } else {
                                database.setBookmark(messageId, 1, userSession.getUserId());
                            }
                            /* flag the row as changed so the list is refreshed in resetSwipe */
                            revealed = true;
                            resetSwipe();
                        }
                    });
                } else {
                    // The delete button is only armed for deletable rows. Otherwise it is kept
                    // unclickable.
                    if (deletable == 1) {
                        View deleteBg = holder.hiddenRowLeft;
                        deleteBg.setBackgroundResource(R.drawable.imgrounded_cornor_borderblue);
                        /* Vibrate the phone just a tad to give a hint that its gonna delete */
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        assert v != null;
                        v.vibrate(2);
                        deleteBg.setClickable(true);
                        /* Set up the listener for this cell to handle clicks */
                        deleteBg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // message has been deleted, set the revealed flag to true to refresh list in resetSwipe
                                revealed = true;
                                database.deleteKast(messageId, channelId);
                                /* Reset the row to the center position */
                                resetSwipe();
                            }
                        });
                    } else {
                        View deleteBg = holder.hiddenRowLeft;
                        deleteBg.setClickable(false);
                        deleteBg.setOnClickListener(null);
                    }
                }
            }

            // A drag past 370 px acts immediately. It bookmarks when moving left and deletes when
            // moving right. The action is posted to the main thread once per swipe, guarded by
            // revealed.
            if (amount > 370) {
                if (!revealed) {  /* only do on first event to avoid repeat firing */
                    revealed = true; /* now set flag so we don't refire this */
                    // A Handler created with no arguments binds to the current thread's looper.
                    // This code runs from touch events, so that is the UI thread.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (left) {
                                LocalDataStore db = new LocalDataStore(context);
                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                assert v != null;
                                v.vibrate(50);
                                View bookmarkBtn = holder.hiddenRowRight;
                                IconTextView bookMarkIcon = holder.bookmarkIcon;
                                TextView bookmarkTitle = holder.bookmarkTitle;
                                if (bookmarked) {
                                    db.setBookmark(messageId, 0, userSession.getUserId());
                                    bookMarkIcon.setText("{fa-bookmark-o}");
                                    bookmarkTitle.setText(context.getResources().getString(R.string.unbookmarked));
                                } else {
                                    db.setBookmark(messageId, 1, userSession.getUserId());
                                    bookMarkIcon.setText("{fa-bookmark}");
                                    bookmarkTitle.setText(context.getResources().getString(R.string.bookmarked));
                                }
                                /* Remove background */
                                bookmarkBtn.setBackgroundResource(0); // reset background of element
                            } else {
                                if (deletable == 1) {
                                    LocalDataStore db = new LocalDataStore(context);
                                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                    assert v != null;
                                    v.vibrate(50);
                                    db.deleteKast(messageId, channelId);
                                    TextView deleteTitleConf = holder.deleteTitle;
                                    deleteTitleConf.setText(context.getResources().getString(R.string.deleted));
                                    deleteTitleConf.setTextColor(Color.RED);
                                    /* Remove background */
                                    holder.hiddenRowLeft.setBackgroundResource(0); // reset background of element
                                } else {
                                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                    assert v != null;
                                    v.vibrate(50);
                                    TextView deleteTitleConf = holder.deleteTitle;
                                    deleteTitleConf.setText(context.getResources().getString(R.string.cant_deleted));
                                    deleteTitleConf.setTextColor(Color.RED);
                                    holder.hiddenRowLeft.setBackgroundResource(0); // reset background of element
                                }
                            }
                        }
                    });
                }
            }
            // Once the row has moved 200 px or more, releasing the finger is handled as a swipe
            // even if it ends close to where it started.
            if (amount >= 200) pastThreshold = true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    /* Save the starting x coordinate */
                    this.startX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    this.currentX = event.getX();

                    float diff = 0;
                    // Check if this was a tap or a swipe
                    if (this.startX - this.currentX < 25 && this.startX - this.currentX > -25
                            && !pastThreshold) {
                        /* Process row click */
                        consumed = false;
                        onRowTap();
                    } else {
                        /* This was a swipe action, perform it */
                        diff = startX - currentX;

                        // Positive diff means the finger moved left. A release from state 1 past
                        // 200 px snaps the row to 200 px, or resets it if an action was already
                        // taken.
                        if (diff > 0) {
                            if (swipeState == 1) {
                                if (diff >= 200) {
                                    if (revealed) {//its already moved, move it back
                                        resetSwipe();
                                    } else moveRow(200, true); // swipe 200 pixels
                                } else resetSwipe();
                            } else {
                                resetSwipe();
                            }
                        } else { // swiped right (delta <= 0)
                            if (swipeState == 1) resetSwipe();
                            else {
                                if (Math.abs(diff) >= 200) {
                                    if (revealed) {
                                        resetSwipe();
                                    } else moveRow(-200, true); // swipe 200 pixels
                                } else resetSwipe();
                            }
                        }
                        /* allow the scrolling listview to resume tracking touch events */
                        listView.requestDisallowInterceptTouchEvent(false);
                        disallowSet = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    this.currentX = event.getX();
                    float diff = startX - currentX;
                    // positive delta means left swipe, negative delta means right swipe
                    if (diff > 0) { // swiped left (delta > 0)
                        if (swipeState == 0) swipeState = 1;
                        if (swipeState == 1) {
                            /* -- 1. user is swiping leftwards */
                            if (diff >= 25 && diff <= 400) {
                                /* -- 2. user has swiped at least 25 px */
                                if (!disallowSet) {/* ---- it hasn't been set yet, set it*/
                                    /* stop the parent listview from listening to these events */
                                    listView.requestDisallowInterceptTouchEvent(true);
                                    disallowSet = true;
                                }
                                moveRow((int) diff, true);
                            }
                        } else {  /* -- 1. user is in rightwards state, and swiping left*/
                            if (Math.abs(diff) > 25) {/*make sure we didn't just hover to tap*/
                                resetSwipe();/* clean up right swipe */
                            }
                        }
                    } else if (diff < 0) { // swiped right (delta < 0)
                        if (swipeState == 0) swipeState = 2;
                        if (swipeState == 1) {
                            /* user is in leftwards state and swiping right */
                            if (Math.abs(diff) > 25) {
                                /* make sure we didn't just hover to tap */
                                resetSwipe();/* clean up left swipe */
                            }
                        } else { // swipeState == 2
                            if (Math.abs(diff) >= 25 && Math.abs(diff) <= 400) {
                                if (!disallowSet) {/* ---- its hasn't been set yet, set it*/
                                    /* stop the parent listview from listening to these events */
                                    listView.requestDisallowInterceptTouchEvent(true);
                                    disallowSet = true;
                                }
                                moveRow((int) Math.abs(diff), false);
                            }
                        }
                    }
                    break;
                }
                // A cancel resets the row and lets the list view intercept again, as a release does.
                case MotionEvent.ACTION_CANCEL: {
                    resetSwipe();
                    listView.requestDisallowInterceptTouchEvent(false);
                    disallowSet = false;
                    consumed = false;
                    break;
                }
                default: {
                    break;
                }
            }
            return consumed; // false lets the list view handle the event
        }/* onTouch */

        /**
         * showAll decides which fragment opens the kast. That fragment reference must already be
         * set, or the tap throws.
         */
        private void onRowTap() {
            /* open the kast in the fragment that matches the mode */
            if (showAll) localStore.openKast(messageId, channelId);
            else remoteStore.openKast(messageId, channelId);
        }

        void update(ViewHolder holder, long messageId, long channelId, int isBookmarked, int canDelete) {
            this.holder = holder;
            this.messageId = messageId;
            this.channelId = channelId;
            this.bookmarked = isBookmarked == 1;
            this.deletable = canDelete;
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Replaces the backing list and sorts it in place like the constructor does. It does not call
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<Kast2> items) {
        this.items = items;
        if (ServerConfig.groupBy == 0 && this.items != null) Collections.sort(this.items, this);
    }

    /**
     * Delete based on the checked ids from database, user selection
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;

        DeleteTask() {
            super();
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDeleteDone(result);
        }

        @Override
        protected void onPreExecute() {
            /* Progress bar will be locked in view until delete is done */
            progressDialog.setMessage("Deleting Kasts...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgress(values);
        }

        protected void showProgress(Integer... values) {
            super.onProgressUpdate(values);
            // The total counts every entry in selectedRows, including unchecked ones. The shown
            // number is the loop index, not a count of deletions.
            String remaining = values[0] + " of " + selectedRows.size();
            progressDialog.setMessage("Deleting Kasts..." + remaining);
        }

        protected Void deleteFiles(Void... params) {
            // Works on a copy, so checkbox changes made during the delete do not change the loop.
            SparseArray<Integer> goDelete = selectedRows.clone();
            int key;
            for (int i = 0; i < goDelete.size(); i++) {
                key = goDelete.keyAt(i);
                if (goDelete.get(key) == 1) {
                    // The image files are only removed when the database delete reports success.
                    // Each item can have two files under filesDir/LK/<channel>/: <key>.png and
                    // <key>pv.png.
                    if (database.deleteKast(key, channelId)) {
                        publishProgress(i);
                        try {
                            /* Delete the image files of this kast if there are any */
                            String cnl = Long.toString(channelId);
                            String file = Integer.toString(key);
                            File previewFile = new File(filesDir + "/LK/" + cnl + "/" + file + ".png");
                            if (previewFile.exists()) previewFile.delete();
                            File copyFile = new File(filesDir + "/LK/" + cnl + "/" + file + "pv.png");
                            if (copyFile.exists()) copyFile.delete();
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
            }
            return null;
        }

        protected void onDeleteDone(Void result) {
            /* Refresh the view after deletion */
            MessageMapper messageMapper = new MessageMapper(context);
            // Always reloads for channelId, whatever showAll is set to. The checked ids in
            // selectedRows are not cleared after deleting.
            ArrayList<Kast2> items = messageMapper.loadMessages(channelId, searchText);
            self.items = items;
            self.notifyDataSetChanged();
            database.updateLastUpdate(channelId);
            /* Dismiss the progress bar; delete operations are done */
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Only deletable items (canDelete 1) are marked. Rows with other canDelete values get no entry
     * at all.
     */
    public void selectAll(boolean selected) {
        this.selectedRows.clear();
        int selection = selected ? 1 : 0;
        for (Kast2 msg : this.items) {
            if (msg.canDelete == 1) this.selectedRows.put((int) msg.kastId, selection);
        }
    }

    public static class ViewHolder {
        View rootView; /* this entire view */
        View visibleRow;/* Front row; this one can be swiped */
        View hiddenRowRight;/* Back mask element */
        View hiddenRowLeft;/* Back mask element */
        IconTextView bookmarkIcon;/* Icon for unbookmark */
        TextView bookmarkTitle;/* Title of bookmark text */
        CheckBox markCheckBox;/* Marks kasts for deletion */
        ImageView logo;/* Message type logo */
        View videoBg; /* Video cue background */
        IconTextView videoBgIcon; /* Video cue icon */
        IconTextView logoIcon;/* Message type logo fonticon */
        TextView messageTitle;/* subject title */
        IconTextView deleteIcon;/* Delete font icon */
        TextView deleteTitle;/* Title of delete text */
        TextView typeLabel;/* Message type tag */
        TextView summary;/* content summary */
        IconTextView chatIcon;/* kast chat status */
        TextView chatUnreadCount;/* display the number of unread; overlaps chatIcon */
        /**
         * A hidden field that carries this view's cache key. It is set once when the view is
         * inflated.
         */
        TextView rowPosition;
        IconTextView bookmarkMark;/* Icon that marks a bookmark */
        TextView redStatus;/* Display unread messages*/
        TextView hoursAgo;/* Hours since message was issued */
        IconTextView chatStatusIcon;/* Transaction sequence status icon */
        TextView chatText;/* Chat text */
        IconTextView chatDeliveryStatus;/* Delivery status of chat */

        ViewHolder(View rootView) {
            this.rootView = rootView;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((Kast2) o1, (Kast2) o2);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // retrieves the Kast object for this view
        if (position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        /* The kast id is the item id */
        return items.get(position).kastId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* View holder to store views for every row */
        View vview;
        ViewHolder holder;

        // The item is read before the view is chosen, so an out-of-range position throws before
        // any inflating happens.
        Kast2 item = items.get(position);

        /* Check if an existing holder can be reused, else do a full
        * view inflate and initialize the fields */
        if (convertView == null) {
            vview = LayoutInflater.from(context).inflate(R.layout.system_channel_item, parent, false);
            holder = new ViewHolder(vview);

            /* Fields that user will access */
            holder.visibleRow = vview.findViewById(R.id.ki_visiblerow);
            holder.hiddenRowRight = vview.findViewById(R.id.ki_hiddenrow_right);
            holder.bookmarkIcon = (IconTextView) vview.findViewById(R.id.ki_dobookmark);
            holder.bookmarkTitle = (TextView) vview.findViewById(R.id.ki_bmtitle);
            holder.hiddenRowLeft = vview.findViewById(R.id.ki_hiddenrow_left);
            holder.deleteIcon = (IconTextView) vview.findViewById(R.id.ki_dodelete);
            holder.deleteTitle = (TextView) vview.findViewById(R.id.ki_deletetitle);
            holder.markCheckBox = (CheckBox) vview.findViewById(R.id.ki_is_marked_del);
            holder.logo = (ImageView) vview.findViewById(R.id.ki_msgTypeLogo);
            holder.videoBg = vview.findViewById(R.id.ki_videobg);
            holder.videoBgIcon = (IconTextView) vview.findViewById(R.id.ki_videobg_icon);
            holder.logoIcon = (IconTextView) vview.findViewById(R.id.ki_msgTypeLogo_fa);
            holder.messageTitle = (TextView) vview.findViewById(R.id.ki_msgtitle);
            holder.bookmarkMark = (IconTextView) vview.findViewById(R.id.ki_bm);
            holder.redStatus = (TextView) vview.findViewById(R.id.ki_channelMsgRedStatus);
            holder.typeLabel = (TextView) vview.findViewById(R.id.ki_msgtype);
            holder.summary = (TextView) vview.findViewById(R.id.ki_msgSummary);
            holder.chatIcon = (IconTextView) vview.findViewById(R.id.ki_chat);
            holder.chatUnreadCount = (TextView) vview.findViewById(R.id.ki_chatunreadcount);
            holder.hoursAgo = (TextView) vview.findViewById(R.id.ki_hrsago);
            holder.chatStatusIcon = (IconTextView) vview.findViewById(R.id.chat_sg_status_icn);
            holder.chatText = (TextView) vview.findViewById(R.id.chat_txt_msg);
            holder.chatDeliveryStatus = (IconTextView) vview.findViewById(R.id.chat_txt_msg_delvstatus);

            /* Row Position counter; used as cache key */
            this.rowCounter += 1;
            holder.rowPosition = (TextView) vview.findViewById(R.id.rowpos);
            holder.rowPosition.setText(Integer.toString(rowCounter));

            /* Initialize icon font */
            holder.redStatus.setTypeface(iconFont);

            /* Save the holder for reuse */
            vview.setTag(holder);
        } else {
            vview = convertView;
            holder = (ViewHolder) vview.getTag();
        }

        /* Initialize this row */
        initiateRow(holder, item);

        return vview;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
