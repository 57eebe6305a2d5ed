/*
 * Runs the lock screen: it shows over the keyguard, keeps the clock current, holds the
 * notification and widget pages, and lets the user reply to a notification from a box laid over
 * the screen. onResume registers the activity with MyApp, so that other code reaches it through
 * getController, getIntentLauncher and getActionHandler, and onPause clears that link. Each resume
 * and pause also sends a show or hide broadcast to this app only. Full mode, the hidden-count
 * label and the reply box all live in this one activity, and back and onCollapsed move them
 * between states.
 */
package com.talvovex.alpha;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.alpha.helpers.CustomEditText;
import com.talvovex.alpha.helpers.ThemeUtils;
import com.talvovex.alpha.viewpager.NotificationAdapter;
import com.talvovex.alpha.viewpager.NotificationFragment;
import com.talvovex.alpha.viewpager.NotificationItem;
import com.talvovex.alpha.viewpager.NotificationPagerAdapter;
import com.talvovex.alpha.viewpager.WidgetPageFragment;

/**
 * The lock screen: the clock over the chosen wallpaper, and a pager with the notification page and
 * the widget page. While it is resumed it is MyApp's controller, intent launcher and action
 * handler. Back, outside full mode, or an upward fling on the clock leaves it.
 */
public class LockerActivity extends FragmentActivity {
    /**
     * Default shared preferences, read for the wallpaper choice and passed to ThemeUtils for the
     * clock.
     */
    SharedPreferences prefs;
    View rootView;
    View clockView;
    TextView dateView;
    TextView timeView;
    TextView countView;
    ImageView wallpaperView;
    ViewPager pager;
    View replyBox;
    CustomEditText replyText;
    RecyclerView notificationList;
    RecyclerView secondaryList;
    /**
     * The item whose reply action the reply box answers; showActions sets it and sendReply clears
     * it.
     */
    NotificationItem replyItem;
    /**
     * True from setNotificationExpanded(true) until setNotificationExpanded(false); it decides
     * what back does and whether the count label may show.
     */
    boolean fullMode = false;

