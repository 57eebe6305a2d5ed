package com.talvovex.alpha.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a child row of an ExpandableAdapter.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
