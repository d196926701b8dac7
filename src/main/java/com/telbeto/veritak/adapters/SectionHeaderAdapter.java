package com.telbeto.veritak.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbeto.veritak.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a RecyclerView adapter and puts a header row before the first item of each section.
 * Other rows are delegated to the wrapped adapter with their position mapped back. On a grid the
 * headers take the whole row.
 */
public class SectionHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = Integer.MIN_VALUE;

    private final Context context;
    private final RecyclerView.Adapter baseAdapter;
    // Keyed by the section's position in this (header-including) list.
    private final SparseArray<Section> sections = new SparseArray<Section>();

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SectionViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.section_text);
        }
    }

    public SectionHeaderAdapter(Context context, RecyclerView.Adapter baseAdapter, RecyclerView recyclerView) {
        this.context = context;
        this.baseAdapter = baseAdapter;

        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });

        // The fragment sets a GridLayoutManager of 1 to 4 columns before this adapter is made.
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isSectionHeaderPosition(position) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Sections are ordered by their first position; each one shifts the rows after it by one.
     */
    public void setSections(Section[] newSections) {
        sections.clear();

        Arrays.sort(newSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition == b.firstPosition ? 0 : (a.firstPosition < b.firstPosition ? -1 : 1);
            }
        });

        int offset = 0;
        for (Section section : newSections) {
            section.sectionedPosition = section.firstPosition + offset;
            sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.section_header, parent, false);
            return new SectionViewHolder(view);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The wrapped adapter's types are shifted by one so none collides with the header type.
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() + sections.size();
    }
}
