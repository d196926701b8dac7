/*
 * Shows the kasts of one channel, or of a group when groupMode is set, as rows of a ListView. Each
 * row has a title, summary, time, type label, media icon, chat preview, and hidden bookmark and
 * delete panels. getView inflates or reuses a row and hands it to bindRow, which fills every
 * widget from one Kast2 and rebinds the row's SwipeTouchListener. Each listener is stored in
 * touchListeners under a label written once into the row when it is inflated. A leftward drag
 * bookmarks or unbookmarks the kast and a rightward drag deletes it; each action writes through
 * LocalDataStore, then reloads the list from MessageMapper. A tap opens the kast through one of
 * the two fragments. In selection mode, checkbox states gather in checkedStates, which
 * deleteSelected consumes in a background task.
 */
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

import com.bumptech.glide.Glide;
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

public class KastListAdapter extends BaseAdapter implements Comparator<Kast2> {
    /**
     * Backing rows, replaced whole by setKasts, by the delete task and by resetSwipe. It must be
     * non-null while the list is shown, because getCount, getItemId, getView and isEmpty read it
     * directly.
     */
    private ArrayList<Kast2> kasts;
    /**
     * Must be set through setListView before any row sees a move, cancel or up event, since
     * onTouch calls requestDisallowInterceptTouchEvent on it.
     */
    private ListView listView;
    public Context context;
    MediaManager imageLoader;
    LocalDataStore database;
    /**
     * Starts from LKApp.instance.session and is set again in the constructor from the context's
     * application object; it supplies date formatting, the user id and the canLoadImages check.
     */
    public DeviceRegistrationRequest helper = LKApp.instance.session;
    public Typeface iconFont;
    public String filesDir;
    /**
     * When true, bindRow shows a selection checkbox on every row whose canDelete is not 0; when
     * false the checkbox is removed from the layout.
     */
    public boolean selectionMode = false;
    /**
     * onTap uses this fragment when groupMode is false; it must be assigned before the first tap
     * or openKast is called on null.
     */
    public KastInboxFragment bookmarkManager=null;
    /**
     * onTap uses this fragment when groupMode is true; it has the same requirement to be set
     * before rows can be tapped.
     */
    public KastInboxFragment2 channelBookmarkManager=null;
    long channelId;
    /**
     * Lets the inner task and listener classes swap the outer adapter's list and call
     * notifyDataSetChanged on it.
     */
    KastListAdapter adapter = this;
    /**
     * Maps a kastId narrowed to int to 1 for checked or 0 for unchecked; BookmarkCheckListener and
     * setAllChecked write it, bindRow and DeleteKastsTask read it.
     */
    SparseArray<Integer> checkedStates = new SparseArray<Integer>();
    private boolean groupMode;
    /**
     * Resolved once in the constructor for channelId and used only to look up the survey
     * subscription in bindRow.
     */
    long currentUserId=0;
    /**
     * Counts inflated rows and is never reset or decremented, so every inflated view gets a
     * distinct label such as "1", "2", "3".
     */
    int rowCounter = 0;
    /**
     * Search text: highlightMatches colours its occurrences, and every reload through
     * MessageMapper passes it along so the reloaded list stays filtered.
     */
    public String filter;
    /**
     * One swipe listener per inflated row, keyed by the row's label; the listener is reused
     * whenever that view is recycled for another kast.
     */
    Map<String, SwipeTouchListener> touchListeners = new HashMap<String, SwipeTouchListener>();

    public KastListAdapter(Context c, ArrayList<Kast2> kasts, long channelId, String selectionText, boolean groupMode) {
        filter = selectionText;
        this.kasts =  kasts;
        // Sorting happens only when groupBy is 0; otherwise the list keeps the order it was
        // given. The sort reorders the caller's list in place.
        if(ServerConfig.groupBy ==0) {
            if (this.kasts != null) {
                Collections.sort(this.kasts, this);
            }
        }
        context = c;
        // The FontAwesome face is loaded once per adapter and applied to the type icon, channel
        // status and chat status widgets.
        this.iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        this.imageLoader = new MediaManager(context);
        // The store must exist before currentUserId is read from it at the end of the constructor.
        this.database = new LocalDataStore(c);
        filesDir = context.getFilesDir().toString();
        helper=((LKApp)c.getApplicationContext()).session;
        this.channelId = channelId;
        this.groupMode = groupMode;
        // channelId has to be assigned first because the lookup uses this.channelId.
        this.currentUserId = database.getUserIdForChannel(this.channelId);
    }

    /**
     * The adapter is its own comparator, which is why the constructor and setKasts pass this to
     * Collections.sort.
     */
    @Override
    public int compare(Kast2 lhs, Kast2 rhs) {
        return compareKasts(lhs, rhs);
    }

    /**
     * Orders newest first, using createdDate when set and createdOn text otherwise. If s1 is one
     * hour later than s2, d1.after(d2) holds and the result is -1, so s1 is placed above s2.
     */
    public int compareKasts(Kast2 s1, Kast2 s2) {
        Date d1, d2;

        if(s1.createdDate!=null) {
            d1 = s1.createdDate;
        }
        else {
            // Without a createdDate the createdOn text is parsed as a UTC "yyyy-MM-dd HH:mm:ss"
            // timestamp; an unparsable createdOn yields null.
            d1 = parseDate(s1.createdOn);
        }

        if(s2.createdDate!=null) {
            d2 = s2.createdDate;
        }
        else {
            d2 = parseDate(s2.createdOn);
        }

        // Undated kasts sort after dated ones; two undated kasts are reported as equal.
        if(d1==null) {
            return d2==null ? 0 : 1;
        }
        else if(d2==null) {
            return -1;
        }
        else if(d1.after(d2)) {
            return -1;
        }
        else {
            // Reached only when d1 is not after d2: equal instants give 0 and an earlier d1 gives
            // 1, putting it below.
            return d1.equals(d2) ? 0 : 1;
        }
    }

