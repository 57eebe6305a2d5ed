/*
 * Runs one scripted start of the app under Robolectric and prints each step to standard output. It
 * resolves the manifest's launcher entry and builds SettingsMain with that intent, then builds
 * whichever activity the hub started next and idles the main looper for eight seconds. Next it
 * creates the notification listener, posts two notifications from two installed packages, and
 * builds LockerActivity. The listener is destroyed in a finally block, and every screen goes
 * through snapshot, which idles the looper before drawing.
 */
package com.talvovex.alpha;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in its host, Robolectric, as a user starts it on a new device.
 * MyApp, the launcher from the manifest (first run: Tutorial), the notification listener with two
 * notifications posted, then the lock screen. Each screen is drawn into target/start/*.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.app().getPackageName());
        // Putting the resolved package and class on the intent gives the activity the same intent
        // a home screen would send.
        ResolveInfo launcher = TestSupport.app().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity hub = Robolectric.buildActivity(SettingsMain.class, launch).setup().get();
        snapshot(hub, "1-settings");

        // The next started activity is the intent the hub fired during setup; the test relies on a
        // first run starting one.
        Intent firstRun = shadowOf(hub).getNextStartedActivity();
        System.out.println("First run, the hub opened " + firstRun.getComponent().getShortClassName());
        Activity tutorial = Robolectric.buildActivity(Tutorial.class, firstRun).setup().get();
        // Advances the main looper clock by eight seconds so that delayed posts in the tutorial
        // run before it is drawn.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        snapshot(tutorial, "2-tutorial");

        NotificationObserverAlpha listener = Robolectric.buildService(NotificationObserverAlpha.class).create().get();
        // The finally block destroys the listener even when posting or drawing throws.
        try {
            listener.onListenerConnected();
            System.out.println("Listener connected: " + listener.getClass().getSimpleName());
            // The host's clock starts in 1970; the app reads the real one.
            long now = System.currentTimeMillis();
            TestSupport.installApp("com.example.chat");
            TestSupport.installApp("com.example.mail");
            // The chat notification is dated two minutes (120000 ms) before the mail one, so the
            // two cards carry different times.
            TestSupport.post(listener, "com.example.chat", 1,
                    TestSupport.notification("Ann", "Are we still on for lunch?").setWhen(now - 120000).build());
            TestSupport.post(listener, "com.example.mail", 2,
                    TestSupport.notification("Weekly report", "The figures for this week are in.").setWhen(now).build());
            System.out.println("Posted 2 notifications; cards in the list: "
                    + MyApp.getNotificationAdapter().getAllItems().size());

            Activity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
            // One second of looper time lets the lock screen settle before it is drawn.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            snapshot(locker, "3-lockscreen");
        } finally {
            listener.onDestroy();
        }
    }

    /**
     * Idles the looper first so that pending layout and posts finish, since the bitmap takes the
     * decor view's current width and height, and a view with no size would make createBitmap fail.
     * The path is relative to the working directory, its folder is created when absent, the
     * quality value of 100 is ignored for lossless PNG, and try-with-resources closes the stream.
     */
    static void snapshot(Activity activity, String name) throws IOException {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shown, drawn to " + file.getPath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
