/*
 * Robolectric tests that add a widget through the picker, size it, show it on the lock screen's
 * page, remove it in the widget settings, and build the music card from the listener. Helpers at
 * the top make the state these tests share with WidgetRulesTest: an installed provider, a picker
 * whose next widget id is fixed, an add tapped inside an expanded group, and an active media
 * controller. Results are read from the saved list, the intents started, and the page's rows.
 * ShadowKeyController stands in for the media controller's shadow in the test that presses play.
 */
package com.talvovex.alpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvovex.alpha.util.DensityUtils;
import com.talvovex.alpha.util.model.SavedWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.talvovex.alpha.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widgets, each through the screens that show them: the picker, the size screen, the lock
 * screen's widget page, the widget settings and the music card from the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Installs an app with a widget provider named name, at least 300 x 120 pixels.
     */
    static AppWidgetProviderInfo provider(String pkg, String name) {
        // The app is installed before its provider is registered with the shadow widget manager.
        TestSupport.installApp(pkg);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The class name is pkg.name, and name doubles as the label, which is the text the
        // picker's widget rows and the saved label show, e.g. Clock.
        info.provider = new ComponentName(pkg, pkg + "." + name);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = name;
        info.providerInfo.applicationInfo = app().getApplicationInfo();
        // At xxhdpi, density 3, these minimums come to 100 x 40 dp.
        info.minWidth = 300;
        info.minHeight = 120;
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(info);
        return info;
    }

    /**
     * The host hands out nextId on its next allocation, so the widget added from this picker gets
     * that id; idling runs the picker's posted work before the caller reads its rows.
     */
    static SettingsWidgetSelect openPicker(int nextId) {
        shadowOf(MyApp.getWidgetHost()).setAppWidgetIdToAllocate(nextId);
        SettingsWidgetSelect picker = Robolectric.buildActivity(SettingsWidgetSelect.class).setup().get();
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /**
     * Expands the group at row group and taps the add button of its first widget.
     */
    static void tapAdd(SettingsWidgetSelect picker, int group) {
        // After the group at row group is expanded, its first widget row sits right below it, at
        // group + 1.
        RecyclerView rows = picker.findViewById(R.id.widgets_add);
        rows.getChildAt(group).performClick();
        ShadowLooper.idleMainLooper();
        // The looper is not idled after the add tap; callers read the saved list and the started
        // activity straight away.
        rows.getChildAt(group + 1).findViewById(R.id.add).performClick();
    }

    /**
     * Adds the app's widget in the picker, binding allowed, and returns the size screen it opens.
     */
    static Intent addWidget(String pkg, int id) {
        // Every call registers a provider named Clock, whatever pkg is, so each widget added this
        // way is labelled Clock.
        provider(pkg, "Clock");
        // With binding allowed no bind request is started, so the next started activity is the
        // size screen.
        shadowOf(AppWidgetManager.getInstance(app())).setAllowedToBindAppWidgets(true);
        SettingsWidgetSelect picker = openPicker(id);
        tapAdd(picker, 0);
        return shadowOf(picker).getNextStartedActivity();
    }

    /**
     * Idles the looper so the page's rows are in place, then returns LockerActivity's
     * secondaryList field.
     */
    static RecyclerView widgetPage(LockerActivity locker) {
        ShadowLooper.idleMainLooper();
        return locker.secondaryList;
    }

    /**
     * The view shown in the page's row, inside its card.
     */
    static View shownIn(RecyclerView page, int row) {
        // A row without a widget_view, such as the footer, gives null; otherwise the first child
        // is the widget's host view or the music card.
        ViewGroup container = page.getChildAt(row).findViewById(R.id.widget_view);
        return container == null ? null : container.getChildAt(0);
    }

    /**
     * Binding allowed: the tap binds id 7 to the provider in AppWidgetManager, saves it, and
     * starts the size screen with id 7.
     */
    @Test
    public void addingAProviderBindsItSavesItAndOpensTheSizeScreenOnce() {
        provider("com.example.clock", "Clock");
        shadowOf(AppWidgetManager.getInstance(app())).setAllowedToBindAppWidgets(true);
        SettingsWidgetSelect picker = openPicker(7);
        tapAdd(picker, 0);

        List<SavedWidget> saved = DensityUtils.loadSavedWidgets(app());
        assertEquals(1, saved.size());
        assertEquals(7, saved.get(0).appWidgetId);
        assertEquals(new ComponentName("com.example.clock", "com.example.clock.Clock"),
                AppWidgetManager.getInstance(app()).getAppWidgetInfo(7).provider);
        Intent size = shadowOf(picker).getNextStartedActivity();
        assertEquals(SettingsWidgetSize.class.getName(), size.getComponent().getClassName());
        assertEquals(7, size.getIntExtra("widgetId", -1));

        // Tapping the same widget row again with id 8 ready shows a toast and neither saves a
        // second widget nor starts an activity.
        shadowOf(MyApp.getWidgetHost()).setAppWidgetIdToAllocate(8);
        ((RecyclerView) picker.findViewById(R.id.widgets_add)).getChildAt(1).findViewById(R.id.add).performClick();
        assertEquals("Widget already added!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DensityUtils.loadSavedWidgets(app()).size());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theSizeScreensHeightIsTheHostViewsHeight() {
        Intent intent = addWidget("com.example.clock", 7);
        SettingsWidgetSize size = Robolectric.buildActivity(SettingsWidgetSize.class, intent).setup().get();
        // The provider's 120 px minimum is 40 dp at density 3.
        SeekBar height = size.findViewById(R.id.height);
        assertEquals(40, height.getProgress());
        // Setting 150 dp and saving gives a 450 px host view on the page: 150 x 3 at this density.
        height.setProgress(150);
        size.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(size).getResultCode());

        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        AppWidgetHostView hostView = (AppWidgetHostView) shownIn(page, 0);
        assertEquals(450, hostView.getLayoutParams().height);
    }

    @Test
    public void theWidgetPageShowsSavedWidgetsAndWithNoneItsAddButtonOpensTheSettings() {
        ActivityController<LockerActivity> empty = Robolectric.buildActivity(LockerActivity.class).setup();
        // Row 0 of the empty page is the footer; its add button starts SettingsWidgetMain through
        // the application and finishes the locker.
        widgetPage(empty.get()).getChildAt(0).findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(SettingsWidgetMain.class.getName(), opened.getComponent().getClassName());
        assertTrue(empty.get().isFinishing());
        // The empty locker is taken through pause, stop and destroy before a second one is built.
        empty.pause().stop().destroy();

        addWidget("com.example.clock", 7);
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        // With one saved widget the page has one row, the widget, and no footer row is laid out
        // with it.
        assertEquals(1, page.getChildCount());
        assertEquals(7, ((AppWidgetHostView) shownIn(page, 0)).getAppWidgetId());
    }

    @Test
    public void removingAWidgetInTheSettingsDropsItFromTheListAndThePage() {
        addWidget("com.example.clock", 7);
        addWidget("com.example.notes", 8);
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        assertEquals(2, page.getChildCount());

        SettingsWidgetMain settings = Robolectric.buildActivity(SettingsWidgetMain.class).setup().get();
        assertEquals(2, settings.widgetList.getPreferenceCount());
        // Rows: the two music choices, add, the list's title, then the widgets.
        shadowOf(settings.getListView()).performItemClick(4);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The page built before the removal drops the clock's row without being rebuilt, and id 8
        // is left both in the saved list and on the page.
        assertEquals(1, settings.widgetList.getPreferenceCount());
        assertEquals(8, DensityUtils.loadSavedWidgets(app()).get(0).appWidgetId);
        assertEquals(1, page.getChildCount());
        assertEquals(8, ((AppWidgetHostView) shownIn(page, 0)).getAppWidgetId());
    }

    /**
     * Records the keys a controller dispatches. Under Robolectric a real session's binder is a
     * null proxy, so its callback never hears of them.
     */
    @Implements(MediaController.class)
    public static class ShadowKeyController extends ShadowMediaController {
        /**
         * Each entry is "action:keyCode", so a press and release of one key gives two entries in
         * dispatch order.
         */
        final List<String> keys = new ArrayList<>();

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            keys.add(event.getAction() + ":" + event.getKeyCode());
            // Returning true reports the key as delivered.
            return true;
        }
    }

    /**
     * A player of pkg playing metadata: a real session's controller, active in the session manager,
     * with the music card chosen.
     */
    static MediaController playing(String pkg, MediaMetadata metadata) {
        // commit() writes synchronously, so the page built afterwards already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefWidgetMusic", true).commit();
        MediaController controller = new MediaSession(app(), "player").getController();
        shadowOf(controller).setPackageName(pkg);
        shadowOf(controller).setMetadata(metadata);
        // Each call makes a new session and adds its controller to the session manager's shadow;
        // the replaced-player test calls this twice.
        shadowOf((MediaSessionManager) app().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return controller;
    }

    /**
     * Only title and artist are set; the card shows them as track and artist, e.g. song("Next",
     * "Other") shows Next as the track.
     */
    static MediaMetadata song(String title, String artist) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .build();
    }

    @Test
    @Config(shadows = ShadowKeyController.class)
    public void metadataFromTheListenerMakesTheMusicCardWhosePlayButtonSendsTheKey() {
        // The Config annotation puts ShadowKeyController in place of the controller's shadow for
        // this test only, so Shadow.extract below returns it.
        MediaController controller = playing("com.spotify.music", song("Song", "Band"));
        RecyclerView page = widgetPage(Robolectric.buildActivity(LockerActivity.class).setup().get());
        ServiceController<NotificationObserverAlpha> listener = Robolectric.buildService(NotificationObserverAlpha.class).create();
        try {
            TestSupport.post(listener.get(), "com.spotify.music", 1, TestSupport.notification("Song", "Band").build());

            View card = shownIn(page, 0);
            assertEquals("Song", ((TextView) card.findViewById(R.id.track)).getText().toString());
            assertEquals("Band", ((TextView) card.findViewById(R.id.artist)).getText().toString());
            card.findViewById(R.id.play).performClick();
            // List.of compares in order: the play button must send the down event for play/pause
            // before the up event.
            assertEquals(List.of(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), ((ShadowKeyController) Shadow.extract(controller)).keys);
        } finally {
            listener.destroy();
        }
    }
}