    /**
     * Converts the HTML of a title or summary to plain text, trims it, and colours every
     * case-insensitive occurrence of filter in blue. A null or empty filter returns the plain text
     * with no spans.
     */
    SpannableString highlightMatches(String text) {
        String cleanText;
        if(android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.N) {
            cleanText = Html.fromHtml(text).toString();
        } else {
            cleanText = Html.fromHtml(text, 63).toString();
        }
        // The trim happens before any span is set, so all offsets below refer to the trimmed text.
        SpannableString result = new SpannableString(cleanText.trim());

        if(filter!=null) {

            if (!filter.isEmpty()) {
                // pos starts at -1 and is pre-incremented, so index 0 is the first tried. For "Abc
                // abc" and filter "ab", the loop runs while pos + 2 <= 7, so pos ends at 5, and it
                // colours 0 to 2 and 4 to 6.
                int pos = -1;
                // search the trimmed text so that span offsets match the spannable
                while (++pos + filter.length() <= result.length()) {
                    // Every index is tried, so overlapping matches each get their own span; for
                    // "aaa" and filter "aa", spans cover 0 to 2 and 1 to 3.
                    if (!result.toString().regionMatches(true, pos, filter, 0, filter.length()))
                        continue;
                    // A fresh span object is made per match because setting one span object again
                    // on a Spannable moves it instead of adding a second one.
                    ForegroundColorSpan linkColor = new ForegroundColorSpan(Color.rgb(50, 144, 200));
                    // Case is compared per character, so the offsets line up with the text.
                    result.setSpan(linkColor, pos, pos + filter.length(), 0);
                }
            }
        }

        return result;
    }

    public int getCount() {
        return kasts.size();
    }

    /**
     * A position at or past the end gives null instead of an exception.
     */
    public Object getItem(int position) {
        if(position >= kasts.size())
            return null;

        return kasts.get(position);
    }

    /**
     * The kastId serves as the row id.
     */
    public long getItemId(int position) {
        return kasts.get(position).kastId;
    }

