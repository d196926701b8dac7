package com.telbeto.veritak.adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.Kast;
import com.telbeto.veritak.models.Selection;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {
    public interface ChannelClickListener {
        void onChannelClick(Selection selection);
        void onChannelLongClick(Selection selection);
    }

    ArrayList<Selection> channels = null;
    ChannelClickListener listener;
    Context context;
    TextView titleView;

    public ChannelListAdapter(Context context, ArrayList<Selection> newData, TextView titleView, ChannelClickListener listener) {
        this.listener = listener;
        this.context = context;
        channels = newData;
        this.titleView = titleView;
    }

    @Override
    public int getItemCount() {
        int count = 0;

        if (channels != null)
            count = channels.size();

        return count;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(ChannelViewHolder holder, int position) {
        holder.bind(channels.get(position).dataRef, position);
    }

    public ChannelViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.home_cell_channel_view, parent, false);
        return new ChannelViewHolder(view);
    }


    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        int position = 0;
        ImageView logoView;
        TextView titleView;
        TextView subTitleView;
        TextView unreadCountView;
        IconTextView subscribeIndicator;
        IconButton menuButton;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            logoView = (ImageView) itemView.findViewById(R.id.logo);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subTitleView = (TextView) itemView.findViewById(R.id.subTitle);
            unreadCountView = (TextView) itemView.findViewById(R.id.unreadCount);
            subscribeIndicator = (IconTextView) itemView.findViewById(R.id.subscribe_indication);
            menuButton = (IconButton) itemView.findViewById(R.id.menu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Selection selection = channels.get(position);
                        listener.onChannelClick(selection);
                    }
                }
            });

            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        Selection selection = channels.get(position);
                        listener.onChannelLongClick(selection);
                    }
                    return false;
                }
            });
        }

        private void showPopupMenu(View view) {
            // inflate menu
            PopupMenu popup = new PopupMenu(context, view, Gravity.TOP);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.theme_popup_menu, popup.getMenu());

            if (channels.get(position).enabled) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_subscribe);
                m.setVisible(false);
            }

            else {
                MenuItem m = popup.getMenu().findItem(R.id.menu_unsubscribe);
                m.setVisible(false);
            }

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();

                    LKApp.instance.session.showToast("Item CLicked", Toast.LENGTH_SHORT);

                    return true;
                }
            });

        }

        void bindLogo(Kast kast) {
            if (kast.fromName.startsWith("http")) {
                Glide.with(context).load(kast.fromName)
                        .into(logoView);
            }
            else {
                long id = kast.kastId;
                String fileName = context.getFilesDir().toString() + "/LK/" + id + "/icon" + Long.toString(id) + ".png";
                File cachedFile = new File(fileName);
                Glide.with(context)
                        .fromFile()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(cachedFile)
                        .into(logoView);
            }
        }

        void bind(Kast kast, final int position) {
            this.position = position;
            bindLogo(kast);
            titleView.setText(kast.title);
            subTitleView.setText(kast.description);
            int count = kast.approvalStatus + kast.hasUpdate;
            if (count > 0 && kast.kastType != 6 && channels.get(position).enabled) {
                unreadCountView.setVisibility(View.VISIBLE);
                unreadCountView.setText(String.valueOf(count));
            }
            else {
                unreadCountView.setVisibility(View.GONE);
            }

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(menuButton);
                }
            });

            if (channels.get(position).enabled)
                subscribeIndicator.setVisibility(View.GONE);
            else
                subscribeIndicator.setVisibility(View.VISIBLE);
        }
    }
}
