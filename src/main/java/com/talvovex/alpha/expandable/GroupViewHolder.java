package com.talvovex.alpha.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a group row. ExpandableAdapter, which keeps the expanded state, calls setExpanded
 * when it binds the row and onExpansionToggled when a tap opens or closes the group.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder {

    public GroupViewHolder(View itemView) {
        super(itemView);
    }

    public void setExpanded(boolean expanded) {
    }

    public void onExpansionToggled(boolean expanded) {
    }
}
