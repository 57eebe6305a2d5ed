package com.talvovex.alpha.helpers;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Walks the children from index i towards j and returns the first one
     * that is visible on screen.
     *
     * @param i        index of the first child to check
     * @param j        end index (exclusive): -1 for backwards search
     * @param fullyVis whether to find item which is fully visible only
     * @return the first visible child, or null if none
     */
    private View findChildInRange(int i, int j, boolean fullyVis) {
        // The walk runs towards j in either direction and stops before j. If i equals j, no child
        // is checked and null is returned.
        int step = j > i ? 1 : -1;
        for (int x = i; x != j; x = x + step) {
            View v = getChildAt(x);
            if (isChildVisible(v, fullyVis)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Determines if the View is visible on-screen and returns the result.
     *
     * @param v    view to measure visibility
     * @param full if true then the whole view must be on screen
     * @return true if view is on-screen, false otherwise
     */
    private boolean isChildVisible(View v, boolean full) {
        // Compares the child's on-screen span with the parent's visible rectangle, along the
        // scroll axis only. The child's parent must be a View.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        View listView = (View) v.getParent();
        Rect listRect = new Rect();
        listView.getGlobalVisibleRect(listRect);
        if (getOrientation() == HORIZONTAL) {
            int start = location[0];
            int end = location[0] + v.getWidth();
            // Edges are inclusive. With listRect.right at 1080, a view starting at 1080 counts as
            // partly visible, and one ending exactly at 1080 counts as fully visible.
            return (full) ?
                    (start >= listRect.left && end <= listRect.right) :
                    (start <= listRect.right && end >= listRect.left);
        } else { // Vertical list
            int start = location[1];
            int end = location[1] + v.getHeight();
            return (full) ?
                    (start >= listRect.top && end <= listRect.bottom) :
                    (start <= listRect.bottom && end >= listRect.top);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State recyclerViewState, final int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates so the scroll direction follows this manager's orientation and
                        // reverse layout.
                        return CustomLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel: 50 ms per inch divided by dpi. At 420 dpi that
                        // is about 0.119 ms per pixel, so 1000 px take roughly 119 ms.
                        return 50f / displayMetrics.densityDpi;
                    }
                };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only these three exception types from the base layout are dropped; any other still
            // propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException | IllegalArgumentException | SecurityException e) {
        }
    }

    /**
     * Returns the position of the first child that is at least partially
     * visible on screen.
     */
    @Override
    public int findFirstVisibleItemPosition() {
        View child = findChildInRange(0, getChildCount(), false);
        return child == null ? RecyclerView.NO_POSITION : getPosition(child);
    }

    /**
     * Returns the position of the last child that is at least partially
     * visible on screen.
     */
    @Override
    public int findLastVisibleItemPosition() {
        int count = getChildCount();
        // Searches backwards from the last child. With no children the range is (-1, -1), so the
        // result is NO_POSITION.
        View child = findChildInRange(count - 1, -1, false);
        return child != null ? getPosition(child) : RecyclerView.NO_POSITION;
    }

    /**
     * Returns the position of the last child that is fully visible on screen.
     */
    @Override
    public int findLastCompletelyVisibleItemPosition() {
        int count = getChildCount();
        View child = findChildInRange(count - 1, -1, true);
        return child != null ? getPosition(child) : RecyclerView.NO_POSITION;
    }
}
