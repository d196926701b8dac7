/*
 * Feeds a contact list view: each row shows a contact's name with any filter match colored, an
 * avatar or colored initial, a masked number, a "Member since" line and an online dot, plus a chat
 * button and an optional location button. The list is held by reference and is grown or cleared
 * through appendItems, which rebuilds the letter index used by the SectionIndexer methods.
 * buildSectionIndex must run before those methods are called. The chat button opens a one-to-one
 * chat after checking the session, and the location button opens a map screen for that contact's
 * device.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.activities.PlotLocationActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Contact;
import com.telbeto.veritak.utils.CircleTransform;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer {

    public Context context;
    public Typeface iconTypeface;
    /**
     * Letters that get their own section; a first character not found in this string is grouped
     * under #. Since the string also holds $, N and O, a leading $ keeps its own section.
     */
    final String sectionAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ$NON$";
    private ArrayList<Contact> items;
    /**
     * Maps each section key to the row of the first contact that starts with it; later contacts
     * with the same key do not move it.
     */
    private HashMap<String, Integer> sectionPositions;
    /**
     * Section keys sorted as strings, so # comes before the letters; null until an index build
     * finishes.
     */
    private String[] sectionTitles;
    private boolean showLocationButton;
    /**
     * Text whose matches are colored in each headline; set by appendItems.
     */
    private String filterText = "";
    /**
     * Sent unchanged to the location screen as channelserverid.
     */
    private long channelServerId;

    public ContactListAdapter(Context context, ArrayList<Contact> items, boolean showLocationButton
            , long channelServerId) {
        this.context = context;
        this.items = items;
        this.showLocationButton = showLocationButton;
        this.channelServerId = channelServerId;
        // The icon font is read from the app assets once per adapter and applied to every row's
        // initial badge.
        iconTypeface = Typeface.createFromAsset(context.getAssets(),"fontawesome-webfont.ttf");
        if (items != null) {
            // The index is only built when a list is given; a name that fails to index, such as an
            // empty one, is ignored here and leaves sectionTitles null.
            try {
                buildSectionIndex();
            } catch (Exception ex) {}
        }
    } // end constructor

    /**
     * Opens a one-to-one chat with the contact. Nothing happens for the user's own device, and a
     * user with an unverified mobile only gets a toast.
     */
    private void startChat(Contact contact) {
        if (contact.deviceId.equals(LKApp.instance.session.deviceId)) return;
        if (LKApp.instance.session.isMobileVerified == 0) {
            LKApp.instance.session.showToast(context.getString(R.string.chatmobile), Toast.LENGTH_SHORT);
            return;
        }
        //second check the device id from sqlite
        int status = 0;
        long id = 0;
        // A stored thread for this device supplies its row id and status; with no row both stay 0,
        // so the chat screen gets thread id 0.
        Cursor cursor = new LocalDataStore(context).getOneToOneThread(contact.deviceId);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex("ChatThreadOneToOneStatus"));
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        // The cursor is closed here, before the contact is written to the store, whether or not a
        // row was found.
        cursor.close();

        // Records the contact's name, full number and picture as a chat user before the chat
        // screen opens.
        new LocalDataStore(context).insertChatUser(contact.deviceId, contact.fullName, contact.countryCode + contact.mobileNumber, contact.profileUrl);

        Intent mainIntent = new Intent(context, KastChatActivity.class);
        mainIntent.putExtra("pthreadid", id);
        mainIntent.putExtra("kastid", 0);
        mainIntent.putExtra("title", contact.fullName);
        mainIntent.putExtra("channelid", 0);
        mainIntent.putExtra("onetoonedestdid", contact.deviceId);

        // Only a thread with status 2 shows the full country code and number as subtitle; every
        // other status, including no thread, shows the masked number.
        if (status != 2) {
            mainIntent.putExtra("titlesub", contact.maskedNumber());
        } else {
            mainIntent.putExtra("titlesub", contact.countryCode + contact.mobileNumber);
        }

        mainIntent.putExtra("threadtype", 5);
        context.startActivity(mainIntent);
    }

    /**
     * Starts the location screen for one contact; the adapter's channel id travels with the
     * contact's device id, number parts and name.
     */
    private void openPlotLocation(String deviceid, String countryCode, String number, String name) {
        Intent plotIntent = new Intent(context, PlotLocationActivity.class);
        plotIntent.putExtra("channelserverid", channelServerId);
        plotIntent.putExtra("subdeviceid", deviceid);
        plotIntent.putExtra("ccode", countryCode);
        plotIntent.putExtra("mobno", number);
        plotIntent.putExtra("subscribername", name);
        context.startActivity(plotIntent);
    }

    /**
     * Wraps text so every case-insensitive occurrence of filter is colored blue, overlapping ones
     * included: text Anna with filter n colors offsets 1 and 2, and aaa with aa colors 0 to 2 and
     * 1 to 3. A null or empty filter returns the text unstyled.
     */
    SpannableString highlightMatch(String text, String filter) {
        SpannableString spannableString = new SpannableString(text);
        if (filter == null || filter.isEmpty()) return spannableString;
        int i = -1;
        // Every start position is tried, ignoring case per character, so the offsets line up with
        // text; starting at -1 makes the pre-increment begin at 0.
        while (++i + filter.length() <= text.length()) {
            if (text.regionMatches(true, i, filter, 0, filter.length()))
                spannableString.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)), i, i + filter.length(), 0);
        }
        return spannableString;
    }

    /**
     * Rebuilds the section index from the current items, which need not be sorted. Example: names
     * bob, Al, 9x, Ann give B at 0, A at 1 and # at 2; Ann adds nothing since A is taken, and the
     * sorted titles are #, A, B. Both fields are cleared first, so a thrown exception leaves
     * sectionTitles null.
     */
    void buildSectionIndex() {
        sectionPositions = null;
        sectionTitles = null;
        if (items != null) {
            sectionPositions = new HashMap<String, Integer>();
            final int size = items.size();
            for (int x = 0; x < size; ++x) {
                // Throws on an empty or null name; both callers swallow that exception.
                String index = items.get(x).fullName.substring(0, 1).toUpperCase();
                if (sectionAlphabet.indexOf(index) == -1) {
                    index = "#";
                }
                if (sectionPositions.keySet().contains(index) == false) {
                    sectionPositions.put(index, x);
                }
            }
            final Set<String> keys = sectionPositions.keySet();
            final ArrayList<String> keyList = new ArrayList<String>(keys);
            Collections.sort(keyList);
            sectionTitles = new String[keyList.size()];
            keyList.toArray(sectionTitles);
        }
    }
    //END BUILD SECTION INDEX

    //START APPEND ITEMS
    public void appendItems(ArrayList<Contact> newItems, String filterText) {
        // A null list is replaced and a non-null one grows in place, which changes the same list
        // object passed in earlier; a null newItems clears the list.
        if (this.items == null) {
            this.items = newItems;
        } else if (newItems != null) {
            this.items.addAll(newItems);
        } else {
            this.items = null;
        }

        // The filter is stored even when nothing else changes, but rows only repaint with it on
        // the next refresh.
        this.filterText = filterText;

        // The index is rebuilt and the view refreshed when newItems is non-empty or when clearing
        // with null.
        if (newItems == null || !newItems.isEmpty()) {
            try {
                buildSectionIndex();
            } catch (Exception ex) {}
        }

        if (newItems == null || !newItems.isEmpty()) {
            notifyDataSetChanged();
        }
    }
    //END APPEND ITEMS

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Needs a non-null list and a position below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the first row of the section at that index in sectionTitles; needs a built index
        // and a section in range.
        return sectionPositions.get(sectionTitles[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Example with titles #, A, B starting at rows 2, 1, 0: position 1 sees B at 0 then A at
        // 1, so it returns section 1, A. A position before every start returns 0.
        int section = 0;
        int best = -1;
        for (int x = 0; x < sectionTitles.length; ++x) {
            // Picks the section whose first row is the closest one at or before this position.
            int start = sectionPositions.get(sectionTitles[x]);
            if (start <= position && start > best) {
                best = start;
                section = x;
            }
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        // May be null when no index was built.
        return sectionTitles;
    }

    @Override
    public View getView(final int position, View iv, ViewGroup parent) {

        final ContactViewHolder holder;

        // A new row finds its views once and keeps them in a holder on its tag; a recycled row
        // reuses that holder.
        if (iv == null) {
            holder = new ContactViewHolder();
            LayoutInflater li = LayoutInflater.from(context);
            iv = li.inflate(R.layout.form_cell_layout, parent, false);
            holder.headline = (TextView)iv.findViewById(R.id.HeadLine);
            holder.summaryLine1 = (TextView)iv.findViewById(R.id.summaryTxt1);
            holder.summaryLine2 = (TextView)iv.findViewById(R.id.summaryTxt2);
            holder.sortText = (TextView)iv.findViewById(R.id.sortTxt);
            holder.avatar = (ImageView)iv.findViewById(R.id.img_icn);
            holder.statusIcon = (IconTextView) iv.findViewById(R.id.AL_ICN);
            holder.onlineStatus = iv.findViewById(R.id.onlinestatus);
            holder.startChatButton = (IconButton) iv.findViewById(R.id.start_chat);
            holder.locationButton = (IconButton) iv.findViewById(R.id.show_location);

            holder.statusIcon.setTypeface(iconTypeface);
            iv.findViewById(R.id.onlineFrame).setVisibility(View.VISIBLE);
            iv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_selector));
            iv.setTag(holder);
        } else {
            holder = (ContactViewHolder) iv.getTag();
        }

        //CLEAN THE VIEW
        holder.headline.setText("");
        // Every field is reset because a recycled row still shows the previous contact's values.
        holder.summaryLine1.setText("");
        holder.summaryLine2.setText("");
        holder.sortText.setText("");
        holder.avatar.setImageBitmap(null);
        holder.statusIcon.setText("");
        holder.summaryLine1.setVisibility(View.GONE);
        holder.summaryLine2.setVisibility(View.GONE);
        holder.sortText.setVisibility(View.GONE);
        holder.avatar.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.onlineStatus.setVisibility(View.VISIBLE);
        // The name is drawn with the current filter matches colored.
        holder.headline.setText(highlightMatch(items.get(position).fullName , filterText));

        if (showLocationButton) {
            holder.locationButton.setVisibility(View.VISIBLE);
        } else {
            holder.locationButton.setVisibility(View.GONE);
        }

        // The circle drawable is tinted with the contact's color, and the first letter of the name
        // goes on it.
        Drawable drawable = context.getResources().getDrawable(R.drawable.circle_background);
        drawable.setColorFilter(items.get(position).avatarColor, PorterDuff.Mode.SRC_ATOP);
        holder.statusIcon.setTextColor(Color.WHITE);
        holder.statusIcon.setBackgroundDrawable(drawable);
        if (items.get(position).fullName != null && !items.get(position).fullName.isEmpty()) {
            holder.statusIcon.setText(items.get(position).fullName.substring(0, 1));
        }
        // With a picture URL the initial badge is hidden but keeps its space, and Glide loads a
        // circle-cropped image, showing a gray user icon until it arrives.
        if (items.get(position).profileUrl != null && !items.get(position).profileUrl.isEmpty()) {
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);
            Glide.with(context).load(items.get(position).profileUrl).placeholder(
                    new IconDrawable(context, FontAwesomeIcons.fa_user).colorRes(R.color.gray).actionBarSize()).
                    transform(new BitmapTransformation[]{new CircleTransform(context)}).into(holder.avatar);
        }

        // If masking the number throws, the line stays visible but empty.
        try {
            holder.summaryLine1.setText(items.get(position).maskedNumber());
        } catch (Exception ex) {}
        holder.summaryLine1.setVisibility(View.VISIBLE);
        holder.summaryLine2.setText("Member since " + items.get(position).subscribedOn);
        holder.summaryLine2.setVisibility(View.VISIBLE);
        holder.summaryLine2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        //CHANGE THE ONLINE BACKGROUND COLOR
        switch (items.get(position).onlineStatus) {
            // Status 1 is online, 0 offline and 3 idle; any other value leaves the dot's
            // background unchanged.
            case 1: {
                holder.onlineStatus.setBackgroundResource(R.drawable.dvice_online);
                break;
            }
            case 0: {
                holder.onlineStatus.setBackgroundResource(R.drawable.dvice_offline);
                break;
            }
            case 3: //IDLE
            {
                holder.onlineStatus.setBackgroundResource(R.drawable.dvice_idl);
                break;
            }
            default:
                break;
        }

        // The user's own row gets a red name and no chat button.
        if (items.get(position).deviceId.equals(LKApp.instance.session.deviceId)) {
            holder.headline.setTextColor(context.getResources().getColor(R.color.red));
            holder.startChatButton.setVisibility(View.GONE);
        } else {
            holder.headline.setTextColor(context.getResources().getColor(R.color.black));
            holder.startChatButton.setVisibility(View.VISIBLE);
        }

        // Each bind sets new listeners that read the row only when tapped, so they act on the list
        // as it is at that moment.
        holder.startChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat(items.get(position));
            }
        });

        holder.locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deviceId = items.get(position).deviceId;
                String countryCode = items.get(position).countryCode;
                String mobileNumber = items.get(position).mobileNumber;
                String subscriberName = items.get(position).fullName;
                openPlotLocation(deviceId, countryCode, mobileNumber, subscriberName);
            }
        });

        return iv;
    }

    /**
     * Caches a row's views so getView skips lookups on recycled rows.
     */
    private static class ContactViewHolder {
        TextView headline;
        TextView summaryLine1;
        TextView summaryLine2;
        TextView sortText;
        ImageView avatar;
        IconTextView statusIcon;
        View onlineStatus;
        IconButton startChatButton;
        IconButton locationButton;
    }
}
