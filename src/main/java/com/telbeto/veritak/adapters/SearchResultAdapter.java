/*
 * Shows ContactDetails search results in a list. When highlighting is on, it colors each match of
 * query in names and handles, and it fetches more results in pages of 50. Drawing the last row
 * calls maybeLoadMore, which starts a ChannelSearchLoader with this adapter as listener;
 * onMessagesLoaded appends the reply and refreshes the list. Both methods share loadingPage, which
 * keeps a page from being requested twice while a request is pending. query and viewMode are
 * public fields set from outside. getView reads query whenever highlighting is true, so query must
 * be set before the list is drawn. The config_gallery_is_list string resource chooses between a
 * full row and a compact row.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.callbacks.MessagesListener;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.utils.ChannelSearchLoader;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter implements MessagesListener {

    public Context context;
    public String query;
    public boolean highlighting = false;
    /**
     * Copied from ServerConfig.appTheme when the adapter is created, so later changes to appTheme
     * don't reach it; value 2 hides the count views.
     */
    public int listMode = ServerConfig.appTheme;
    public Typeface iconFont;
    /**
     * Reused for the name and then the handle within one getView call; it holds nothing useful
     * between calls.
     */
    SpannableString spannable;
    public int viewMode;
    public ArrayList<ContactDetails> items = new ArrayList<>();
    /**
     * Page number of the pending request, or 0 when none is pending.
     */
    private int loadingPage = 0;

    /**
     * The list is stored by reference, so the caller's list and this adapter share items, and
     * addAll in onMessagesLoaded also grows the caller's list.
     */
    public SearchResultAdapter(Context context, ArrayList items, boolean highlight) {
        this.items = items;
        this.context = context;
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        highlighting = highlight;
    }

    public void maybeLoadMore(int position, View v) {
        // Loads only when the last row is shown, that row isn't marked as the end, and the size is
        // a positive multiple of 50. For example, 100 items at position 99 request page 2, but 120
        // items request nothing.
        if (items.size() - 1 == position && !items.get(position).isLastPage && items.size() % 50 == 0 && items.size() >= 50) {
            int pageNumber = items.size() / 50;
            // The same page is already pending, so it is not requested again.
            if (pageNumber == loadingPage)
                return;
            loadingPage = pageNumber;
            ChannelSearchLoader sl = new ChannelSearchLoader();
            // Passes the row's ProgressBar and this adapter as the listener that receives the
            // reply in onMessagesLoaded.
            sl.startSearch(pageNumber, v, query, viewMode, this, null);
        }
    }

    @Override
    public void onMessagesLoaded(ArrayList<ContactDetails> replies) {
        // A page under 50 marks its last reply as the end so maybeLoadMore stops. An empty page
        // marks the last existing item instead.
        loadingPage = 0;
        // A null reply adds nothing and only clears loadingPage.
        if (replies != null) {
            ArrayList<ContactDetails> tail = replies.isEmpty() ? items : replies;
            // For example, 20 replies mark the twentieth as the end, while a full 50 mark nothing,
            // so the next page can still be requested.
            if (replies.size() < 50 && !tail.isEmpty())
                tail.get(tail.size() - 1).isLastPage = true;

            items.addAll(replies);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the ContactDetails id, not the position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        ContactDetails details = items.get(position);

        // New rows are inflated and their views looked up once, then cached in the tag; recycled
        // rows reuse those views. A recycled row keeps whatever state the previous item left on
        // it.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            parent.getId();
            convertView = inflater.inflate(R.layout.search_item, parent, false);

            holder.name = (TextView) convertView.findViewById(R.id.si_channelName);
            holder.description = (TextView) convertView.findViewById(R.id.si_channelDesc);
            holder.handle = (TextView) convertView.findViewById(R.id.si_channelHndle);
            holder.subscriberCount = (TextView) convertView.findViewById(R.id.si_subscribercount);
            holder.logo = (ImageView) convertView.findViewById(R.id.si_channelLogo);
            holder.subscribedIcon = (IconTextView) convertView.findViewById(R.id.si_issubscribed);
            holder.mvrIcon = (IconTextView) convertView.findViewById(R.id.si_mvricon);
            // The icon views use the FontAwesome font loaded in the constructor so their text
            // shows as icons.
            holder.mvrIcon.setTypeface(iconFont);
            holder.pwdIcon = (IconTextView) convertView.findViewById(R.id.si_pwdicon);
            holder.pwdIcon.setTypeface(iconFont);
            holder.appIcon = (IconTextView) convertView.findViewById(R.id.si_appricon);
            holder.appIcon.setTypeface(iconFont);
            holder.hiddenSubCount = (TextView) convertView.findViewById(R.id.si_hidensubcount);
            holder.hiddenSubCount.setTypeface(iconFont);
            holder.userIcon = (TextView) convertView.findViewById(R.id.si_usericon);
            holder.userIcon.setTypeface(iconFont);
            holder.category = (TextView) convertView.findViewById(R.id.si_channelcat);
            holder.locIcon = (IconTextView) convertView.findViewById(R.id.si_loc_icon);
            holder.locIcon.setTypeface(iconFont);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.si_progressnext);
            holder.channelType = (TextView) convertView.findViewById(R.id.si_channelType);
            holder.logoLayout = (RelativeLayout) convertView.findViewById(R.id.rl_channel_logo);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.si_row);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // A new SpannableString is built on every call, so highlight spans from a recycled row's
        // previous name don't carry over.
        spannable = new SpannableString(details.name);
        if (highlighting) {

            if (!query.isEmpty()) {
                int nextStart = -1;
                // Finds every case-insensitive match, stepping one character past each start so
                // overlapping matches are colored too. Case is compared per character, so the span
                // offsets match the name.
                do {
                    nextStart++;
                    if (details.name.regionMatches(true, nextStart, query, 0, query.length()))
                        spannable.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)), nextStart, nextStart + query.length(), 0);
                } while (nextStart + query.length() < details.name.length());
            }
        }

        holder.name.setText(spannable);

        if (details.isSubscribed == 1)
            holder.subscribedIcon.setVisibility(View.VISIBLE);
        else
            holder.subscribedIcon.setVisibility(View.INVISIBLE);

        // The value "0" selects the full row; any other value selects the compact row in the else
        // branch.
        if (context.getString(R.string.config_gallery_is_list).equals("0")) {
            spannable = new SpannableString(details.handle);
            if (highlighting) {

                if (!query.isEmpty()) {
                    int nextStart = -1;
                    // The handle is highlighted with the same overlapping, case-insensitive search
                    // used for the name.
                    do {
                        nextStart++;
                        if (details.handle.regionMatches(true, nextStart, query, 0, query.length()))
                            spannable.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)), nextStart, nextStart + query.length(), 0);
                    } while (nextStart + query.length() < details.handle.length());
                }
            }

            holder.handle.setText(spannable);

            // The description is parsed as HTML, so its tags render as formatting instead of
            // showing as text.
            holder.description.setText(Html.fromHtml(details.description));
            holder.category.setText(details.category);

            // Display mode 2 hides all three count views; otherwise showSubscriberCount 0 shows
            // subscriberCount and the user icon, and any other value shows hiddenSubCount instead.
            if (listMode != 2) {
                if (details.showSubscriberCount == 0) {
                    holder.subscriberCount.setText(Integer.toString(details.subscriberCount));
                    holder.subscriberCount.setVisibility(View.VISIBLE);
                    holder.hiddenSubCount.setVisibility(View.INVISIBLE);
                    holder.userIcon.setVisibility(View.VISIBLE);

                } else {
                    holder.subscriberCount.setVisibility(View.INVISIBLE);
                    holder.hiddenSubCount.setVisibility(View.VISIBLE);
                    holder.userIcon.setVisibility(View.INVISIBLE);
                }

            } else {
                holder.subscriberCount.setVisibility(View.INVISIBLE);
                holder.hiddenSubCount.setVisibility(View.INVISIBLE);
                holder.userIcon.setVisibility(View.INVISIBLE);
            }

            // The flag icons use GONE, so they take no space when hidden; the count views above
            // use INVISIBLE and keep their space.
            if (details.hasPassword == 1)
                holder.pwdIcon.setVisibility(View.VISIBLE);
            else
                holder.pwdIcon.setVisibility(View.GONE);

            if (details.isMobileVerificationRequired == 1)
                holder.mvrIcon.setVisibility(View.VISIBLE);
            else
                holder.mvrIcon.setVisibility(View.GONE);

            if (details.subscribeApprovalType == 1)
                holder.appIcon.setVisibility(View.VISIBLE);
            else
                holder.appIcon.setVisibility(View.GONE);

            if (details.isLocationRequired == 1)
                holder.locIcon.setVisibility(View.VISIBLE);
            else
                holder.locIcon.setVisibility(View.GONE);

            // A null or empty logoUrl clears the image, so a recycled row doesn't keep the
            // previous item's logo; otherwise Glide loads the URL into the view.
            if (details.logoUrl == null)
                holder.logo.setImageBitmap(null);
            else {
                if (!details.logoUrl.isEmpty())
                    Glide.with(context)
                            .load(details.logoUrl)
                            .into(holder.logo);

                else {
                    holder.logo.setImageBitmap(null);
                }
            }

            // Channel types 4 and 5 both show the type-5 label; 3, 6 and 7 show their own; any
            // other value shows the type-1 label.
            if (details.channelType == 4 || details.channelType == 5)
                holder.channelType.setText(ServerConfig.getTabTextByType(5));
            else if (details.channelType == 3)
                holder.channelType.setText(ServerConfig.getTabTextByType(3));
            else if (details.channelType == 6)
                holder.channelType.setText(ServerConfig.getTabTextByType(6));
            else if (details.channelType == 7)
                holder.channelType.setText(ServerConfig.getTabTextByType(7));
            else
                holder.channelType.setText(ServerConfig.getTabTextByType(1));

            // Paging happens only during a highlighted search with a non-empty query, and only
            // when the last row is drawn.
            if (highlighting && !query.isEmpty())
                if (items.size() - 1 == position)
                    maybeLoadMore(position, holder.progress);

        } else {
            // The compact row hides everything except the name and the subscribed icon. It sets
            // the row height to 150 pixels, centers the content vertically, uses the default
            // typeface for the name and makes the subscribed icon black.
            holder.logo.setVisibility(View.GONE);
            holder.handle.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
            holder.subscriberCount.setVisibility(View.GONE);
            holder.appIcon.setVisibility(View.GONE);
            holder.mvrIcon.setVisibility(View.GONE);
            holder.pwdIcon.setVisibility(View.GONE);
            holder.hiddenSubCount.setVisibility(View.GONE);
            holder.userIcon.setVisibility(View.GONE);
            holder.category.setVisibility(View.GONE);
            holder.locIcon.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.channelType.setVisibility(View.GONE);
            holder.logoLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 150);
            holder.rowLayout.setLayoutParams(params);
            holder.name.setTypeface(Typeface.DEFAULT);
            holder.rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            holder.subscribedIcon.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    /**
     * Holds one inflated row's views so getView doesn't call findViewById each time the row is
     * reused.
     */
    private static class ViewHolder {
        TextView name;
        TextView description;
        TextView handle;
        TextView subscriberCount;
        TextView category;
        TextView locIcon;
        TextView channelType;
        TextView appIcon;
        TextView mvrIcon;
        TextView pwdIcon;
        TextView hiddenSubCount;
        TextView userIcon;
        ImageView logo;
        IconTextView subscribedIcon;
        ProgressBar progress;
        RelativeLayout rowLayout;
        RelativeLayout logoLayout;
    }
}
