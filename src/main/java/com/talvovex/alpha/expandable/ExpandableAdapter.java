/*
 * Turns a list of groups into RecyclerView rows: each group row is followed by its children's rows
 * while that group is expanded. A rows table maps each position to a group and child index and is
 * rebuilt whenever a group's state changes. A tap on a group row flips its flag, rebuilds the
 * table and notifies only the range of its children. Subclasses supply the holders and binding
 * through the four abstract methods.
 */
package com.talvovex.alpha.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talvovex.alpha.expandable.model.Parent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows groups as rows, each followed by its children while it is expanded. Groups start
 * collapsed, and a tap on a group row expands or collapses it.
 */
public abstract class ExpandableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type values; getItemViewType picks them from the row's child index.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;

    private final List<? extends Parent> parentList;
    /**
     * One flag per group, sized at construction and indexed by group; every group starts false.
     */
    private final boolean[] expanded;
    // One entry per row: {group index, child index}, the child index -1 for a group row.
    private final List<int[]> rows = new ArrayList<>();

    public ExpandableAdapter(List<? extends Parent> parentList) {
        this.parentList = parentList;
        this.expanded = new boolean[parentList.size()];
        buildRows();
    }

    public abstract ChildViewHolder createChildHolder(ViewGroup childViewGroup, int viewType);

    public abstract GroupViewHolder createGroupHolder(ViewGroup parentViewGroup, int viewType);

    public abstract void bindChild(ChildViewHolder holder, int parentPosition, int childPosition, Object child);

    public abstract void bindGroup(GroupViewHolder holder, int position, Parent group);

    /**
     * Groups A (2 children, expanded) and B (3 children, collapsed) give rows {0,-1}, {0,0},
     * {0,1}, {1,-1}.
     */
    private void buildRows() {
        rows.clear();
        for (int g = 0; g < parentList.size(); g++) {
            rows.add(new int[]{g, -1});
            if (expanded[g]) {
                for (int c = 0; c < parentList.get(g).getChildList().size(); c++) {
                    rows.add(new int[]{g, c});
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position)[1] == -1 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CHILD) {
            return createChildHolder(parent, viewType);
        }
        final GroupViewHolder holder = createGroupHolder(parent, viewType);
        // Only group holders get the listener, once at creation; the position is read at tap time
        // because rows shift as groups open and close.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION is returned while the adapter has changes not yet laid out, and such
                // a tap is ignored.
                if (position != RecyclerView.NO_POSITION) {
                    toggleGroup(holder, position);
                }
            }
        });
        return holder;
    }

    private void toggleGroup(GroupViewHolder holder, int position) {
        int group = rows.get(position)[0];
        int count = parentList.get(group).getChildList().size();
        // The table is rebuilt before the notify call so that the item count already matches the
        // new state.
        expanded[group] = !expanded[group];
        buildRows();
        if (expanded[group]) {
            // Children sit right after their group row: a group at position 3 with 2 children
            // gives rows 4 and 5.
            notifyItemRangeInserted(position + 1, count);
        } else {
            notifyItemRangeRemoved(position + 1, count);
        }
        // The holder is told the new state directly, since a range notify does not rebind the
        // group row.
        holder.setExpanded(expanded[group]);
        holder.onExpansionToggled(expanded[group]);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] row = rows.get(position);
        Parent group = parentList.get(row[0]);
        if (row[1] == -1) {
            ((GroupViewHolder) holder).setExpanded(expanded[row[0]]);
            bindGroup((GroupViewHolder) holder, row[0], group);
        } else {
            bindChild((ChildViewHolder) holder, row[0], row[1], group.getChildList().get(row[1]));
        }
    }
}
