/*
 * Robolectric tests that drive the widget picker, the size screen, the lock screen's widget page
 * and the notification listener, then read the results from the saved list in default shared
 * preferences, from the intents each screen starts, and from the views the page lays out. Most
 * tests build their state with the helpers imported from WidgetsTest: installed providers, a fixed
 * next widget id, an allowed or refused bind, and active media controllers. The main looper is
 * idled after steps whose results arrive as posted work. Each test that creates the listener
 * service destroys it in a finally block, so it goes away even when an assertion fails.
 */
package com.talvovex.alpha;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvovex.alpha.util.DensityUtils;
import com.talvovex.alpha.util.model.SavedWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talvovex.alpha.TestSupport.app;
import static com.talvovex.alpha.TestSupport.windowY;
import static com.talvovex.alpha.WidgetsTest.addWidget;
import static com.talvovex.alpha.WidgetsTest.openPicker;
import static com.talvovex.alpha.WidgetsTest.playing;
import static com.talvovex.alpha.WidgetsTest.provider;
import static com.talvovex.alpha.WidgetsTest.shownIn;
import static com.talvovex.alpha.WidgetsTest.song;
import static com.talvovex.alpha.WidgetsTest.tapAdd;
import static com.talvovex.alpha.WidgetsTest.widgetPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the widget screens rest on: the saved list, the picker's list and its bind and
 * configure steps, the page's background and touch choices, and the music card's life.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * The round trip compares all twelve fields as one list, so a field dropped or swapped on load
     * shows up as a mismatch at its position.
     */
    @Test
    public void theSavedListKeepsEveryFieldAndAnUnreadableOneIsEmpty() {
        SavedWidget widget = new SavedWidget();
        widget.name = "name";
        widget.title = "title";
        widget.packageName = "com.example.clock";
        widget.label = "Clock";
        widget.provider = new ComponentName("com.example.clock", "com.example.clock.Clock");
        widget.appWidgetId = 7;
        widget.width = 300;
        widget.height = 120;
        widget.density = 480;
        widget.order = 2;
        widget.hasBackground = true;
        widget.interactive = false;
        // Arrays.asList gives a one-element list, so the load below reads index 0.
        DensityUtils.saveWidgets(app(), Arrays.asList(widget));

        SavedWidget loaded = DensityUtils.loadSavedWidgets(app()).get(0);
        assertEquals(Arrays.asList("name", "title", "com.example.clock", "Clock", widget.provider, 7, 300, 120, 480, 2, true, false),
                Arrays.asList(loaded.name, loaded.title, loaded.packageName, loaded.label, loaded.provider, loaded.appWidgetId,
                        loaded.width, loaded.height, loaded.density, loaded.order, loaded.hasBackground, loaded.interactive));

        // The value written is JSON cut off mid-object, under the key the test relies on
        // loadSavedWidgets reading; commit() writes synchronously, so the next load sees it, and
        // the rule checked is that a parse failure yields an empty list, not an exception.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("savedWidgets", "[{\"appWidgetId\":").commit();
        assertTrue(DensityUtils.loadSavedWidgets(app()).isEmpty());
    }

    /**
     * Reads the title text of each attached child in layout order; it looks only at views laid
     * out, not at the adapter's items.
     */
    static List<String> rowTitles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Setup: notes has List and Note, clock has Clock, alarm has only Alarm, and the gone provider
     * is registered without an installed app. List and Alarm are saved as added, so alarm's group
     * is left with nothing and disappears, the gone app is skipped, and the groups clock then
     * notes remain in that order.
     */
    @Test
    public void thePickerGroupsProvidersByAppSortedAndLeavesOutThoseAdded() {
        AppWidgetProviderInfo added = provider("com.example.notes", "List");
        provider("com.example.notes", "Note");
        provider("com.example.clock", "Clock");
        AppWidgetProviderInfo alone = provider("com.example.alarm", "Alarm");
        // This provider has no providerInfo and its package is never installed, and the picker's
        // list must not show it.
        AppWidgetProviderInfo uninstalled = new AppWidgetProviderInfo();
        uninstalled.provider = new ComponentName("com.example.gone", "com.example.gone.Gone");
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(uninstalled);
        List<SavedWidget> saved = new ArrayList<>();
        for (AppWidgetProviderInfo info : Arrays.asList(added, alone)) {
            SavedWidget widget = new SavedWidget();
            widget.provider = info.provider;
            saved.add(widget);
        }
        DensityUtils.saveWidgets(app(), saved);

        // Group rows show the package name as their title; the id passed to openPicker is never
        // bound here.
        RecyclerView rows = openPicker(7).findViewById(R.id.widgets_add);
        assertEquals(Arrays.asList("com.example.clock", "com.example.notes"), rowTitles(rows));
        // Row 1 is the notes group; expanding it inserts one widget row titled with the provider's
        // label, Note, because List is already saved.
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("com.example.clock", "com.example.notes", "Note"), rowTitles(rows));
        // A second click on the same group collapses it back to its two group rows.
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getChildCount());
    }

    /**
     * Binding is never allowed in this test, so tapping add has to ask the system first with
     * ACTION_APPWIDGET_BIND, carrying the allocated id 9 and the provider's component.
     */
    @Test
    public void anAddNotAllowedToBindAsksFirstAndAConfigureActivityRunsBeforeTheSizeScreen() {
        AppWidgetProviderInfo info = provider("com.example.clock", "Clock");
        info.configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
        SettingsWidgetSelect picker = openPicker(9);
        tapAdd(picker, 0);

        Intent ask = shadowOf(picker).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.getAction());
        assertEquals(9, ask.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(info.provider, ask.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // An answer for another id adds nothing; one for this id adds the widget.
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        // After the answer for id 8 nothing is saved and no activity is started.
        assertTrue(DensityUtils.loadSavedWidgets(app()).isEmpty());
        assertNull(shadowOf(picker).getNextStartedActivity());
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));
        // The widget is saved with id 9 only after the answer whose id matches the pending one.
        assertEquals(9, DensityUtils.loadSavedWidgets(app()).get(0).appWidgetId);

        // Because info.configure is set, the provider's configure activity is started with the
        // same id before the size screen.
        Intent configure = shadowOf(picker).getNextStartedActivity();
        assertEquals(info.configure, configure.getComponent());
        assertEquals(9, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // A cancelled configure result, with no data, still leads on to the size screen for id 9
        // in its widgetId extra.
        shadowOf(picker).receiveResult(configure, Activity.RESULT_CANCELED, null);
        Intent size = shadowOf(picker).getNextStartedActivity();
        assertEquals(SettingsWidgetSize.class.getName(), size.getComponent().getClassName());
        assertEquals(9, size.getIntExtra("widgetId", -1));
    }

    /**
     * First half: a RESULT_CANCELED answer saves nothing even though it carries the matching id 9.
     */
    @Test
    public void aDeclinedBindAddsNothingAndAnAnswerAfterTheRecreatedPickerAddsTheWidget() {
        provider("com.example.clock", "Clock");
        shadowOf(MyApp.getWidgetHost()).setAppWidgetIdToAllocate(9);
        ActivityController<SettingsWidgetSelect> picker = Robolectric.buildActivity(SettingsWidgetSelect.class).setup();
        tapAdd(picker.get(), 0);
        Intent ask = shadowOf(picker.get()).getNextStartedActivity();
        shadowOf(picker.get()).receiveResult(ask, Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));
        assertTrue(DensityUtils.loadSavedWidgets(app()).isEmpty());

        // The group expanded by the first tapAdd is still open, so the child at row 1 is Clock's
        // widget row.
        shadowOf(MyApp.getWidgetHost()).setAppWidgetIdToAllocate(10);
        ((RecyclerView) picker.get().findViewById(R.id.widgets_add)).getChildAt(1).findViewById(R.id.add).performClick();
        // The result goes to the recreated instance, which must still know which widget was
        // pending; it is delivered by calling onActivityResult directly with that instance's
        // bindRequestCode.
        picker.recreate();
        picker.get().onActivityResult(picker.get().bindRequestCode, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 10));
        SavedWidget saved = DensityUtils.loadSavedWidgets(app()).get(0);
        // The saved label, Clock, is the provider's label, so the provider was also carried across
        // the recreation.
        assertEquals(Arrays.asList(10, "Clock"), Arrays.asList(saved.appWidgetId, saved.label));
        assertEquals(10, shadowOf(picker.get()).getNextStartedActivity().getIntExtra("widgetId", -1));
    }

    @Test
    public void theSizeScreenOfAWidgetNotSavedCloses() {
        // No widget with id 8 is saved in this test, so the size screen must finish during setup.
        Intent other = new Intent().putExtra("widgetId", 8);
        assertTrue(Robolectric.buildActivity(SettingsWidgetSize.class, other).setup().get().isFinishing());
    }

    /**
     * Sends one ACTION_DOWN at (1, 1), with down time, event time and meta state 0, to the row's
     * touch layer; the return value tells whether a view there consumed it.
     */
    static boolean touch(View row) {
        // No matching recycle() follows in this method.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        return row.findViewById(R.id.touch_layer).dispatchTouchEvent(down);
    }

    /**
     * Clock (id 7) gets one click each on background and interactive before saving; notes (id 8)
     * is added and saved without visiting the size screen.
     */
    @Test
    public void theSizeScreensBackgroundAndTouchChoicesReachThePage() {
        SettingsWidgetSize size = Robolectric.buildActivity(SettingsWidgetSize.class, addWidget("com.example.clock", 7)).setup().get();
        size.findViewById(R.id.background).performClick();
        size.findViewById(R.id.interactive).performClick();
        size.findViewById(R.id.save).performClick();
        // Rows follow the order the widgets were added, so the clock is row 0 and notes row 1.
        addWidget("com.example.notes", 8);

        ActivityController<LockerActivity> locker = Robolectric.buildActivity(LockerActivity.class).setup();
        RecyclerView page = widgetPage(locker.get());
        // Only the widget with background chosen gets a ColorDrawable, with this exact color; the
        // other gets none.
        assertEquals(0x45000000, ((ColorDrawable) shownIn(page, 0).getBackground()).getColor());
        assertNull(shownIn(page, 1).getBackground());
        // A touch on a widget that takes none stops over it; a touch that reaches a widget brings
        // the lock screen back when something opens over it.
        ShadowApplication started = shadowOf((Application) app());
        // Row 0's touch is consumed, and pausing the locker afterwards starts nothing.
        assertTrue(touch(page.getChildAt(0)));
        locker.pause();
        assertNull(started.getNextStartedActivity());
        locker.resume();
        // Row 1's touch is not consumed, and pausing now starts LockerActivity again through the
        // application.
        assertFalse(touch(page.getChildAt(1)));
        locker.pause();
        assertEquals(LockerActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The clock widget is saved and a player is active before the page is built; the card only
     * appears once the listener receives the player's notification.
     */
    @Test
    public void theMusicCardStaysOnTopFollowsThePlayerAndLeavesWithItsNotification() {
        addWidget("com.example.clock", 7);
        MediaController controller = playing("com.spotify.music", song("Song", "Band"));
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        ServiceController<NotificationObserverAlpha> listener = Robolectric.buildService(NotificationObserverAlpha.class).create();
        try {
            StatusBarNotification posted = TestSupport.post(listener.get(), "com.spotify.music", 1, TestSupport.notification("Song", "Band").build());
            // The widget settings screen is opened between the post and the metadata change, and
            // the card must still follow the controller afterwards.
            Robolectric.buildActivity(SettingsWidgetMain.class).setup();
            // executeOnMetadataChanged calls the callbacks registered on this controller, so the
            // track text changes only if the card listens to it.
            shadowOf(controller).executeOnMetadataChanged(song("Next", "Other"));
            ShadowLooper.idleMainLooper();
            // Two rows: the card at 0 above the clock widget at 1.
            assertEquals(2, page.getChildCount());
            assertEquals("Next", ((TextView) shownIn(page, 0).findViewById(R.id.track)).getText().toString());
            assertEquals(7, ((AppWidgetHostView) shownIn(page, 1)).getAppWidgetId());

            // Removing the player's notification takes the card away and moves the clock up to row
            // 0.
            listener.get().onNotificationRemoved(posted);
            ShadowLooper.idleMainLooper();
            assertEquals(1, page.getChildCount());
            assertEquals(7, ((AppWidgetHostView) shownIn(page, 0)).getAppWidgetId());
        } finally {
            listener.destroy();
        }
    }

    /**
     * With no widgets the page's only row is the footer with the add button.
     */
    @Test
    public void onAPageWithNoWidgetsTheMusicCardTakesTheFootersRowAndGivesItBack() {
        playing("com.spotify.music", song("Song", "Band"));
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        // The rows the page is told of, as the recycler counts them.
        final int[] rows = {page.getAdapter().getItemCount()};
        // Only range inserts and removes are counted; change notifications leave rows[0] as it is.
        page.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        ServiceController<NotificationObserverAlpha> listener = Robolectric.buildService(NotificationObserverAlpha.class).create();
        try {
            StatusBarNotification posted = TestSupport.post(listener.get(), "com.spotify.music", 1, TestSupport.notification("Song", "Band").build());
            // The count stays 1 after the card appears, so the card replaces the footer's row
            // rather than adding one.
            assertEquals(1, rows[0]);
            assertEquals("Song", ((TextView) shownIn(page, 0).findViewById(R.id.track)).getText().toString());

            listener.get().onNotificationRemoved(posted);
            ShadowLooper.idleMainLooper();
            // Removing the notification keeps the count at 1, and the footer's add button is
            // visible again in row 0.
            assertEquals(1, rows[0]);
            assertEquals(View.VISIBLE, page.getChildAt(0).findViewById(R.id.add).getVisibility());
        } finally {
            listener.destroy();
        }
    }

    /**
     * Positions are compared in window coordinates: the controls' top must be at or below the
     * bottom of the art in the full style, and of the artist text in the simple one.
     */
    @Test
    public void theMusicControlsSitBelowTheArtInTheFullStyleAndBelowTheTextInTheSimpleOne() {
        MediaController controller = playing("com.spotify.music", song("Song", "Band"));
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        ServiceController<NotificationObserverAlpha> listener = Robolectric.buildService(NotificationObserverAlpha.class).create();
        try {
            TestSupport.post(listener.get(), "com.spotify.music", 1, TestSupport.notification("Song", "Band").build());
            View card = shownIn(page, 0);
            assertTrue(windowY(card.findViewById(R.id.controls), false) >= windowY(card.findViewById(R.id.icon), true));

            // The simple style is checked only after the following metadata change, the event that
            // redraws the card in this test.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefWidgetMusicSimple", true).commit();
            shadowOf(controller).executeOnMetadataChanged(song("Next", "Other"));
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, card.findViewById(R.id.icon).getVisibility());
            assertTrue(windowY(card.findViewById(R.id.controls), false) >= windowY(card.findViewById(R.id.artist), true));
        } finally {
            listener.destroy();
        }
    }

    /**
     * Two players: the second is set to STATE_PLAYING at position 0 and speed 1, and its
     * notification is posted after the first one's.
     */
    @Test
    public void aReplacedPlayerNoLongerUpdatesTheMusicCard() {
        MediaController first = playing("com.spotify.music", song("Song", "Band"));
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        ServiceController<NotificationObserverAlpha> listener = Robolectric.buildService(NotificationObserverAlpha.class).create();
        try {
            TestSupport.post(listener.get(), "com.spotify.music", 1, TestSupport.notification("Song", "Band").build());
            MediaController second = playing("deezer.android.app", song("Other", "Singer"));
            shadowOf(second).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
            TestSupport.post(listener.get(), "deezer.android.app", 2, TestSupport.notification("Other", "Singer").build());

            // A late metadata change from the first controller must not overwrite the card, which
            // keeps showing the second player's track.
            shadowOf(first).executeOnMetadataChanged(song("Late", "Band"));
            ShadowLooper.idleMainLooper();
            assertEquals("Other", ((TextView) shownIn(page, 0).findViewById(R.id.track)).getText().toString());
        } finally {
            listener.destroy();
        }
    }
}
