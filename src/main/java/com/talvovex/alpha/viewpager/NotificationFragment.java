/*
 * Builds the notification page: a vertical RecyclerView bound to the notification adapter held by
 * MyApp, with a custom item animator, tap handling and swipe-to-dismiss. onCreateView wires all of
 * this in order and hands the list to the host activity, which it casts to LockerActivity and so
 * requires to be one. Raw touches go through RecyclerTouchListener, which turns them into tap,
 * long-press and scroll callbacks; only the tap callback acts, toggling a row between its small
 * and big views. SwipeCallback is an inner class that reads the fragment's prefs and activity, so
 * it works only once onCreateView has loaded prefs.
 */
package com.talvovex.alpha.viewpager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvovex.alpha.LockerActivity;
import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.R;
import com.talvovex.alpha.helpers.CustomLinearLayoutManager;
import com.talvovex.alpha.helpers.ThemeUtils;

import java.util.List;

public class NotificationFragment extends Fragment {


	boolean expanded = false;

	/**
	 * Only viewTypeLocked is read, by SwipeCallback.getMovementFlags, which compares it with each
	 * holder's view type, so it must equal the code the adapter returns for locked rows.
	 */
	int viewTypeNone = 0;
	int viewTypeLocked = 1;
	int viewTypeNormal = 2;
	RecyclerView notificationList;
	SharedPreferences prefs;

	/**
	 * Creates the fragment with an empty argument bundle; nothing in this class reads arguments
	 * back.
	 */
	public static NotificationFragment newInstance() {
		Log.i("NotiTest", "NotificationFragment new instance");
		NotificationFragment fragment = new NotificationFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("NotiTest", "NotificationFragment onCreateView");
		RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_notification, container, false);
		// Must be loaded before SwipeCallback is built below, since its constructor and
		// onChildDraw read this field to get the card elevation.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		notificationList = rootLayout.findViewById(R.id.recyclerViewNotif);
		CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		notificationList.setLayoutManager(layoutManager);
		// The tap handler and SwipeCallback fetch this same adapter from MyApp, so the positions
		// they receive index its notification list.
		notificationList.setAdapter(MyApp.getNotificationAdapter());
		notificationList.setHasFixedSize(true);
		notificationList.setItemAnimator(new NotificationItemAnimator(getActivity()));
		// A zero change duration, together with disabled change animations, makes an item change
		// rebind the row in place instead of cross-fading old and new views.
		notificationList.getItemAnimator().setChangeDuration(0);
		((SimpleItemAnimator) notificationList.getItemAnimator()).setSupportsChangeAnimations(false);

		((LockerActivity) getActivity()).setNotificationList(notificationList);

