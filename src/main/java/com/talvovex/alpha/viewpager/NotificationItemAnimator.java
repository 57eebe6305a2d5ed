/*
 * Adds notification-list animations on top of BaseItemAnimator: new rows fade in while rising from
 * 45 dp below, and removed rows fade out over 120 ms. Added rows are staggered by position, and
 * rows at positions up to prefLockMaxNotif start at once.
 */
package com.talvovex.alpha.viewpager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

public class NotificationItemAnimator extends BaseItemAnimator {

	Context context;
	SharedPreferences prefs;

	public NotificationItemAnimator(Context context) {
		this.context = context;
		prefs =  PreferenceManager.getDefaultSharedPreferences(context);


	}

	/**
	 * Rounds to the nearest pixel: 45 dp at density 1.5 gives 67.5 + 0.5 = 68.
	 */
	public int dpToPx(int dp) {
		return (int) (dp * getDensity() + 0.5f);
	}

	public float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}




	@Override
	protected void preAnimateRemove(final RecyclerView.ViewHolder holder) {
		holder.itemView.setPivotY(0);
	}

	@Override
	protected void preAnimateAdd(final RecyclerView.ViewHolder holder) {
		// This is the start state that animateAddImpl brings back to translationY 0 and alpha 1
		// over 200 ms.
		holder.itemView.setAlpha(0);
		holder.itemView.setTranslationY(dpToPx(45));
	}

	@Override
	protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).alpha(0f).setDuration(120L).setInterpolator(mInterpolator).setListener(new BaseItemAnimator.RemoveAnimatorListener(holder)).setStartDelay(0L).start();
	}

	@Override
	protected void animateAddImpl(final RecyclerView.ViewHolder holder) {

		ViewCompat.animate(holder.itemView).translationY(0f).alpha(1f).setDuration(200L).setInterpolator(mInterpolator).setListener(new BaseItemAnimator.AddAnimatorListener(holder)).setStartDelay(getAddDelay(holder)).start();
	}

	/**
	 * With the default max of 2: position 1 becomes 0, then -2, clamped to 0, so no delay;
	 * position 2 also gives 0; position 5 gives 5 - 2 = 3, which is 240 ms. A holder with no
	 * adapter position (-1) clamps to 0 as well.
	 */
	protected long getAddDelay(RecyclerView.ViewHolder holder) {
		int max = prefs.getInt("prefLockMaxNotif", 2);
		int pos = holder.getAdapterPosition();
		if (pos < max) pos = 0;
		pos -= max;
		if (pos < 0) pos = 0;
		return Math.abs(pos * 80);
	}

}
