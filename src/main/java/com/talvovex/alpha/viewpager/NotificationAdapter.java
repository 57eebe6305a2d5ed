/*
 * Feeds a RecyclerView with notification cards and turns touches on each card into taps, long
 * presses, header toggles and a drag-to-expand gesture. Two lists are kept: allItems holds every
 * notification, and visibleItems holds its leading entries, cut to getMaxVisible()+1 rows unless
 * fullMode is on. addItem, removeItem, updateItem, moveItem and setExpanded edit both lists and
 * send the matching notify calls. Each NotificationViewHolder moves the item's prebuilt header,
 * collapsed and expanded views into its own frames on bind; on ACTION_DOWN it looks up its item,
 * arms a long-press timer and measures heights so MOVE events can grow the big view. Work outside
 * the list goes through MyApp.getController() when it is not null, and the shared handler carries
 * all delayed work.
 */
package com.talvovex.alpha.viewpager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.R;
import com.talvovex.alpha.SettingsNotificationApps;
import com.talvovex.alpha.helpers.NotificationHelper;
import com.talvovex.alpha.helpers.NotificationUtils;
import com.talvovex.alpha.helpers.ThemeUtils;
import com.talvovex.alpha.util.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A raw RecyclerView.Adapter, so onBindViewHolder tells notification holders from footer holders
 * with instanceof checks.
 */
