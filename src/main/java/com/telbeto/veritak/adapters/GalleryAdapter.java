/*
 * Backs a list that shows either forms or kasts, chosen by formMode. getCount, getItem and
 * getItemId read the matching list, and getView sends each row to bindFormView or bindKastView.
 * Both binders inflate the same form_gallery_list_item layout and keep the looked-up child views
 * in an ItemHolder stored as the row's tag, so a recycled row skips the lookups. Each bind first
 * sets the visibility of the parts it may show, then fills in text and media. Kast media comes
 * from local files through MediaManager or from remote previews through Glide, and the remote
 * fetch waits on the session's canLoadImages.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.models.Kast2;
import com.telbeto.veritak.utils.MediaManager;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

    Context context;
    ArrayList<FormFile> forms;
    ArrayList<Kast2> kastItems;
    MediaManager imageLoader;
    /**
     * Selects both the list and the binder. It is assigned only here and in the constructor.
     */
    boolean formMode = false;
    /**
     * A value of 0 makes bindFormView show the channel heading on the first row; any other value
     * hides the heading on that row.
     */
    private long channelId = 0l;

    /**
     * Holds the child views of one inflated row. bindFormView looks up only the first six of them,
     * so kastMedia, kastMediaIcon and mediaTypeIcon stay null in holders it creates.
     */
    private static class ItemHolder {
        TextView formNameTitle;
        TextView kastChannelName;
        TextView kastCreatedOn;
        ImageView kastMedia;
        IconTextView kastMediaIcon;
        IconTextView mediaTypeIcon;
        RelativeLayout mediaLayout;
        TextView formChannelName;
        IconTextView formIcon;
    }

    public GalleryAdapter(Context context, boolean formMode, ArrayList<FormFile> forms, ArrayList<Kast2> kastItems, long channelId) {
        this.context = context;
        this.forms = forms;
        this.kastItems = kastItems;
        this.formMode = formMode;
        // One MediaManager per adapter. bindKastView uses it to load local images keyed by the
        // channel id string and a file name, and its boolean result says whether a file was
        // loaded.
        imageLoader = new MediaManager(context);
        this.channelId = channelId;
    }

    @Override
    public int getCount() {
        // Counts only the list chosen by formMode. A null or empty list gives 0 even when the
        // other list has items.
        int retVal = 0;
        if (formMode) {
            if (forms != null && !forms.isEmpty()) {
                retVal = forms.size();
            }
        } else {
            if (kastItems != null && !kastItems.isEmpty()) {
                retVal = kastItems.size();
            }
        }
        return retVal;
    }

    @Override
    public Object getItem(int i) {
        // isEmpty is BaseAdapter's check of getCount() == 0, so a null list returns null here
        // instead of throwing. An index out of range still throws.
        return isEmpty() ? null : formMode ? forms.get(i) : kastItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Form rows use formId as their id and kast rows use kastId.
        return isEmpty() ? 0 : formMode ? forms.get(i).formId : kastItems.get(i).kastId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return formMode ? bindFormView(i, view, viewGroup) : bindKastView(i, view, viewGroup);
    }

    private View bindFormView(int i, View view, ViewGroup viewGroup) {
        ItemHolder holder;

        // The form is read before the view is prepared, so i must lie within forms.
        FormFile f = forms.get(i);
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.form_gallery_list_item, viewGroup, false);
            holder = new ItemHolder();
            holder.formChannelName = (TextView) rowView.findViewById(R.id.form_channel_name);
            holder.formNameTitle = (TextView) rowView.findViewById(R.id.form_name_kast_title);
            holder.kastChannelName = (TextView) rowView.findViewById(R.id.kast_channel_name);
            holder.kastCreatedOn = (TextView) rowView.findViewById(R.id.kast_created_on);
            holder.mediaLayout = (RelativeLayout) rowView.findViewById(R.id.media_layout);
            holder.formIcon = (IconTextView) rowView.findViewById(R.id.form_icon);
            rowView.setTag(holder);
        } else {
            holder = (ItemHolder) rowView.getTag();
        }
        // Form rows hide the media area and the kast date and channel, and show the form icon in
        // their place.
        holder.mediaLayout.setVisibility(View.GONE);
        holder.formIcon.setVisibility(View.VISIBLE);
        holder.kastCreatedOn.setVisibility(View.GONE);
        holder.kastChannelName.setVisibility(View.GONE);

        // The heading text comes from the form's source field and the title from its thumbnail
        // field.
        holder.formChannelName.setText(f.source);
        holder.formNameTitle.setText(f.thumbnail);
        // The heading acts as a group header over runs of equal versions. On row 0 it depends only
        // on channelId. Example: versions 3, 3, 5 with channelId 0 show it on rows 0 and 2; with
        // channelId 7 they show it only on row 2.
        if (i == 0) {
            if (channelId == 0) {
                holder.formChannelName.setVisibility(View.VISIBLE);
            } else {
                holder.formChannelName.setVisibility(View.GONE);
            }
        } else {
            // Each row compares only with the row just above it, so forms with equal versions must
            // sit next to each other to share one heading.
            if (f.version != forms.get(i - 1).version) {
                holder.formChannelName.setVisibility(View.VISIBLE);
            } else {
                holder.formChannelName.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    private View bindKastView(int i, View view, ViewGroup viewGroup) {
        ItemHolder holder;

        // The kast for this row is read first. The holder created below looks up all nine child
        // views, and the media branches need those extra three.
        Kast2 k = kastItems.get(i);
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.form_gallery_list_item, viewGroup, false);
            holder = new ItemHolder();
            holder.formChannelName = (TextView) rowView.findViewById(R.id.form_channel_name);
            holder.formNameTitle = (TextView) rowView.findViewById(R.id.form_name_kast_title);
            holder.kastChannelName = (TextView) rowView.findViewById(R.id.kast_channel_name);
            holder.kastCreatedOn = (TextView) rowView.findViewById(R.id.kast_created_on);
            holder.mediaLayout = (RelativeLayout) rowView.findViewById(R.id.media_layout);
            holder.formIcon = (IconTextView) rowView.findViewById(R.id.form_icon);
            holder.kastMedia = (ImageView) rowView.findViewById(R.id.kast_media);
            holder.kastMediaIcon = (IconTextView) rowView.findViewById(R.id.kast_media_icon);
            holder.mediaTypeIcon = (IconTextView) rowView.findViewById(R.id.media_type_icon);
            rowView.setTag(holder);
        } else {
            holder = (ItemHolder) rowView.getTag();
        }
        // Kast rows flip the form layout: the media area, channel name and date are shown, and the
        // form icon and form heading are hidden.
        holder.mediaLayout.setVisibility(View.VISIBLE);
        holder.formIcon.setVisibility(View.GONE);
        holder.formChannelName.setVisibility(View.GONE);
        holder.kastChannelName.setVisibility(View.VISIBLE);
        holder.kastCreatedOn.setVisibility(View.VISIBLE);

        holder.formNameTitle.setText(k.title);
        boolean fileExists;
        holder.kastChannelName.setText(k.channelName);
        // The creation time is formatted through the app-wide session, so LKApp.instance and its
        // session must exist before rows are bound.
        holder.kastCreatedOn.setText(LKApp.instance.session.formatDateTime(k.createdOn));
        // Clearing the drawable and the colour filter and hiding all three media views gives every
        // urlPath case the same start. Cases that set nothing leave the row with no media shown.
        holder.kastMedia.setImageDrawable(null);
        holder.kastMedia.clearColorFilter();
        holder.kastMedia.setVisibility(View.GONE);
        holder.kastMediaIcon.setVisibility(View.GONE);
        holder.mediaTypeIcon.setVisibility(View.GONE);
        // choose thumbnail or icon by media type
        switch (k.urlPath) {
            // urlPath picks the kind of media. urlType further splits cases 1, 2 and 5.
            case 1:
                holder.mediaTypeIcon.setVisibility(View.GONE);
                // With urlType 2 the local file named by mediaPath is loaded; otherwise the
                // channel's icon is shown lightened in grey.
                if (k.urlType == 2) {
                    holder.kastMedia.setVisibility(View.VISIBLE);
                    holder.kastMediaIcon.setVisibility(View.GONE);
                    // An empty mediaPath skips the load and counts as no file.
                    fileExists = (!k.mediaPath.isEmpty() ? imageLoader.loadImage(holder.kastMedia, Long.toString(k.channelId), k.mediaPath) : false);
                    // When awsConfigured is set and no local file loaded, a url outside the
                    // configured bucket shows the invalid-image icon instead.
                    if (ServerConfig.awsConfigured) {
                        // only previews hosted in the configured S3 bucket are loaded
                        if (!k.url.isEmpty() && k.url.contains(ServerConfig.awsBucketName + ".s3.amazonaws.com") && fileExists) {
                            if (LKApp.instance.session.canLoadImages()) {
                                // The remote preview is the url with "pv" appended, and is
                                // fetched only when canLoadImages allows.
                                Glide.with(context).load(k.url + "pv").into(holder.kastMedia);
                            }
                        } else if (!fileExists) {
                            // This branch also runs when the url is empty or lies inside the
                            // bucket, so any failed local load shows the invalid-image icon. A
                            // local file that did load, paired with a url outside the bucket,
                            // keeps that local image.
                            holder.kastMedia.setVisibility(View.GONE);
                            holder.kastMediaIcon.setVisibility(View.VISIBLE);
                            holder.kastMediaIcon.setText(R.string.invalid_image_icon);
                        }
                    } else {
                        // Without AWS configuration any non-empty url is accepted. A failed local
                        // load does not switch to the invalid-image icon.
                        if (!k.url.isEmpty() && fileExists) {
                            if (LKApp.instance.session.canLoadImages()) {
                                Glide.with(context).load(k.url + "pv").into(holder.kastMedia);
                            }
                        }
                    }
                } else {
                    holder.kastMedia.setVisibility(View.VISIBLE);
                    holder.kastMediaIcon.setVisibility(View.GONE);
                    // The icon file name is built from channelId, e.g. channel 42 gives "icon42.png"
                    // under folder "42".
                    imageLoader.loadImage(holder.kastMedia, Long.toString(k.channelId), "icon" + Long.toString(k.channelId) + ".png");
                    // The colour filter is set here and cleared at the start of each bind, so a
                    // recycled row does not keep it.
                    holder.kastMedia.setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);
                }
                break;
            case 2:
                // Video shows a type badge, coloured when a mediaPath is present and grey when it
                // is empty; other urlType values leave the views hidden as reset above.
                if (k.urlType == 2) {
                    holder.kastMediaIcon.setVisibility(View.GONE);
                    holder.kastMedia.setVisibility(View.VISIBLE);
                    holder.mediaTypeIcon.setVisibility(View.VISIBLE);
                    holder.mediaTypeIcon.setText(context.getString(R.string.media_type_video_icn));
                    if (!k.mediaPath.isEmpty()) {
                        holder.mediaTypeIcon.setTextColor(Color.parseColor("#FF99CC00"));
                    } else {
                        holder.mediaTypeIcon.setTextColor(Color.GRAY);
                    }
                    // The local preview file name joins kastId and "pv.png"; for example, kast 15
                    // in channel 42 loads "15pv.png" keyed by "42". The remote preview is fetched
                    // only when the url is non-empty, this local load succeeded and canLoadImages
                    // allows it.
                    fileExists = imageLoader.loadImage(holder.kastMedia, Long.toString(k.channelId), Long.toString(k.kastId) + "pv.png");
                    if (!k.url.isEmpty() && fileExists) {
                        if (LKApp.instance.session.canLoadImages()) {
                            Glide.with(context).load(k.url + "pv").into(holder.kastMedia);
                        }
                    }
                }
                break;
            // Cases 3, 4, 7, 8 and 9 follow one pattern. Only kastMediaIcon is shown, with the
            // icon string for that type, coloured when mediaPath is non-empty and grey when it is
            // empty.
            case 3:
                holder.kastMedia.setVisibility(View.GONE);
                holder.kastMediaIcon.setVisibility(View.VISIBLE);
                holder.mediaTypeIcon.setVisibility(View.GONE);
                holder.kastMediaIcon.setText(R.string.media_type_audio_icn);
                // A non-empty mediaPath tints the icon; an empty one greys it.
                if (!k.mediaPath.isEmpty()) {
                    holder.kastMediaIcon.setTextColor(Color.parseColor("#FF99CC00"));
                } else {
                    holder.kastMediaIcon.setTextColor(Color.GRAY);
                }
                break;
            case 4:
                holder.kastMedia.setVisibility(View.GONE);
                holder.kastMediaIcon.setVisibility(View.VISIBLE);
                holder.mediaTypeIcon.setVisibility(View.GONE);
                holder.kastMediaIcon.setText(R.string.media_type_pdf_icn);
                if (!k.mediaPath.isEmpty()) {
                    holder.kastMediaIcon.setTextColor(Color.parseColor("#FFCC5E56"));
                } else {
                    holder.kastMediaIcon.setTextColor(Color.GRAY);
                }
                break;

            case 7:
                holder.kastMedia.setVisibility(View.GONE);
                holder.kastMediaIcon.setVisibility(View.VISIBLE);
                holder.mediaTypeIcon.setVisibility(View.GONE);
                holder.kastMediaIcon.setText(R.string.media_type_doc_icn);
                if (!k.mediaPath.isEmpty()) {
                    // For cases 7 to 9 the colour comes from the app's colour resources; cases 3
                    // and 4 use fixed colour literals.
                    holder.kastMediaIcon.setTextColor(context.getResources().getColor(R.color.word_file_type));
                } else {
                    holder.kastMediaIcon.setTextColor(Color.GRAY);
                }
                break;

            case 8:
                holder.kastMedia.setVisibility(View.GONE);
                holder.kastMediaIcon.setVisibility(View.VISIBLE);
                holder.mediaTypeIcon.setVisibility(View.GONE);
                holder.kastMediaIcon.setText(R.string.media_type_excel_icn);
                if (!k.mediaPath.isEmpty()) {
                    holder.kastMediaIcon.setTextColor(context.getResources().getColor(R.color.excel_file_type));
                } else {
                    holder.kastMediaIcon.setTextColor(Color.GRAY);
                }
                break;

            case 9:
                holder.kastMedia.setVisibility(View.GONE);
                holder.kastMediaIcon.setVisibility(View.VISIBLE);
                holder.mediaTypeIcon.setVisibility(View.GONE);
                holder.kastMediaIcon.setText(R.string.media_type_powerpoint_icn);
                if (!k.mediaPath.isEmpty()) {
                    holder.kastMediaIcon.setTextColor(context.getResources().getColor(R.color.powerpoint_file_type));
                } else {
                    holder.kastMediaIcon.setTextColor(Color.GRAY);
                }
                break;
            case 5:
                // Only urlType 1 shows the YouTube icon; any other urlType leaves the views hidden
                // as reset above.
                if (k.urlType == 1) {
                    holder.kastMedia.setVisibility(View.GONE);
                    holder.kastMediaIcon.setVisibility(View.VISIBLE);
                    holder.mediaTypeIcon.setVisibility(View.GONE);
                    holder.kastMediaIcon.setText(R.string.youtube_icon);
                }
                break;
            // Covers any urlPath not listed, such as 6. kastMedia shows the nomedia drawable
            // through Glide, and the later sizeBytes check can still add the preview badge.
            default:
                holder.kastMedia.setVisibility(View.VISIBLE);
                holder.kastMediaIcon.setVisibility(View.GONE);
                holder.mediaTypeIcon.setVisibility(View.GONE);
                // Unknown urlPath values show the no-media drawable.
                Glide.with(context).load(R.drawable.nomedia).into(holder.kastMedia);
                break;
        }
        // After the switch, a row whose type badge is still hidden but whose sizeBytes is non-zero
        // gets the preview badge. Example: a video with urlType 2 already shows the video badge
        // and keeps it, while an audio kast with sizeBytes 2048 gets the preview badge.
        if (holder.mediaTypeIcon.getVisibility() != View.VISIBLE && k.sizeBytes != 0) {
            holder.mediaTypeIcon.setVisibility(View.VISIBLE);
            holder.mediaTypeIcon.setText(context.getString(R.string.kast_preview_icon));
        }

        return rowView;
    }


}
