/*
 * Tests the path from NotificationObserverAlpha to the cards of LockerActivity, and also the
 * screen-off launch and the interruption filter the lock screen sets and restores. CardsTest
 * reuses the static helpers showLocker, card, tap, lastBroadcast and PKG, so a change to their
 * timing affects both suites. Each test builds a fresh listener service and destroys it
 * afterwards. Notifications enter through TestSupport.post or the listener's own callbacks.
 * Results are read from MyApp's adapter, the list's views, started activities and sent broadcasts.
 */
package com.talvovex.alpha;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvovex.alpha.viewpager.NotificationAdapter;
import com.talvovex.alpha.viewpager.NotificationItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.talvovex.alpha.TestSupport.app;
import static com.talvovex.alpha.TestSupport.notification;
import static com.talvovex.alpha.TestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The listener joined to the lock screen: notifications posted to NotificationObserverAlpha
 * become cards on LockerActivity's notification page.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Notifications are posted under the app's own package unless a test needs another one.
     */
    static final String PKG = "com.talvovex.alpha";

    ServiceController<NotificationObserverAlpha> listenerController;
    NotificationObserverAlpha listener;
    SharedPreferences prefs;

    @Before
    public void startListener() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        listenerController = Robolectric.buildService(NotificationObserverAlpha.class).create();
        listener = listenerController.get();
    }

    @After
    public void stopListener() {
        listenerController.destroy();
    }

    static LockerActivity showLocker() {
        // setup takes the activity through create, start and resume; the idle that follows runs
        // work it posted to the main looper.
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return locker;
    }

    static View card(LockerActivity locker, int position) {
        // Idling first lets a card posted just before be bound to a view holder. A position that
        // is not laid out gives no holder, and the itemView access then fails.
        ShadowLooper.idleMainLooper();
        return locker.notificationList.findViewHolderForAdapterPosition(position).itemView;
    }

    static void touch(RecyclerView list, View card, int action, float dx, float dy) {
        // The offsets are measured from the card's centre in list coordinates, so 0,0 hits the
        // middle of the card.
        float x = card.getLeft() + card.getWidth() / 2f + dx;
        float y = card.getTop() + card.getHeight() / 2f + dy;
        long now = SystemClock.uptimeMillis();
        // Each event takes the current time as both its down time and its event time. touchAt in
        // CardsTest instead keeps one down time for the whole gesture.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    static void tap(LockerActivity locker, View card) {
        touch(locker.notificationList, card, MotionEvent.ACTION_DOWN, 0, 0);
        touch(locker.notificationList, card, MotionEvent.ACTION_UP, 0, 0);
    }

    @Test
    public void postedNotificationAppearsAsCard() {
        LockerActivity locker = showLocker();
        post(listener, PKG, 1, notification("Anna", "Lunch at noon?").build());

        View card = card(locker, 0);
        assertEquals("Anna", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("Lunch at noon?", ((TextView) card.findViewById(R.id.text)).getText().toString());
    }

    static View swipe(LockerActivity locker, View card) {
        touch(locker.notificationList, card, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 1; i <= 10; i++) {
            // Ten 40 px steps to the right end 400 px from the centre, where the finger lifts.
            touch(locker.notificationList, card, MotionEvent.ACTION_MOVE, i * 40, 0);
        }
        touch(locker.notificationList, card, MotionEvent.ACTION_UP, 400, 0);
        // Two seconds of looper time let the swipe-out work finish before the assertions run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return card;
    }

    Notification grouped(String text) {
        return notification("Chat", text).setGroup("chat").build();
    }

    @Test
    public void notificationsOfOneGroupBeyondTheGroupCountMergeIntoOneCard() {
        LockerActivity locker = showLocker();
        post(listener, PKG, 1, grouped("one"));
        post(listener, PKG, 2, grouped("two"));
        // With two grouped posts, the cards stay separate.
        assertEquals(2, MyApp.getNotificationAdapter().getTotalCount());

        // The third grouped post goes beyond the group count, so all three merge into one card.
        post(listener, PKG, 3, grouped("three"));

        NotificationAdapter adapter = MyApp.getNotificationAdapter();
        assertEquals(1, adapter.getTotalCount());
        NotificationItem group = adapter.getAllItems().get(0);
        assertTrue(group.isGroup);
        assertEquals(3, group.group.size());
        // The merged card's first line joins the title and the newest text with two spaces.
        assertEquals("Chat  three", ((TextView) card(locker, 0).findViewById(R.id.text0)).getText().toString());
    }

    @Test
    public void removedNotificationLeavesTheList() {
        LockerActivity locker = showLocker();
        StatusBarNotification sbn = post(listener, PKG, 1, notification("Anna", "Lunch?").build());

        // The removal callback is called directly, as the system would call it, and the idle then
        // runs the list update.
        listener.onNotificationRemoved(sbn);
        ShadowLooper.idleMainLooper();

        assertEquals(0, MyApp.getNotificationAdapter().getTotalCount());
        assertEquals(0, locker.notificationList.getChildCount());
    }

    @Test
    public void swipedCardIsCancelledByTheListener() {
        LockerActivity locker = showLocker();
        post(listener, PKG, 1, notification("Anna", "Lunch?").build());
        post(listener, PKG, 2, notification("Ben", "Call me").build());

        // The newest card is on top.
        swipe(locker, card(locker, 0));

        assertEquals(1, listener.getActiveNotifications().length);
        // Only id 1 is still active, so the swipe cancelled id 2, the later post.
        assertEquals(1, listener.getActiveNotifications()[0].getId());
        assertEquals(1, MyApp.getNotificationAdapter().getTotalCount());
    }

    @Test
    public void tappedCardSendsItsContentIntentAndLeavesTheLockScreen() {
        LockerActivity locker = showLocker();
        // An activity PendingIntent lets getNextStartedActivity show what the card opened.
        // SettingsWidgetMain simply serves as a target.
        PendingIntent open = PendingIntent.getActivity(app(), 0, new Intent(app(), SettingsWidgetMain.class), 0);
        post(listener, PKG, 1, notification("Anna", "Lunch?").setContentIntent(open).build());

        // The first tap selects the card, the second opens it.
        tap(locker, card(locker, 0));
        // After the first tap, no activity has been started yet.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        tap(locker, card(locker, 0));

        assertEquals(SettingsWidgetMain.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(locker.isFinishing());
    }

    @Test
    public void replyBoxSendsTheTextThroughTheRemoteInput() {
        // The reply preference is committed before the locker is created.
        prefs.edit().putBoolean("prefContentReply", true).commit();
        LockerActivity locker = showLocker();
        PendingIntent replyIntent = PendingIntent.getBroadcast(app(), 0, new Intent("com.example.REPLY"), 0);
        Notification.Action reply = new Notification.Action.Builder(Icon.createWithResource(app(), R.drawable.play), "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("answer").setLabel("Answer").build())
                .build();
        post(listener, PKG, 1, notification("Anna", "Lunch?").addAction(reply).build());

        // Clicking the reply action opens the reply box instead of sending its intent straight
        // away.
        card(locker, 0).findViewById(R.id.act1).performClick();
        assertEquals(View.VISIBLE, locker.findViewById(R.id.reply_box).getVisibility());
        ((TextView) locker.findViewById(R.id.reply_text)).setText("At noon");
        locker.findViewById(R.id.reply_send).performClick();
        ShadowLooper.idleMainLooper();

        Intent sent = lastBroadcast("com.example.REPLY");
        // The typed text comes back in the sent intent under the RemoteInput's result key
        // "answer".
        assertEquals("At noon", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
        assertEquals(View.GONE, locker.findViewById(R.id.reply_box).getVisibility());
    }

    static Intent lastBroadcast(String action) {
        Intent found = null;
        // Every broadcast is scanned and the last match is kept, so the newest send of an action
        // wins. The result is null when none matched.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void lockScreenAppliesAndRestoresTheHeadsUpPolicy() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access is granted on the shadow first, since both the test and the lock screen
        // change the filter and the policy.
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // A recognisable messages-only policy, so the test can check that the same policy is put
        // back.
        NotificationManager.Policy own = new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES, 0, 0);
        manager.setNotificationPolicy(own);

        ActivityController<LockerActivity> withoutPref = Robolectric.buildActivity(LockerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Without prefLockHeadsup, the lock screen leaves the filter at ALL. The activity is then
        // torn down before the next one is built.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.getCurrentInterruptionFilter());
        withoutPref.pause().stop().destroy();

        prefs.edit().putBoolean("prefLockHeadsup", true).commit();
        ActivityController<LockerActivity> locker = Robolectric.buildActivity(LockerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // With the preference on, showing the lock screen switches the filter to priority-only.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, manager.getCurrentInterruptionFilter());

        // Pausing restores both the previous filter and the user's own policy.
        locker.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.getCurrentInterruptionFilter());
        assertEquals(own, manager.getNotificationPolicy());
    }

    @Test
    public void screenOffWithTheHeadsUpPolicyUnappliedLeavesDoNotDisturbOn() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        // Do not disturb is already on, and no lock screen has applied its policy.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        prefs.edit().putBoolean("prefLockHeadsup", true).commit();

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();

        // The screen-off broadcast leaves the filter at PRIORITY rather than resetting it to ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, manager.getCurrentInterruptionFilter());
    }

    @Test
    public void screenOffLaunchesTheLockScreen() {
        // Sending ACTION_SCREEN_OFF alone is enough to start LockerActivity; no activity is built
        // first.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();

        assertEquals(LockerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeNotificationsLoadWhenTheListenerConnects() {
        // These notifications are added to the shadow's active list without being posted, so only
        // onListenerConnected can bring them into the adapter.
        shadowOf(listener).addActiveNotification(TestSupport.sbn(PKG, 1, notification("Anna", "Lunch?").build()));
        shadowOf(listener).addActiveNotification(TestSupport.sbn(PKG, 2, notification("Ben", "Call me").build()));

        listener.onListenerConnected();

        assertEquals(2, MyApp.getNotificationAdapter().getTotalCount());
    }

    @Test
    public void listenerLeavesOutFilteredNotifications() {
        TestSupport.installApp("com.example.ignored");
        TestSupport.installApp("com.example.chat");
        // addNotifyAppsString names a package whose notifications are left out.
        prefs.edit().putString("addNotifyAppsString", "com.example.ignored").commit();

        // Five posts are left out under the default preferences: the listed package, a package
        // that was never installed, an ongoing notification, a fourth package, and a group
        // summary.
        post(listener, "com.example.ignored", 1, notification("Ignored", "app").build());
        post(listener, "com.example.system", 2, notification("System", "app").build());
        post(listener, "com.example.chat", 3, notification("Ongoing", "call").setOngoing(true).build());
        post(listener, "com.spotify.music", 4, notification("Song", "artist").build());
        post(listener, "com.example.chat", 5, notification("Summary", "2 chats").setGroup("chat").setGroupSummary(true).build());
        assertEquals(0, MyApp.getNotificationAdapter().getTotalCount());

        post(listener, "com.example.chat", 6, notification("Anna", "Lunch?").build());
        // prefNotifSystem and prefNotifClearable let in the uninstalled package and the ongoing
        // notification. Together with the plain post at id 6, that makes three cards.
        prefs.edit().putBoolean("prefNotifSystem", true).putBoolean("prefNotifClearable", true).commit();
        post(listener, "com.example.system", 7, notification("System", "app").build());
        post(listener, "com.example.chat", 8, notification("Ongoing", "call").setOngoing(true).build());
        assertEquals(3, MyApp.getNotificationAdapter().getTotalCount());
    }
}
