/*
 * Backs a single-choice list of ChoiceItem entries and marks the chosen row with a check drawable
 * on its right. selectedPosition starts at 0, so the first row is checked at first. getView draws
 * the check on the row at selectedPosition and remembers that TextView in selectedView.
 * setSelection moves the check straight between the old and new row views without waiting for a
 * rebind.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.models.ChoiceItem;

import java.util.ArrayList;

public class CheckableListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChoiceItem> items;
    private int selectedPosition = 0;
    private View selectedView;

    public CheckableListAdapter(Context context, ArrayList<ChoiceItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Always updates the position. The check only moves at once when both views are known and
     * differ. Before getView has bound the selected row, selectedView is null, so the new check
     * shows on the next bind. If the cast throws, the drawables stay as they were.
     */
    public void setSelection(int position, View view) {
        selectedPosition = position;

        if (view != null && selectedView != null) {
            if (view != selectedView) {
                if (view instanceof TextView) {
                    try {
                        TextView textView = (TextView) selectedView;
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        TextView tView = (TextView) view;
                        tView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);

                        selectedView = view;
                    }
                    catch (Exception ex) {

                    }
                }
            }
        }
    }


    @Override
    public int getCount() {
        // A null or empty list gives 0, so the list shows no rows.
        int count = 0;

        if (items != null && !items.isEmpty())
            count = items.size();

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there are no items.
        Object obj = null;

        if (items != null && !items.isEmpty())
            obj = items.get(position);

        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there are no items.
        long id = 0;

        if (items != null && !items.isEmpty())
            id = items.get(position).id;

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckableItemViewHolder holder;

        if (convertView == null) {
            holder = new CheckableItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }
        else
            holder = (CheckableItemViewHolder) convertView.getTag();

        // displayName must be non-null, since isEmpty() is called on it.
        holder.textView.setText(items.get(position).name);

        // a non-empty display name takes precedence over the plain name
        if (!items.get(position).displayName.isEmpty())
            holder.textView.setText(items.get(position).displayName);

        // The else branch clears the drawable so a recycled row does not keep a check from an
        // earlier position.
        if (selectedPosition == position) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
            selectedView = holder.textView;
        }
        else
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        return convertView;
    }

    private static class CheckableItemViewHolder {
        TextView textView;
    }
}
