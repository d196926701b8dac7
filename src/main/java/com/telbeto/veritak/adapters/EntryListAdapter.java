package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.cache.SearchResultHolder;
import com.telbeto.veritak.models.FormData;
import com.telbeto.veritak.utils.CircleTransform;
import com.telbeto.veritak.utils.MediaManager;
import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Adapter for list of form items
 */

public class EntryListAdapter extends BaseAdapter implements SectionIndexer, Comparator
{
    final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ$NON$";
    public Context context;
    // list of forms
    public ArrayList<FormData> allEntries;
    // font for FontAwesome icons
    public Typeface iconTypeface;
    // fields to be used to search
    public String[] searchFields;
    // if set to true, show each entry's channel name in the side text field
    public boolean showSortValue = false;
    private HashMap<String, Integer> sectionPositions;
    private String[] sectionLabels;
    private int iconShape = 0;  // 0 square, 1 circle
    private String searchText = "";   // used to highlight appearances of this value
    private String sortKey = null;  // name of value used to index/sort by

    public EntryListAdapter(Context context, ArrayList<FormData> entries, int iconShape)
    {
        this.context = context;
        allEntries = entries;
        // Filtering runs before iconShape and the typeface are set; it only fills the shared item
        // list and notifies, so this order is harmless.
        filterEntries(searchText);
        this.iconShape = iconShape;
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        // The section index is built from SearchResultHolder.items, which filterEntries has just
        // filled from these entries.
        if (entries!=null)
            try
            {
                buildSectionIndex();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }  // end adapter constructor

    // highlight appearances of searchText string in a string, ignoring case
    private SpannableString highlightMatches(String input, final String searchText)
    {
        SpannableString sb = new SpannableString(input);
        if (searchText==null || searchText.isEmpty())
            return sb;
        // Flags of 0 are used for each span; every match gets its own ForegroundColorSpan because
        // a span object can be attached only once.
        int flags = 0;
        int startIndex = -1;
        do
        {
            // check for a match at the next starting point, ignoring case per character
            startIndex++;
            if (input.regionMatches(true,startIndex,searchText,0,searchText.length()))
                // found a match
                sb.setSpan(new ForegroundColorSpan(
                        Color.rgb(0x32, 0x90, 0xc8)),
                        startIndex,   // start
                        startIndex+searchText.length(),   // end
                        flags);
        }
        while (startIndex+searchText.length()<input.length());
        return sb;
    }  // end highlightMatches

    // get distance in km between 2 points on the planet
    private String formatDistance(LatLng userLl,LatLng entryLatLng)
    {
        float[] results=new float[3];   // Distance is in metres
        Location.distanceBetween(userLl.latitude,userLl.longitude,entryLatLng.latitude,entryLatLng.longitude,results);
        // Metres are converted to kilometres with two decimals, e.g. 12345 m becomes "12.35" (the
        // decimal separator follows the default locale).
        return String.format("%.2f",results[0]/1000.0f);
    }  // end formatDistance

    // split entry items into sections using first letter of text using the field to sort entries by
    private void buildSectionIndex()
    {
        sectionPositions=null;
        sectionLabels=null;
        if (SearchResultHolder.items==null)
            return;
        sectionPositions=new HashMap<>();
        FormData tmpEntry;
        String tmpStr="";
        for (int i=0,L=SearchResultHolder.items.size(); i<L; i++)
        {
            tmpEntry=SearchResultHolder.items.get(i);
            // Each entry's title must be non-empty: substring(0,1) on an empty title
            // throws, and the caller catches that and leaves the section index null.
            tmpStr=tmpEntry.title.substring(0,1);  // use entry title
            if (sortKey!=null && !sortKey.equals("EntryTitle"))  // is a field name
            {  // get first letter of the value of the field used to sort by
                if (tmpEntry.fieldLabels.containsKey(sortKey))
                {
                    if (!tmpEntry.fieldLabels.get(sortKey).isEmpty())
                        tmpStr=tmpEntry.fieldLabels.get(sortKey).substring(0,1);
                }
                else
                   tmpStr = "$NON$";
            }
            String tmpKey=tmpStr.toUpperCase();
            // contains() tests substrings of the alphabet string, so any single letter A-Z passes
            // and anything else, such as a digit or accented letter, falls into the "#" bucket.
            if (!alphabet.contains(tmpKey))
                tmpKey="#"; // e.g ñ
            // Only the first index seen for a key is stored, so sections point at the first entry
            // of each letter; this matches the list order only when items are already sorted by
            // the same key.
            if (!sectionPositions.keySet().contains(tmpKey))
            {
                sectionPositions.put(tmpKey, i);
            }
        }  // end for
        // sort the section labels
        Set<String> tmpSet=sectionPositions.keySet();
        ArrayList<String> tmpList=new ArrayList<>(tmpSet);
        // Natural string order puts "#" and "$NON$" before the letters, since both characters sort
        // below 'A'.
        Collections.sort(tmpList);
        sectionLabels=new String[tmpList.size()];
        tmpList.toArray(sectionLabels);
    }  // end buildSectionIndex

    // function used by comparator to compare entries
    public int compareEntries(FormData entry1,FormData entry2)
    {
        // With no sort key every pair compares equal, so a stable sort keeps the current order.
        if (sortKey==null)
            return 0;
        // get values of the 2 entries
        String value1="";
        String value2="";
        // sort by edit date if selected
        if (sortKey.equals("LastUpdated"))
        {
            // switched for ordering descending
            value1 = entry2.kastUpdatedOn;
            value2 = entry1.kastUpdatedOn;
        }
        else
        if (sortKey.equals("GetNearby"))
        {
            // sort based on nearest points

            float distanceEntry1[]=new float[3];
            float distanceEntry2[]=new float[3];
            // The user position is read on every comparison, so it must be available whenever
            // sorting by distance.
            LatLng userLl=LKApp.instance.syncManager.getLatLng();
            if(entry1.latitude!=null&&entry1.longitude!=null&&!entry1.latitude.isEmpty()
                    &&!entry1.longitude.isEmpty())
            {  // entry has location set
                // get distance between point
                Location.distanceBetween(userLl.latitude,userLl.longitude,Double.parseDouble(entry1.latitude),Double.parseDouble(entry1.longitude),distanceEntry1);
            }
            else  // set to very high value so it will be last
                distanceEntry1[0]=9999999.0f; // 9, 999 KM
            if(entry2.latitude!=null&&entry2.longitude!=null&&!entry2.latitude.isEmpty()
                    &&!entry2.longitude.isEmpty())
            {  // entry has location set
                // get distance between point
                Location.distanceBetween(userLl.latitude,userLl.longitude,Double.parseDouble(entry2.latitude),Double.parseDouble(entry2.longitude),distanceEntry2);
            }
            else  // set to very high value so it will be last
                distanceEntry2[0]=9999999.0f; // 9, 999 KM
            // distanceBetween writes metres into index 0; comparing floats with explicit branches
            // avoids the overflow risk of subtracting.
            return distanceEntry1[0]>distanceEntry2[0]?1:(distanceEntry1[0]<distanceEntry2[0]?-1:0);
        }
        else
        if (sortKey.equals("EntryTitle"))
        {
            value1 = entry1.title;
            value2 = entry2.title;
        }
        else
        {  // is a field name
            // Missing or empty values become a run of 'z', pushing them after most real values;
            // both use the same fallback, so two entries both lacking the field compare as
            // equal.
            value1 = entry1.fieldLabels.containsKey(sortKey) && !entry1.fieldLabels.get(sortKey).isEmpty()? entry1.fieldLabels.get(sortKey) : "zzzzzzz";
            value2 = entry2.fieldLabels.containsKey(sortKey) && !entry2.fieldLabels.get(sortKey).isEmpty()? entry2.fieldLabels.get(sortKey) : "zzzzzzz";
        }
        // compareToIgnoreCase is reduced to -1, 0 or 1; for example "apple" against "Banana" gives
        // -1.
        return value1.compareToIgnoreCase(value2)>0? 1 : (value1.compareToIgnoreCase(value2)<0? -1 : 0);
    }  // end compareEntries

    // returns ids of items separated by ,
    public String joinEntryIds()
    {
        String tmpStr="";
        if ( SearchResultHolder.items==null || SearchResultHolder.items.isEmpty())
            return tmpStr;

        Iterator<FormData> iterator = SearchResultHolder.items.iterator();
        while (iterator.hasNext())
        {
            // Each id is prefixed with a comma and the first comma is removed afterwards; for ids
            // 4, 7 and 9 this gives "4,7,9".
            tmpStr += "," + iterator.next().kastId;
        }
        tmpStr = tmpStr.replaceFirst(",","");
        return tmpStr;
    }  // end joinEntryIds

    public void setSortField(String field)
    {
        sortKey = field;
        // Nothing is re-sorted or re-indexed until a list of entries has been set.
        if (allEntries!=null)
        {
            if (field==null)
            {  // nothing to sort by
                // A null key restores the unfiltered, unsorted full list, dropping any current
                // search filter.
                SearchResultHolder.items = null;
                SearchResultHolder.items = new ArrayList<>();
                SearchResultHolder.items.addAll(allEntries);
            }
            else
            if (SearchResultHolder.items!=null && !SearchResultHolder.items.isEmpty())
            {
                try
                {
                    // sort according to field
                    Collections.sort(SearchResultHolder.items, this);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // The index is rebuilt after sorting so section start positions match the new
                // order.
                buildSectionIndex();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }  // end allEntries
    }  // end setSortField


    public void updateEntries( ArrayList<FormData> entries,String newSearchText,boolean sortWithLatestValue)
    {
        allEntries=entries;
        // Filtering replaces SearchResultHolder.items; searchText is then stored again for
        // highlighting in getView.
        filterEntries(newSearchText);
        searchText=newSearchText;
        if (allEntries!=null && !allEntries.isEmpty())
            try
            {
                if (sortWithLatestValue)
                    Collections.sort(SearchResultHolder.items, this);  // sort according to field
                buildSectionIndex();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        if (allEntries!=null && !allEntries.isEmpty())
        {
            notifyDataSetChanged();
        }
        else
        if (allEntries!=null)
        {
            SearchResultHolder.items = new ArrayList<>();
            notifyDataSetChanged();
        }
    }  // end updateEntries

    public void setFilterFields(String[] fields)
    {
        searchFields=fields;
    }  // end setFilterFields

    public void filterEntries(String newSearchText)
    {
        searchText=newSearchText;
        // With a null or empty entry list, the shared item list is left as it was.
        if (allEntries!=null && !allEntries.isEmpty())
        {
            if (newSearchText!=null && !newSearchText.isEmpty())
            {  // there is text to filter entries by
                SearchResultHolder.items = null;
                SearchResultHolder.items = new ArrayList<>();
                for (int i=0,l=allEntries.size();i<l;i++)
                {
                    FormData entry=allEntries.get(i);
                    boolean addIt=false;
                    // check if entry title contains search text
                    if (entry.title.toLowerCase().contains(newSearchText.toLowerCase()))
                        addIt=true;
                    else
                        // check if any of the searchFields values contain search text
                        for (String fName : searchFields)
                        {
                            // Entries whose field maps lack every search field match only by
                            // title; searchFields must be non-null here whenever there is search
                            // text, since the loop iterates it directly.
                            if (entry.fieldValues.containsKey(fName) && entry.fieldValues.get(fName).toLowerCase().contains(newSearchText.toLowerCase()))
                            {
                                addIt=true;
                                break;
                            }
                        }
                    if (addIt)
                        SearchResultHolder.items.add(entry);
                }
                notifyDataSetChanged();
            }
            else
            {
                SearchResultHolder.items = null;
                SearchResultHolder.items = new ArrayList<>();
                SearchResultHolder.items.addAll(allEntries);
                notifyDataSetChanged();
            }
        }  // end allEntries!=null

    }  // end filterEntries

    @Override
    public int compare(Object obj1, Object obj2)
    {  // compare function required by comparator
        return compareEntries((FormData) obj1,(FormData)obj2);
    }  // end compare

    @Override
    public int getCount()
    {
        // A null shared list reports zero rows; the other accessors assume the list is non-null.
        return SearchResultHolder.items==null?0: SearchResultHolder.items.size();
    }    // end getCount

    @Override
    public Object getItem(int i)
    {
        return SearchResultHolder.items.get(i);
    }    // end getItem

    @Override
    public long getItemId(int i)
    {
        // The row id is the entry's update time, so two entries updated in the same millisecond
        // share an id.
        return SearchResultHolder.items.get(i).updatedMillis;
    }    // end getItemId


    @Override
    public int getPositionForSection(int i)
    {
        // This requires a built index; it fails when buildSectionIndex exited early or threw.
        return sectionPositions.get(sectionLabels[i]);
    } // end getPositionForSection

    @Override
    public int getSectionForPosition(int i)
    {
        int section=0;
        int best=-1;
        for (int index=0;index<sectionLabels.length;index++)
        {
            int pos=sectionPositions.get(sectionLabels[index]);
            if (pos<=i && pos>best)
            {
                best=pos;
                section=index;
            }
        }
        return section;
    }  // end getSectionForPosition

    @Override
    public Object[] getSections()
    {
        return sectionLabels;
    }  // end getSections

    private static class ViewHolder
    {
        TextView title;
        TextView summary1;
        TextView summary2;
        TextView sortText;
        ImageView image;
        IconTextView icon;
        IconTextView readStatus;
    }  // end ViewHolder class

    @Override
    public View getView(int i, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView==null)
        {
            holder = new ViewHolder();
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.form_cell_layout, parent, false);

            //UI
            holder.title = (TextView) convertView.findViewById(R.id.HeadLine);
            holder.summary1 = (TextView) convertView.findViewById(R.id.summaryTxt1);
            holder.summary2 = (TextView) convertView.findViewById(R.id.summaryTxt2);
            holder.sortText = (TextView) convertView.findViewById(R.id.sortTxt);
            holder.image = (ImageView) convertView.findViewById(R.id.img_icn);
            holder.readStatus = (IconTextView) convertView.findViewById(R.id.read_status);
            holder.icon = (IconTextView) convertView.findViewById(R.id.AL_ICN);
            holder.icon.setTypeface(iconTypeface);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        // Recycled rows keep state from their previous entry, so every view is cleared and reset
        // before it is filled.
        holder.title.setText("");
        holder.summary1.setText("");
        holder.summary2.setText("");
        holder.sortText.setText("");
        Glide.clear(holder.image);
        holder.image.setImageBitmap(null);
        holder.image.clearColorFilter();
        holder.icon.setText("");

        holder.summary1.setVisibility(View.GONE);
        holder.summary2.setVisibility(View.GONE);
        holder.sortText.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.title.setText(highlightMatches(SearchResultHolder.items.get(i).title,searchText));

        // The read marker is shown only when isRead is 0.
        if (SearchResultHolder.items.get(i).isRead == 0) // show the read status marker only for 0
            holder.readStatus.setVisibility(View.VISIBLE);
        else
            holder.readStatus.setVisibility(View.GONE);

        // icon color according to form property
        Drawable tmpDrawable;
        if (iconShape==1)
            tmpDrawable=context.getResources().getDrawable(R.drawable.circle_background);  // circular icon
        else
            tmpDrawable=context.getResources().getDrawable(R.drawable.square_background); // square icon
        // SRC_ATOP tints the shape with the entry's color while keeping the shape's alpha outline.
        tmpDrawable.setColorFilter(SearchResultHolder.items.get(i).color, PorterDuff.Mode.SRC_ATOP);
        holder.icon.setTextColor(Color.WHITE);
        holder.icon.setBackgroundDrawable(tmpDrawable);
        // The icon shows the title's first character, so the title must not be empty here.
        holder.icon.setText(SearchResultHolder.items.get(i).title.substring(0, 1));

        MediaManager mediaManager = new MediaManager(context);
        // show multimedia file types
        switch (SearchResultHolder.items.get(i).urlPath) // media type of the entry
        {
            case 1: // image
                if (!SearchResultHolder.items.get(i).url.isEmpty())
                {
                    // Only when urlType is 2 can the preview be a stored file or a remote "pv"
                    // image; otherwise a locally stored icon named from channelId is shown,
                    // lightened with grey.
                    if (SearchResultHolder.items.get(i).urlType == 2)
                    {
                        holder.icon.setVisibility(View.INVISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())   // load from internal storage
                            mediaManager.loadImage(holder.image, Long.toString(SearchResultHolder.items.get(i).channelId), SearchResultHolder.items.get(i).mediaPath,iconShape==1);
                        else
                        if (!SearchResultHolder.items.get(i).url.isEmpty() && LKApp.instance.session.canLoadImages())
                            // load remote preview image
                            if (iconShape==1)  // circular icon
                                Glide.with(context)
                                        .load(SearchResultHolder.items.get(i).url+"pv")
                                        .transform(new BitmapTransformation[] { new CircleTransform(context) })
                                        .into(holder.image);
                            else  // square icon
                                Glide.with(context)
                                        .load(SearchResultHolder.items.get(i).url+"pv")
                                        .into(holder.image);
                    } // end options for image
                    else
                    {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.icon.setVisibility(View.INVISIBLE);
                        mediaManager.loadImage(holder.image, Long.toString(SearchResultHolder.items.get(i).channelId),
                                ("icon"+Long.toString(SearchResultHolder.items.get(i).channelId)+(".png")),iconShape==1);
                        holder.image.setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);

                    }
                }
                break;
            case 2:  // Video
                if (!SearchResultHolder.items.get(i).url.isEmpty())
                    if (SearchResultHolder.items.get(i).urlType == 2)
                    {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.icon.setVisibility(View.INVISIBLE);
                        if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())
                            holder.icon.setTextColor(Color.parseColor("#FF99CC00"));   // green
                        else
                            holder.icon.setTextColor(Color.WHITE);   // white

                        // load from internal storage
                        boolean imageSet = mediaManager.loadImage(holder.image, Long.toString(SearchResultHolder.items.get(i).channelId), Long.toString(SearchResultHolder.items.get(i).kastId)+("pv.png"));
                        // The remote preview is fetched only if no stored preview was found.
                        if (!SearchResultHolder.items.get(i).url.isEmpty() && !imageSet && LKApp.instance.session.canLoadImages())
                        {
                            // load remote preview image
                            Glide.with(context)
                                    .load(SearchResultHolder.items.get(i).url + "pv")
                                    .into(holder.image);
                        }

                    }
                break;
            case 3:  // Audio
                holder.image.setImageBitmap(null);
                holder.icon.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setText("{fa-headphones}");
                if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())
                    holder.icon.setTextColor(Color.parseColor("#FF99CC00"));   // green
                else
                    holder.icon.setTextColor(Color.WHITE);   // white
                break;
            case 4:  // PDF
                holder.image.setImageBitmap(null);
                holder.icon.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setText(R.string.media_type_pdf_icn);
                if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())
                    holder.icon.setTextColor(Color.parseColor("#FFCC5E56"));   // red
                else
                    holder.icon.setTextColor(Color.GRAY);
                break;
            case 5:  // Youtube
                if (SearchResultHolder.items.get(i).urlType==1)
                {
                    holder.image.setImageBitmap(null);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.VISIBLE);
                    holder.icon.setText(R.string.youtube_icon);
                }
                break;
            case 7:  // MsWord
                holder.image.setImageBitmap(null);
                holder.icon.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setText(R.string.media_type_doc_icn);
                if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())
                    holder.icon.setTextColor(context.getResources().getColor(R.color.word_file_type));
                else
                    holder.icon.setTextColor(Color.GRAY);
                break;
            case 8:  // MS Excel
                holder.image.setImageBitmap(null);
                holder.icon.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setText(R.string.media_type_excel_icn);
                if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())
                    holder.icon.setTextColor(context.getResources().getColor(R.color.excel_file_type));
                else
                    holder.icon.setTextColor(Color.GRAY);
                break;
            case 9:  // MS PowePoint
                holder.image.setImageBitmap(null);
                holder.icon.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setText(R.string.media_type_powerpoint_icn);
                if (!SearchResultHolder.items.get(i).mediaPath.isEmpty())
                    holder.icon.setTextColor(context.getResources().getColor(R.color.powerpoint_file_type));
                else
                    holder.icon.setTextColor(Color.GRAY);
                break;

        }  // end switch

        int j=0;
        // show values of fields in each available holder starting
        if (searchFields!=null && searchFields.length>0)
        {
            // summary1 takes the first search field that the entry has a value for.
            for (; j < searchFields.length; j++)
            {
                if (SearchResultHolder.items.get(i).fieldValues.containsKey(searchFields[j]))
                {
                    holder.summary1.setVisibility(View.VISIBLE);
                    holder.summary1.setText(highlightMatches(SearchResultHolder.items.get(i).fieldValues.get(searchFields[j]),searchText));
                    holder.summary1.setTypeface(null, Typeface.NORMAL);
                    break;
                }
            }
            // The index is advanced past the field shown in summary1, so it is not shown again.
            j++;  // move to next field value
            for (; j < searchFields.length; j++)
            {
                if (searchFields.length>=2 && SearchResultHolder.items.get(i).fieldValues.containsKey(searchFields[j]))
                {
                    holder.summary2.setVisibility(View.VISIBLE);
                    holder.summary2.setText(highlightMatches(SearchResultHolder.items.get(i).fieldValues.get(searchFields[j]),searchText));
                    holder.summary2.setTypeface(null, Typeface.NORMAL);
                    // Together with the loop increment this skips one field; summary2 is
                    // overwritten by each later match, so it shows the last one found.
                    j++;  // skip the following field
                }
            }

        }
        // make the text bold of the sorting value if it belongs to text fields shown
        if (sortKey!=null && !sortKey.isEmpty())  // is sorting by something
        {  // sort show differently on textfields
            // The sort value is made bold only when it is the first or second search field;
            // otherwise it is shown in the side text.
            if (searchFields!=null && searchFields.length>0 && sortKey.equals(searchFields[0]))
                holder.summary1.setTypeface(null, Typeface.BOLD);
            else
            if (searchFields!=null && searchFields.length>=2 && sortKey.equals(searchFields[1]))
                 holder.summary2.setTypeface(null, Typeface.BOLD);
            else
            if (SearchResultHolder.items.get(i).fieldLabels.containsKey(sortKey))
            {  // is a field name, show it the side text field
                holder.sortText.setVisibility(View.VISIBLE);
                holder.sortText.setText(highlightMatches(SearchResultHolder.items.get(i).fieldLabels.get(sortKey),searchText));
            }
            else
            if (sortKey.equals("LastUpdated"))
            {  // sort by date
                holder.sortText.setVisibility(View.VISIBLE);
                holder.sortText.setText(LKApp.instance.session.formatDateTime(SearchResultHolder.items.get(i).kastUpdatedOn));
            }
            else
            if (sortKey.equals("GetNearby"))
            {  // set location distance from user

                String latitude=SearchResultHolder.items.get(i).latitude;
                String longitude=SearchResultHolder.items.get(i).longitude;
                if (latitude==null||longitude==null||latitude.isEmpty()||longitude.isEmpty())
                {
                    holder.sortText.setVisibility(View.VISIBLE);
                    holder.sortText.setText("Location Not Available");
                }
                else
                {
                    holder.sortText.setVisibility(View.VISIBLE);
                    LatLng entryLatLng=new LatLng(Double.parseDouble(latitude),
                            Double.parseDouble(longitude));
                    LatLng userLl=LKApp.instance.syncManager.getLatLng();
                    String distanceStr=formatDistance(userLl,entryLatLng);
                    // Coordinate strings must parse as doubles and the user position must be
                    // available, or this throws while drawing the row.
                    holder.sortText.setText(distanceStr+" KM AWAY");
                }
            }
        }
        // if showSortValue is set, show the entry's channel name in the side text field
        if (showSortValue)
        {
            // When showSortValue is set, the side text is overwritten by the channel name,
            // replacing any sort value set above.
            holder.sortText.setVisibility(View.VISIBLE);
            holder.sortText.setTypeface(null, Typeface.ITALIC);
            holder.sortText.setText(SearchResultHolder.items.get(i).channelName);
        }

        return  convertView;
    }   // end getView

}
