/*
 * Shows the shopping cart as list rows and handles removing items. Each row shows the added date,
 * a 1-based row number, an HTML description in a WebView, quantity, unit price and a two-decimal
 * line total. The delete button opens a confirmation dialog. On "Yes" the line total, the item ids
 * and the current count go to LocalDataStore.removeCartItem. Only if that call reports success is
 * the item dropped from the list, the view refreshed and the listener told whether the cart still
 * has items. The list is kept by reference, not copied, so removals also change the caller's list.
 */
package com.telbeto.veritak.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.CartItem;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;

public class CartAdapter extends BaseAdapter {

    /**
     * Called only after a successful removal; haveItems is true while at least one item is left.
     */
    public interface OnCartChangedListener {
        void onCartChanged(boolean haveItems);
    }

    Context context;
    private ArrayList<CartItem> items;
    private OnCartChangedListener listener;

    public CartAdapter(Context context, ArrayList<CartItem> results, OnCartChangedListener listener) {
        this.context = context;
        // Kept by reference; confirmRemove removes entries from this same list.
        this.items = results;
        this.listener = listener;
    }

    /**
     * The position is captured when the dialog opens and is read again when "Yes" is pressed, so
     * the list must not change while the dialog is showing.
     */
    private void confirmRemove(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Back or an outside tap cannot dismiss the dialog; the user must press Yes or No.
        builder.setCancelable(false);
        builder.setTitle("Remove");
        builder.setMessage("Do you want to remove this item from Cart?");

        // setIconAttribute only exists from API 11, so older versions build the alert icon by
        // hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // uses of the same system icon.
            Drawable drawable = ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert).mutate();
            // The matrix computes 255 minus each colour channel and keeps alpha, so a red of 200
            // becomes 55.
            drawable.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    -1,0,0,0,255,
                    0,-1,0,0,255,
                    0,0,-1,0,255,
                    0,0,0,1,0
            }));
            builder.setIcon(drawable);
        }
        else
            builder.setIconAttribute(android.R.attr.alertDialogIcon);


        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The price is stored as text; a value that is not numeric throws
                // NumberFormatException and nothing is removed.
                double rate = Double.parseDouble(items.get(position).price);

                // Plain String.valueOf with no rounding, e.g. quantity 3 at "2.5" gives "7.5",
                // unlike the two-decimal total in getView.
                String totalAmount = String.valueOf(items.get(position).quantity * rate);

                LocalDataStore dbStore = new LocalDataStore(context);

                // getCount() here is the count before removal, since the item is only taken out of
                // the list afterwards.
                boolean success = dbStore.removeCartItem(items.get(position).id,
                        items.get(position).productId,
                        items.get(position).kastId,
                        totalAmount,
                        getCount());

                if (success) {
                    // The in-memory list changes only after the store reports success, which keeps
                    // the two in step.
                    items.remove(items.get(position));
                    notifyDataSetChanged();
                    listener.onCartChanged(items.size() > 0);
                    LKApp.instance.session.showToast("Item removed Successfully.", Toast.LENGTH_SHORT);
                }
            }
        });
        // A null listener just dismisses the dialog.
        builder.setNegativeButton("No", null);

        AlertDialog dialogBox = builder.create();
        dialogBox.show();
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
        return items.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are recycled, so every field below is set again on each bind.
        CartItem item = items.get(position);
        CartItemViewHolder holder;

        if (convertView == null) {
            holder = new CartItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.shopping_bag_item, parent, false);
            holder.deleteButton = (IconButton) convertView.findViewById(R.id.delete_item);
            holder.dateView = (TextView) convertView.findViewById(R.id.added_date);
            holder.codeView = (TextView)convertView.findViewById(R.id.item_code);
            holder.descView = (WebView) convertView.findViewById(R.id.item_desc);
            holder.quantityView = (TextView) convertView.findViewById(R.id.item_quantity);
            holder.amountView = (TextView) convertView.findViewById(R.id.item_amount);
            holder.totalView = (TextView) convertView.findViewById(R.id.item_total_amount);
            convertView.setTag(holder);
        }
        else
            holder = (CartItemViewHolder) convertView.getTag();

        // Set again on every bind because a recycled row would otherwise still delete its earlier
        // position.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemove(position);
            }
        });

        holder.dateView.setText(LKApp.instance.session.formatDateTime(item.addedDate));
        // Shows the 1-based row number, e.g. position 0 shows "1", not a value taken from the
        // item.
        holder.codeView.setText(String.valueOf(position + 1));
        holder.descView.getSettings().setJavaScriptEnabled(true);
        holder.descView.getSettings().setBuiltInZoomControls(true);
        holder.descView.getSettings().setUseWideViewPort(true);
        holder.descView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= 11)
            holder.descView.getSettings().setDisplayZoomControls(false);

        // The viewport meta tag is put before the description so the HTML is laid out at 320 px
        // width.
        String headerContent = "<meta name=\"viewport\" content=\"width=320, initial-scale=1\">";
        String htmlString = headerContent + item.description;

        // Loaded with an empty base URL, so the description's HTML is shown without a page
        // address.
        holder.descView.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");

        holder.quantityView.setText("Quantity: " + String.valueOf(item.quantity));
        String amountString = "Price: " + item.price + " " + item.currency;
        holder.amountView.setText(amountString);

        double value = Double.parseDouble(item.price);
        value = item.quantity * value;
        // Formats with the default locale to two decimals, e.g. quantity 3 at price "2.5" gives
        // "7.50".
        String totalValue = String.format("%.2f", value);
        String totalString = "Total: " + totalValue + " " + item.currency;

        holder.totalView.setText(totalString);

        return convertView;
    }

    /**
     * Stored in the row's tag so a recycled row skips the findViewById lookups.
     */
    private static class CartItemViewHolder {
        IconButton deleteButton;
        TextView dateView;
        TextView codeView;
        WebView descView;
        TextView quantityView;
        TextView amountView;
        TextView totalView;
    }
}