    /**
     * Registered for ACTION_TIME_TICK only between onResume and onPause; the system sends that
     * once a minute, so the clock text changes on each minute.
     */
    final BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window appear above the keyguard and switch the screen on when the
        // activity comes forward.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_locker);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        rootView = findViewById(R.id.locker_root);
        clockView = findViewById(R.id.clock);
        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);
        countView = findViewById(R.id.notification_count);
        wallpaperView = findViewById(R.id.wallpaper);
        pager = findViewById(R.id.pager);
        replyBox = findViewById(R.id.reply_box);
        replyText = findViewById(R.id.reply_text);

        // The notification page is added first, so it is index 0 and the page the pager opens on;
        // the widget page is index 1.
        NotificationPagerAdapter pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(NotificationFragment.newInstance(), getString(R.string.page_notifications));
        pagerAdapter.addFragment(WidgetPageFragment.createInstance(), getString(R.string.page_widgets));
        pager.setAdapter(pagerAdapter);

        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNotificationExpanded(true);
            }
        });
        findViewById(R.id.reply_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });

        // The detector reads touches on the clock only, so an upward fling there closes the lock
        // screen.
        final GestureDetector unlockDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the down event; otherwise the clock view gets no later
                // events of the gesture and onFling never fires.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Negative vertical velocity means the finger moved up, and it must beat the
                // horizontal speed: vx=300, vy=-1200 finishes; vx=-1500, vy=-800 does not.
                if (velocityY < 0 && Math.abs(velocityY) > Math.abs(velocityX)) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        clockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return unlockDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The widget host listens from onStart to onStop, so hosted widgets get updates only while
        // the activity is started.
        MyApp.getWidgetHost().startListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering first means that code run from the calls below already finds this activity
        // through MyApp.
        MyApp.setLocker(this);
        applyWallpaper();
        updateClock();
        // This pairs with the unregister in onPause; a second register without it would leave a
        // duplicate receiver.
        registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // setPackage limits the broadcast to receivers inside this app.
        sendBroadcast(new Intent("com.talvovex.alpha.lock.show").setPackage(getPackageName()));
        // A null item just recounts the hidden notifications for the current adapter state.
        onNotificationsChanged(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(clockReceiver);
        sendBroadcast(new Intent("com.talvovex.alpha.lock.hide").setPackage(getPackageName()));
        // The link is cleared only if it still points at this instance, so another LockerActivity
        // that has already registered keeps its place.
        if (MyApp.getController() == this) {
            MyApp.setLocker(null);
        }
        // Brings the lock screen back when a widget touch opened something over it.
        MyApp.getWidgetAdapter().launchLocker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApp.getWidgetHost().stopListening();
    }

    @Override
    public void onBackPressed() {
        // In full mode back only collapses the list; the lock screen stays.
        if (fullMode) {
            setNotificationExpanded(false);
        } else {
            super.onBackPressed();
        }
    }

    public void setNotificationList(RecyclerView list) {
        notificationList = list;
    }

    public void setSecondaryList(RecyclerView list) {
        secondaryList = list;
    }

    void updateClock() {
        ThemeUtils.updateClockViews(this, prefs, dateView, timeView);
    }

    /**
     * The custom image, or the system wallpaper, when chosen and readable; the app's own wallpaper
     * otherwise.
     */
    void applyWallpaper() {
        Drawable wallpaper = null;
        // A custom image takes precedence over the system wallpaper when both flags are set.
        if (prefs.getBoolean("prefWallCustom", false)) {
            Bitmap bitmap = BitmapFactory.decodeFile(prefs.getString("prefWallCustom_path", ""));
            // decodeFile gives null when the path can't be decoded, and then the default drawable
            // below is used.
            if (bitmap != null) {
                wallpaper = new BitmapDrawable(getResources(), bitmap);
            }
        } else if (prefs.getBoolean("prefWallSystem", false)) {
            wallpaper = WallpaperManager.getInstance(this).getDrawable();
        }
        if (wallpaper == null) {
            wallpaper = getDrawable(R.drawable.wallpaper);
        }
        wallpaperView.setImageDrawable(wallpaper);
    }

    /**
     * Content and settings intents are handled the same way, by launch.
     */
    public void launchContentIntent(PendingIntent intent) {
        launch(intent);
    }

    public void launchSettingsIntent(PendingIntent intent) {
        launch(intent);
    }

    /**
     * Sends the intent and leaves the lock screen.
     */
    public void launch(PendingIntent intent) {
        // A null intent is ignored and the lock screen stays open.
        if (intent != null) {
            performAction(null, intent);
            // The lock screen closes after the send so that the opened app is seen.
            finish();
        }
    }

    public void performAction(Notification.Action action, PendingIntent intent) {
        // A cancelled intent is only logged; launch still closes the lock screen after it.
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Full mode shows every notification and hides the clock; leaving it collapses the list, and
     * the adapter then calls onCollapsed.
     */
    public void setNotificationExpanded(boolean expanded) {
        // Each branch needs a change of state, so repeated calls with the same value do nothing.
        if (expanded && !fullMode) {
            fullMode = true;
            MyApp.getNotificationAdapter().expandAll();
            clockView.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
        } else if (!expanded && fullMode) {
            fullMode = false;
            // Only the list collapses here; the clock returns when the adapter calls onCollapsed.
            MyApp.getNotificationAdapter().collapseAll();
        }
    }

    public void onCollapsed() {
        // fullMode is already false by now, so the recount can show the label again.
        clockView.setVisibility(View.VISIBLE);
        onNotificationsChanged(null);
    }

    /**
     * Shows how many notifications the window leaves out, e.g. "+3" for five with two shown.
     */
    public void onNotificationsChanged(NotificationItem item) {
        NotificationAdapter adapter = MyApp.getNotificationAdapter();
        // When the adapter shows every notification the difference is zero, and the label is
        // hidden.
        int hidden = adapter.getTotalCount() - adapter.getItemCount();
        if (!fullMode && hidden > 0) {
            countView.setText(getString(R.string.more_notifications, hidden));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the reply box at the height of the given screen point, for the item's reply action.
     */
    public void showActions(NotificationItem item, int x, int y) {
        replyItem = item;
        // The screen y is turned into root coordinates: with y=900 and the root's top at 75 on
        // screen, the box goes to 825.
        int[] origin = new int[2];
        rootView.getLocationOnScreen(origin);
        replyBox.setY(y - origin[1]);
        replyText.setText("");
        replyText.setHint(item.action.title);
        replyBox.setVisibility(View.VISIBLE);
        // The field takes focus before showSoftInput so that the keyboard attaches to it.
        replyText.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(replyText, 0);
    }

    /**
     * Puts the typed text into every RemoteInput of the reply action and sends its intent.
     */
    void sendReply() {
        Notification.Action action = replyItem.action;
        RemoteInput[] inputs = action.getRemoteInputs();
        Bundle results = new Bundle();
        // Each RemoteInput of the action gets the same typed text under its own result key.
        for (RemoteInput input : inputs) {
            results.putCharSequence(input.getResultKey(), replyText.getText().toString());
        }
        Intent fillIn = new Intent();
        // addResultsToIntent packs the bundle into the fill-in intent, where the receiving app
        // reads it with RemoteInput.getResultsFromIntent.
        RemoteInput.addResultsToIntent(inputs, fillIn, results);
        try {
            // The fill-in intent is merged into the action's intent when it is sent, which carries
            // the reply to the app.
            action.actionIntent.send(this, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(replyText.getWindowToken(), 0);
        // The box closes and the item is cleared even if the send failed.
        replyBox.setVisibility(View.GONE);
        replyItem = null;
    }
}