    /**
     * Removes every kast whose checkedStates value is 1, from the database and from local storage,
     * then reloads the list; the work runs off the UI thread while a progress dialog blocks input.
     */
    public void deleteSelected() {

        DeleteKastsTask task = new DeleteKastsTask();

        // From Honeycomb on, the task runs on the shared thread pool instead of the default serial
        // executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Runs the deletions in doInBackground, reports progress to the dialog, and in onPostExecute
     * reloads the list and refreshes the channel on the UI thread.
     */
    private class DeleteKastsTask extends AsyncTask<Void, Integer, Void> {
        /**
         * The dialog is built when the task object is created, on the thread calling
         * deleteSelected, using the adapter's context.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected Void doInBackground(Void... params) {

            // The loop works on a copy, so checkbox changes made on the UI thread during the run
            // do not alter the set being iterated.
            SparseArray<Integer> ds = checkedStates.clone();
            Integer val;
            Integer kastId;

            for(int i = 0; i < ds.size(); i++) {
                kastId = ds.keyAt(i);
                val = ds.get(kastId);
                // Entries stored as 0, left by unchecking or by setAllChecked(false), are skipped.
                if( val == 1 ) {
                    boolean result = database.deleteKast(kastId, channelId);
                    // Files are removed only for kasts the database reports as deleted.
                    if(result) {
                        // The value sent is the loop index i within the copy, which
                        // onProgressUpdate shows against the total number of entries in
                        // checkedStates.
                        publishProgress(i);

                        String imageFile;
                        String sChannelId = Long.toString(channelId);
                        String sKastId = Integer.toString(kastId);

                        try {
                            // The full image "<kastId>.png" and its preview "<kastId>pv.png" are
                            // both deleted from filesDir/LK/<channelId>/ when present.
                            imageFile = sKastId + ".png";
                            File file = new File(filesDir + "/LK/" + sChannelId + "/" + imageFile);

                            if (file.exists()) {
                                file.delete();
                            }

                            imageFile = sKastId + "pv.png";
                            file = new File(filesDir + "/LK/" + sChannelId + "/" + imageFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        catch(Exception e) {
                            // Any file error is ignored so the remaining selected kasts are still
                            // processed.
                            e.getMessage();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Called on the UI thread for each publishProgress, so the dialog text can be updated
            // directly.
            progressDialog.setMessage("Deleting Kasts..." + Integer.toString(progress[0]) + " of " + checkedStates.size());
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Deleting Kasts...");
            // Not cancelable, so the user cannot dismiss the dialog while deletions run.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fresh list from MessageMapper is assigned directly, not through setKasts, so the
            // comparator sort is not applied to it.
            MessageMapper mapper = new MessageMapper(context);

            ArrayList<Kast2> kasts2 = mapper.loadMessages(channelId, filter);
            adapter.kasts = kasts2;
            adapter.notifyDataSetChanged();

            // The channel is refreshed in the database after the list has been replaced.
            database.refreshChannel(channelId);

            // The dialog is dismissed only if it is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    public void setListView(ListView lv) {
        listView = lv;
    }

    /**
     * Fills every widget of a row from one kast. Each widget that some kast changes is reset or
     * set in a branch here, because ListView hands back views last bound to a different kast.
     */
    public void bindRow(KastListAdapter.ViewHolder holder, Kast2 kast) {
        // Rebinding first keeps the listener attached further down pointing at this kast's id,
        // channel, bookmark flag and canDelete.
        attachSwipeListener(holder.rowPosition.getText().toString(), kast, holder);

        // Removes the grey filter that rows without their own image receive below, so a recycled
        // row does not keep it.
        holder.logoImage.clearColorFilter();

        holder.typeIcon.setTypeface(iconFont);

        if(this.selectionMode) {
            holder.markCheckBox.setButtonDrawable(R.drawable.radiobutton_s);
            holder.markCheckBox.setVisibility(View.VISIBLE);
            holder.markCheckBox.setEnabled(true);
            // The old listener is removed before setChecked, so restoring the stored state does
            // not fire a listener and write back into checkedStates.
            holder.markCheckBox.setOnCheckedChangeListener(null);
            // Kasts never touched default to 0 and show unchecked.
            holder.markCheckBox.setChecked((checkedStates.get((int) kast.kastId, 0) == 1));
            holder.markCheckBox.setOnCheckedChangeListener(new KastListAdapter.BookmarkCheckListener(kast.kastId));
            // Rows with canDelete 0 cannot be selected: the listener is removed again, the box is
            // cleared, disabled and hidden, but the space stays reserved.
            if (kast.canDelete==0) {
                holder.markCheckBox.setOnCheckedChangeListener(null);
                holder.markCheckBox.setChecked(false);
                holder.markCheckBox.setEnabled(false);
                holder.markCheckBox.setVisibility(View.INVISIBLE);
            }
        }
        else {
            holder.markCheckBox.setVisibility(View.GONE);
        }

        // The time comes from kastUpdatedOn when present and falls back to createdOn.
        if(kast.kastUpdatedOn.isEmpty()) {
            holder.timeText.setText(helper.formatDateTime(kast.createdOn));
        }
        else
        {
            holder.timeText.setText(helper.formatDateTime(kast.kastUpdatedOn));
        }

        // This highlighted summary may still be replaced by the hasSummary block near the end of
        // the method.
        holder.summaryText.setText(highlightMatches(kast.msgSummary));
        holder.titleText.setTypeface(null, Typeface.BOLD);
        // kastChatType 0 tints the channel status glyph with the unread colour; every other type
        // turns it grey.
        if(kast.kastChatType == 0) {
            holder.channelStatus.setTextColor(context.getResources().getColor(R.color.adapter_kast_unread));
        }
        else {
            holder.channelStatus.setTextColor(Color.GRAY);
        }

        holder.titleText.setText(highlightMatches(kast.title));

        // Reset to white first because the approvalStatus cases below tint the label green or red
        // and the view may be recycled.
        holder.typeLabel.setTextColor(Color.WHITE);
        holder.typeLabel.clearAnimation();
        holder.typeLabel.setVisibility(View.GONE);

        // The label is decided in layers: kastCategory sets it first, a non-zero order overrides it
        // with "PAY", and an approvalStatus of 1 to 3 overrides both; later layers win.
        switch (kast.kastCategory) {
            case 1:
                holder.typeLabel.setVisibility(View.GONE);
                break;
            case 2:
                //poll
                holder.typeLabel.setVisibility(View.VISIBLE);
                holder.typeLabel.setText("POLL");
                // Poll colouring: not participated is green while the poll is open and black once
                // closed; participated is blue and flashing with a new update, otherwise black.
                if(kast.isParticipated == 0) {
                    if(kast.isPollClosed == 0) {
                        holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorgreen);
                    } else {
                        holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    }
                } else {
                    if(kast.hasNewUpdate==1) {
                        // The flash animation is attached only in this branch; it is cleared
                        // before each bind so a recycled view does not keep it.
                        AnimationSet animations = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.flash);
                        holder.typeLabel.setAnimation(animations);
                        holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblue);
                    } else
                    {
                        holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    }
                }
                break;
            case 3:
                holder.typeLabel.setVisibility(View.VISIBLE);
                holder.typeLabel.setText("SURVEY");
                // The survey subscription is looked up by the kast's timestamp and currentUserId.
                // The label is green only for a subscription that is not trial-only, has an expiry
                // and has not expired; every other case is black.
                Subscription2 subscription = database.getSubscription(kast.timestamp, currentUserId);
                if(subscription!=null)
                {
                    if (!subscription.trialOnly && subscription.hasExpiry) {
                        if (!subscription.expired) {
                            holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorgreen);
                        } else  holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    } else {
                        holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                    }
                }
                else
                {
                    holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                }
                // Only survey labels set this padding, and nothing resets it, so a recycled view
                // keeps it.
                holder.typeLabel.setPadding(10,2,10,2);
                break;
        }

        if(kast.order!=0) {
            holder.typeLabel.setVisibility(View.VISIBLE);
            holder.typeLabel.setText("PAY");
            holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
        }

        // Approval colours: status 1 is a green background, 2 is black with green text, 3 is black
        // with red text. isApprovalReceipt 0 labels the row "ACT" and any other value "INFO".
        switch (kast.approvalStatus) {
            case 1:
                holder.typeLabel.setVisibility(View.VISIBLE);
                if (kast.isApprovalReceipt == 0)
                    holder.typeLabel.setText("ACT");
                else
                    holder.typeLabel.setText("INFO");
                holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorgreen);
                break;
            case 2:
                holder.typeLabel.setVisibility(View.VISIBLE);
                if (kast.isApprovalReceipt == 0)
                    holder.typeLabel.setText("ACT");
                else
                    holder.typeLabel.setText("INFO");
                holder.typeLabel.setTextColor(Color.GREEN);
                holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                break;
            case 3:
                holder.typeLabel.setVisibility(View.VISIBLE);
                if (kast.isApprovalReceipt == 0)
                    holder.typeLabel.setText("ACT");
                else
                    holder.typeLabel.setText("INFO");
                holder.typeLabel.setTextColor(Color.RED);
                holder.typeLabel.setBackgroundResource(R.drawable.rounded_cornorblack);
                break;

        }

        // Hidden by default; only the video branch with urlType 2 shows it again.
        holder.videoBackground.setVisibility(View.GONE);

        // image
        if( kast.urlPath == 1) {
            // With urlType 2 the row shows its own picture: first the local media file, then the
            // remote preview; any other urlType shows the channel icon instead.
            if(kast.urlType == 2) {
                holder.typeIcon.setVisibility(View.INVISIBLE);
                holder.logoImage.setVisibility(View.VISIBLE);
                boolean fileExists = false;
                if(!kast.mediaPath.isEmpty()) {
                    // loadImage reports whether the local file was found and loaded, which decides
                    // whether a download is needed.
                    fileExists = imageLoader.loadImage(holder.logoImage, Long.toString(kast.channelId), kast.mediaPath);
                }

                if(ServerConfig.awsConfigured) {
                    boolean validUrl = false;
                    if(!kast.url.isEmpty()) {
                        // With awsConfigured set, the remote preview is loaded only from URLs
                        // containing the configured bucket's S3 host; otherwise an invalid-image
                        // icon is shown in place of the picture.
                        if(kast.url.contains(ServerConfig.awsBucketName + ".s3.amazonaws.com")) {
                            validUrl = true;
                        }
                    }

                    if(validUrl && !fileExists) {
                        if(helper.canLoadImages())
                            Glide.with(context).load(kast.url + "pv").into(holder.logoImage);
                    } else if (!fileExists) {
                        holder.logoImage.setVisibility(View.INVISIBLE);
                        holder.typeIcon.setVisibility(View.VISIBLE);
                        holder.typeIcon.setText(R.string.invalid_image_icon);
                    }
                } else {
                    // Without awsConfigured, any non-empty url is used for the preview as long as
                    // no local file was found.
                    if (!kast.url.isEmpty() && !fileExists) {
                        if(helper.canLoadImages())
                            Glide.with(context).load(kast.url + "pv").into(holder.logoImage);
                    }
                }
            }else {
                holder.logoImage.setVisibility(View.VISIBLE);
                holder.typeIcon.setVisibility(View.INVISIBLE);
                // The channel icon is read from the channel's folder as "icon<channelId>.png".
                imageLoader.loadImage(holder.logoImage, Long.toString(kast.channelId), "icon" + Long.toString(kast.channelId) + ".png");
                // Rows without their own image show the channel's icon, lightened with a grey
                // filter.
                holder.logoImage.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.LIGHTEN);
            }
        }
        // audio
        else if( kast.urlPath == 3) {
            // The bitmap is cleared so a recycled row does not keep a previous picture under the
            // icon glyph.
            holder.logoImage.setImageBitmap(null);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.logoImage.setVisibility(View.INVISIBLE);
            holder.typeIcon.setText(R.string.media_type_audio_icn);
            if(!kast.mediaPath.isEmpty())
                holder.typeIcon.setTextColor(Color.parseColor("#FF99CC00"));
            else
                holder.typeIcon.setTextColor(Color.GRAY);
        }
        // video
        else if( kast.urlPath == 2) {
            if(kast.urlType == 2) {
                holder.typeIcon.setVisibility(View.INVISIBLE);
                holder.logoImage.setVisibility(View.VISIBLE);
                holder.videoBackground.setVisibility(View.VISIBLE);
                if (!kast.mediaPath.isEmpty()) {
                    // The video glyph is green when mediaPath is set and grey when it is empty.
                    holder.videoIcon.setTextColor(Color.parseColor("#FF99CC00"));
                } else
                    holder.videoIcon.setTextColor(Color.GRAY);

                String sChannelId = Long.toString(kast.channelId);
                // Video previews are read from the channel's folder as "<kastId>pv.png".
                String imageFile = Long.toString(kast.kastId) + "pv.png";

                // Local preview first; Glide is tried only if this file was not found.
                boolean fileExists = imageLoader.loadImage(holder.logoImage, sChannelId, imageFile);

                if(!kast.url.isEmpty() && !fileExists) {
                    if(helper.canLoadImages())
                        Glide.with(context).load(kast.url + "pv").into(holder.logoImage);
                }
            }
        }
        // youtube video
        else if( kast.urlPath == 5) {
            if(kast.urlType == 1) {
                // YouTube rows show only the glyph, with the image cleared and hidden.
                holder.logoImage.setImageBitmap(null);
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.logoImage.setVisibility(View.INVISIBLE);
                holder.typeIcon.setText(R.string.youtube_icon);
            }
        }
        // pdf
        else if( kast.urlPath == 4) {
            holder.logoImage.setImageBitmap(null);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.logoImage.setVisibility(View.INVISIBLE);
            holder.typeIcon.setText(R.string.media_type_pdf_icn);
            // Document types share one pattern: the image is cleared and hidden, a type glyph is
            // shown, and it is coloured when mediaPath is set and grey otherwise.
            if(!kast.mediaPath.isEmpty())
                holder.typeIcon.setTextColor(Color.parseColor("#FFCC5E56"));
            else
                holder.typeIcon.setTextColor(Color.GRAY);
        }
        // word document
        else if( kast.urlPath == 7) {
            holder.logoImage.setImageBitmap(null);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.logoImage.setVisibility(View.INVISIBLE);
            holder.typeIcon.setText(R.string.media_type_doc_icn);
            if(!kast.mediaPath.isEmpty())
                holder.typeIcon.setTextColor(context.getResources().getColor(R.color.word_file_type));
            else
                holder.typeIcon.setTextColor(Color.GRAY);
        }
        // excel sheet
        else if( kast.urlPath == 8) {
            holder.logoImage.setImageBitmap(null);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.logoImage.setVisibility(View.INVISIBLE);
            holder.typeIcon.setText(R.string.media_type_excel_icn);
            if(!kast.mediaPath.isEmpty())
                holder.typeIcon.setTextColor(context.getResources().getColor(R.color.excel_file_type));
            else
                holder.typeIcon.setTextColor(Color.GRAY);
        }
        // powerpoint
        else if( kast.urlPath == 9) {
            holder.logoImage.setImageBitmap(null);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.logoImage.setVisibility(View.INVISIBLE);

            holder.typeIcon.setText(R.string.media_type_powerpoint_icn);
            if(!kast.mediaPath.isEmpty())
                holder.typeIcon.setTextColor(context.getResources().getColor(R.color.powerpoint_file_type));
            else
                holder.typeIcon.setTextColor(Color.GRAY);
        } else {
            // Any unlisted urlPath falls back to the no-media drawable.
            holder.logoImage.setVisibility(View.VISIBLE);
            holder.typeIcon.setVisibility(View.INVISIBLE);
            holder.logoImage.setImageResource(R.drawable.nomedia);
        }

        // Zero margins return a recycled view that was left mid-swipe to its resting position.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.visibleRow.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;
        holder.visibleRow.setLayoutParams(params);
        // The listener is fetched from touchListeners under this row's label; attachSwipeListener
        // at the top of the method made sure one exists.
        holder.rootView.setOnTouchListener(null);
        holder.rootView.setOnTouchListener(touchListeners.get(holder.rowPosition.getText().toString()));

        // isBookmarked 1 shows the filled icon, the unbookmark action text and the badge; any
        // other value shows the outline icon and hides the badge.
        if (kast.isBookmarked == 1) {
            holder.bookmarkIcon.setText("{fa-bookmark}");
            holder.bookmarkTitle.setText(context.getResources().getString(R.string.unbookmark));
            holder.bookmarkBadge.setVisibility(View.VISIBLE);
        } else {
            holder.bookmarkIcon.setText("{fa-bookmark-o}");
            holder.bookmarkBadge.setVisibility(View.INVISIBLE);
            holder.bookmarkTitle.setText(context.getResources().getString(R.string.bookmark));
        }

        // Reset because a completed swipe can leave "deleted" or "can't delete" in red on this
        // view.
        holder.deleteTitle.setTextColor(Color.DKGRAY);
        holder.deleteTitle.setText(context.getResources().getString(R.string.delete));

        // Types 0 and 4 hide all chat widgets. Types 1 and 2 show the status icon, an empty chat
        // line and the no-chat text, plus the unread count when it is above 0.
        switch (kast.kastChatType) {
            case 0:
            case 4:
                holder.chatIcon.setVisibility(View.GONE);
                holder.chatText.setVisibility(View.GONE);
                holder.deliveryIcon.setVisibility(View.GONE);
                holder.chatStatusIcon.setVisibility(View.GONE);
                holder.chatCount.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                holder.chatIcon.setVisibility(View.GONE);
                holder.chatStatusIcon.setVisibility(View.VISIBLE);
                if(kast.chatUnreadCount >0) {
                    holder.chatCount.setVisibility(View.VISIBLE);
                    holder.chatCount.setText(Integer.toString(kast.chatUnreadCount));
                } else {
                    holder.chatStatusIcon.setTextColor(Color.GRAY);
                    holder.chatCount.setVisibility(View.INVISIBLE);
                }
                holder.chatText.setVisibility(View.VISIBLE);
                holder.chatText.setText("");
                holder.deliveryIcon.setVisibility(View.VISIBLE);

                holder.deliveryIcon.setText(context.getString(R.string.no_chat));
                // A non-zero lastChatThreadId picks the commenting icon over the plain comment
                // icon.
                if(kast.lastChatThreadId !=0) {
                    holder.chatStatusIcon.setText("{fa-commenting-o}");
                } else {
                    holder.chatStatusIcon.setText("{fa-comment-o}");
                }

                // kastChatUserStatus 1 gives chatIcon a translucent grey, any other value red;
                // chatIcon itself is hidden in this branch.
                if(kast.kastChatUserStatus ==1) {
                    holder.chatIcon.setTextColor(Color.parseColor("#66000000"));
                } else {
                    holder.chatIcon.setTextColor(Color.parseColor("#FFCC0000"));
                }
                break;
        }

        // This block runs after the kastChatType switch and overrides its visibility for rows with
        // content or a media contentType.
        if(kast.content!=null || kast.contentType != 0) {
            holder.chatStatusIcon.setVisibility(View.VISIBLE);
            holder.chatText.setVisibility(View.VISIBLE);
            holder.deliveryIcon.setVisibility(View.VISIBLE);
            holder.chatIcon.setVisibility(View.GONE);

            String m = "";
            // contentType 0 shows the content text; types 1 to 4 build an icon label; other types
            // leave the label empty.
            holder.chatText.setText("");
            switch (kast.contentType) {
                case 0:
                    // Message Text
                    if(kast.content!=null)
                        holder.chatText.setText(kast.content);
                    break;
                case 1:
                    m = "{fa-camera} Image";
                    break;
                case 2:
                    m = "{fa-video-camera} Video";
                    break;
                case 3:
                    m = "{fa-headphones} Audio";
                    break;
                case 4:
                    m = "{fa-file-pdf-o} Pdf";
                    break;
            }

            // Own messages (isMine 1) get a delivery mark by deliveryStatus before the label;
            // unknown statuses add none.
            if(kast.isMine ==1) {
                switch (kast.deliveryStatus) {
                    case 0:
                        m = "{fa-hourglass-half #66000000 12dp}  " + m;
                        break;
                    case 1:
                        m = "{mdi-check #66000000 20dp} " + m;
                        break;
                    case 2:
                        m = "{mdi-check #00EE00 20dp} " + m;
                        break;
                    case 3:
                        m = "{mdi-check @color/red 20dp} " + m;
                        break;
                    case 4:
                        m = "{mdi-check-all #00EE00 20dp} " + m;
                        break;
                }
            }

            // The prefix is added after the delivery mark. isMine 1, deliveryStatus 4 and
            // contentType 2 give "me: {mdi-check-all #00EE00 20dp} {fa-video-camera} Video".
            if(kast.isMine ==1) {
                m = "me: " + m;
            } else if (kast.fromName !=null) {
                // Other people's messages are prefixed with the first word of fromName, as in
                // "Anna: {fa-camera} Image".
                m = kast.fromName.split(" ")[0] + ": " + m;
            }

            try {
                // IconTextView turns the {…} tokens into glyphs; any exception while setting the
                // text is ignored and the row is still bound.
                holder.deliveryIcon.setText(m);
            } catch(Exception e) {
                ;
            }

            // Both branches set a normal chat text face; only the status icon colour differs, grey
            // when nothing is unread and the unread colour otherwise.
            if(kast.chatUnreadCount ==0) {
                holder.chatStatusIcon.setTypeface(iconFont);
                holder.chatStatusIcon.setTextColor(Color.GRAY);
                holder.chatText.setTypeface(null, Typeface.NORMAL);
            }
            else {
                holder.chatText.setTypeface(null, Typeface.NORMAL);
                holder.chatStatusIcon.setTypeface(iconFont);
                holder.chatStatusIcon.setTextColor(context.getResources().getColor(R.color.adapter_chat_unread));
            }
        }

        // When hasSummary is 0 the summary line is replaced. A non-zero sizeBytes shows bold
        // "formatted text", or "By <kastedBy>" when originKastChannel is set. Otherwise a non-zero
        // kastContentType shows bold "formatted text", and the rest keep the highlighted summary
        // in normal weight.
        if(kast.hasSummary == 0) {
            if (kast.sizeBytes != 0) {
                holder.summaryText.setTypeface(holder.summaryText.getTypeface(), Typeface.BOLD);
                if (kast.originKastChannel.isEmpty()) {
                    holder.summaryText.setText(R.string.formatted_text);
                } else {
                    holder.summaryText.setText("By " + kast.kastedBy);
                }
            } else {
                if (kast.kastContentType != 0) {
                    holder.summaryText.setTypeface(holder.summaryText.getTypeface(), Typeface.BOLD);
                    holder.summaryText.setText(R.string.formatted_text);
                } else {
                    holder.summaryText.setTypeface(holder.summaryText.getTypeface(), Typeface.NORMAL);
                }
            }
        }

        // Only canDelete 1 rows are deletable; the same value is passed to the swipe listener as
        // its mode.
        if(kast.canDelete ==1) {
            holder.deleteIcon.setEnabled(true);
            holder.deleteIcon.setText(R.string.delete_icn);
            holder.deleteIcon.setTextColor(context.getResources().getColor(R.color.menublue));
            holder.deleteTitle.setText(R.string.delete);
        } else {
            holder.deleteIcon.setEnabled(false);
            holder.deleteIcon.setText(R.string.cant_delete_icn);
            holder.deleteTitle.setText(R.string.cant_deleted);
            holder.deleteIcon.setTextColor(context.getResources().getColor(R.color.gray));
        }
    }

    /**
     * Inflates a row only when ListView has no view to recycle, caches its widgets in a ViewHolder
     * stored as the view's tag, then binds the kast at position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // position must be below kasts.size(), since get is called without a bounds check.
        final Kast2 kast = kasts.get(position);
        KastListAdapter.ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflator = LayoutInflater.from(this.context);
            convertView = inflator.inflate(R.layout.new_kast_item, parent, false);
            holder = new KastListAdapter.ViewHolder(convertView);
            holder.visibleRow = convertView.findViewById(R.id.ki_visiblerow);
            holder.hiddenRightRow = convertView.findViewById(R.id.ki_hiddenrow_right);
            holder.bookmarkIcon = (IconTextView) convertView.findViewById(R.id.ki_dobookmark);
            holder.bookmarkTitle = (TextView) convertView.findViewById(R.id.ki_bmtitle);
            holder.hiddenLeftRow = convertView.findViewById(R.id.ki_hiddenrow_left);
            holder.deleteIcon = (IconTextView) convertView.findViewById(R.id.ki_dodelete);
            holder.deleteTitle = (TextView) convertView.findViewById(R.id.ki_deletetitle);
            holder.markCheckBox = (CheckBox) convertView.findViewById(R.id.ki_is_marked_del);
            holder.logoImage = (ImageView) convertView.findViewById(R.id.ki_msgTypeLogo);
            holder.videoBackground = convertView.findViewById(R.id.ki_videobg);
            holder.videoIcon = (IconTextView) convertView.findViewById(R.id.ki_videobg_icon);
            holder.typeIcon = (IconTextView) convertView.findViewById(R.id.ki_msgTypeLogo_fa);
            holder.titleText = (TextView) convertView.findViewById(R.id.ki_msgtitle);
            holder.bookmarkBadge = (IconTextView) convertView.findViewById(R.id.ki_bm);
            holder.channelStatus = (TextView) convertView.findViewById(R.id.ki_channelMsgRedStatus);
            holder.typeLabel = (TextView) convertView.findViewById(R.id.ki_msgtype);
            holder.summaryText = (TextView) convertView.findViewById(R.id.ki_msgSummary);
            holder.chatIcon = (IconTextView) convertView.findViewById(R.id.ki_chat);
            holder.chatCount = (TextView) convertView.findViewById(R.id.ki_chatunreadcount);
            holder.timeText = (TextView) convertView.findViewById(R.id.ki_hrsago);
            holder.chatStatusIcon = (IconTextView) convertView.findViewById(R.id.chat_sg_status_icn);
            holder.chatText = (TextView) convertView.findViewById(R.id.chat_txt_msg);
            holder.deliveryIcon = (IconTextView) convertView.findViewById(R.id.chat_txt_msg_delvstatus);

            // The counter advances only on inflation, so a recycled view keeps its label.
            // touchListeners therefore never holds more entries than the number of views ever
            // inflated.
            rowCounter +=1;
            holder.rowPosition = (TextView) convertView.findViewById(R.id.rowpos);
            holder.rowPosition.setText(Integer.toString(rowCounter));
            // The status glyph font is set once here, at inflation; bindRow sets only its colour.
            holder.channelStatus.setTypeface(this.iconFont);

            // Storing the holder as the tag is what lets the else branch recover it for recycled
            // views.
            convertView.setTag(holder);
        } else {
            holder = (KastListAdapter.ViewHolder) convertView.getTag();
        }

        bindRow(holder, kast);

        return convertView;
    }

    /**
     * Creates the row's listener the first time a label is seen and afterwards only rebinds it.
     * Its downX, swipeState, swiped and passedThreshold values carry over from the kast it served
     * before.
     */
    public void attachSwipeListener(String rowLabel, Kast2 kast, KastListAdapter.ViewHolder holder) {
        SwipeTouchListener currentSwipeListener =  touchListeners.get(rowLabel);
        if (currentSwipeListener == null)
            touchListeners.put(rowLabel, new SwipeTouchListener(holder, kast.kastId, kast.channelId, kast.isBookmarked, kast.canDelete));
        else
            currentSwipeListener.bind(holder, kast.kastId, kast.channelId, kast.isBookmarked, kast.canDelete);
    }

    /**
     * Records the checked state of one kast in checkedStates; the kastId is narrowed to int to key
     * the SparseArray.
     */
    public class BookmarkCheckListener implements CompoundButton.OnCheckedChangeListener {
        public long kastId;

        public BookmarkCheckListener( long kast) {
            kastId = kast;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checkedStates.put((int)kastId, isChecked ? 1 : 0);
        }
    }

    /**
     * Drags the visible row sideways by changing its margins to reveal a hidden action panel. A
     * drag is measured as downX minus the current x, so a positive value is a leftward finger
     * move, which toggles the bookmark; a rightward move deletes.
     */
    public class SwipeTouchListener implements View.OnTouchListener {
        private float downX;
        private float moveX;
        public long kastId;
        public long channelId;
        public boolean bookmarked = false;
        /**
         * Holds the kast's canDelete value; only 1 allows the delete action.
         */
        public int mode = 1;
        /**
         * Set once an action has run. It blocks repeating the action during the same drag and
         * makes resetSwipe reload the list.
         */
        boolean swiped = false;
        int swipeState = 0; // 0 for not swiping, 1 for swiping left, 2 for swiping right
        private KastListAdapter.ViewHolder holder;
        /**
         * Becomes true once the row has moved 200 px, so a release near the start point is not
         * treated as a tap.
         */
        private boolean passedThreshold = false;
        /**
         * Tracks whether the ListView has been told not to intercept, so that request is made once
         * per drag.
         */
        private boolean dragging = false;

        public SwipeTouchListener(KastListAdapter.ViewHolder holder, long kastId, long channelId, int bookmarked, int mode) {
            this.holder = holder;
            this.kastId = kastId;
            this.channelId = channelId;
            this.bookmarked = (bookmarked == 1);
            this.mode = mode;
        }

        /**
         * Returns the row to rest and disarms both hidden panels. When an action ran it reloads
         * the list, which rebinds every row.
         */
        private void resetSwipe() {
            // fix the view direction to normal
            swipeState = 0;
            View visibleRow = holder.visibleRow;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visibleRow.getLayoutParams();
            params.rightMargin = 0;
            params.leftMargin = 0;
            visibleRow.setLayoutParams(params);
            passedThreshold = false;

            View hiddenRowRight = holder.hiddenRightRow;
            hiddenRowRight.setBackgroundResource(0);
            hiddenRowRight.setOnClickListener(null);
            hiddenRowRight.setClickable(false);

            // reset the units on the left
            View deleteRow = holder.hiddenLeftRow;
            deleteRow.setBackgroundResource(0);
            deleteRow.setOnClickListener(null);
            deleteRow.setClickable(false);

            // The list is reloaded only after an action ran; in group mode channel 0 is loaded,
            // otherwise the kast's channel.
            if (swiped) {
                // reload the list to show the changes
                ArrayList<Kast2> kasts;
                MessageMapper mapper = new MessageMapper(context);

                if (!groupMode) {
                    kasts = mapper.loadMessages(channelId, filter);
                } else {
                    kasts = mapper.loadMessages(0, filter);
                }
                adapter.kasts = kasts;
                adapter.notifyDataSetChanged();
            }

            swiped = false;
        }

        /**
         * With bm true the row shifts left by delta, exposing the right panel; with bm false it
         * shifts right, exposing the left panel. Between 240 and 370 px the panel is armed for a
         * click, and past 370 the action runs at once.
         */
        private void moveRow(int delta, boolean bm) {

            View visibleRow = holder.visibleRow;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visibleRow.getLayoutParams();
            if (bm) {
                params.rightMargin = delta;
                params.leftMargin = -delta;
            } else  {
                params.rightMargin = -delta;
                params.leftMargin = delta;
            }

            visibleRow.setLayoutParams(params);

            // Inside this band every move event re-arms the panel with a new click listener, and
            // in delete mode vibrates for 2 ms.
            if (delta>240 && delta <370) {
                if (bm==true) {
                    View hiddenRowRight = holder.hiddenRightRow;
                    hiddenRowRight.setBackgroundResource(R.drawable.imgrounded_cornor_borderblue);
                    hiddenRowRight.setClickable(true);
                    hiddenRowRight.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (bookmarked) {
                                // The toggle uses the bookmarked value captured at bind time, so
                                // the opposite state is written.
                                database.setBookmark(kastId, 0, helper.getUserId());
                            } else {
                                database.setBookmark(kastId, 1, helper.getUserId());
                            }

                            swiped = true;
                            resetSwipe();
                        }
                    });
                }
                else if (mode==1) {
                    View hiddenRowLeft = holder.hiddenLeftRow;
                    hiddenRowLeft.setBackgroundResource(R.drawable.imgrounded_cornor_borderblue);

                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(2);
                    hiddenRowLeft.setClickable(true);
                    hiddenRowLeft.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            swiped = true;
                            // The delete is written before resetSwipe, because resetSwipe reloads
                            // the list from the database.
                            database.deleteKast(kastId, channelId);

                            resetSwipe();
                        }
                    });
                } else {
                    View hiddenRowLeft = holder.hiddenLeftRow;
                    hiddenRowLeft.setClickable(false);
                    hiddenRowLeft.setOnClickListener(null);
                }
            }

            // onTouch passes at most 400, so this runs for a delta of 371 to 400. Dragging left
            // 380 px toggles the bookmark once; swiped then blocks repeats until resetSwipe.
            if (delta>370 && !swiped) {
                swiped = true;
                // A Handler built without a Looper posts to the current thread, which for touch
                // events is the UI thread, so the work runs after this event finishes.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (bm == true) {
                            LocalDataStore db = new LocalDataStore(context);
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            IconTextView bookmarkIcon = holder.bookmarkIcon;
                            TextView bookmarkTitle = holder.bookmarkTitle;
                            if (bookmarked) {
                                db.setBookmark(kastId, 0, helper.getUserId());
                                bookmarkIcon.setText("{fa-bookmark-o}");
                                bookmarkTitle.setText(context.getResources().getString(R.string.unbookmarked));
                            } else {
                                db.setBookmark(kastId, 1, helper.getUserId());
                                bookmarkIcon.setText("{fa-bookmark}");
                                bookmarkTitle.setText(context.getResources().getString(R.string.bookmarked));
                            }

                            // Only the panel highlight is cleared; the row stays shifted until
                            // release or cancel calls resetSwipe.
                            holder.hiddenRightRow.setBackgroundResource(0);

                        } else {
                            if (mode == 1) {
                                LocalDataStore db = new LocalDataStore(context);
                                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                                db.deleteKast(kastId, channelId);

                                TextView deleteTitle = holder.deleteTitle;
                                deleteTitle.setText(context.getResources().getString(R.string.deleted));
                                deleteTitle.setTextColor(Color.RED);
                                holder.hiddenLeftRow.setBackgroundResource(0);
                            } else {
                                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                                TextView deleteTitle = holder.deleteTitle;
                                deleteTitle.setText(context.getResources().getString(R.string.cant_deleted));
                                deleteTitle.setTextColor(Color.RED);
                                holder.hiddenLeftRow.setBackgroundResource(0);
                            }
                        }
                    }
                });
            }

            // This is checked after the range tests, so any move of 200 px or more stops a later
            // release from counting as a tap.
            if(delta >=200) {
                passedThreshold = true;
            }
        }

        /**
         * Opens the bound kast through the group fragment in group mode and the inbox fragment
         * otherwise.
         */
        private void onTap() {

            if(groupMode) {
                channelBookmarkManager.openKast(kastId, channelId);
            }
            else {
                bookmarkManager.openKast(kastId, channelId);
            }
        }

        /**
         * Points the reused listener at a new kast and holder; unlike the constructor it is called
         * on every bind.
         */
        public void bind(KastListAdapter.ViewHolder holder, long kastId, long channelId, int bookmarked, int mode) {
            this.holder = holder;
            this.kastId = kastId;
            this.channelId = channelId;
            this.bookmarked = (bookmarked == 1);
            this.mode = mode;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    resetSwipe();
                    // On cancel the row snaps back and the ListView may intercept again, for
                    // example to scroll.
                    listView.requestDisallowInterceptTouchEvent(false);
                    dragging = false;
                    return false;
                }

                case MotionEvent.ACTION_MOVE: {
                    moveX = event.getX();
                    float direction = downX - moveX;

                    if (direction > 0) {

                        // The direction is fixed by the first move, so a gesture that starts
                        // leftward stays a left swipe until reset.
                        if (swipeState == 0)
                            swipeState = 1;

                        // movement to the left
                        if (swipeState == 1) {

                            // Moves under 25 px are ignored as jitter, and beyond 400 px the row
                            // stops following the finger.
                            if (direction >= 25 && direction <= 400) {
                                if (!dragging) {
                                    listView.requestDisallowInterceptTouchEvent(true);
                                    dragging = true;
                                }
                                moveRow((int) direction, true);
                            }
                        } else if (Math.abs(direction) > 25) {
                            resetSwipe();
                        }
                    } else if (direction < 0) {

                        if (swipeState == 0)
                            swipeState = 2;

                        // movement to the right
                        if (swipeState == 2) {
                            // Returning before moveRow keeps small rightward jitter from shifting
                            // the row.
                            if (Math.abs(direction) < 25) {
                                return true;
                            }

                            if (Math.abs(direction) >= 25 && Math.abs(direction) <= 400) {
                                if (!dragging) {
                                    listView.requestDisallowInterceptTouchEvent(true);
                                    dragging = true;
                                }
                                moveRow((int) (Math.abs(direction)), false);
                            }
                        } else if (Math.abs(direction) > 25) {
                            resetSwipe();
                        }

                    }

                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    moveX = event.getX();
                    float direction = downX - moveX;

                    // A release within 25 px of the start, with the row never dragged 200 px,
                    // counts as a tap and opens the kast.
                    if (Math.abs(direction) < 25 && passedThreshold==false) {
                        onTap();
                        return false;
                    }

                    if (direction > 0) {
                        if (swipeState == 1) {

                            long swipeEnd = 200;

                            // Releasing 200 px or more to the left resets the row if the action
                            // already ran. Otherwise it leaves the row open at 200 px; any panel
                            // armed during the drag stays clickable.
                            if (direction >= swipeEnd) {
                                if (swiped)
                                    resetSwipe();
                                else {
                                    moveRow(200, true);
                                }
                            } else {
                                resetSwipe();
                            }
                        } else {
                            resetSwipe();
                        }
                    } else {

                        if (swipeState == 1) {
                            resetSwipe();
                        } else {
                            // swipeState is 2 here, or 0 for a release with no move of more than
                            // 25 px past the start.
                            long swipeEnd = 200;

                            if (Math.abs(direction) >= swipeEnd) {
                                if (swiped)
                                    resetSwipe();
                                else
                                    moveRow(-200, true);
                            } else {
                                resetSwipe();
                            }
                        }
                    }

                    // After every release the ListView may intercept touches again and the next
                    // drag starts fresh.
                    listView.requestDisallowInterceptTouchEvent(false);
                    dragging = false;
                    return true;
                }
            }

            // Other actions, such as extra pointers, are consumed without effect.
            return true;
        }
    }

    /**
     * Caches a row's child views so bindRow needs no findViewById calls. rowPosition holds the
     * inflation label that keys touchListeners.
     */
    public static class ViewHolder {
        View rootView;
        View visibleRow;
        View hiddenRightRow;
        IconTextView bookmarkIcon;
        TextView bookmarkTitle;
        View hiddenLeftRow;
        IconTextView deleteIcon;
        TextView deleteTitle;
        CheckBox markCheckBox;
        ImageView logoImage;
        View videoBackground;
        IconTextView videoIcon;
        IconTextView typeIcon;
        TextView titleText;
        IconTextView bookmarkBadge;
        TextView channelStatus;
        TextView rowPosition;
        TextView typeLabel;
        TextView summaryText;
        IconTextView chatIcon;
        TextView chatCount;
        TextView timeText;
        IconTextView chatStatusIcon;
        TextView chatText;
        IconTextView deliveryIcon;

        /**
         * rootView is the whole inflated row and receives the swipe listener.
         */
        ViewHolder(View v) { rootView = v; }
    }

    /**
     * Applies the same groupBy rule as the constructor but does not call notifyDataSetChanged; the
     * caller must do that.
     */
    public void setKasts(ArrayList<Kast2> kasts) {
        this.kasts = kasts;
        if(ServerConfig.groupBy ==0) {
            if (this.kasts != null) {
                Collections.sort(this.kasts, this);
            }
        }
    }

    /**
     * Only canDelete 1 kasts are recorded, so rows that cannot be deleted are never selected by
     * select-all.
     */
    public void setAllChecked(boolean checked) {
        // Clearing first removes entries for kasts that are no longer in the list. With checked
        // false, every deletable kast is stored as 0, which DeleteKastsTask skips.
        checkedStates.clear();
        for(Kast2 kast : kasts) {
            if(kast.canDelete ==1) {
                checkedStates.put((int) kast.kastId, checked ? 1 : 0);
            }
        }
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form used by createdOn with a new formatter on each call,
     * so no formatter state is shared between calls.
     */
    Date parseDate(String date) {

        Date parsed = null;

        String format = "yyyy-MM-dd HH:mm:ss";

        SimpleDateFormat destFormat = new SimpleDateFormat(format);

        try {
            // The zone is set before parsing so the text is read as UTC instead of the device's
            // zone.
            destFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Any parse failure, including a null createdOn, is swallowed and returns null.
            parsed = destFormat.parse(date);
        } catch (Exception e) {

        }

        return parsed;
    }

    /**
     * Emptiness is answered from the backing list; an empty list returns true.
     */
    @Override
    public boolean isEmpty() {
        return kasts.isEmpty();
    }
}
