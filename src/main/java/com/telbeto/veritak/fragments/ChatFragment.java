/*
 * Shows one poll kast and lets the user vote on it, along with its media thumbnail and its action
 * and link buttons. bindPoll loads the poll row from LocalDataStore into fields and decides, from
 * the closed and participated flags and the result type, whether to draw radio options, results or
 * a message. PollSubmitListener sends the chosen option and marks the poll participated, then
 * calls bindPoll again to redraw. A global "LKPOLLRESULT" broadcast redraws the results, and local
 * download broadcasts update the media thumbnail while the fragment is resumed. onCreateView must
 * fill optionViews before bindPoll runs, because showResults looks up its result rows by slot
 * index.
 */
package com.telbeto.veritak.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.CabinetListActivity;
import com.telbeto.veritak.activities.ChannelViewActivity;
import com.telbeto.veritak.activities.ChatThreadList;
import com.telbeto.veritak.activities.DirectoryActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.activities.MapActivity;
import com.telbeto.veritak.activities.NewKastContentActivity;
import com.telbeto.veritak.callbacks.ResultListener;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.dialog.StatusUpdateDialog;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.models.BaseRecord;
import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.views.AudioPlayer;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.KastApprovalPanel;
import com.telbeto.veritak.views.KastFooterPanel;
import com.telbeto.veritak.views.LKTextProgressBar;
import com.telbeto.veritak.views.ThumbMediaPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ChatFragment extends Fragment implements ThumbMediaPlayer.ActionListener {

    /**
     * Created in onCreate, so any method that reads poll data must run after onCreate.
     */
    public LocalDataStore db;

    /**
     * The hosting activity, cast in onAttach; submitVote reports participation to it and the
     * message button reaches KastActivity through it.
     */
    public ResultListener activityHost;

    public View rootView;

    /**
     * Never assigned in this class; it is passed on to the footer panel, to action logging and to
     * the media item's durationMs.
     */
    public long ownerId;

    /**
     * Server-side id of the poll, read by bindPoll; used to match poll result broadcasts, to mark
     * or close the poll in the store and to tag logged actions.
     */
    public long serverKastId;

    public String originKastChannel = "";
    public DeviceRegistrationRequest session;

    /**
     * The latest poll row. bindPoll, submitVote and the result receiver all replace it; the older
     * cursor is closed when it is replaced.
     */
    public Cursor pollCursor;

    /**
     * Set once results or a thank-you note have been shown after participating; nothing in this
     * class reads it.
     */
    public boolean resultsShown = false;

    public Typeface iconFont;

    /**
     * Five PollOptionIds filled in order by onCreateView; slot n holds the view ids for the nth
     * result row drawn by showResults.
     */
    public ArrayList optionViews = new ArrayList(5);
    protected long kastId;
    protected long channelId;
    protected long channelServerId;
    protected String channelName;
    protected String mediaUrl;
    protected int urlType;
    protected int urlPath;
    protected String mediaPath;
    protected String pollNode;
    protected String pollNodeId;
    /**
     * Download state handed to the thumbnail player; the download receivers set 1 when a download
     * starts, 2 when it succeeds and 3 when it fails.
     */
    protected int mediaDownloadState;
    protected KastFooterPanel chatPanel;
    ThumbMediaPlayer thumbPlayer;
    protected long classificationId;
    protected long classificationStatusId;
    protected Bundle savedInstanceState;
    protected int previewMedia;
    protected int mediaSize;
    protected long mediaDuration;
    protected int approvalStatus;
    /**
     * Made on the thread that builds the fragment; animateProgress posts its bar updates through
     * it.
     */
    protected Handler handler = new Handler();
    protected String kastedBy = "";
    protected int authorType = 0;
    protected int isShareable = 0;
    /**
     * Static, so it is shared by every instance; showResults sets it while it fills the result
     * bars and clears it when done.
     */
    public static boolean isLoading = false;
    /**
     * Read from the CanDelete column (1 means true); decides whether the delete menu item is
     * enabled.
     */
    boolean canDelete = false;


    /**
     * Call only after rootView is inflated, because it looks up the scroll view inside it. Any
     * scroll closes the footer's statistics panel if it is open.
     */
    public void attachScrollListener(){
        final ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(chatPanel!=null){
                    // The dismissal is queued on a new Handler instead of run inline, so it
                    // happens after the scroll callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(chatPanel.popup!=null && chatPanel.popup.statsVisible){
                                chatPanel.popup.hide();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens KastActivity for the given kast with request code 24 and tags the request as coming
     * from "Chat"; openLink passes channelId 0 when it knows only the kast.
     */
    public void openKast(long kastId, long channelId) {
        Intent myIntent = new Intent(getActivity(), KastActivity.class);
        myIntent.putExtra("kastID", kastId);
        myIntent.putExtra("channelID", channelId);
        myIntent.putExtra("requestFrom", "Chat");
        startActivityForResult(myIntent, 24);
    }

    /**
     * Reads the local channel row and starts a screen chosen by ChannelType. Types 1 and 2 open
     * the kast inbox in HomeActivity, 3 the form gallery, 4 and 5 a chat, 6 the cabinet list and 7
     * the directory. Any other type, or a missing row, starts nothing. The cursor is always closed
     * at the end.
     */
    public void openChannel(long channelId, long serverChannelId, String channelName) {
        Cursor channels = new LocalDataStore(LKApp.instance).getChannel(channelId);
        if (channels.moveToFirst()) {
            int type = channels.getInt(channels.getColumnIndex("ChannelType"));
            String accountHandle = channels.getString(channels
                    .getColumnIndex("AccountHandle"));
            String channelHandle = channels.getString(
                    channels.getColumnIndex("ChannelHandle"));
            String channelCategory = channels.getString(channels.getColumnIndex("ChannelCategory"));
            String channelLogo = channels.getString(channels.getColumnIndex("ChannelLogo"));
            String description = channels.getString(channels.getColumnIndex("ChannelDesc"));
            int subscriberAuthType = channels
                    .getInt(channels.getColumnIndex("SubscriberAuthorType"));
            int authorType = channels.getInt(channels.getColumnIndex("AuthorType"));
            switch (type) {
                case 1:
                case 2:
                    Intent inboxActivity = new Intent(getActivity(),
                            HomeActivity.class);
                    inboxActivity.putExtra("FragmentToPlace",
                            "KastInbox");
                    inboxActivity.putExtra("channelServerID", serverChannelId);
                    inboxActivity.putExtra("channelID", channelId);
                    inboxActivity.putExtra("channelName", channelName);
                    inboxActivity.putExtra("channelDesc", description);
                    inboxActivity.putExtra("openInbox", true);
                    startActivity(inboxActivity);
                    break;
                case 3:
                    Intent formsActivity = new Intent(getActivity(), HomeActivity.class);
                    formsActivity.putExtra("FragmentToPlace", "FormGalleryFrag");
                    formsActivity.putExtra("channelServerID", serverChannelId);
                    formsActivity.putExtra("channelID", channelId);
                    formsActivity.putExtra("channelName", channelName);
                    formsActivity.putExtra("channelDesc", description);
                    formsActivity.putExtra("openInbox", true);
                    startActivity(formsActivity);
                    break;
                case 4:
                case 5:
                    // For chat channels the number of existing threads decides the target. With
                    // none, a new chat opens with pthreadid 0. With exactly one, that thread's _id
                    // opens. With two or more, the thread list opens instead.
                    Cursor threads = new LocalDataStore(getActivity()).getChatThreads(channelId);
                    if (threads.getCount() == 0) {
                        Intent chatActivity = new Intent(getActivity(), KastChatActivity.class);
                        chatActivity.putExtra("pthreadid", 0);
                        chatActivity.putExtra("kastid", 0);
                        chatActivity.putExtra("title", channelName);
                        chatActivity.putExtra("channelid", channelId);
                        chatActivity.putExtra("titlesub", accountHandle);
                        // Channel type 4 gives thread type 4; type 5 gives thread type 3.
                        if (type == 4) {
                            chatActivity.putExtra("threadtype", 4);
                        } else {
                            chatActivity.putExtra("threadtype", 3);
                        }
                        startActivityForResult(chatActivity, 26);
                    } else if (threads.getCount() == 1) {
                        threads.moveToFirst();
                        Intent cAct = new Intent(getActivity(), KastChatActivity.class);
                        cAct.putExtra("pthreadid", threads.getLong(threads.getColumnIndex("_id")));
                        cAct.putExtra("kastid", 0);
                        cAct.putExtra("title", channelName);
                        cAct.putExtra("channelid", channelId);
                        cAct.putExtra("titlesub", accountHandle);
                        if (type == 4) {
                            cAct.putExtra("threadtype", 4);
                        } else {
                            cAct.putExtra("threadtype", 3);
                        }
                        startActivityForResult(cAct, 26);
                    } else {
                        Intent chatList = new Intent(getActivity(), ChatThreadList.class);
                        chatList.putExtra("kastid", 0);
                        chatList.putExtra("title", channelName);
                        chatList.putExtra("channelid", channelId);
                        startActivityForResult(chatList, 26);
                    }
                    threads.close();
                    break;
                case 6:
                    Intent cabinetInbox = new Intent(getActivity(), CabinetListActivity.class);
                    cabinetInbox.putExtra("title", channelName);
                    cabinetInbox.putExtra("channelid", channelId);
                    cabinetInbox.putExtra("channelHandle", channelHandle);
                    startActivityForResult(cabinetInbox, 26);
                    break;
                case 7:
                    Intent directoryInbox = new Intent(getActivity(), DirectoryActivity.class);
                    directoryInbox.putExtra("title", channelName);
                    directoryInbox.putExtra("channelid", channelId);
                    directoryInbox.putExtra("channelHandle", channelHandle);
                    directoryInbox.putExtra("channelcategory", channelCategory);
                    directoryInbox.putExtra("channelIconURL", channelLogo);
                    directoryInbox.putExtra("subscriberAuthType", subscriberAuthType);
                    directoryInbox.putExtra("authorType", authorType);
                    directoryInbox.putExtra("channelType", type);
                    startActivityForResult(directoryInbox, 26);
                    break;
            }
        }
        channels.close();
    }

    /**
     * Binds every poll view from the poll row for kastId and stores many columns in fields that
     * later steps use: initMediaPlayer, the download receivers, submitVote and the options menu.
     * The columns are read straight away, so this relies on getPollKast returning a cursor already
     * on its row. isKastScreen is passed to showResults and controls whether the bars animate.
     */
    public void bindPoll(long kastId, View view, boolean isKastScreen) {
        int isPollClosed;
        int isParticipated;
        int isAnonymous;
        int resultType;
        if (pollCursor != null) {
            pollCursor.close();
        }
        pollCursor = db.getPollKast(kastId);
        serverKastId = pollCursor.getLong(pollCursor
                .getColumnIndexOrThrow("KastServerID"));
        channelServerId = pollCursor.getLong(pollCursor
                .getColumnIndexOrThrow("KastsChannelServerID"));
        originKastChannel=pollCursor.getString(pollCursor.getColumnIndexOrThrow("OrginKastChannel"));
        isPollClosed = pollCursor.getInt(pollCursor
                .getColumnIndexOrThrow("IsPollClosed"));
        isParticipated = pollCursor.getInt(pollCursor
                .getColumnIndexOrThrow("IsParticipated"));
        // Only an open poll the user has not voted in is checked against its end time; a closed or
        // already answered poll keeps its stored state.
        if (isPollClosed == 0 && isParticipated == 0) {
            String pollEndTime = "";
            try {
                pollEndTime = pollCursor.getString(pollCursor
                        .getColumnIndexOrThrow("PollEndDateTime"));
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date today = new Date();
                Date endDate = new Date();
                // The end time is read as UTC and compared with the current time in epoch
                // milliseconds. For example, an end one minute before now gives endDateinLong <
                // systemTimeinLong, so the poll is closed in the store, the row is reloaded and
                // the rest of this method treats it as closed.
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                endDate = formatter.parse(pollEndTime);
                long endDateinLong = endDate.getTime();
                long systemTimeinLong = today.getTime();
                if (endDateinLong < systemTimeinLong) {
                    db.closePoll(serverKastId);
                    pollCursor.close();
                    pollCursor = db.getPollKast(kastId);
                    isPollClosed = 1;
                }
            } catch (ParseException e) {

            }
        }
        TextView question = (TextView) view.findViewById(R.id.f_poll_Question);
        TextView createdOn = (TextView) view.findViewById(R.id.f_poll_CreatedOn);
        TextView closedOn = (TextView) view.findViewById(R.id.f_poll_ClosedOn);
        TextView msg = (TextView) view.findViewById(R.id.f_poll_msg);
        TextView poolpopupmsg = (TextView) view.findViewById(R.id.f_poll_popupmsg);
        poolpopupmsg.setVisibility(View.GONE);
        final TextView callNow = (TextView) view.findViewById(R.id.f_mk_callnow);
        final TextView megNow = (TextView) view.findViewById(R.id.f_mk_megnow);
        final TextView viewLocation = (TextView) view.findViewById(R.id.f_mk_viewlocation);
        channelId = pollCursor.getLong(pollCursor.getColumnIndexOrThrow("ChannelID"));
        previewMedia = pollCursor.getInt(pollCursor.getColumnIndexOrThrow("IsPreviewMedia"));
        mediaSize = pollCursor.getInt(pollCursor.getColumnIndexOrThrow("MediaSize"));
        mediaDuration = pollCursor.getLong(pollCursor
                .getColumnIndexOrThrow("MediaDuration"));
        approvalStatus = pollCursor
                .getInt(pollCursor.getColumnIndexOrThrow("ApprovalStatus"));
        kastedBy = pollCursor.getString(pollCursor.getColumnIndexOrThrow("KastedBy"));
        authorType = pollCursor.getInt(pollCursor.getColumnIndexOrThrow("AuthorType"));
        // Any non-zero approval status adds the approval panel on this view and hides the submit
        // button, so no vote can be cast from it.
        if (approvalStatus != 0) {
            KastApprovalPanel approvalPanel = new KastApprovalPanel(getActivity(), view, this.kastId);
            view.findViewById(R.id.f_poll_submit).setVisibility(View.GONE);
        }
        question.setText(pollCursor.getString(pollCursor
                .getColumnIndexOrThrow("Question")));
        channelServerId = pollCursor.getLong(pollCursor
                .getColumnIndexOrThrow("KastsChannelServerID"));

        // ThumbMediaPlayer
        urlPath = pollCursor.getInt(pollCursor
                .getColumnIndexOrThrow("URLPath"));
        urlType = pollCursor.getInt(pollCursor
                .getColumnIndexOrThrow("URLType"));
        mediaPath = pollCursor.getString(pollCursor
                .getColumnIndexOrThrow("MediaPath"));
        mediaUrl = pollCursor.getString(pollCursor
                .getColumnIndexOrThrow("URL"));
        pollNode = pollCursor.getString(pollCursor
                .getColumnIndexOrThrow("PollNode"));
        pollNodeId=pollCursor.getString(pollCursor
				.getColumnIndexOrThrow("PollNodeHost"));
		classificationId = pollCursor.getLong(pollCursor.getColumnIndex("KastClassificationID"));
		classificationStatusId = pollCursor.getLong(pollCursor.getColumnIndex("KastClassificationStatusID"));
		isShareable = pollCursor.getInt(pollCursor.getColumnIndexOrThrow("IsKastShareable"));
		canDelete = pollCursor.getInt(pollCursor.getColumnIndexOrThrow("CanDelete")) == 1;
        mediaDownloadState = pollCursor.getInt(pollCursor.getColumnIndexOrThrow("IsMediaDownloading"));
        // Must come after the question text is set above, because initMediaPlayer copies that text
        // into the media item's url.
        initMediaPlayer();
		bindActionButtons(view, pollCursor);

        createdOn.setText(getString(R.string.poll_createdon)
                + "- "
                + session.formatDateTime(pollCursor.getString(pollCursor
                .getColumnIndexOrThrow("CreatedOn"))));

        resultType = pollCursor.getInt(pollCursor
                .getColumnIndexOrThrow("ResultType"));

        // Closed polls show their end time in red with the "closed on" label; open ones show it in
        // black with the "closes on" label.
        if (isPollClosed == 1) {
            closedOn.setText(getString(R.string.poll_closedon)
                    + "- "
                    + session.formatDateTime(pollCursor.getString(pollCursor
                    .getColumnIndexOrThrow("PollEndDateTime"))));
            closedOn.setTextColor(Color.RED);
        } else {
            closedOn.setText(getString(R.string.poll_closeon)
                    + "- "
                    + session.formatDateTime(pollCursor.getString(pollCursor
                    .getColumnIndexOrThrow("PollEndDateTime"))));
            closedOn.setTextColor(Color.BLACK);
        }
        msg.setVisibility(View.INVISIBLE);
        // There are three cases. An open poll not yet answered shows the radio options and an
        // anonymity note. A closed poll never answered hides the options and shows results or a
        // message by result type. Every other case, meaning the user has voted, hides the options
        // and shows results or a thank-you note by result type.
        if (isParticipated == 0 && isPollClosed == 0) {
            isAnonymous = pollCursor.getInt(pollCursor
                    .getColumnIndexOrThrow("IsAnonymous"));
            msg.setVisibility(View.VISIBLE);
            // IsAnonymous 0 shows the red traceback warning; any other value shows the blue
            // anonymity note.
            if (isAnonymous == 0) {
                msg.setText(getString(R.string.poll_traceback));
                msg.setTextColor(Color.RED);
            } else {
                msg.setText(getString(R.string.poll_anonymity));
                msg.setTextColor(Color.BLUE);
            }
            addOptions(pollCursor, view);
        } else if (isParticipated == 0 && isPollClosed == 1) {
            ViewGroup optionGroup = (ViewGroup) view
                    .findViewById(R.id.f_poll_optionGroup);
            optionGroup.setVisibility(View.GONE);
            msg.setTextColor(Color.BLACK);
            // For a closed poll the user skipped, types 1 and 2 show results. Type 3 shows them
            // only when TotalCount is above zero and otherwise shows the admin-results message.
            // Type 4 shows the no-result message. Any other type leaves only the hidden option
            // group.
            switch (resultType) {
                case 1:
                    showResults(pollCursor, view, true, isKastScreen);
                    break;
                case 2:
                    showResults(pollCursor, view, true, isKastScreen);
                    break;
                case 3:
                    long isResultShownToAll;
                    isResultShownToAll = pollCursor.getLong(pollCursor
                            .getColumnIndexOrThrow("TotalCount"));
                    if (isResultShownToAll > 0) {
                        showResults(pollCursor, view, true, isKastScreen);
                    } else {
                        msg.setVisibility(View.GONE);
                        poolpopupmsg.setVisibility(View.VISIBLE);
                        poolpopupmsg.setText(getString(R.string.poll_resultonadmin));
                    }
                    break;
                case 4:
                    msg.setVisibility(View.GONE);
                    poolpopupmsg.setVisibility(View.VISIBLE);
                    poolpopupmsg.setText(getString(R.string.poll_noresult));
                    break;
            }
        } else {
            ViewGroup optionGroup = (ViewGroup) view
                    .findViewById(R.id.f_poll_optionGroup);
            optionGroup.setVisibility(View.GONE);
            msg.setTextColor(Color.BLACK);
            // After a vote, type 1 shows results at once; type 2 waits for the poll to close; type
            // 3 waits for the poll to close and otherwise shows the admin-decides note; type 4
            // always shows the confidential note.
            switch (resultType) {
                case 1:
                    showResults(pollCursor, view, true, isKastScreen);
                    if (isPollClosed == 0) {
                        resultsShown = true;
                        // The subscription for a still-open type 1 poll runs on its own thread,
                        // which keeps the call off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ConnectionHolder.getInstance(getActivity()).loadPubSubItem(pollNode, pollNodeId, 0);
                            }
                        }).start();
                    }
                    break;
                case 2:
                    if (isPollClosed == 0) {
                        msg.setVisibility(View.GONE);
                        poolpopupmsg.setVisibility(View.VISIBLE);
                        poolpopupmsg.setText(getString(R.string.poll_thankyou)
                                + ".\n\n" +
                                getString(R.string.poll_resultonclose));
                        resultsShown = true;
                    } else {
                        poolpopupmsg.setVisibility(View.GONE);
                        showResults(pollCursor, view, true, isKastScreen);
                        resultsShown = true;
                    }
                    break;
                case 3:
                    if (isPollClosed == 0) {
                        msg.setVisibility(View.GONE);
                        poolpopupmsg.setVisibility(View.VISIBLE);
                        poolpopupmsg.setText(getString(R.string.poll_thankyou)
                                + ".\n\n" +
                                getString(R.string.poll_resultdecideadmin));
                        resultsShown = true;
                    } else {
                        poolpopupmsg.setVisibility(View.GONE);
                        showResults(pollCursor, view, true, isKastScreen);
                        resultsShown = true;
                    }
                    break;
                case 4:
                    msg.setVisibility(View.GONE);
                    poolpopupmsg.setVisibility(View.VISIBLE);
                    poolpopupmsg.setText(getString(R.string.poll_thankyou)
                            + ". \n\n" +
                            getString(R.string.poll_resultconfid));
                    break;
            }
        }
        // Once the poll is closed or answered, the submit button is hidden whatever the result
        // type.
        if (isPollClosed == 1 || isParticipated == 1) {
            Button submit = (Button) view.findViewById(R.id.f_poll_submit);
            submit.setVisibility(View.GONE);
        }
        // The "not participated" watermark appears only on a closed poll the user never answered.
        if (isPollClosed == 1 && isParticipated == 0) {
            TextView tv = (TextView) view.findViewById(R.id.watermark);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.poll_notparticpated));
        }
        // The footer is built only when there is an author type or a kastedBy name. If bindFooter
        // reports it as visible, five blank lines fill a spacer view to reserve room below the
        // poll.
        if(authorType!=0||!kastedBy.isEmpty()){
            chatPanel = new KastFooterPanel(getActivity(), view, this.kastId, authorType, kastedBy, "", serverKastId, ownerId, originKastChannel);
            boolean visible = chatPanel.bindFooter();
            if(visible){
                TextView blank = (TextView)view.findViewById(R.id.f_pollbottomspace);
                blank.setVisibility(View.VISIBLE);
                blank.setText("\n\n\n\n\n");
            }
        }
    }

    /**
     * Below method for show Options.
     */
    public void addOptions(Cursor optionCursor, View view) {
        // The do-while reads the first row before any check, so the cursor must hold at least one
        // option row. Each row adds one radio button and one 1-pixel grey divider to the option
        // group.
        optionCursor.moveToFirst();
        do {
            RadioButton btn = new RadioButton(getActivity());
            // The radio id is the local PollOptID, and that is what getCheckedRadioButtonId
            // returns on submit.
            btn.setId(optionCursor.getInt(optionCursor
                    .getColumnIndexOrThrow("PollOptID")));
            // The tag joins the local and server option ids with "#", for example "12#345";
            // submitVote splits it and keeps the part after "#".
            StringBuilder sb = new StringBuilder()
                    .append(Long.toString(optionCursor.getLong(optionCursor
                            .getColumnIndexOrThrow("PollOptID")))).append("#")
                    .append(Long.toString(optionCursor.getLong(optionCursor
                            .getColumnIndexOrThrow("OptionServerID"))));
            // On API 12 and below the space beside the custom radio drawable is set with padding;
            // newer versions use compound drawable padding.
            if (android.os.Build.VERSION.SDK_INT <= 12) {
                btn.setPadding(90, 10, 2, 10);
                btn.setIncludeFontPadding(true);
            } else {
                btn.setCompoundDrawablePadding(50);
            }
            btn.setTag(sb.toString());
            btn.setButtonDrawable(R.drawable.radiobutton);

            btn.setText(optionCursor.getString(optionCursor
                    .getColumnIndexOrThrow("Option")));

            ViewGroup optionGroup = (ViewGroup) view
                    .findViewById(R.id.f_poll_optionGroup);
            optionGroup.addView(btn);
            View line = new View(this.getActivity());

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            line.setLayoutParams(param);
            line.setBackgroundColor(Color.parseColor("#B3B3B3"));
            optionGroup.addView(line);

            optionCursor.moveToNext();
        } while (!optionCursor.isAfterLast());
    }

    /**
     * Below method for show Poll Results.
     */

    public synchronized void showResults(Cursor resultCursor, View view,
                                         boolean gotResult, boolean isKastScreen) {
        // Fills one result slot per cursor row, in row order, using the view ids in optionViews.
        // The cursor must therefore have at most five rows, since position indexes that five-slot
        // list. The bars and labels are made visible even when gotResult is false; only the
        // percentages then stay unset.
        long totalOptionCount;
        LKTextProgressBar progressBar;
        TextView tvPercentage;
        // showing results option wise
        int showResult;
        int position = 0;
        int percentage;
        isLoading = true;
        resultCursor.moveToFirst();
        totalOptionCount = resultCursor.getLong(resultCursor
                .getColumnIndexOrThrow("TotalCount"));
        showResult = resultCursor.getInt(resultCursor
                .getColumnIndexOrThrow("ShowCount"));
        // The participant total is printed only when gotResult is true and the row's ShowCount
        // equals 1.
        if (gotResult && showResult == 1) {
            TextView msg = (TextView) view.findViewById(R.id.f_poll_msg);
            msg.setVisibility(View.VISIBLE);
            msg.setText(getString(R.string.poll_noparticipants)
                    + "-"
                    + Long.toString(totalOptionCount));

        }
        view.findViewById(R.id.optionline0).setVisibility(View.VISIBLE);
        do {
            progressBar = (LKTextProgressBar) view.findViewById((((PollOptionIds) optionViews.get(position)).barId));
            tvPercentage = (TextView) view.findViewById((((PollOptionIds) optionViews.get(position)).percentId));
            View separator = view.findViewById(((PollOptionIds) optionViews.get(position)).lineId);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            separator.setVisibility(View.VISIBLE);
            progressBar.setText(resultCursor.getString(resultCursor
                    .getColumnIndexOrThrow("Option")));
            if (gotResult) {
                percentage = 0;
                // Each percentage is rounded to the nearest whole number by adding 0.5 before the
                // int cast. With a total of 3, a count of 1 gives 33.33 + 0.5, truncated to 33,
                // and a count of 2 gives 67. A total of 0 leaves the bar untouched and labels
                // every option "0%".
                if (totalOptionCount > 0) {
                    percentage = (int) (resultCursor.getLong(resultCursor
                            .getColumnIndexOrThrow("Count")) * 100.0 / totalOptionCount + 0.5);
                    // On the kast screen the bar also animates; elsewhere it jumps straight to the
                    // value.
                    if (isKastScreen) {
                        animateProgress(progressBar, percentage);
                        progressBar.setProgress(percentage);

                    } else {
                        progressBar.setProgress(percentage);
                    }
                }
                tvPercentage.setText(Integer.toString(percentage)
                        + "%");
                tvPercentage.setVisibility(View.VISIBLE);
            }
            position++;
            resultCursor.moveToNext();
        } while (!resultCursor.isAfterLast());
        isLoading = false;
    }

    /**
     * class for Poll Submit
     */

    public class PollSubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            RadioGroup optionGroup = (RadioGroup) rootView
                    .findViewById(R.id.f_poll_optionGroup);
            int clickedId = optionGroup.getCheckedRadioButtonId();
            // RadioGroup returns -1 when nothing is checked, so a toast asks the user to pick an
            // option and nothing is sent.
            if (clickedId == -1) {
                session.showToast(getString(R.string.toast_pollselect),
                        Toast.LENGTH_LONG);
                return;
            }
            submitVote();
        }

        /**
         * Does nothing while offline, with no message. When online, it reads the server option id
         * from the checked button's tag and sends a type 13 "POLL_PARTICIPATE" message. That
         * message holds the device id, the option id and the channel's server id.
         */
        public void submitVote() {
            String option = "";
            if (session.isNetworkConnected()) {
                RadioGroup optionGroup = (RadioGroup) rootView
                        .findViewById(R.id.f_poll_optionGroup);
                int clickedId = optionGroup.getCheckedRadioButtonId();
                View seletedOption = optionGroup
                        .findViewById(clickedId);
                option = seletedOption.getTag().toString().split("#")[1];
                StringBuilder xmlData = new StringBuilder()
                        .append("<lkkast><mtype>")
                        .append(13)
                        .append("</mtype><deviceid>")
                        .append(session.deviceId)
                        .append("</deviceid><optionid>")
                        .append(option)
                        .append("</optionid><channelid>")
                        .append(channelServerId)
                        .append("</channelid></lkkast>");
                // The poll is marked participated in the store before the message is sent, so the
                // bindPoll call below already sees IsParticipated set and draws the after-vote
                // state.
                db.markPollParticipated(serverKastId);
                session.sendAckRequest(xmlData.toString(),
                        13, "POLL_PARTICIPATE", true, "");
                Button submit = (Button) rootView.findViewById(R.id.f_poll_submit);
                // Re-enables the button, restores its background and hides the progress view.
                submit.setEnabled(true);
                submit.setBackgroundResource(R.drawable.buttonrounded_cornor);
                rootView.findViewById(R.id.f_poll_progress).setVisibility(View.GONE);
                // Rebinding with isKastScreen true lets the results bars animate if the result
                // type shows them right after the vote.
                bindPoll(kastId, rootView, true);
                activityHost.onResult("POLLFRAGMENT.SET_ISPARTICPATED", null);
            }
        }
    }

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy, so it keeps firing
     * while the fragment is paused. It reacts only when the broadcast's serverKastID extra matches
     * this poll. It then reloads the row by the local kastId, redraws the bars without animation
     * and hides the popup message.
     */
    private BroadcastReceiver pollResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long kastId = intent.getLongExtra("serverKastID", 0);
            if (kastId == serverKastId) {
                while (isLoading) {
                }
                ;
                if (pollCursor != null) {
                    pollCursor.close();
                }
                pollCursor = db.getPollKast(ChatFragment.this.kastId);
                showResults(pollCursor, rootView, true, false);
                TextView msg = (TextView) rootView.findViewById(R.id.f_poll_popupmsg);
                msg.setVisibility(View.GONE);
            }
        }
    };

    /**
     * View ids for one result slot. The constructor takes the progress bar id, then the percentage
     * text id, then the separator line id.
     */
    protected class PollOptionIds {
        public int barId;
        public int percentId;
        public int lineId;

        public PollOptionIds(int type, int id, int line) {
            this.barId = type;
            this.percentId = id;
            this.lineId = line;
        }
    }


    /**
     * Shows the action strip only when at least one action applies. The actions are a linked
     * channel, form or kast (LinkType 1 to 3); a callback number; a chat type other than 0; and a
     * non-empty latitude. These columns are read with getColumnIndexOrThrow, so the cursor must
     * contain them; empty string checks assume they are not null.
     */
    void bindActionButtons(View view, Cursor kastCursor) {
        TextView actionHolder = (TextView) view.findViewById(R.id.f_mk_actionbackground);
        TextView callNow = (TextView) view.findViewById(R.id.f_mk_callnow);
        TextView megNow = (TextView) view.findViewById(R.id.f_mk_megnow);
        TextView linked = (TextView) view.findViewById(R.id.f_mk_linked);
        TextView viewLocation = (TextView) view.findViewById(R.id.f_mk_viewlocation);
        final String locationLat = kastCursor.getString(kastCursor.getColumnIndexOrThrow("LocationLat"));
        final String locationLong = kastCursor.getString(kastCursor.getColumnIndexOrThrow("LocationLong"));
        final String callBackNumber = kastCursor.getString(kastCursor.getColumnIndexOrThrow("CallBackNumber"));
        final String chatMobileNumber = kastCursor.getString(kastCursor.getColumnIndexOrThrow("chatmobilenumber"));
        final String linkedChannelId = kastCursor.getString(kastCursor.getColumnIndexOrThrow("LinkedChannelId"));
        final int linkType = kastCursor.getInt(kastCursor.getColumnIndexOrThrow("LinkType"));
        final long linkId = kastCursor.getLong(kastCursor.getColumnIndexOrThrow("LinkID"));
        final int kastChatType = kastCursor.getInt(kastCursor.getColumnIndex("KastChatType"));
        // LinkType picks the icon text: 1 for a channel, 2 for a form, 3 for a kast. The icons are
        // drawn with iconFont.
        if (linkType != 0) {
            actionHolder.setVisibility(View.VISIBLE);
            switch (linkType) {
                case 1:
                    linked.setText(R.string.linked_channel_icon);
                    break;
                case 2:
                    linked.setText(R.string.linked_form_icon);
                    break;
                case 3:
                    linked.setText(R.string.linked_kast_icon);
                    break;
            }
            linked.setVisibility(View.VISIBLE);
            linked.setTypeface(iconFont);
            linked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((KastActivity) getActivity()).releaseMedia();
                    // LinkedChannelId is stored as text and parsed to a long here, so a
                    // non-numeric value throws when tapped. The cast to KastActivity also throws
                    // if another activity hosts this fragment.
                    openLink(linkType, Long.parseLong(linkedChannelId), linkId);
                }
            });
        } else {
            linked.setVisibility(View.GONE);
        }
        if (!callBackNumber.isEmpty()) {
            actionHolder.setVisibility(View.VISIBLE);
            callNow.setVisibility(View.VISIBLE);
            callNow.setTypeface(iconFont);
            megNow.setTypeface(iconFont);
            callNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; the tap is logged as action 3.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + callBackNumber));
                    startActivity(dialIntent);
                    session.sendAck(3, serverKastId, ownerId);
                }
            });
        }
        // The message button is shown whenever KastChatType is not 0, and it opens chat only when
        // the host is a KastActivity.
        if (kastChatType != 0) {
            megNow.setTypeface(iconFont);
            megNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityHost instanceof KastActivity)
                        ((KastActivity) activityHost).openChat();
                }
            });
            if (kastChatType == 4 && !chatMobileNumber.isEmpty() && !chatMobileNumber.equals(LKApp.instance.session.mobileNumber)) {
                actionHolder.setVisibility(View.VISIBLE);
                megNow.setVisibility(View.VISIBLE);
            } else {
                actionHolder.setVisibility(View.VISIBLE);
                megNow.setVisibility(View.VISIBLE);
            }
        }
        // Only the latitude is checked; the longitude is passed to MapActivity as stored, and the
        // tap is logged as action 5.
        if (!locationLat.isEmpty()) {
            actionHolder.setVisibility(View.VISIBLE);
            viewLocation.setVisibility(View.VISIBLE);
            viewLocation.setTypeface(iconFont);
            viewLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(getActivity(), MapActivity.class);
                    myIntent.putExtra("activityFrom", "Message");
                    myIntent.putExtra("locationLat", locationLat);
                    myIntent.putExtra("locationLong", locationLong);
                    startActivity(myIntent);
                    session.sendAck(5, serverKastId, ownerId);
                }
            });
        }
    }

    @Override
    public void onActionClick(BaseRecord media) {
        DownloadItem item = new DownloadItem();
        item.itemId = kastId;
        item.type = 2;
        item.url = mediaUrl;
        item.folder = String.valueOf(channelId);
        // endTime and startTime carry the kast id and channel id into the download item as they
        // stand.
        item.endTime = kastId;
        item.startTime = channelId;
        // updatePath runs only after the id, type, url and folder are set, so the path it builds
        // sees them.
        item.updatePath();
        if (media.downloadState == 1) {
            DownloadManager.enqueue(item, ServerConfig.awsConfigured);
        } else {
            DownloadManager.replaceAndStart(item, true, ServerConfig.awsConfigured);
        }
    }

    /**
     * Runs only for percentages above zero. The timer lasts 50 ms per percent, so 40% gives a 2000
     * ms run, and it fires every millisecond. Each tick adds one to a counter and posts that value
     * to the bar through handler, capped at the target percentage.
     */
    public void animateProgress(final LKTextProgressBar bar, final int percentage) {
        if (percentage > 0) {
            CountDownTimer counter = new CountDownTimer(percentage * 50, 1) {
                int tick = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    tick++;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bar.setProgress(tick <= percentage ? tick : percentage);
                        }
                    });
                }

                @Override
                public void onFinish() {
                }
            };
            counter.start();
        }
    }

    /**
     * Gives the thumbnail player a single-item list describing this kast's media. It uses fields
     * set by bindPoll, so it must run after them. File paths sit under the app's files directory
     * as LK/<channelId>/. For channel 7 and kast 42 the preview is LK/7/42pv.png.
     */
    protected void initMediaPlayer() {
        thumbPlayer = (ThumbMediaPlayer) rootView.findViewById(R.id.ThumbMedia);
        MediaItem video = new MediaItem();
        // The kast id is cast to int here, so values above Integer.MAX_VALUE wrap.
        video.itemId = (int) kastId;
        video.urlType = urlType;
        video.mediaUrl = mediaUrl;
        video.urlPath = urlPath;
        video.mediaSize = mediaSize;
        video.downloadState = mediaDownloadState;
        video.localPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + mediaPath;
        video.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
        video.duration = mediaDuration;
        video.url = ((TextView) rootView.findViewById(R.id.f_poll_Question))
                .getText().toString();
        video.fileName = channelName;
        // durationMs and sizeBytes carry ownerId and serverKastId as they stand.
        video.durationMs = ownerId;
        video.sizeBytes = serverKastId;
        video.kind = MediaItem.MediaKind.KAST_MEDIA;
        video.isShareable = (isShareable == 1);
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.add(video);
        thumbPlayer.setMediaList(items, this, false);
    }

    /**
     * For this kast, sets state 1 on the player. It resets the player's progress bar to 0 on every
     * started broadcast, including those for other items.
     */
    BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("itemId", 0) == kastId) {
                mediaDownloadState = 1;
                thumbPlayer.setMediaStatus(mediaDownloadState);
            }
            thumbPlayer.setProgressBar(0);
        }
    };

    /**
     * On success for this kast, rebuilds the same media item as initMediaPlayer with state 2. The
     * file path comes from the broadcast's itemPath extra instead of the stored media path. The
     * list is then handed to the player again so it shows the downloaded file.
     */
    BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("itemId", 0) == kastId) {
                mediaDownloadState = 2;
                MediaItem video = new MediaItem();
                video.itemId = (int) kastId;
                video.urlType = urlType;
                video.mediaUrl = mediaUrl;
                video.urlPath = urlPath;
                video.mediaSize = mediaSize;
                video.downloadState = mediaDownloadState;
                video.localPath = intent.getStringExtra("itemPath");
                video.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
                video.duration = mediaDuration;
                video.url = ((TextView) rootView.findViewById(R.id.f_poll_Question))
                        .getText().toString();
                video.fileName = channelName;
                video.durationMs = ownerId;
                video.sizeBytes = serverKastId;
                video.kind = MediaItem.MediaKind.KAST_MEDIA;
                video.isShareable = isShareable == 1;
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                items.add(video);
                thumbPlayer.setMediaList(items, ChatFragment.this, false);
            }
        }
    };

    /**
     * Failure for this kast sets state 3 on the player; other items are ignored.
     */
    BroadcastReceiver failedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("itemId", 0) == kastId) {
                mediaDownloadState = 3;
                thumbPlayer.setMediaStatus(mediaDownloadState);
            }
        }
    };

    /**
     * Turns the downloaded and total byte counts into a whole percent using integer division, so
     * 512 of 2048 gives 25. A missing itemSize defaults to 1, which avoids division by zero.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("itemId", 0) == kastId) {
                int progress = (int) (intent.getIntExtra("itemDownloaded", 0) * 100L /
                        intent.getIntExtra("itemSize", 1));
                thumbPlayer.setProgressBar(progress);
            }
        }
    };

    /**
     * The four download receivers are registered on the local broadcast manager in onResume and
     * removed in onPause. Download updates are therefore missed while paused, and initMediaPlayer
     * reflects only the stored state when the view is rebuilt.
     */
    void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(startedReceiver, new IntentFilter("DownloadManager.Action.Started"));
        broadcastManager.registerReceiver(successReceiver, new IntentFilter("DownloadManager.Action.Success"));
        broadcastManager.registerReceiver(failedReceiver, new IntentFilter("DownloadManager.Action.Failed"));
        broadcastManager.registerReceiver(progressReceiver, new IntentFilter("DownloadManager.Action.Progress"));
    }

    void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.unregisterReceiver(startedReceiver);
        broadcastManager.unregisterReceiver(successReceiver);
        broadcastManager.unregisterReceiver(failedReceiver);
        broadcastManager.unregisterReceiver(progressReceiver);
    }

    /**
     * Opens NewKastContentActivity on the form tab for a form. formFile.version is used as the
     * form's server channel id to find the local channel row. The displayed name comes from the
     * selected channel's server id instead. The form travels as the "formItem" extra, with a
     * kastType of 1.
     */
    private void openForm(FormFile formFile, long serverChannelIdOfSelectedChannel) {
        long channelIdOfForm = new LocalDataStore(LKApp.instance).getChannelIdByServerId(formFile.version);
        String channelNameOfForm = new LocalDataStore(LKApp.instance).getChannelName(serverChannelIdOfSelectedChannel);
        Cursor channel = new LocalDataStore(LKApp.instance).getChannel(channelIdOfForm);
        channel.moveToFirst();

        Intent intent = new Intent(getActivity(), NewKastContentActivity.class);
        Bundle b = new Bundle();
        b.putString("channelName", channelNameOfForm);
        b.putLong("serverChannelID", formFile.version);
        b.putLong("channelID", channelIdOfForm);
        b.putString("channelHandle", channel.getString(channel.getColumnIndexOrThrow("ChannelHandle")));
        b.putString("channelcategory", channel.getString(channel.getColumnIndexOrThrow("ChannelCategory")));
        b.putString("channelIconURL", channel.getString(channel.getColumnIndexOrThrow("ChannelLogo")));
        b.putInt("subscriberAuthType", channel.getInt(channel.getColumnIndexOrThrow("SubscriberAuthorType")));
        b.putInt("authorType", channel.getInt(channel.getColumnIndexOrThrow("AuthorType")));
        b.putInt("channelType", channel.getInt(channel.getColumnIndexOrThrow("ChannelType")));
        channel.close();
        b.putInt("kastType", 1);
        intent.putExtra("intentparam", b);
        intent.putExtra("isFormTab", true);
        intent.putExtra("formItem", formFile);
        startActivity(intent);
    }

    /**
     * linkedChannelId is a server channel id here. Channel links open the channel if subscribed, a
     * channel preview if it is only known locally, or else a "not found" toast. Form and kast
     * links need a subscription, and each failed step shows its own toast.
     */
    private void openLink(int linkType, long linkedChannelId, long linkId) {

        switch (linkType) {
            case 1:
                long channelIdOfChannel = new LocalDataStore(LKApp.instance).getChannelIdByServerId(linkedChannelId);
                if (new LocalDataStore(getContext()).isChannelSubscribed(linkedChannelId)){
                    openChannel(channelIdOfChannel, linkedChannelId, new LocalDataStore(LKApp.instance).getChannelName(linkedChannelId));
                }
                else if (new LocalDataStore(LKApp.instance).channelExists(linkedChannelId)){
                    Intent intent = new Intent(getContext(), ChannelViewActivity.class);
                    intent.putExtra("channelID", channelIdOfChannel);
                    intent.putExtra("isSubscribed", false);
                    startActivity(intent);
                }else {
                    LKApp.instance.session.showToast(getString(R.string.toast_chnlnotfound), Toast.LENGTH_SHORT);
                }
                break;
            case 2:
                if (new LocalDataStore(getContext()).isChannelSubscribed(linkedChannelId)){
                    if (new LocalDataStore(getContext()).canSubmitForm(linkedChannelId)){
                        FormFile formFile = new LocalDataStore(LKApp.instance).getForm(linkId, linkedChannelId);
                        if (formFile != null)
                            openForm(formFile, linkedChannelId);
                        else
                            LKApp.instance.session.showToast(getString(R.string.form_not_found), Toast.LENGTH_SHORT);
                    }
                    else
                        LKApp.instance.session.showToast(getString(R.string.form_cannot_submit), Toast.LENGTH_SHORT);
                }else
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                break;
            case 3:
                if (new LocalDataStore(getContext()).isChannelSubscribed(linkedChannelId)){
                    // A result of 0 means no local kast matches the server id; a found kast opens
                    // with channel id 0.
                    long kastId = new LocalDataStore(LKApp.instance).getKastIdByServerId(linkId);
                    if (kastId != 0)
                        openKast(kastId, 0);
                    else
                        LKApp.instance.session.showToast(getString(R.string.no_kast_found), Toast.LENGTH_SHORT);
                }else
                    LKApp.instance.session.showToast(getString(R.string.channel_not_subscribed), Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LKApp app =(LKApp) getActivity().getApplicationContext();
        LKApp.currentServerKastId=serverKastId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ResultListener, otherwise this cast throws ClassCastException on
        // attach.
        activityHost = (ResultListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepares the icon font, the data store and the shared session before onCreateView uses
        // them. It also starts listening for "LKPOLLRESULT" on the activity, and the receiver
        // stays registered until onDestroy.
        super.onCreate(savedInstanceState);
        iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        db = new LocalDataStore(getActivity());
        session = ((LKApp) getActivity().getApplicationContext()).session;
        IntentFilter filter = new IntentFilter("LKPOLLRESULT");
        getActivity().registerReceiver(pollResultReceiver, filter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (classificationId != 0) {
            // hide forward button panel.
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
            getActivity().findViewById(R.id.a_kast_delete_button).setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo)
                    .getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(params);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(params);

            inflater.inflate(R.menu.kast_fragment_menu, menu);

            if (isShareable == 0) {
                menu.findItem(R.id.menu_item_share).setEnabled(false);
            }

            if (!canDelete) {
                menu.findItem(R.id.menu_item_delete).setEnabled(false);
            }
        } else {
            // show forward button panel.
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.a_kast_delete_button).setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo)
                    .getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(params);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        kastId = getArguments().getLong("kastID");
        channelName = getArguments().getString("channelName");
        this.savedInstanceState = savedInstanceState;
        rootView = inflater.inflate(R.layout.new_fragment_poll, container, false);
        optionViews.add(0, new PollOptionIds(R.id.f_poll_optionbar1,
                R.id.f_poll_pbper1, R.id.optionline1));
        optionViews.add(1, new PollOptionIds(R.id.f_poll_optionbar2,
                R.id.f_poll_pbper2, R.id.optionline2));
        optionViews.add(2, new PollOptionIds(R.id.f_poll_optionbar3,
                R.id.f_poll_pbper3, R.id.optionline3));
        optionViews.add(3, new PollOptionIds(R.id.f_poll_optionbar4,
                R.id.f_poll_pbper4, R.id.optionline4));
        optionViews.add(4, new PollOptionIds(R.id.f_poll_optionbar5,
                R.id.f_poll_pbper5, R.id.optionline5));

        bindPoll(kastId, rootView, false);
        Button pollSubmit = (Button) rootView.findViewById(R.id.f_poll_submit);
        // Styling and the submit listener are attached after bindPoll, which may already have
        // hidden this button.
        DeviceRegistrationRequest.applyStyle(pollSubmit, 3);
        pollSubmit.setOnClickListener(new PollSubmitListener());
        attachScrollListener();
        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(pollResultReceiver);
        if (pollCursor != null) {
            pollCursor.close();
        }

        LKApp app = (LKApp) getActivity().getApplicationContext();
        LKApp.currentServerKastId = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                if (getActivity() instanceof KastActivity) {
                    ((KastActivity) getActivity()).toggleShareMenu();
                }
                break;
            case R.id.menu_item_delete:
                if (getActivity() instanceof KastActivity) {
                    ((KastActivity) getActivity()).confirmDelete();
                }
                break;
            case R.id.menu_item_duplicate:
                if (LKApp.instance.session.isNetworkConnected()) {
                    StatusUpdateDialog dialog = new StatusUpdateDialog(getActivity(),classificationId, serverKastId);
                    dialog.showStatusDialog(classificationStatusId);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (AudioPlayer2.mediaPlayer != null && kastId == AudioPlayer2.currentPlayer.messageId) {
            Bundle mpBundle = new Bundle();
            mpBundle.putInt("seekto", AudioPlayer2.currentPlayer.seekBar.getProgress());
            if (AudioPlayer2.mediaPlayer.isPlaying()) {
                mpBundle.putInt("isplaying", 1);
            } else {
                mpBundle.putInt("isplaying", 0);
            }
            mpBundle.putString("filepathname", AudioPlayer2.currentPlayer.filePath);
            outState.putBundle("mpBundle", mpBundle);
        }
        if (AudioPlayer.mediaPlayer != null && kastId == AudioPlayer.activePlayer.track.itemId) {
            Bundle mpBundle = new Bundle();
            mpBundle.putInt("seekto", AudioPlayer.activePlayer.seekBar.getProgress());
            if (AudioPlayer.mediaPlayer.isPlaying()) {
                mpBundle.putInt("isplaying", 1);
            } else {
                mpBundle.putInt("isplaying", 0);
            }
            mpBundle.putString("filepathname", AudioPlayer.activePlayer.track.localPath);
            outState.putBundle("mpBundle", mpBundle);
        }
        super.onSaveInstanceState(outState);
    }

}
