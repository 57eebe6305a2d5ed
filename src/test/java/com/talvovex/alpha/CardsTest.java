/*
 * Drives LockerActivity's notification list with synthetic touches and clicks, then checks card
 * state, full mode, lock-screen views and the intents that were sent. Each test builds a fresh
 * NotificationObserverAlpha service and posts notifications through TestSupport.post. It then
 * reads the shared adapter from MyApp and the views of the card at a given adapter position.
 * Touches are given in card-relative coordinates and sent to the list. The main looper is idled
 * after each touch, so posted work and animations settle before the assertions run.
 */
package com.talvovex.alpha;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.alpha.viewpager.NotificationAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.talvovex.alpha.LockScreenTest.PKG;
import static com.talvovex.alpha.LockScreenTest.card;
import static com.talvovex.alpha.LockScreenTest.lastBroadcast;
import static com.talvovex.alpha.LockScreenTest.showLocker;
import static com.talvovex.alpha.LockScreenTest.tap;
import static com.talvovex.alpha.TestSupport.app;
import static com.talvovex.alpha.TestSupport.notification;
import static com.talvovex.alpha.TestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cards on the lock screen: expanding, full mode, long press, action buttons, clearing, and the
 * lock screen around them.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    ServiceController<NotificationObserverAlpha> listenerController;
    NotificationObserverAlpha listener;
    SharedPreferences prefs;

    @Before
    public void startListener() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // A new listener service is created before each test and destroyed after it, so no active
        // notifications carry over between tests.
        listenerController = Robolectric.buildService(NotificationObserverAlpha.class).create();
        listener = listenerController.get();
    }

    @After
    public void stopListener() {
        listenerController.destroy();
    }

    static void touchAt(LockerActivity locker, View card, int action, float x, float y, long downTime) {
        // x and y are relative to the card; adding its left and top turns them into list
        // coordinates, since the event goes to notificationList. Every event of one gesture shares
        // downTime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, card.getLeft() + x, card.getTop() + y, 0);
        locker.notificationList.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event runs whatever that event posted to the main looper before the
        // next event is sent.
        ShadowLooper.idleMainLooper();
    }

    static Rect header(View card) {
        return rect(card, R.id.header_view);
    }

    static Rect rect(View card, int id) {
        View view = card.findViewById(id);
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) card).offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    static void tapAt(LockerActivity locker, View card, Rect rect) {
        long down = SystemClock.uptimeMillis();
        touchAt(locker, card, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), down);
        touchAt(locker, card, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), down);
        // Idling one second of looper time lets delayed work started by the tap, such as expand or
        // collapse animations, finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    Notification bigText() {
        // The big-text style gives the notification longer content, which the expanded view of a
        // card shows.
        return notification("Anna", "Lunch?").setStyle(new Notification.BigTextStyle().bigText("Lunch at noon, at the usual place?")).build();
    }

    @Test
    public void headerTapExpandsTheCardInFullModeAndBackCollapsesIt() {
        LockerActivity locker = showLocker();
        post(listener, PKG, 1, bigText());
        View card = card(locker, 0);
        Rect header = header(card);

        // The first tap selects the card, the second toggles it from its header.
        tap(locker, card);
        // This second tap is aimed at the header's centre rather than the card's centre.
        tapAt(locker, card, header);

        assertEquals(View.VISIBLE, card.findViewById(R.id.big_view).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.small_view).getVisibility());
        // Expanding a card also switches the activity into full mode, which hides the clock.
        assertTrue(locker.fullMode);
        assertEquals(View.GONE, locker.findViewById(R.id.clock).getVisibility());

        // In full mode, back leaves full mode and collapses the card instead of finishing the
        // activity.
        locker.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(locker.fullMode);
        assertFalse(locker.isFinishing());
        assertEquals(View.VISIBLE, locker.findViewById(R.id.clock).getVisibility());
        // The expanded flag lives on the adapter item, so it is read there rather than from the
        // views.
        assertFalse(MyApp.getNotificationAdapter().getAllItems().get(0).expanded);
    }

    @Test
    public void aTapOnTheButtonOfAnExpandedCardSendsItsIntentAndFoldsTheCard() {
        LockerActivity locker = showLocker();
        // A broadcast PendingIntent lets lastBroadcast find the sent intent by its action.
        PendingIntent archive = PendingIntent.getBroadcast(app(), 0, new Intent("com.example.ARCHIVE"), 0);
        post(listener, PKG, 1, notification("Anna", "Lunch?").setStyle(new Notification.BigTextStyle().bigText("Lunch at noon?"))
                .addAction(new Notification.Action.Builder(Icon.createWithResource(app(), R.drawable.play), "Archive", archive).build())
                .build());
        View card = card(locker, 0);
        tap(locker, card);
        tapAt(locker, card, header(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.big_view).getVisibility());

        // act1 is the first action button, tapped through the touch path on the expanded card.
        tapAt(locker, card, rect(card, R.id.act1));

        assertTrue(lastBroadcast("com.example.ARCHIVE") != null);
        // Sending an action also folds the card back to its small view.
        assertEquals(View.GONE, card.findViewById(R.id.big_view).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.small_view).getVisibility());
    }

    @Test
    public void dragDownExpandsTheCard() {
        LockerActivity locker = showLocker();
        post(listener, PKG, 1, bigText());
        View card = card(locker, 0);

        long down = SystemClock.uptimeMillis();
        float x = card.getWidth() / 2f;
        // The drag starts 20 px below the card's top, moves down in 20 px steps to 180 px, and
        // lifts there. That is 160 px downward under one down time.
        touchAt(locker, card, MotionEvent.ACTION_DOWN, x, 20, down);
        for (int dy = 20; dy <= 160; dy += 20) {
            touchAt(locker, card, MotionEvent.ACTION_MOVE, x, 20 + dy, down);
        }
        touchAt(locker, card, MotionEvent.ACTION_UP, x, 180, down);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(MyApp.getNotificationAdapter().getAllItems().get(0).expanded);
        assertEquals(View.VISIBLE, card.findViewById(R.id.big_view).getVisibility());
        assertTrue(locker.fullMode);
    }

    @Test
    public void countOfHiddenCardsOpensFullMode() {
        LockerActivity locker = showLocker();
        for (int id = 1; id <= 4; id++) {
            post(listener, PKG, id, notification("Card " + id, "text").build());
        }
        TextView count = locker.findViewById(R.id.notification_count);
        // Four cards are posted but the badge reads +2. The assertions after back show that two
        // cards stay visible and the badge counts the other two.
        assertEquals("+2", count.getText().toString());

        // Clicking the badge opens full mode, which shows all four cards and hides the badge.
        count.performClick();
        ShadowLooper.idleMainLooper();

        NotificationAdapter adapter = MyApp.getNotificationAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals(View.GONE, count.getVisibility());

        // The first back returns to two visible cards with the badge. Only the second back
        // finishes the activity.
        locker.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(2, adapter.getItemCount());
        assertEquals(View.VISIBLE, count.getVisibility());

        locker.onBackPressed();
        assertTrue(locker.isFinishing());
    }

    @Test
    public void longPressFollowsPrefActionLong() {
        // prefActionLong is stored as a string. In this test "3" makes a long press open the reply
        // box, and "2" opens SettingsNotificationApps for the card's package and finishes the lock
        // screen.
        prefs.edit().putBoolean("prefContentReply", true).putString("prefActionLong", "3").commit();
        PendingIntent replyIntent = PendingIntent.getBroadcast(app(), 0, new Intent("com.example.REPLY"), 0);
        Notification.Action reply = new Notification.Action.Builder(Icon.createWithResource(app(), R.drawable.play), "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("answer").build())
                .build();
        LockerActivity locker = showLocker();
        post(listener, PKG, 1, notification("Anna", "Lunch?").addAction(reply).build());
        View card = card(locker, 0);

        touchAt(locker, card, MotionEvent.ACTION_DOWN, 40, 40, SystemClock.uptimeMillis());
        // No up event follows. Idling 600 ms of looper time lets the long press fire while the
        // finger is still down.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, locker.findViewById(R.id.reply_box).getVisibility());

        prefs.edit().putString("prefActionLong", "2").commit();
        // A fresh down with a new down time starts a second long press under the changed
        // preference.
        touchAt(locker, card, MotionEvent.ACTION_DOWN, 40, 40, SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsNotificationApps.class.getName(), settings.getComponent().getClassName());
        // The card's package is handed to the settings screen in EXTRA_TITLE.
        assertEquals(PKG, settings.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(locker.isFinishing());
    }

    @Test
    public void actionButtonSendsItsIntent() {
        LockerActivity locker = showLocker();
        PendingIntent archive = PendingIntent.getBroadcast(app(), 0, new Intent("com.example.ARCHIVE"), 0);
        post(listener, PKG, 1, notification("Anna", "Lunch?")
                .addAction(new Notification.Action.Builder(Icon.createWithResource(app(), R.drawable.play), "Archive", archive).build())
                .build());

        TextView button = card(locker, 0).findViewById(R.id.act1);
        assertEquals("Archive", button.getText().toString());
        // performClick skips touch dispatch, so the button is used straight from the collapsed
        // card without selecting or expanding it.
        button.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(lastBroadcast("com.example.ARCHIVE") != null);
    }

    @Test
    public void clearingAGroupCancelsThatGroupAndClearAllCancelsEveryNotification() {
        // Registers a second package, which supplies the card that stays separate from the group.
        TestSupport.installApp("com.example.chat");
        showLocker();
        post(listener, PKG, 7, notification("Anna", "Lunch?").build());
        for (int id = 1; id <= 3; id++) {
            post(listener, PKG, id, notification("Chat", "message " + id).setGroup("chat").build());
        }
        post(listener, "com.example.chat", 9, notification("Ben", "Call me").build());
        NotificationAdapter adapter = MyApp.getNotificationAdapter();
        // Newest cards come first: the other package's card is item 0, the merged group of three
        // is item 1, and the first single card is item 2.
        assertTrue(adapter.getAllItems().get(1).isGroup);

        // Removing the group item cancels all three of its notifications, so only the two
        // ungrouped ones stay active.
        adapter.removeItem(1, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2, listener.getActiveNotifications().length);
        for (StatusBarNotification left : listener.getActiveNotifications()) {
            assertNull(left.getNotification().getGroup());
        }

        // clearAllItems cancels the remaining notifications through the listener.
        adapter.clearAllItems();
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    Notification withReadIntent() {
        PendingIntent read = PendingIntent.getBroadcast(app(), 0, new Intent("com.example.READ"), 0);
        // The read PendingIntent travels in a CarExtender unread conversation. Whether a cleared
        // card sends it depends on prefNotifMarkRead.
        return notification("Anna", "Lunch?").extend(new Notification.CarExtender().setUnreadConversation(
                new Notification.CarExtender.Builder("Anna").setReadPendingIntent(read).build())).build();
    }

    @Test
    public void clearedCardSendsItsReadIntentOnlyWhenMarkReadHoldsTwo() {
        showLocker();
        NotificationAdapter adapter = MyApp.getNotificationAdapter();
        // prefNotifMarkRead is a string set. With only "1", clearing cancels the notification
        // without sending the read intent.
        prefs.edit().putStringSet("prefNotifMarkRead", Collections.singleton("1")).commit();
        post(listener, PKG, 1, withReadIntent());
        adapter.removeItem(0, true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.getActiveNotifications().length);
        assertNull(lastBroadcast("com.example.READ"));

        prefs.edit().putStringSet("prefNotifMarkRead", Collections.singleton("2")).commit();
        // A new id keeps this post separate from the first one, which is already cancelled.
        post(listener, PKG, 2, withReadIntent());
        adapter.removeItem(0, true);
        ShadowLooper.idleMainLooper();
        assertTrue(lastBroadcast("com.example.READ") != null);
    }

    @Test
    public void lockScreenShowsTheClockOverTheChosenWallpaper() throws Exception {
        LockerActivity locker = showLocker();
        // The clock is checked by pattern only, since the time varies: one or two hour digits, a
        // colon, and two minute digits.
        assertTrue(((TextView) locker.findViewById(R.id.time)).getText().toString().matches("\\d{1,2}:\\d\\d"));
        Bitmap own = ((BitmapDrawable) ((ImageView) locker.findViewById(R.id.wallpaper)).getDrawable()).getBitmap();

        File image = new File(app().getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The 7 by 11 bitmap has a height the default wallpaper is asserted not to have, so
            // the last two assertions tell the images apart.
            Bitmap.createBitmap(7, 11, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean("prefWallAlpha", false).putBoolean("prefWallCustom", true)
                .putString("prefWallCustom_path", image.getPath()).commit();
        // A new activity is built so the changed wallpaper preferences are read at creation.
        locker = showLocker();
        Bitmap custom = ((BitmapDrawable) ((ImageView) locker.findViewById(R.id.wallpaper)).getDrawable()).getBitmap();

        assertEquals(11, custom.getHeight());
        assertTrue(own.getHeight() != 11);
    }
}
