/*
 * Animates only item adds and removes in a RecyclerView, in two phases. animateAdd and
 * animateRemove queue a holder in a pending list after the subclass sets its start pose.
 * runPendingAnimations moves every pending holder into the running list, removals before
 * additions, and asks the subclass to start each animation. A holder leaves running only when a
 * FinishListener sees its animation end. The animator reports that all animations are finished
 * once both pending lists and running are empty. A subclass must therefore attach
 * AddAnimatorListener or RemoveAnimatorListener to each animation it starts.
 */
package com.talvovex.alpha.viewpager;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs adds and removes through the subclass's hooks: preAnimateAdd/preAnimateRemove set the start
 * pose when the change is recorded, animateAddImpl/animateRemoveImpl start the animation in
 * runPendingAnimations, and AddAnimatorListener/RemoveAnimatorListener report the finish. Moves
 * and changes are applied at once. A view is put back with ViewResetter when its animation ends
 * or is cancelled.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    /**
     * This is protected so subclass animations can use it. It stays linear unless a subclass
     * replaces it.
     */
    protected Interpolator mInterpolator = new LinearInterpolator();

    /**
     * Holders queued by animateRemove that wait for runPendingAnimations. endAnimation can take
     * one out before it starts.
     */
    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    /**
     * Holders whose animation has started and not yet ended. isRunning counts them, so a holder
     * that never gets its end callback keeps the animator busy.
     */
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    /**
     * The default does nothing, so the animation starts from the view's current pose.
     */
    protected void preAnimateRemove(RecyclerView.ViewHolder holder) {
    }

    protected void preAnimateAdd(RecyclerView.ViewHolder holder) {
    }

    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Ending any earlier animation first takes the holder out of a pending list and reports it
        // finished, so it is never queued twice.
        endAnimation(holder);
        preAnimateRemove(holder);
        pendingRemovals.add(holder);
        // Returning true tells RecyclerView to call runPendingAnimations later, which starts the
        // queued animation.
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        preAnimateAdd(holder);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // Moves are not animated. The view is reset and reported finished at once, and false tells
        // RecyclerView that no pending run is needed for it.
        ViewResetter.resetView(holder.itemView);
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        dispatchChangeFinished(oldHolder, true);
        // newHolder is reported only when it is a separate holder, so a change in place is not
        // reported twice.
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // The lists are copied and cleared before any subclass call. An endAnimation or a new add
        // started from inside an Impl hook then does not alter the lists being looped over.
        List<RecyclerView.ViewHolder> removals = new ArrayList<>(pendingRemovals);
        List<RecyclerView.ViewHolder> additions = new ArrayList<>(pendingAdditions);
        pendingRemovals.clear();
        pendingAdditions.clear();
        for (RecyclerView.ViewHolder holder : removals) {
            // The holder joins running before its animation starts, so an animation that ends at
            // once still finds it to remove.
            running.add(holder);
            animateRemoveImpl(holder);
        }
        for (RecyclerView.ViewHolder holder : additions) {
            running.add(holder);
            animateAddImpl(holder);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        // A holder still pending never started an animation. It is reset and reported finished
        // here, because no listener will do it.
        if (pendingRemovals.remove(holder)) {
            ViewResetter.resetView(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            ViewResetter.resetView(holder.itemView);
            dispatchAddFinished(holder);
        }
        // This runs even when the holder was in neither list, so every endAnimation checks whether
        // the animator has gone idle.
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        // The loops work on copies because endAnimation removes holders from these same lists.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdditions)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            // Running holders are only cancelled here. Taking them out of running is left to their
            // FinishListener.
            ViewCompat.animate(holder.itemView).cancel();
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !running.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        // This guard stops dispatchAnimationsFinished while any holder is still pending or
        // running.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Ends an animation: the view is reset, the holder reported and dropped from the running
     * list.
     */
    private abstract class FinishListener extends ViewPropertyAnimatorListenerAdapter {
        final RecyclerView.ViewHolder holder;

        FinishListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        abstract void dispatchFinished();

        @Override
        public void onAnimationCancel(View view) {
            // A cancel only resets the view. The holder stays in running until onAnimationEnd.
            ViewResetter.resetView(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewResetter.resetView(view);
            // Detaching the listener stops it from firing again for a later animation on the same
            // view.
            ViewCompat.animate(view).setListener(null);
            // The result of remove ensures finish is reported only once per holder. A second end
            // for the same holder dispatches nothing.
            if (running.remove(holder)) {
                dispatchFinished();
                dispatchFinishedWhenDone();
            }
        }
    }

    protected class AddAnimatorListener extends FinishListener {

        public AddAnimatorListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }

        @Override
        public void onAnimationStart(View view) {
            // The start is reported when the animation actually begins, not when it was queued.
            dispatchAddStarting(holder);
        }

        @Override
        void dispatchFinished() {
            dispatchAddFinished(holder);
        }
    }

    /**
     * The faded view is reset before its holder goes back to the pool.
     */
    protected class RemoveAnimatorListener extends FinishListener {

        public RemoveAnimatorListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        void dispatchFinished() {
            dispatchRemoveFinished(holder);
        }
    }
}
