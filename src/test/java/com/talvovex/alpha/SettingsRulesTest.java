/*
 * Robolectric tests that push the tutorial, wallpaper, per-app, app-list, shortcut and purchase
 * screens through their edge cases. Each test reads the outcome from default shared preferences,
 * started intents, toasts, list check states, or the cards a real NotificationObserverAlpha puts
 * in MyApp's notification adapter. The CHAT and MAIL names come from SettingsTest, as do its
 * click, tap, idle, row and setListenerRunning helpers; openList, indexOf and checks are added
 * here for the app lists. Most tests keep a fixed order: install apps and seed preferences, build
 * the screen, idle the main looper so posted work runs, act, then pause a list before reading what
 * it saved.
 */
package com.talvovex.alpha;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.talvovex.alpha.billing.BillingStandIn;
import com.talvovex.alpha.helpers.ExcludeAppsList;
import com.talvovex.alpha.helpers.MyAppsList;
import com.talvovex.alpha.viewpager.NotificationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

import static com.talvovex.alpha.SettingsTest.CHAT;
import static com.talvovex.alpha.SettingsTest.MAIL;
import static com.talvovex.alpha.SettingsTest.click;
import static com.talvovex.alpha.SettingsTest.idle;
import static com.talvovex.alpha.SettingsTest.row;
import static com.talvovex.alpha.SettingsTest.setListenerRunning;
import static com.talvovex.alpha.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the settings screens rest on: their branches and error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * JUnit builds a new instance per test, so this handle is fetched fresh each time; the screens
     * under test write to the same default preferences, which is what the assertions read.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

    @Test
    public void tutorialPermissionStepStaysAnswerableAndTheSwitchOnlyActsWhileTheListenerIsOff() {
        long now = System.currentTimeMillis();
        // The MAIL usage record covers the last 60000 ms. It is added before the tutorial is
        // built, so it is already present when the permission step is reached.
        shadowOf(TestSupport.app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(MAIL)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
        ActivityController<Tutorial> controller = Robolectric.buildActivity(Tutorial.class).setup();
        Tutorial tutorial = controller.get();
        // Advancing the paused looper ten seconds runs whatever the tutorial has posted with a
        // delay, so the next tap lands on a settled step.
        idle(10000);
        View next = tutorial.findViewById(R.id.next);
        tap(next);
        idle(10000);
        tap(next);
        idle(1000);

        setListenerRunning(true);
        // The pause/resume cycle comes after the running flag is set, so the screen meets the
        // running listener on resume; the switch is expected to be checked from then on.
        controller.pause().resume();
        Switch permission = tutorial.findViewById(R.id.switch1);
        assertTrue(permission.isChecked());
        tutorial.findViewById(R.id.card1).performClick();
        permission.performClick();
        // With the listener already running, neither tapping the card nor the switch may launch
        // anything.
        assertNull(shadowOf(tutorial).getNextStartedActivity());

        tap(next);
        // The last tap through this permission path must still finish the tutorial and store
        // tut_5.
        assertTrue(prefs.getBoolean("tut_5", false));
    }

    @Test
    public void wallpaperFallsBackToAlphaWithoutPermissionOrPictureOrChoice() {
        SettingsLockscreenWallpaper screen = Robolectric.buildActivity(SettingsLockscreenWallpaper.class).setup().get();
        // Choosing the custom picture without READ_EXTERNAL_STORAGE is expected to leave alpha
        // selected, custom off, and a permission request made.
        click(screen, "prefWallCustom");
        assertTrue(prefs.getBoolean("prefWallAlpha", false));
        assertFalse(prefs.getBoolean("prefWallCustom", true));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, "prefWallCustom");
        // Once the permission is granted, a second custom click starts a picker for a result;
        // cancelling it must again fall back to alpha and store no path.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("prefWallAlpha", false));
        assertFalse(prefs.getBoolean("prefWallCustom", true));
        assertFalse(prefs.contains("prefWallCustom_path"));

        click(screen, "prefWallSystem");
        // Clicking system twice turns it on and then off again, and with nothing chosen the alpha
        // wallpaper must come back on.
        click(screen, "prefWallSystem");
        assertTrue(prefs.getBoolean("prefWallAlpha", false));
    }

    @Test
    public void perAppScreenShowsStoredValuesAndResetOrNoGroupingReachTheListener() {
        TestSupport.installApp(CHAT);
        // The stored group count of 1 is expected to show as seek bar progress 0. The colour
        // 0xffe8f5e9 must select the mint button.
        prefs.edit().putInt(CHAT + "_groupCount", 1).putBoolean(CHAT + "_wakeApp", true)
                .putInt("prefNotifStyleCardCol_" + CHAT, 0xffe8f5e9).putBoolean(CHAT + "_custom", true).commit();
        SettingsNotificationApps screen = open(CHAT);
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.group_count)).getProgress());
        assertEquals(R.id.color_mint, ((RadioGroup) screen.findViewById(R.id.colors)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) screen.findViewById(R.id.wake)).isChecked());
        screen.findViewById(R.id.reset).performClick();
        // Reset must remove every per-app key, including _musicApp, which was never seeded here.
        for (String key : new String[]{CHAT + "_groupCount", CHAT + "_wakeApp", CHAT + "_musicApp", "prefNotifStyleCardCol_" + CHAT, CHAT + "_custom"}) {
            assertFalse(key, prefs.contains(key));
        }

        screen = open(CHAT);
        ((RadioGroup) screen.findViewById(R.id.colors)).check(R.id.color_dark);
        ((SeekBar) screen.findViewById(R.id.group_count)).setProgress(15);
        // Progress 15 is shown with the group-off text, and choosing the dark button saves
        // 0xff303030.
        assertEquals(screen.getString(R.string.app_group_off), ((TextView) screen.findViewById(R.id.group_text)).getText().toString());
        screen.findViewById(R.id.save).performClick();
        assertEquals(0xff303030, prefs.getInt("prefNotifStyleCardCol_" + CHAT, 0));

        NotificationObserverAlpha listener = Robolectric.buildService(NotificationObserverAlpha.class).create().get();
        try {
            // Four posts share the group "inbox"; with grouping off, each stays its own card, so
            // four cards are expected and not one.
            for (int id = 1; id <= 4; id++) {
                TestSupport.post(listener, CHAT, id, TestSupport.notification("Ann", "Message " + id).setGroup("inbox").build());
            }
            List<NotificationItem> cards = MyApp.getNotificationAdapter().getAllItems();
            assertEquals(4, cards.size());
        } finally {
            // The service is destroyed in finally so it cannot keep feeding the shared adapter
            // after a failed assertion.
            listener.onDestroy();
        }
    }

    @Test
    public void appListsRestoreTheirSelectionAndAReCheckedAppIsShownAgain() {
        TestSupport.installApp(CHAT);
        TestSupport.installApp(MAIL);
        // The key holds app names joined by "|". For this list they are the unchecked apps, so
        // opening it yields the marks own=1, CHAT=0, MAIL=0, which is "100".
        prefs.edit().putString("addNotifyAppsString", CHAT + "|" + MAIL).commit();
        NotificationObserverAlpha listener = Robolectric.buildService(NotificationObserverAlpha.class).create().get();
        try {
            ActivityController<SettingsNotifAppsList> list = openList(SettingsNotifAppsList.class);
            ListView view = list.get().getListView();
            assertEquals("100", checks(view, TestSupport.app().getPackageName(), CHAT, MAIL));
            // Tapping CHAT's trans view re-checks it. After the pause only MAIL stays in the
            // stored string, so CHAT's notification now makes a card.
            row(view, CHAT).findViewById(R.id.trans).performClick();
            list.pause();
            // idle(0) runs only tasks already due; it lets the work posted by the pause complete
            // before the preference is read.
            idle(0);
            assertEquals(MAIL, prefs.getString("addNotifyAppsString", null));
            TestSupport.post(listener, CHAT, 1, TestSupport.notification("Ann", "Hi").build());
            assertEquals(1, MyApp.getNotificationAdapter().getAllItems().size());

            list.resume();
            idle(0);
            // Starting from "110", the first "all" click clears every row and the second checks
            // every row, the pattern the next test proves. With nothing unchecked, the saved
            // string is empty.
            list.get().onMenuItemClick(new RoboMenuItem(0));
            idle(0);
            list.get().onMenuItemClick(new RoboMenuItem(0));
            list.pause();
            idle(0);
            assertEquals("", prefs.getString("addNotifyAppsString", null));
            TestSupport.post(listener, MAIL, 2, TestSupport.notification("Bob", "Mail").build());
            // The two cards are CHAT's earlier one and MAIL's new one, since MAIL is no longer
            // filtered out.
            assertEquals(2, MyApp.getNotificationAdapter().getAllItems().size());
        } finally {
            listener.onDestroy();
        }

        prefs.edit().putString("addNotifyAppsString", MAIL).commit();
        ActivityController<ExcludeAppsList> exclude = openList(ExcludeAppsList.class);
        // For the exclude list the stored names are the checked apps, so MAIL opens checked. One
        // "all" click clears every row, which again saves an empty string.
        assertTrue(exclude.get().getListView().isItemChecked(indexOf(exclude.get().getListView(), MAIL)));
        exclude.get().onMenuItemClick(new RoboMenuItem(0));
        exclude.pause();
        assertEquals("", prefs.getString("addNotifyAppsString", null));
    }

    @Test
    public void theAllItemChecksEveryRowOnceNoneIsLeftChecked() {
        TestSupport.installApp(CHAT);
        TestSupport.installApp(MAIL);
        String own = TestSupport.app().getPackageName();
        prefs.edit().putString("addNotifyAppsString", MAIL).commit();
        // Both list types share the rule for the menu item: with only MAIL stored, the first click
        // clears all three rows ("000") and the second checks all of them ("111"). The test's own
        // package counts as a row too.
        for (Class<? extends Activity> type : new Class[]{SettingsNotifAppsList.class, ExcludeAppsList.class}) {
            Activity list = openList(type).get();
            ((MenuItem.OnMenuItemClickListener) list).onMenuItemClick(new RoboMenuItem(0));
            assertEquals("000", checks(((ListActivity) list).getListView(), own, CHAT, MAIL));
            ((MenuItem.OnMenuItemClickListener) list).onMenuItemClick(new RoboMenuItem(0));
            assertEquals("111", checks(((ListActivity) list).getListView(), own, CHAT, MAIL));
        }
    }

    @Test
    public void leavingTheSystemAppListWhileItLoadsKeepsTheSavedApps() {
        prefs.edit().putBoolean("prefNotifSystem", true).putString("addNotifyAppsString", CHAT).commit();
        // A no-op executor means the background load started by the system-app list never runs.
        // The pause therefore happens before any load and must leave CHAT stored.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        openList(SettingsNotifAppsList.class).pause();
        assertEquals(CHAT, prefs.getString("addNotifyAppsString", null));
    }

    @Test
    public void perAppChangesShowInTheListAsCustom() {
        TestSupport.installApp(MAIL);
        ActivityController<SettingsNotifAppsList> list = openList(SettingsNotifAppsList.class);
        // Tapping MAIL's row opens the per-app screen, passing the package as EXTRA_TITLE.
        row(list.get().getListView(), MAIL).performClick();
        Intent perApp = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MAIL, perApp.getStringExtra(Intent.EXTRA_TITLE));
        list.pause().stop();
        // The list is stopped while the per-app screen saves its defaults. Restarting it must
        // refresh the row's mode text to custom and hide the hint.
        Robolectric.buildActivity(SettingsNotificationApps.class, perApp).setup().get().findViewById(R.id.save).performClick();
        list.restart().resume();
        idle(0);
        TextView mode = row(list.get().getListView(), MAIL).findViewById(R.id.sound);
        assertEquals(list.get().getString(R.string.pref_app_custom), mode.getText().toString());
        assertEquals(View.GONE, list.get().findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void shortcutPickerKeepsNothingFromAResultWithoutShortcut() {
        MyAppsList list = SettingsTest.shortcutPicker();
        Intent creator = shadowOf(list).getNextStartedActivityForResult().intent;
        // The first result is OK but carries no EXTRA_SHORTCUT_INTENT. The row is tapped again and
        // the next result is cancelled; neither may store a shortcut, and the picker must stay
        // open after the failure toast.
        shadowOf(list).receiveResult(creator, Activity.RESULT_OK, new Intent());
        list.getListView().getChildAt(0).performClick();
        shadowOf(list).receiveResult(creator, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("swipeActionShortcut_uri"));
        assertEquals("Shortcut could not be added!", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aPaidPurchaseAloneSetsTheProFlag() {
        // setPaidForTest is static and so outlives this test; finally turns it back off so later
        // tests start unpaid.
        BillingStandIn.setPaidForTest(true);
        try {
            StartPurchaseFlow purchase = Robolectric.buildActivity(StartPurchaseFlow.class).setup().get();
            idle(0);
            // A paid purchase must store true under the key "100", show the done toast and close
            // the flow.
            assertTrue(prefs.getBoolean("100", false));
            assertEquals(purchase.getString(R.string.purchase_done), ShadowToast.getTextOfLatestToast());
            assertTrue(purchase.isFinishing());
        } finally {
            BillingStandIn.setPaidForTest(false);
        }
    }

    // Helpers

    SettingsNotificationApps open(String pkg) {
        // The package goes in as both EXTRA_TITLE and EXTRA_TEXT.
        return Robolectric.buildActivity(SettingsNotificationApps.class, new Intent()
                .putExtra(Intent.EXTRA_TITLE, pkg).putExtra(Intent.EXTRA_TEXT, pkg)).setup().get();
    }

    static <T extends Activity> ActivityController<T> openList(Class<T> type) {
        // EXTRA_TITLE names the preference key the list saves to. Idling after setup lets the
        // list's posted loading finish before rows are looked up.
        ActivityController<T> list = Robolectric.buildActivity(type,
                new Intent().putExtra(Intent.EXTRA_TITLE, "addNotifyAppsString")).setup();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /**
     * Items are compared with equals against the adapter's items, so they must be package strings.
     * It returns -1 when no item matches.
     */
    static int indexOf(ListView list, String pkg) {
        for (int i = 0; i < list.getCount(); i++) {
            if (pkg.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns one mark per package in argument order, '1' for checked and '0' otherwise. For
     * example, only the own package checked gives "100" for (own, CHAT, MAIL).
     */
    static String checks(ListView list, String... pkgs) {
        StringBuilder marks = new StringBuilder();
        for (String pkg : pkgs) {
            marks.append(list.isItemChecked(indexOf(list, pkg)) ? '1' : '0');
        }
        return marks.toString();
    }
}