public class NotificationAdapter
        extends RecyclerView.Adapter {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * True while every item in allItems is shown. setExpanded sets it and collapseAll clears it.
     * It lifts the visible cap in addItem, updateItem and removeItem, and changes how taps, drags
     * and overlay alpha behave.
     */
    boolean fullMode = false;
    int maxVisibleDefault = 2;
    /**
     * Duration in milliseconds of the overlay alpha animations started by bindItem and
     * applyAlphaDelayed.
     */
    int animDuration = 300;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter. It runs
     * the long-press timer, the 5 second preselect reset, and the expand, collapse and alpha
     * passes, all on that thread.
     */
    Handler handler = new Handler();

    /**
     * A single holder type serves both notification view types. It is its own touch listener on
     * itemView, so one holder runs the whole gesture from DOWN to UP.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        CardView baseCard;
        FrameLayout smallView;
        FrameLayout bigView;
        FrameLayout headerView;
        FrameLayout touchView;
        FrameLayout dividerView;
        TextView headerTime;
        ImageView expandArrow;

        /**
         * Assigned only on ACTION_DOWN, from visibleItems at this holder's adapter position, and
         * not in bindItem. hasBigView, updateExpansion, animateExpand and the long-press runnable
         * read it, so they act on the last touched item.
         */
        NotificationItem item;
        /**
         * A copy made with MotionEvent.obtain, so its coordinates stay readable after the
         * framework recycles the original event. The long-press action menu is placed at its raw
         * position.
         */
        MotionEvent lastEvent;

        /**
         * 0 marks a gesture to ignore. DOWN clears it when the holder has no adapter position, and
         * the MOVE and UP branches then return early.
         */
        long downTime = 0L;
        float startRawX, currentRawX, anchorRawX, startRawY, currentRawY, anchorRawY, deltaY, deltaX;

        /**
         * Posted 500 ms after DOWN. It is removed on UP, on CANCEL and on the first movement past
         * the slop, so it only runs for a still finger. prefActionLong "2" opens per-app settings
         * and "3" shows the item's actions; any other value, the default "1" included, only sets
         * longPressed, which makes UP skip tap handling.
         */
        Runnable longPressRunnable = new Runnable() {
            public void run() {
            longPressed = true;

                String action = prefs.getString("prefActionLong", "1");
                if (action.equals("2")) {
                    Intent intent = new Intent(context, SettingsNotificationApps.class);
                    intent.putExtra(Intent.EXTRA_TITLE, item.packageName);
                    intent.putExtra(Intent.EXTRA_TEXT, NotificationHelper.getAppLabel(context, item.packageName));
                    intent.putExtra("displayMode", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras on each long press, so the settings screen gets the
                    // current package.
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if(MyApp.getController()!=null) {
                        MyApp.getController().launchSettingsIntent(pIntent);
                    }
                } else if (action.equals("3")) {
                    // The action menu only opens when the item has an action, and it is anchored
                    // at the raw screen point where the finger went down.
                    if(MyApp.getController()!=null && item.action!=null) {
                        MyApp.getController().showActions(item, (int)lastEvent.getRawX(), (int)lastEvent.getRawY());
                    }
                }

                Log.d("touch", "Long pressed: ");
            }
        };

        /**
         * Pixels. DOWN replaces this value with 12 dp converted for the device, so the 20 only
         * holds before the first touch.
         */
        float touchSlop = 20;
        float swipeRatio = 0.60f;
        /**
         * Per-gesture flags that DOWN resets. moved means the finger passed the slop,
         * expandGesture is set by updateExpansion, headerClicked by a header tap on UP, and
         * preselected by the first tap on a non-dismissible item.
         */
        boolean wasLongPressed = false, wasExpanded = false, moved = false, longPressed = false, headerClicked = false, expandGesture = false, preselected = false;
        Rect hitRect = new Rect();

        /**
         * Measured on each DOWN. expandRange is the extra height the big view adds over the small
         * one; for example 120 - 60 = 60 px.
         */
        int smallHeight = 0, bigMeasuredHeight = 0, expandRange = 0;
        boolean tracking = false;
        boolean ignoreTouch = false;
        boolean canExpand = false;

        int lastIndex = -1;
        /**
         * Expansion from 0 (collapsed) to 1 (fully expanded). DOWN sets it from wasExpanded, drags
         * update it, and animateExpand starts from it.
         */
        float expandProgress = 0f;
        /**
         * The deltaY at the last accepted direction change. It gives expandDirection a hysteresis
         * of one slop.
         */
        float lastDeltaY = 0f;
        /**
         * -1 while the drag moves away from the start point (grow), 1 while it moves back
         * (shrink), and 0 before any change passes the slop.
         */
        int expandDirection = 0;
        float deltaYDiff = 0f;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            baseCard = itemView.findViewById(R.id.notification_base);
            smallView = itemView.findViewById(R.id.small_view);
            bigView = itemView.findViewById(R.id.big_view);
            headerView = itemView.findViewById(R.id.header_view);
            touchView = itemView.findViewById(R.id.touch_view);
            dividerView = itemView.findViewById(R.id.divider);

            // The overlay starts fully transparent. bindItem and applyAlphaDelayed animate it
            // toward getTransparency() or back to 0.
            touchView.setAlpha(0f);
            itemView.setOnTouchListener(this);
        }

        /**
         * The range is half-open, so a boundary angle such as 45 falls in exactly one sector (up,
         * not right).
         */
        private boolean isInRange(final double angle, final float start, final float end) {
            return angle >= start && angle < end;
        }

        public boolean hasBigView() {
            return (item.expandedView != null);
        }

        /**
         * Sizes the big view from the vertical drag. The first 2×slop of deltaY are subtracted
         * because MOVE only calls this once deltaY passes that threshold, so growth starts at
         * zero. Example with slop 24 and deltaY 80: offset 32, height 60+32=92 (capped at
         * bigMeasuredHeight), and progress 32/60 ≈ 0.53. If expandRange is 0, a positive offset
         * divided by 0f gives infinity and the clamp makes the progress 1.
         */
        public void updateExpansion() { //user gesture
            if (item.expandedView != null) {
                int offset = (int) (deltaY - touchSlop * 2);
                int height = offset + smallHeight;

                if(height>bigMeasuredHeight) {
                    height = bigMeasuredHeight;
                }

                expandProgress = Math.min(1.0f, Math.max(0f, offset / ((float)expandRange)));
                deltaYDiff = deltaY-lastDeltaY;

                // The direction only changes after deltaY has moved more than a slop since the
                // last change. A growing deltaY, which means a finger moving away from the start,
                // gives -1.
                if(Math.abs(deltaYDiff) > touchSlop && deltaYDiff!=0) {
                    expandDirection = (deltaYDiff > 0) ? -1 : 1;
                    lastDeltaY = deltaY;
                }

                expandGesture = true;

                bigView.getLayoutParams().height = height;
                bigView.requestLayout();
                bigView.setVisibility(View.VISIBLE);
                setExpandProgress(expandProgress);

                // item.expanded follows the drag direction, so releasing the finger while moving
                // back collapses the card in UP. The arrow turns to 180 degrees for expanded and
                // to 0 for collapsed.
                if (!item.expanded && expandDirection == -1) {
                    item.expanded = true;
                    if (expandArrow != null) {
                        expandArrow.animate().rotation(180).setDuration(180);
                    }
                } else if (item.expanded && expandDirection == 1) {
                    item.expanded = false;
                    if (expandArrow != null) {
                        expandArrow.animate().rotation(0).setDuration(180);
                    }
                }
            }
        }

        /**
         * Maps an angle in degrees (0 = right, 90 = up, counter-clockwise) to four 90 degree
         * sectors. Everything from 135 to 225, plus any angle outside 0–360, falls through to
         * left.
         */
        public SwipeDirection angleToDirection(final double angle) {
            if (isInRange(angle, 45, 135)) {
                return SwipeDirection.up;
            } else if (isInRange(angle, 0, 45) || isInRange(angle, 315, 360)) {
                return SwipeDirection.right;
            } else if (isInRange(angle, 225, 315)) {
                return SwipeDirection.down;
            } else {
                return SwipeDirection.left;
            }
        }

        public SwipeDirection getSwipeDirection(final float xStart, final float yStart, final float xEnd, final float yEnd) {
            return angleToDirection(getAngle(xStart, yStart, xEnd, yEnd));
        }

        /**
         * Cross-fades the two views. The big view reaches full alpha at progress 1/1.7 ≈ 0.59. The
         * small view stays opaque up to 0.35 and reaches 0 at about 0.91. Example: at progress 0.5
         * the big alpha is 0.85 and the small alpha is 1 - 0.15×1.8 = 0.73.
         */
        public void setExpandProgress(float progress) {
            float bigViewAlpha = Math.min(1.0f, Math.max(0f, progress * 1.7f));
            bigView.setAlpha(bigViewAlpha);

            float smallViewAlpha = 1.0f;
            if(progress>0.35f) {
                smallViewAlpha = Math.min(1.0f, Math.max(0f, 1.0f - (progress-0.35f) * 1.8f));
            }

            smallView.setAlpha(smallViewAlpha);
        }

        /**
         * Works on the item passed in, not on the holder's item field. It moves the item's own
         * header, collapsed and expanded views into this holder's frames, so those views follow
         * the item from holder to holder.
         */
        public void bindItem(final NotificationItem item, int position) {
            ThemeUtils.applyCardStyle(context, baseCard, touchView, dividerView, prefs, item.packageName);
            float transparency = getTransparency();

            // In fullMode the overlay is forced on and the item becomes dismissible when it was
            // not, or when the overlay is still transparent. Outside fullMode the overlay follows
            // the item's dismissible flag.
            if (fullMode) { //check visibility when animating
                if (!item.dismissible || touchView.getAlpha() == 0.0f) {
                    item.dismissible = true;
                    touchView.animate().alpha(transparency).setDuration(animDuration).setInterpolator(new FastOutSlowInInterpolator());
                }
            } else {
                if (item.dismissible) {
                    touchView.animate().alpha(transparency).setDuration(animDuration).setInterpolator(new FastOutSlowInInterpolator());
                } else {
                    touchView.animate().alpha(0).setDuration(animDuration).setInterpolator(new FastOutSlowInInterpolator());
                }
            }

            // Clearing first drops the views left by whatever item this recycled holder showed
            // before.
            headerView.removeAllViews();
            // The header is only shown for items that have a headerView and are not bare custom
            // views. Otherwise it is hidden, and there is no expandArrow.
            if (item.headerView != null && !item.customView) {
                // A View can only have one parent, and addView throws if it already has one. The
                // item's views are detached from any holder that showed them earlier.
                if (item.headerView.getParent() != null) {
                    ((ViewGroup) item.headerView.getParent()).removeView(item.headerView);
                }
                headerView.addView(item.headerView);
                headerView.setVisibility(View.VISIBLE);

                // headerTime is looked up inside the item's header view just added, then filled
                // with the post time formatted by ThemeUtils.
                headerTime = headerView.findViewById(R.id.header_time);
                if (headerTime != null) {
                    headerTime.setText(ThemeUtils.getTimeText(context, prefs, item.postTime));
                }

                ImageView mIconView = headerView.findViewById(R.id.icon_header);
                // The default style uses item.icon at the standard header size and shows the
                // header text and its divider only when the text is non-empty. The prefStyleIos
                // style uses the app icon at a different size, an upper-cased app name and no
                // header text.
                if (!prefs.getBoolean("prefStyleIos", false)) {
                    mIconView.setImageDrawable(item.icon);
                    int iconSize = (int) context.getResources().getDimension(R.dimen.notification_header_icon_size);
                    mIconView.getLayoutParams().height = iconSize;
                    mIconView.getLayoutParams().width = iconSize;

                    ((TextView) headerView.findViewById(R.id.app_name_text)).setText(item.appName);

                    TextView headerText = headerView.findViewById(R.id.header_text);
                    if (!TextUtils.isEmpty(headerText.getText())) {
                        headerText.setVisibility(View.VISIBLE);
                        headerView.findViewById(R.id.header_text_divider).setVisibility(View.VISIBLE);
                    } else {
                        headerText.setVisibility(View.GONE);
                        headerView.findViewById(R.id.header_text_divider).setVisibility(View.GONE);
                    }
                } else {
                    mIconView.setImageDrawable(item.appIcon);
                    int iconSize = (int) context.getResources().getDimension(R.dimen.notification_header_icon_size_os);
                    mIconView.getLayoutParams().height = iconSize;
                    mIconView.getLayoutParams().width = iconSize;

                    ((TextView) headerView.findViewById(R.id.app_name_text)).setText(item.appName.toUpperCase());
                    headerView.findViewById(R.id.header_text).setVisibility(View.GONE);
                    headerView.findViewById(R.id.header_text_divider).setVisibility(View.GONE);
                }

                // With prefNotifStyleTimeRight the arrow sits at the right and the blank time
                // divider gets weight 1, so it takes the leftover width of the LinearLayout.
                // Otherwise the arrow sits at the left and the divider shows its symbol.
                boolean timeRight = prefs.getBoolean("prefNotifStyleTimeRight", false);

                headerView.findViewById(R.id.expand_left).setVisibility(timeRight ? View.GONE : View.VISIBLE);
                headerView.findViewById(R.id.expand_right).setVisibility(!timeRight ? View.GONE : View.VISIBLE);

                TextView timeDivider = headerView.findViewById(R.id.time_divider);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) timeDivider.getLayoutParams();
                layoutParams.weight = (timeRight) ? 1 : 0;
                timeDivider.setLayoutParams(layoutParams);

                if (timeRight) {
                    expandArrow = headerView.findViewById(R.id.expand_right);
                    timeDivider.setText("");
                    timeDivider.setVisibility(View.VISIBLE);
                } else {
                    expandArrow = headerView.findViewById(R.id.expand_left);
                    timeDivider.setText(R.string.notification_header_divider_symbol);
                    // A postTime of -1 hides the divider.
                    timeDivider.setVisibility((item.postTime != -1) ? View.VISIBLE : View.GONE);
                }
            } else {
                headerView.setVisibility(View.GONE);
                expandArrow = null;
            }

            // The collapsed view is hidden for expanded items. Otherwise it is shown at full
            // alpha, which undoes any fade left by a drag on this holder.
            smallView.removeAllViews();
            if (item.collapsedView != null) {
                if (item.collapsedView.getParent() != null) {
                    ((ViewGroup) item.collapsedView.getParent()).removeView(item.collapsedView);
                }
                smallView.addView(item.collapsedView);

                if(item.expanded) {
                    smallView.setVisibility(View.GONE);
                } else {
                    smallView.setVisibility(View.VISIBLE);
                    smallView.setAlpha(1f);
                }
            }

            bigView.removeAllViews();
            if (item.expandedView != null) {
                if (expandArrow != null) {
                    expandArrow.setVisibility(View.VISIBLE);
                }

                // The act1 button inside the expanded view opens the action menu at the button's
                // left edge and vertical centre in screen coordinates.
                if (item.action != null) {
                    Button actButton = (Button) item.expandedView.findViewById(R.id.act1);
                    if (actButton != null) {
                        actButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Rect dest = new Rect();
                                view.getGlobalVisibleRect(dest);
                                if(MyApp.getController()!=null) {
                                    MyApp.getController().showActions(item, dest.left, dest.centerY());
                                }
                            }
                        });
                    }
                }

                if (item.expandedView.getParent() != null) {
                    ((ViewGroup) item.expandedView.getParent()).removeView(item.expandedView);
                }

                bigView.addView(item.expandedView);
                if(item.expanded) {
                    bigView.setVisibility(View.VISIBLE);
                    bigView.setAlpha(1f);
                    // Expanded items get WRAP_CONTENT so their full height shows without
                    // measuring, overriding any fixed height left by a drag or animation.
                    bigView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    bigView.setVisibility(View.GONE);
                }
            } else {
                // Items without an expanded view hide the arrow, since there is nothing to expand.
                if (expandArrow != null) {
                    expandArrow.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The event's coordinates are local to the touched itemView. They are tested against
         * headerView's hit rect, which getHitRect gives in the coordinates of headerView's parent.
         */
        public boolean isInHeader(MotionEvent event) {
            if(headerView!=null) {
                Rect hit = new Rect();
                headerView.getHitRect(hit);
                if (hit.contains((int) event.getX(), (int) event.getY())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Screen y grows downward, so yDiff is taken as start minus end, which makes upward motion
         * positive. Example: a straight 100 px move up gives atan2(100, 0) = π/2, then +π = 3π/2 =
         * 270°, and (270+180) % 360 = 90, which is up.
         */
        public double getAngle(float xStart, float yStart, float xEnd, float yEnd) {
            float xDiff = xEnd-xStart;
            float yDiff = yStart-yEnd;

            //get angle in radians
            double angleSweep = Math.atan2(yDiff, xDiff) + Math.PI;
            //convert to degrees
            angleSweep = angleSweep * 180 / Math.PI;
            return (angleSweep + 180) % 360;
        }

        /**
         * Finishes the expansion from the current progress. Duration is 150 ms plus 100 ms per
         * unit still to go; from 0.4 to 1 that is 150 + 60 = 210 ms. The height is smallHeight +
         * expandRange × progress, using the values measured on the last DOWN.
         */
        public void animateExpand(final boolean expand) {
            if (item.expandedView != null) {
                float target = expand ? 1.0f : 0.0f;
                int duration = 150+Math.abs((int)((target-expandProgress)*100f));
                Log.i("touch", "transformView duration"+duration);
                smallView.setVisibility(View.VISIBLE);
                bigView.setVisibility(View.VISIBLE);

                // Starting at expandProgress lets a release in mid-drag continue from where the
                // finger left the card.
                ValueAnimator anim = ValueAnimator.ofFloat(expandProgress, target);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = (Float) animation.getAnimatedValue();
                        setExpandProgress(progress);
                        bigView.getLayoutParams().height = (int) (smallHeight +(expandRange *progress));
                        bigView.requestLayout();
                    }
                });
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // At the end the fixed height is dropped so the view wraps its content
                        // again, and only one of the two views stays visible.
                        bigView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        bigView.requestLayout();

                        if(expand) {
                            bigView.setVisibility(View.VISIBLE);
                            smallView.setVisibility(View.GONE);
                        } else {
                            smallView.setVisibility(View.VISIBLE);
                            bigView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        int targetRotation = expand ? 180 : 0;
                        if (expandArrow != null) {
                            expandArrow.animate().rotation(targetRotation).setDuration(180);
                        }
                    }
                });
                anim.setInterpolator(new FastOutSlowInInterpolator());
                anim.setDuration(duration);
                anim.start();
            }
        }

        /**
         * Returns true only for DOWN. That is what makes the view keep receiving MOVE and UP for
         * this gesture; every other branch returns false.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = event.getEventTime();
                lastEvent = MotionEvent.obtain(event);

                // In fullMode, a drag down can only expand a card while the list is scrolled to
                // the top. Otherwise the drag is handed back so the list scrolls.
                canExpand = (!fullMode) || (recyclerView.computeVerticalScrollOffset()==0);

                // With -1 from getAdapterPosition() no item is looked up. Clearing downTime makes the MOVE and UP
                // branches return early for this gesture.
                if(getAdapterPosition()==-1) {
                    downTime = 0L;
                    return false;
                }

                item = visibleItems.get(getAdapterPosition());

                // Outside fullMode, touching a non-dismissible card hides the overlays on all
                // attached rows and marks every item non-dismissible.
                if (!fullMode && !item.dismissible) {
                    applyAlphaDelayed(0, false);
                }

                //check tap-hold-move animation
                handler.removeCallbacks(longPressRunnable);
                handler.postDelayed(longPressRunnable, 500);

                // Set again here so MOVE and UP treat the gesture as live.
                downTime = event.getEventTime();
                touchSlop = DensityUtils.dpToPx(context, 12);
                tracking = true;
                moved = false;
                headerClicked = false;
                preselected = false;
                longPressed = false;
                expandGesture = false;
                // An item that was already expanded is not grown again by a drag down. See the
                // wasExpanded check in MOVE.
                wasExpanded = hasBigView() && item.expanded;
                expandProgress = (wasExpanded) ? 1.0f : 0f;

                //prevent RecyclerView swiping while touching
                v.getParent().requestDisallowInterceptTouchEvent(true);

                smallHeight = smallView.getHeight();

                if (item.expandedView != null) {
                    // Measured at the row's exact width with unspecified height, which gives the
                    // expanded view's full natural height even while it is GONE.
                    item.expandedView.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    bigMeasuredHeight = item.expandedView.getMeasuredHeight();
                }

                // Can be 0 or negative when the expanded view is not taller; updateExpansion's
                // clamp keeps the progress within 0..1.
                expandRange = bigMeasuredHeight - smallHeight;

                startRawX = event.getRawX();
                startRawY = event.getRawY();
                anchorRawX = startRawX;
                anchorRawY = startRawY;

                return true;

            } else if (tracking && event.getAction() == MotionEvent.ACTION_UP) {
                if (downTime == 0L) {
                    return false;
                }

                handler.removeCallbacks(longPressRunnable);
                tracking = false;
                // Turns off nested scrolling on the attached list at the end of every tracked
                // gesture.
                disableNestedScrolling(true);

                currentRawX = event.getRawX();
                currentRawY = event.getRawY();

                SwipeDirection direction = getSwipeDirection(startRawX, startRawY, currentRawX, currentRawY);
                float distance = (float) Math.sqrt(Math.abs(Math.pow(currentRawX - startRawX, 2) - Math.pow(currentRawY - startRawY, 2)));

                // A tap is an UP with neither movement past the slop nor a long press. On a
                // non-dismissible item the first tap only preselects: the overlay grows from the
                // touch x and the item becomes dismissible. It returns before anything opens, so a
                // second tap acts.
                if (!moved && !longPressed) {
                    if (!item.dismissible) {
                        Log.d("touch", "Preselect ");
                        preselected = true;

                        float alpha = getTransparency();

                        item.dismissible = true;
                        touchView.setScaleX(0.3f);
                        touchView.setPivotX(event.getX());
                        touchView.animate().alpha(alpha).scaleX(1f).setDuration(190).setInterpolator(new FastOutSlowInInterpolator());

                        // The item is captured in a local because the holder's item field changes
                        // with the next touch.
                        final NotificationItem tapped = item;
                        // After 5 seconds outside fullMode the preselect lapses and the item is
                        // made non-dismissible again.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!fullMode) {
                                    tapped.dismissible = false;
                                    // The overlay is only hidden while this row still shows it.
                                    if (visibleItems.indexOf(tapped) == getAdapterPosition())
                                        touchView.animate().alpha(0).setDuration(190).setInterpolator(new FastOutSlowInInterpolator());
                                }
                            }
                        }, 5000);
                        return false;
                    }

                    // A header tap only toggles expansion when there is a big view. A tap anywhere
                    // else launches the notification's content intent through the controller.
                    if (hasBigView() && isInHeader(event)) {
                        Log.d("touch", "header clicked ");
                        headerClicked = true;
                        item.expanded = !item.expanded;
                    } else {
                        Log.d("touch", "Single clicked: ");

                        if (MyApp.getController() != null) {
                            MyApp.getController().launchContentIntent(item.statusBarNotification.getNotification().contentIntent);
                        }

                        return false;
                    }
                }

                // Runs for header taps and for drag expansions. With prefLockExpandFull set and
                // outside fullMode, a header tap flips item.expanded and tells the controller, but
                // the card does not animate open.
                if(headerClicked || expandGesture) {
                    if (item.expanded) {
                        if ((!prefs.getBoolean("prefLockExpandFull", false)) || fullMode || expandGesture) {
                            animateExpand(true);
                        }
                        if(!fullMode && MyApp.getController()!=null) {
                            MyApp.getController().setNotificationExpanded(true);
                        }
                    } else if (!item.expanded) {
                        animateExpand(false);
                    }
                }

            } else if (tracking && event.getAction() == MotionEvent.ACTION_MOVE) {
                if (downTime == 0L) {
                    return false;
                }

                currentRawX = event.getRawX();
                currentRawY = event.getRawY();

                // Both deltas are absolute distances from the DOWN point, not from the previous
                // MOVE.
                deltaY = Math.abs(startRawY - currentRawY);
                deltaX = Math.abs(startRawX - currentRawX);

                SwipeDirection direction = getSwipeDirection(startRawX, startRawY, currentRawX, currentRawY);

                // The vertical threshold is twice the slop, while the horizontal one below is a
                // single slop.
                if((headerClicked || deltaY > touchSlop*2)) {
                    if(!moved) {
                        moved = true;
                        handler.removeCallbacks(longPressRunnable);
                    }

                    if (direction == SwipeDirection.up) { //dragging up
                        // In fullMode an upward drag gives the gesture back to the parent so the
                        // list can scroll.
                        if (fullMode && !headerClicked) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    } else if (direction == SwipeDirection.down) { //dragging down
                        if (!canExpand) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }

                        if(!wasExpanded) {
                            updateExpansion();
                        }
                    }
                }

                // Horizontal movement past the slop cancels the long press. A left or right swipe
                // lets the parent intercept the gesture.
                if(deltaX > touchSlop) {
                    if(!moved) {
                        moved = true;
                        handler.removeCallbacks(longPressRunnable);
                    }

                    if ((direction == SwipeDirection.left || direction == SwipeDirection.right) && !headerClicked) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture must not fire the long-press action later.
                handler.removeCallbacks(longPressRunnable);
            }

            return false;
        }
    }

    /**
     * Holder for the lockscreen_footer layout, which onCreateViewHolder inflates for any view type
     * other than the two notification types.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        CardView footerCard;
        TextView counterView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerCard = itemView.findViewById(R.id.footer_base);
            counterView = itemView.findViewById(R.id.counter);
        }

        public void bindFooter() {
            // Stores the bound footer card in the adapter's footerView field.
            footerView = footerCard;
        }
    }

    /**
     * View types used by getItemViewType and onCreateViewHolder. Both notification types inflate the same
     * layout.
     */
    int TYPE_NOTIFICATION = 0;
    int TYPE_NOTIFICATION_HIGHLIGHTED = 1;
    int TYPE_FOOTER = 2;

    /**
     * Assigned by FooterViewHolder.bindFooter. It stays null until a footer row is bound.
     */
    View footerView = null;

    Context context;
    /**
     * Set in onAttachedToRecyclerView and null before that. disableNestedScrolling and the posted
     * passes check it. onTouch calls it only in fullMode, because of the short-circuit in
     * canExpand.
     */
    RecyclerView recyclerView;
    /**
     * Index i in visibleItems and index i in allItems refer to the same item. The editing methods
     * keep visibleItems equal to the leading entries of allItems.
     */
    List<NotificationItem> visibleItems = new ArrayList<NotificationItem>();
    List<NotificationItem> allItems = new ArrayList<NotificationItem>();

    public NotificationAdapter(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        Log.i("NotiTest", "NotificationAdapter new instance");
    }

    /**
     * Counts only the rows of visibleItems.
     */
    @Override
    public int getItemCount() {
        if (visibleItems == null) {
            return 0;
        }
        int itemCount = visibleItems.size();

        Log.i("footer", "getItemCount"+itemCount);

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        Log.i("footer", "getItemViewType" + position);

        // The position one past the last visible item maps to the footer type.
        if(position == visibleItems.size()) {
            return TYPE_FOOTER;
        }

        // Locked items, which cannot be cleared, get their own view type but the same holder and
        // layout.
        if(visibleItems.get(position).locked) {
            return TYPE_NOTIFICATION_HIGHLIGHTED;
        }

        return TYPE_NOTIFICATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v;

        Log.i("footer", "onCreateViewHolder viewType: " + viewType);

        if (viewType == TYPE_NOTIFICATION || viewType == TYPE_NOTIFICATION_HIGHLIGHTED) {
            v = inflater.inflate(R.layout.notification_base, parent, false);
            return new NotificationViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.lockscreen_footer, parent, false);
            return new FooterViewHolder(v);
        }
    }

    public void refreshState(boolean doNow) {
    }

    /**
     * Replaces the item in place when the index exists. The visible row is replaced and rebound
     * only when it lies within the cap or fullMode is on. The controller is told about the new
     * item even when neither list had that index.
     */
    public void updateItem(int i, NotificationItem item) {
        if(allItems.size() > i) {
            allItems.remove(i);
            allItems.add(i, item);
        }
        if(visibleItems.size() > i && (i <= getMaxVisible() || fullMode)) {
            visibleItems.remove(i);
            visibleItems.add(i, item);
            notifyItemChanged(i);
        }

        if(MyApp.getController()!=null) {
            MyApp.getController().onNotificationsChanged(item);
        }
    }

    /**
     * Example with prefLockMaxNotif 2 (cap index 1): visible [A,B], adding C at 0 gives [C,A,B],
     * and the loop trims index 2 to leave [C,A]. An index past the cap outside fullMode changes
     * only allItems. List.add throws if i is larger than allItems' size.
     */
    public void addItem(int i, NotificationItem item) {
        allItems.add(i, item);
        if(i <= getMaxVisible() || fullMode) {
            visibleItems.add(i, item);
            notifyItemInserted(i);

            if(!fullMode) {
                for(int j =visibleItems.size()-1; j > getMaxVisible(); --j){
                    visibleItems.remove(j);
                    notifyItemRemoved(j);
                }
            }
        }

        disableNestedScrolling(true);
        refreshState(false);

        if(MyApp.getController()!=null) {
            MyApp.getController().onNotificationsChanged(item);
        }
    }

    /**
     * The item's key, package and group fields are read before removal because the indices shift
     * afterwards. Outside fullMode the gap is refilled from allItems. Example with cap index 1:
     * all [A,B,C] and visible [A,B]; removing 0 gives all [B,C] and visible [B], then j = 1 adds C
     * to give [B,C].
     */
    public void removeItem(int i, boolean canceled) {

        allItems.remove(i);
        if(visibleItems.size()>i) {
            String key = visibleItems.get(i).key;
            String tag = visibleItems.get(i).packageName;
            String pkg = visibleItems.get(i).groupKey;
            boolean group = visibleItems.get(i).isGroup;

            visibleItems.remove(i);
            notifyItemRemoved(i);

            if(!fullMode) {
                int last = allItems.size()-1;
                if(last > getMaxVisible()) {
                    last = getMaxVisible();
                }

                for (int j = visibleItems.size(); j <= last; ++j) {
                    visibleItems.add(allItems.get(j));
                    notifyItemInserted(j);
                }
            }

            // A cancel also clears the system notification: group items by groupKey and package
            // name, others by key.
            if (canceled) {
                if (group) {
                    NotificationUtils.clearGroupNotification(context, pkg, tag);
                } else {
                    NotificationUtils.clearNotification(context, key);
                }
            }
        }

        disableNestedScrolling(true);
        refreshState(false);

        if(MyApp.getController()!=null) {
            MyApp.getController().onNotificationsChanged(null);
        }
    }

    /**
     * Expanding appends the items from allItems that are not yet shown. Collapsing trims
     * visibleItems back to getMaxVisible()+1 rows; with the default cap index 1, five rows become
     * two.
     */
    public void setExpanded(boolean expanded) {
        fullMode = expanded;
        refreshState(true);
        if (expanded) {
            for (int i = visibleItems.size(); i < allItems.size(); i++) {
                visibleItems.add(allItems.get(i));
                notifyItemInserted(i);
            }
        } else {
            if (!expanded) {
                for (int i = visibleItems.size() - 1; i > getMaxVisible(); --i) {
                    visibleItems.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }

    /**
     * Turns off nested scrolling on the attached RecyclerView, and does nothing before it is
     * attached.
     */
    public void disableNestedScrolling(boolean v) {
        if (recyclerView != null)
            recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Returns the live list. Changes made through it send no notify calls.
     */
    public List<NotificationItem> getAllItems() {
        return allItems;
    }

    /**
     * The rows on screen, indexed by adapter position.
     */
    public List<NotificationItem> getNotifications() {
        return visibleItems;
    }

    public int getTotalCount() {
        return allItems.size();
    }

    /**
     * Adjacent swaps shift the items in between rather than exchanging just two. [A,B,C] moved
     * from 0 to 2 gives [B,C,A]. allItems is reordered alike, so visibleItems stays its prefix,
     * and the result is always true.
     */
    public boolean moveItem(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(visibleItems, i, i + 1);
                Collections.swap(allItems, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(visibleItems, i, i - 1);
                Collections.swap(allItems, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        return true;
    }

    /**
     * Keeps the RecyclerView for the posted passes and the scroll check in onTouch, and turns off
     * its nested scrolling right away.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;

        disableNestedScrolling(true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (visibleItems == null) {
            return;
        }

        if (holder instanceof NotificationViewHolder) {
            final NotificationItem item = visibleItems.get(position);

            ((NotificationViewHolder) holder).bindItem(item, position);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).bindFooter();
            Log.i("updateFooter", "onBindViewHolder");
        }

        Log.i("getView:", "onBindViewHolder: " + position);
    }

    /**
     * prefNotifStyleTrans is a percentage. The result is 1.1 - pct/100, capped at 1: the default
     * 10 gives 1.0, 50 gives 0.6, and 100 gives 0.1.
     */
    public float getTransparency() {
        float p = (prefs.getInt("prefNotifStyleTrans", 10)) / 100.0f;
        p = 1 - p + 0.10f;
        return Math.min(1f, p);
    }

    /**
     * Shows every item and marks every item that has an expanded view as expanded, in both lists.
     * The pass posted with delay 0 runs after the current message. It opens the big view on each
     * attached holder whose arrow is visible and not yet turned, then starts a 200 ms ChangeBounds
     * transition on the list.
     */
    public void expandAll() {
        setExpanded(true);

        for (int i = 0; i < visibleItems.size(); i++) {
            if(visibleItems.get(i).expandedView!=null) {
                visibleItems.get(i).expanded = true;
            }
        }
        for (int i = 0; i < allItems.size(); i++) {
            if(allItems.get(i).expandedView!=null) {
                allItems.get(i).expanded = true;
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Transition animation = new ChangeBounds();
                animation.setDuration(200);
                animation.setInterpolator(new DecelerateInterpolator());

                if (recyclerView != null) {
                    for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

                        boolean isNotification = (vh instanceof NotificationViewHolder);

                        if (isNotification) {
                            NotificationViewHolder holder = (NotificationViewHolder) vh;
                            if (isNotification && holder.expandArrow!=null && holder.expandArrow.getVisibility() == View.VISIBLE && holder.expandArrow.getRotation() != 180) {
                                holder.bigView.setVisibility(View.VISIBLE);
                                holder.smallView.setVisibility(View.GONE);

                                holder.bigView.setAlpha(1f);
                                holder.expandArrow.setRotation(180);
                            }
                        }
                    }

                    TransitionManager.beginDelayedTransition(recyclerView, animation);
                }
            }
        }, 0);
    }

    /**
     * Trims to the cap first, clears every expanded flag and leaves fullMode. The posted pass then
     * swaps big views back to small views on the attached rows, resets their arrows and finally
     * tells the controller about the collapse.
     */
    public void collapseAll() {
        for(int i = visibleItems.size()-1;i>getMaxVisible();--i) {
            visibleItems.remove(i);
            notifyItemRemoved(i);
        }
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).expanded = false;
        }
        for (int i = 0; i < allItems.size(); i++) {
            allItems.get(i).expanded = false;
        }
        fullMode = false;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Transition animation = new ChangeBounds();
                animation.setDuration(200);
                animation.setInterpolator(new DecelerateInterpolator());

                if (recyclerView != null) {
                    for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

                        boolean isNotification = (vh instanceof NotificationViewHolder);

                        if (isNotification) {
                            NotificationViewHolder holder = (NotificationViewHolder) vh;
                            if (isNotification && holder.bigView.getVisibility() == View.VISIBLE) {
                                holder.bigView.setVisibility(View.GONE);
                                holder.smallView.setVisibility(View.VISIBLE);

                                holder.smallView.setAlpha(1f);

                                if (holder.expandArrow != null) {
                                    holder.expandArrow.setRotation(0);
                                }
                            }
                        }
                    }

                    TransitionManager.beginDelayedTransition(recyclerView, animation);
                }

                if (MyApp.getController() != null) {
                    MyApp.getController().onCollapsed();
                }
            }
        }, 0);
    }

    /**
     * The index of the last row shown outside fullMode. The default of 2 notifications gives 1,
     * which means rows 0 and 1.
     */
    public int getMaxVisible() {
        return prefs.getInt("prefLockMaxNotif", 2) - 1;
    }

    /**
     * The same as clearItems, but it also clears the system notifications through
     * NotificationUtils. The size is captured before clearing so the range removal covers all
     * rows.
     */
    public void clearAllItems() {
        int size = visibleItems.size();
        allItems.clear();
        visibleItems.clear();
        notifyItemRangeRemoved(0, size);
        disableNestedScrolling(true);
        refreshState(false);

        if(MyApp.getController()!=null) {
            MyApp.getController().onNotificationsChanged(null);
        }

        NotificationUtils.clearAllNotifications(context);
    }

    public void clearItems() {
        int size = visibleItems.size();
        allItems.clear();
        visibleItems.clear();
        notifyItemRangeRemoved(0, size);
        disableNestedScrolling(true);
        refreshState(false);

        if(MyApp.getController()!=null) {
            MyApp.getController().onNotificationsChanged(null);
        }
    }

    /**
     * After the delay, sets dismissible to show on every item in both lists and fades the overlay
     * of each attached notification row to getTransparency() or to 0. Rows not attached pick up
     * the flag when they are next bound.
     */
    public void applyAlphaDelayed(int delay, final boolean show) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < allItems.size(); i++) {
                    if (allItems.get(i).dismissible != show) {
                        allItems.get(i).dismissible = show;
                    }
                }
                for (int i = 0; i < visibleItems.size(); i++) {
                    if (visibleItems.get(i).dismissible != show) {
                        visibleItems.get(i).dismissible = show;
                    }
                }

                if (recyclerView != null) {
                    for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

                        boolean isNotification = (vh instanceof NotificationViewHolder);

                        if (isNotification) {
                            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) vh;
                            notificationViewHolder.touchView.animate().alpha(show ? getTransparency() : 0.0f).setDuration(animDuration).setInterpolator(new FastOutSlowInInterpolator());
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * The four sectors that angleToDirection returns for a gesture, measured from the DOWN point.
     */
    public enum SwipeDirection {
            up, down, left, right
    }
}
