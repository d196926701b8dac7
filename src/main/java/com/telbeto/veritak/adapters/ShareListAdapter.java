/*
 * Shows share targets, given as Thread objects, sorted by title ignoring case. Each row has a
 * title, subtitle, type label and icon. The constructor sorts the caller's list in place, using
 * the adapter itself as the Comparator. getView picks the label and icon by thread type. For
 * KastChat, urlPath chooses a placeholder, a cached media file or URL, or a coloured font glyph.
 * Kast and ChannelChat rows load the channel icon from a file cache or fall back to its URL.
 * OnetoOneChat rows show a circular avatar or a user glyph. getItemId also picks its id field by
 * type.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.veritak.R;
import com.telbeto.veritak.models.Thread;
import com.telbeto.veritak.utils.CircleTransform;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShareListAdapter extends BaseAdapter implements Comparator {
    private ArrayList<Thread> items;
    private Context context;

    public ShareListAdapter(Context context, ArrayList<Thread> threads) {
        this.context = context;
        this.items = threads;
        // Sorts the list passed in, not a copy, so the caller sees the new order.
        Collections.sort(this.items, this);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((Thread)lhs, (Thread)rhs);
    }

    /**
     * Maps the case-insensitive result to -1, 0 or 1, e.g. "alpha" against "Beta" gives -1. A null
     * title throws NullPointerException.
     */
    public int compareItems(Thread lhs, Thread rhs) {
        int res = lhs.title.compareToIgnoreCase(rhs.title);
        if(res > 0)
            return 1;
        else if(res < 0)
            return -1;
        else
            return 0;
    }

    /**
     * An empty imageUrl clears the image even if a cached icon file exists. imageUrl must be
     * non-null here.
     */
    void loadIcon(int position, ImageView imageView) {
        if (items.get(position).imageUrl.isEmpty()) {
            imageView.setImageBitmap(null);
        }
        else {
            long id = items.get(position).channelId;
            // For channelId 42 this is <filesDir>/LK/42/icon42.png.
            String fileName = context.getFilesDir().toString() + "/LK/" + id + "/icon" + Long.toString(id) + ".png";

            File cachedFile = new File(fileName);
            // Keying Glide on the file's last-modified time means a rewritten icon file gets a new
            // cache entry instead of the old bitmap.
            if (cachedFile.exists())
                Glide.with(context)
                        .fromFile()
                        .load(cachedFile)
                        .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(cachedFile.lastModified())))
                        .into(imageView);
            else
                loadUrl(items.get(position).imageUrl, imageView);
        }
    }

    /**
     * Skips both the memory cache and the disk cache, so the file is read fresh on every bind; the
     * URL is used only when the file is absent.
     */
    void loadImage(ImageView imageView, String fileName, String url) {
        File cachedFile = new File(fileName);
        if (!cachedFile.exists())
            loadUrl(url, imageView);
        else
            Glide.with(context)
                    .fromFile()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(cachedFile)
                    .into(imageView);
    }

    /**
     * Uses Glide's default caching.
     */
    void loadUrl(String url, ImageView imageView) {
        Glide.with(context).load(url)
                .into(imageView);
    }

    @Override
    public int getCount() { return items == null ? 0 : items.size(); }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        long id = 0;

        if (items != null) {
            // OnetoOneChat and ChannelChat both use threadId; Kast and any other type use
            // serverChannelId.
            switch (items.get(position).type) {
                case Kast:
                    id = items.get(position).serverChannelId;
                    break;
                case KastChat:
                    id = items.get(position).kastId;
                    break;
                case ChannelChat:
                    id = items.get(position).threadId;
                    break;
                case OnetoOneChat:
                    id = items.get(position).threadId;
                    break;
                default:
                    id = items.get(position).serverChannelId;
                    break;
            }
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareViewHolder holder;

        if (convertView == null) {
            holder = new ShareViewHolder();

            convertView = LayoutInflater.from(context)
                                        .inflate(R.layout.share_cell, parent, false);

            holder.logoText = (IconTextView) convertView.findViewById(R.id.logoTxt);
            holder.logoImage = (ImageView) convertView.findViewById(R.id.logoImg);
            holder.titleView = (TextView) convertView.findViewById(R.id.title_txt);
            holder.subTitleView = (TextView) convertView.findViewById(R.id.subTitle);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);

            convertView.setTag(holder);
        }
        else
            holder = (ShareViewHolder) convertView.getTag();

        holder.titleView.setText(items.get(position).title);
        holder.subTitleView.setText(items.get(position).subtitle);

        // Every branch sets the visibility of both logo views, because a recycled row may have had
        // either one showing.
        switch (items.get(position).type) {
            case KastChat:
                // threadType 2 gets the group label and any other value gets the admin label.
                if (items.get(position).threadType == 2)
                    holder.typeView.setText(R.string.title_chattype_group);
                else
                    holder.typeView.setText(R.string.title_chattype_admin);

                int urlPath = items.get(position).urlPath;
                holder.logoImage.setVisibility(View.VISIBLE);
                holder.logoText.setVisibility(View.GONE);
                // Values 0, 1 and 2 show an image; 3, 4, 7, 8 and 9 swap in a font glyph with its
                // own colour.
                switch (urlPath) {
                    case 0:
                        holder.logoImage.setImageResource(R.drawable.nomedia);
                        break;

                    case 1:
                    case 2:
                        // Tries the local mediaPath first and loads imageUrl only when that file
                        // does not exist.
                        loadImage(holder.logoImage, items.get(position).mediaPath, items.get(position).imageUrl);
                        break;

                    case 4:
                        holder.logoImage.setVisibility(View.GONE);
                        holder.logoText.setVisibility(View.VISIBLE);
                        holder.logoText.setText(R.string.media_type_pdf_icn);
                        // parseColor reads this as ARGB, so the glyph colour is fully opaque.
                        holder.logoText.setTextColor(Color.parseColor("#FFCC5E56"));
                        break;

                    case 7: //Document
                        holder.logoImage.setVisibility(View.GONE);
                        holder.logoText.setVisibility(View.VISIBLE);
                        holder.logoText.setText(R.string.media_type_doc_icn);
                        holder.logoText.setTextColor(context.getResources().getColor(R.color.word_file_type));
                        break;

                    case 8: //SpreadSheet
                        holder.logoImage.setVisibility(View.GONE);
                        holder.logoText.setVisibility(View.VISIBLE);
                        holder.logoText.setText(R.string.media_type_excel_icn);
                        holder.logoText.setTextColor(context.getResources().getColor(R.color.excel_file_type));
                        break;

                    case 9: //PowerPoint
                        holder.logoImage.setVisibility(View.GONE);
                        holder.logoText.setVisibility(View.VISIBLE);
                        holder.logoText.setText(R.string.media_type_powerpoint_icn);
                        holder.logoText.setTextColor(context.getResources().getColor(R.color.powerpoint_file_type));
                        break;

                    case 3: //Audio
                        holder.logoImage.setVisibility(View.GONE);
                        holder.logoText.setVisibility(View.VISIBLE);
                        holder.logoText.setText(R.string.media_type_audio_icn);
                        holder.logoText.setTextColor(context.getResources().getColor(R.color.green));
                        break;
                }
                break;

            case Kast:
                holder.typeView.setText("BROADCAST");
                holder.logoImage.setVisibility(View.VISIBLE);
                holder.logoText.setVisibility(View.GONE);
                loadIcon(position, holder.logoImage);
                break;

            case OnetoOneChat:
                holder.typeView.setText(R.string.title_chattype_onetoone);

                // Unlike loadIcon, this branch also allows a null imageUrl.
                if (items.get(position).imageUrl == null || items.get(position).imageUrl.isEmpty()) {
                    holder.logoText.setVisibility(View.VISIBLE);
                    holder.logoText.setText(R.string.user_icn);
                    holder.logoText.setBackgroundResource(R.drawable.circle_chat_photo);
                    // INVISIBLE rather than GONE keeps the image's space in the layout.
                    holder.logoImage.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.logoText.setVisibility(View.GONE);
                    holder.logoImage.setVisibility(View.VISIBLE);
                    // Clearing first keeps a recycled row from showing its previous avatar while
                    // Glide loads.
                    holder.logoImage.setImageBitmap(null);

                    Glide.with(context)
                            .load(items.get(position).imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .transform(new BitmapTransformation[]{new CircleTransform(context)})
                            .into(holder.logoImage);
                }
                break;

            case ChannelChat:
                // channelType 4 gets the group label and any other value gets the admin label.
                if (items.get(position).channelType == 4)
                    holder.typeView.setText(R.string.title_chattype_group);
                else
                    holder.typeView.setText(R.string.title_chattype_admin);

                holder.logoImage.setVisibility(View.VISIBLE);
                holder.logoText.setVisibility(View.GONE);
                loadIcon(position, holder.logoImage);
                break;
        }

        return convertView;

    }

    /**
     * Kept in the row's tag so recycled rows skip the view lookups.
     */
    private static class ShareViewHolder {
        IconTextView logoText;
        ImageView logoImage;
        TextView titleView;
        TextView subTitleView;
        TextView typeView;
    }
}
