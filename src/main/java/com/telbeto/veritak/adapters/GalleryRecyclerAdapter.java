/*
 * Fills a RecyclerView with MediaItem cells. Each cell is a ThumbMediaPlayer given the whole list
 * and its own position. Selection state lives in each item's isLocal flag, and a running count
 * rises or falls with each cell callback and is passed to an optional SelectionListener.
 * clearSelection resets the flags, the count and ThumbMediaPlayer's static selectionMode, and
 * getSelectedItems collects the items whose isLocal is set.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbeto.veritak.R;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.views.ThumbMediaPlayer;

import java.util.ArrayList;

public class GalleryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<MediaItem> items;
    Context context;
    SelectionListener listener;
    /**
     * Changed by cell callbacks and reset only by clearSelection. setItems leaves it as it is.
     */
    int selectedCount = 0;

    public class CellHolder extends RecyclerView.ViewHolder {
        ThumbMediaPlayer player;
        public CellHolder(View v) {
            super(v);
            this.player = (ThumbMediaPlayer) v.findViewById(R.id.country_photo);
        }
    }

    public GalleryRecyclerAdapter(Context context,ArrayList<MediaItem> items,SelectionListener listener) {
        this.listener = listener;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int i) {
        return createCell(p,i);
    }

    public CellHolder createCell(ViewGroup p, int i) {
        return new CellHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.gallery_cell,p,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {
        bindCell((CellHolder) h, p);
    }

    public void bindCell(CellHolder h, int p) {
        h.player.setMediaListAt(items,null, p, true);
        // A new callback is attached on every bind and replaces the one a recycled cell had. It
        // reads isLocal after the event: true counts as one more selection and false as one fewer.
        // The listener gets the new count first, then the item.
        h.player.setSelectionListner(new ThumbMediaPlayer.SelectionListener() {
            @Override
            public void onItemSelected(int position) {
                if (items.get(position).isLocal) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                if (listener != null) {
                    listener.onCountChanged(selectedCount);
                    listener.onItemToggled(items.get(position));
                }
            }
        });
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void clearSelection() {
        if (items != null) {
            for (int i=0;i<items.size();i++) {
                if (items.get(i).isLocal) {
                    items.get(i).isLocal = false;
                    // Only rows whose flag changed are redrawn.
                    notifyItemChanged(i);
                }
            }
        }
        selectedCount = 0;
        // selectionMode is static, so this ends selection mode for every ThumbMediaPlayer, not
        // just for this adapter's cells.
        ThumbMediaPlayer.selectionMode = false;

    }

    public MediaItem[] getSelectedItems() {
        // Returns null when there is no list. Otherwise it returns an array, possibly empty, in
        // list order.
        if (items == null) {
            return null;
        } else {
            ArrayList<MediaItem> selectedList = new ArrayList<>();
            for (MediaItem i: items) {
                if (i.isLocal) {
                    selectedList.add(i);
                }
            }
            MediaItem[] ret  = new MediaItem[selectedList.size()];
            for (int i=0;i<selectedList.size();i++) {
                ret[i] = selectedList.get(i);
            }
            return ret;
        }
    }

    public static interface SelectionListener {
        public void onItemToggled(MediaItem media);
        public void onCountChanged(int count);
    }


}