		// Only onItemClick does work; the other three callbacks just log.
		notificationList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), notificationList, new RecyclerTouchListener.ClickListener() {
			@Override
			public void onTouchOutside(MotionEvent e) {
			   Log.i("touch", "onTouchOutside: ");
			}

			@Override
			public void onItemClick(View view, int position) {
				Log.i("touch", "onClick: " + position);
				List<NotificationItem> items = MyApp.getNotificationAdapter().getNotifications();
				// A tap on a position past the end of the notification list, on a row that is
				// leaving (no position), or when there is no list yet, does nothing.
				if (items == null || position < 0 || items.size() <= position) return;
				NotificationItem item = items.get(position);
				Log.i("touch", "item: " + item.packageName);
				FrameLayout small = view.findViewById(R.id.small_view);
				FrameLayout big = view.findViewById(R.id.big_view);

				// The big view's visibility decides the toggle; item.expanded is only updated to
				// match it.
				boolean open = big.getVisibility() == View.GONE;

				// Rows without an expanded view never toggle, so their visibility and
				// item.expanded stay as they were.
				if (item.expandedView != null) {

					if (open) {
						item.expanded = true;

						big.setVisibility(View.VISIBLE);
						small.setVisibility(View.GONE);
					} else {
						item.expanded = false;

						big.setVisibility(View.GONE);
						small.setVisibility(View.VISIBLE);
					}
					// ChangeBounds animates the rows' size and position change caused by the
					// visibility swap over 200 ms, slowing toward the end.
					Transition transition = new ChangeBounds();
					transition.setDuration(200);
					transition.setInterpolator(new DecelerateInterpolator());
					TransitionManager.beginDelayedTransition(notificationList, transition);
				}
			}

			@Override
			public void onItemScroll(View view, int position) {
				Log.i("touch", "onScroll: " + position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				Log.i("touch", "onLongClick: " + position);
			}
	}));

		SwipeCallback swipeCallback = new SwipeCallback(MyApp.getNotificationAdapter());
		// ItemTouchHelper still sees every touch because RecyclerTouchListener returns false from
		// onInterceptTouchEvent.
		new ItemTouchHelper(swipeCallback).attachToRecyclerView(notificationList);

		ImageView swipeL = rootLayout.findViewById(R.id.swipeLeft);
		// Returning true claims every touch that starts on the swipe-left image for the image
		// itself.
		swipeL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		return rootLayout;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Uses a GestureDetector to find the row under a gesture and report it to ClickListener. Taps
	 * and scrolls pass the adapter position, which is -1 for a row that has none; long presses
	 * pass the layout position.
	 */
	public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

		private GestureDetector gestureDetector;
		private ClickListener listener;

		public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {
			this.listener = listener;
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if (child != null && listener != null) {
						listener.onItemLongClick(child, recyclerView.getChildLayoutPosition(child));
					}
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if (child != null && listener != null) {
						listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
					}
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// A scroll is credited to the row under the first down event (e1), not under
					// the finger's current position.
					View child = recyclerView.findChildViewUnder(e1.getX(), e1.getY());
					if (child != null && listener != null) {
						listener.onItemScroll(child, recyclerView.getChildAdapterPosition(child));
					}
					return true;
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			// A touch that lands outside every row goes to onTouchOutside and is not fed to the
			// detector, so it cannot become a tap. Returning false never takes the event stream
			// from the RecyclerView, so scrolling and swipes keep working.
			if (rv.findChildViewUnder(e.getX(), e.getY()) == null) {
				listener.onTouchOutside(e);
			} else {
				gestureDetector.onTouchEvent(e);
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}


		public interface ClickListener {
			void onTouchOutside(MotionEvent e);
			void onItemClick(View view, int position);
			void onItemScroll(View view, int position);
			void onItemLongClick(View view, int position);
		}
	}

	/**
	 * Swipe-only ItemTouchHelper rules for notification cards: long-press drag is off, no drag
	 * flags are set, and a swipe in either horizontal direction removes the row.
	 */
	public class SwipeCallback extends ItemTouchHelper.Callback {

		private final NotificationAdapter adapter;
		float elevation = 0.0f;


		public SwipeCallback(NotificationAdapter adapter) {
			this.adapter = adapter;
			elevation = ThemeUtils.getCardElevation(getActivity(), prefs);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return false;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if (viewHolder instanceof NotificationAdapter.FooterViewHolder) {
				// footer has no movement flags
				return 0;
			}
			if (viewHolder.getItemViewType() == viewTypeLocked) {
				// locked view has no movement flags
				return 0;
			}
			final int dragFlags = 0;
			// swipe left and right
			final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
			return makeMovementFlags(dragFlags, swipeFlags);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// The row is removed from the shared adapter at the holder's current adapter position.
			adapter.removeItem(viewHolder.getAdapterPosition(), true);
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			// Expects each swiped row's layout to contain a CardView with id notification_base.
			CardView card = (CardView) viewHolder.itemView.findViewById(R.id.notification_base);
			// Elevation is read again from prefs on every draw, so a theme change takes effect
			// during a swipe. It is written only when it differs, and the default drawing then
			// shifts the row by dX.
			elevation = ThemeUtils.getCardElevation(getActivity(), prefs);
			if (card.getElevation() != elevation)
			card.setElevation(elevation);
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}


	}

}
