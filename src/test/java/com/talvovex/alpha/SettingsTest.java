/*
 * Robolectric tests that run each start and settings screen once along its main path. They cover
 * first-run routing and the one-time changelog, the hub entries, the tutorial's finish and
 * listener switch, wallpaper choice, both app lists, the shortcut picker, per-app grouping, the
 * purchase dialog, and the EULA and changelog assets. Results are read back from default shared
 * preferences, started intents, dialogs, toasts, and the cards NotificationObserverAlpha adds to
 * MyApp's notification adapter. SettingsRulesTest imports the static helpers and package names
 * too, so changing them changes what both classes test.
 */
package com.talvovex.alpha;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.talvovex.alpha.helpers.ExcludeAppsList;
import com.talvovex.alpha.helpers.MyAppsList;
import com.talvovex.alpha.helpers.NotificationUtils;
import com.talvovex.alpha.helpers.PermissionApp;
import com.talvovex.alpha.viewpager.NotificationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the settings screens, one short test each, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Only tests that call TestSupport.installApp for these packages make them known to the
     * package manager.
     */
    static final String CHAT = "com.example.chat";
    static final String MAIL = "com.example.mail";

    /**
     * A fresh handle per test instance on the default preferences, which every screen under test
     * reads and writes.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

    @Test
    public void firstRunOpensTutorialAndLaterStartsShowTheChangelogOncePerVersion() {
        SettingsMain first = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // With no tut_5 stored, the first start must go to the tutorial and show no dialog.
        assertEquals(Tutorial.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putBoolean("tut_5", true).commit();
        SettingsMain later = Robolectric.buildActivity(SettingsMain.class).setup().get();
        assertNull(shadowOf(later).getNextStartedActivity());
        // Once tut_5 is set, a start shows the changelog. Its positive button stores log_1, which
        // must suppress the dialog on the next start.
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());
        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(prefs.getBoolean("log_1", false));

        // Clearing the recorded dialog means a null below proves the third start showed none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(SettingsMain.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachHubEntryOpensItsScreenWithItsKey() {
        // Both flags are set up front so the hub neither redirects nor shows the changelog. The
        // only started intent is then the one from each entry's click.
        prefs.edit().putBoolean("tut_5", true).putBoolean("log_1", true).commit();
        SettingsMain hub = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Each row holds a preference key, the screen class it must open, and the EXTRA_TITLE it
        // must carry, or null when none.
        Object[][] entries = {
                {"lockscreen", LockerActivity.class, null},
                {"wallpaper", SettingsLockscreenWallpaper.class, null},
                {"widgets", SettingsWidgetMain.class, null},
                {"shortcut", MyAppsList.class, "swipe"},
                {"notifyApps", SettingsNotifAppsList.class, "addNotifyAppsString"},
                {"excludeApps", ExcludeAppsList.class, "addNotifyAppsString"},
        };
        for (Object[] entry : entries) {
            click(hub, (String) entry[0]);
            Intent intent = shadowOf(hub).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            assertEquals(entry[2], intent.getStringExtra(Intent.EXTRA_TITLE));
            // Each intent is built into its screen to prove the screen accepts that extra and does
            // not finish on start.
            Activity screen = Robolectric.buildActivity(((Class<? extends Activity>) entry[1]), intent).setup().get();
            assertFalse(screen.isFinishing());
        }
        click(hub, "eula");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tutorialDoneStoresItsFlagsOnlyWhenTheListenerRuns() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        idle(10000);
        View next = tutorial.findViewById(R.id.next);
        // The fixed 360x640 dp size makes this layout check repeatable: the next button must end
        // above the EULA link.
        assertTrue(next.getBottom() <= tutorial.findViewById(R.id.eula).getTop());

        tap(next);
        idle(10000);
        // After the first tap the next button must still lie inside the window, measured in window
        // coordinates.
        assertTrue(TestSupport.windowY(next, true) <= next.getRootView().getHeight());
        // Without a running listener, this tap must neither store tut_5 nor close the tutorial.
        assertFalse(prefs.contains("tut_5"));
        assertFalse(tutorial.isFinishing());

        setListenerRunning(true);
        tap(next);
        // Once the listener runs, the finishing tap must set all five flags and close the
        // tutorial.
        for (String flag : new String[]{"tut_5", "prefRunning", "prefModeBixby", "prefModeVolume", "prefCompatTest"}) {
            assertTrue(flag, prefs.getBoolean(flag, false));
        }
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialSwitchOpensTheListenerSettingsAndTheGuide() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        ((Switch) tutorial.findViewById(R.id.switch1)).performClick();
        // The switch opens the system's notification listener settings for a result. After 450 ms
        // a guide screen follows, and it closes on any click of its root.
        ShadowActivity.IntentForResult settings = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());

        idle(450);
        Intent guideIntent = shadowOf(tutorial).getNextStartedActivity();
        PermissionApp guide = Robolectric.buildActivity(PermissionApp.class, guideIntent).setup().get();
        assertEquals(tutorial.getString(R.string.pref_activate_permission), ((TextView) guide.findViewById(R.id.title)).getText().toString());
        guide.findViewById(R.id.permission_root).performClick();
        assertTrue(guide.isFinishing());

        setListenerRunning(true);
        // With the listener marked running, 400 ms later the tutorial must start itself again.
        idle(400);
        assertEquals(Tutorial.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // The pending settings request is answered with a cancelled result so the flow ends
        // without error.
        shadowOf(tutorial).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void wallpaperChoicesStayExclusiveAndTheCustomPickStoresItsPath() {
        // The permission is granted up front so the custom choice reaches the picker instead of
        // falling back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsLockscreenWallpaper screen = Robolectric.buildActivity(SettingsLockscreenWallpaper.class).setup().get();
        click(screen, "prefWallSystem");
        // Each choice must turn the other two off; the flags read (alpha, custom, system).
        assertWallpaper(false, false, true);

        click(screen, "prefWallCustom");
        assertWallpaper(false, true, false);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The fake media store returns this path for the picked image URI, and the screen is
        // expected to store that path rather than the URI.
        mediaStoreWith("/sdcard/Pictures/beach.jpg");
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("/sdcard/Pictures/beach.jpg", prefs.getString("prefWallCustom_path", null));
        assertWallpaper(false, true, false);
    }

    @Test
    public void notifAppsListSavesTheUncheckedAppsAndTheListenerIgnoresThem() {
        TestSupport.installApp(CHAT);
        TestSupport.installApp(MAIL);
        NotificationObserverAlpha listener = Robolectric.buildService(NotificationObserverAlpha.class).create().get();
        try {
            ActivityController<SettingsNotifAppsList> list = Robolectric.buildActivity(SettingsNotifAppsList.class,
                    new Intent().putExtra(Intent.EXTRA_TITLE, "addNotifyAppsString")).setup();
            ShadowLooper.idleMainLooper();
            // Tapping CHAT's trans view unchecks it, and the list saves unchecked apps. CHAT's
            // notification is then dropped and only MAIL's card remains.
            row(list.get().getListView(), CHAT).findViewById(R.id.trans).performClick();
            list.pause();
            ShadowLooper.idleMainLooper();
            assertEquals(CHAT, prefs.getString("addNotifyAppsString", null));

            TestSupport.post(listener, CHAT, 1, TestSupport.notification("Ann", "Hi").build());
            TestSupport.post(listener, MAIL, 2, TestSupport.notification("Bob", "Report").build());
            List<NotificationItem> cards = MyApp.getNotificationAdapter().getAllItems();
            assertEquals(1, cards.size());
            assertEquals(MAIL, cards.get(0).packageName);
        } finally {
            listener.onDestroy();
        }
    }

    @Test
    public void excludeAppsListSavesTheCheckedApps() {
        TestSupport.installApp(CHAT);
        TestSupport.installApp(MAIL);
        ActivityController<ExcludeAppsList> list = Robolectric.buildActivity(ExcludeAppsList.class,
                new Intent().putExtra(Intent.EXTRA_TITLE, "addNotifyAppsString")).setup();
        ShadowLooper.idleMainLooper();
        // In the exclude list a row tap checks the app, and only checked apps are saved.
        row(list.get().getListView(), MAIL).performClick();
        list.pause();
        assertEquals(MAIL, prefs.getString("addNotifyAppsString", null));
    }

    @Test
    public void myAppsListStoresThePickedShortcut() {
        MyAppsList list = shortcutPicker();
        ShadowActivity.IntentForResult creating = shadowOf(list).getNextStartedActivityForResult();
        // The picker must start the registered creator activity for a result.
        assertEquals("com.example.notes.NewNote", creating.intent.getComponent().getClassName());

        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("notes://new"));
        shadowOf(list).receiveResult(creating.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "New note"));
        // The shortcut is stored as its intent URI from toUri(0), and the picker closes after a
        // successful pick.
        assertEquals(shortcut.toUri(0), prefs.getString("swipeActionShortcut_uri", null));
        assertTrue(list.isFinishing());
    }

    @Test
    public void perAppGroupCountChangesHowTheListenerGroupsThatApp() {
        TestSupport.installApp(CHAT);
        TestSupport.installApp(MAIL);
        SettingsNotificationApps screen = Robolectric.buildActivity(SettingsNotificationApps.class, new Intent()
                .putExtra(Intent.EXTRA_TITLE, CHAT).putExtra(Intent.EXTRA_TEXT, "Chat")).setup().get();
        ((SeekBar) screen.findViewById(R.id.group_count)).setProgress(0);
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());

        NotificationObserverAlpha listener = Robolectric.buildService(NotificationObserverAlpha.class).create().get();
        try {
            for (int id = 1; id <= 2; id++) {
                TestSupport.post(listener, CHAT, id, TestSupport.notification("Ann", "Message " + id).setGroup("inbox").build());
                TestSupport.post(listener, MAIL, id, TestSupport.notification("Bob", "Mail " + id).setGroup("inbox").build());
            }
            List<NotificationItem> cards = MyApp.getNotificationAdapter().getAllItems();
            // Two grouped posts per app give three cards: CHAT's two merge into one card holding
            // 2, while MAIL's stay separate with 1 each.
            assertEquals(3, cards.size());
            for (NotificationItem card : cards) {
                assertEquals(card.packageName.equals(CHAT) ? 2 : 1, card.group.size());
            }
        } finally {
            listener.onDestroy();
        }
    }

    @Test
    public void proDialogsBuyButtonEndsUnpaidWithNothingStored() {
        Activity host = Robolectric.buildActivity(SettingsLockscreenWallpaper.class).setup().get();
        // The buy button must dismiss the dialog and start the purchase flow. Without a paid
        // purchase, the flow shows the failed toast, stores nothing under "100" and closes.
        NotificationUtils.showCoffeeDialog(host, host, null, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.buy).performClick();
        assertFalse(dialog.isShowing());

        Intent buy = shadowOf(host).getNextStartedActivity();
        StartPurchaseFlow purchase = Robolectric.buildActivity(StartPurchaseFlow.class, buy).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("100"));
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void eulaAndChangelogDialogsShowTheirAssets() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        tutorial.findViewById(R.id.eula).performClick();
        // Both sides are trimmed, so leading or trailing blank lines in the asset do not matter.
        assertEquals(asset("eula").trim(), message(ShadowAlertDialog.getLatestAlertDialog()).trim());

        prefs.edit().putBoolean("tut_5", true).commit();
        SettingsMain hub = Robolectric.buildActivity(SettingsMain.class).setup().get();
        click(hub, "changelog");
        String shown = message(ShadowAlertDialog.getLatestAlertDialog());
        // The changelog is checked line by line with contains rather than equality, so the dialog
        // may add text around the asset's lines.
        for (String line : asset("changelog").split("\n")) {
            assertTrue(line, shown.contains(line));
        }
    }

    // Helpers

    static void click(PreferenceActivity activity, String key) {
        // Searches the adapter rather than the visible children, and skips items that are not
        // Preferences. The click goes through performItemClick so the activity's own item handling
        // runs.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // A key that is missing or renamed fails here with its name instead of silently clicking
        // nothing.
        throw new AssertionError("no preference " + key);
    }

    /**
     * The shortcut picker over one installed shortcut creator, its row tapped.
     */
    static MyAppsList shortcutPicker() {
        // Registering this activity with an ACTION_CREATE_SHORTCUT filter makes it a creator the
        // picker can list. EXTRA_TITLE "swipe" selects the picker's shortcut mode. After idling
        // for the load, the first row is tapped, leaving a started-for-result intent for the
        // caller to read.
        ComponentName creator = new ComponentName("com.example.notes", "com.example.notes.NewNote");
        shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(creator);
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(creator, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        MyAppsList list = Robolectric.buildActivity(MyAppsList.class, new Intent().putExtra(Intent.EXTRA_TITLE, "swipe")).setup().get();
        ShadowLooper.idleMainLooper();
        list.getListView().getChildAt(0).performClick();
        return list;
    }

    static View row(ListView list, String pkg) {
        // Only laid-out children are searched, by tag equal to the package, so a row scrolled
        // off-screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (pkg.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + pkg);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due; 0
        // runs only what is already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a real DOWN then an UP 50 ms later at (1, 1), so the view's touch handling runs,
        // unlike performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void setListenerRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(TestSupport.app(), NotificationObserverAlpha.class);
        ActivityManager manager = TestSupport.app().getSystemService(ActivityManager.class);
        // Replaces the whole running-service list, with either just NotificationObserverAlpha or
        // nothing at all.
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    void assertWallpaper(boolean alpha, boolean custom, boolean system) {
        // Alpha defaults to true while the others default to false, so an absent key reads as
        // alpha on and the rest off.
        assertEquals(alpha, prefs.getBoolean("prefWallAlpha", true));
        assertEquals(custom, prefs.getBoolean("prefWallCustom", false));
        assertEquals(system, prefs.getBoolean("prefWallSystem", false));
    }

    static void mediaStoreWith(final String path) {
        // Registered under MediaStore's authority, so any query returns one row holding path. The
        // row has one value, and MatrixCursor.addRow rejects a row whose length differs from the
        // column count, so the query must ask for exactly one column.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{path});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    static String asset(String name) {
        // Reads the whole asset as UTF-8. A missing asset becomes an AssertionError, so the test
        // fails instead of erroring.
        try (java.io.InputStream in = TestSupport.app().getAssets().open(name)) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static String message(AlertDialog dialog) {
        // Reads the standard message view of the dialog, the one filled by setMessage.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
