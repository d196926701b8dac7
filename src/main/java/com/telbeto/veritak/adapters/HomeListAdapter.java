package com.telbeto.veritak.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telbeto.veritak.models.ChatGroup;
import com.telbeto.veritak.models.Selection;

import java.util.ArrayList;

/**
 * The home list: subscribed channels and chat groups in one ListView. Channel rows are drawn by
 * ChannelListAdapter's view holder, chat group rows by ChatListAdapter; both are given lists
 * parallel to this one, so a row's position is the same in all three.
 */
public class HomeListAdapter extends BaseAdapter {

    private static final int TYPE_CHANNEL = 0;
    private static final int TYPE_GROUP = 1;

    public Context context;
    public ArrayList<Selection> items;

    private ChannelListAdapter channelAdapter;
    private ChatListAdapter groupAdapter;

    public HomeListAdapter(Context context, ArrayList<Selection> items) {
        this.context = context;
        this.channelAdapter = new ChannelListAdapter(context, null, null, null);
        this.groupAdapter = new ChatListAdapter(context, new ArrayList<ChatGroup>());
        setItems(items);
    }

    /**
     * Replaces the rows and redraws the list.
     */
    public void updateItems(ArrayList<Selection> items) {
        setItems(items);
        notifyDataSetChanged();
    }

    private void setItems(ArrayList<Selection> items) {
        this.items = items == null ? new ArrayList<Selection>() : items;
        // Channel positions hold null in the group list; ChatListAdapter is asked only for group
        // rows.
        ArrayList<ChatGroup> groups = new ArrayList<ChatGroup>();
        for (Selection selection : this.items) {
            groups.add(selection.groupRef);
        }
        channelAdapter.channels = this.items;
        groupAdapter.setItems(groups);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The channel's local id or the group's id; the click handler passes it on as the channel id.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isGroup ? TYPE_GROUP : TYPE_CHANNEL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items.get(position).isGroup) {
            return groupAdapter.getView(position, convertView, parent);
        }

        ChannelListAdapter.ChannelViewHolder holder;
        if (convertView == null) {
            holder = channelAdapter.newViewHolder(parent, TYPE_CHANNEL);
            // The holder's own click handlers report to a RecyclerView listener; in this list the
            // ListView's item click and long click handle the row.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setClickable(false);
            holder.itemView.setLongClickable(false);
            // Keeps the row's menu button from taking the focus, which would stop item clicks.
            ((ViewGroup) holder.itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            holder.itemView.setTag(holder);
        } else {
            holder = (ChannelListAdapter.ChannelViewHolder) convertView.getTag();
        }
        channelAdapter.bindItem(holder, position);
        return holder.itemView;
    }
}
