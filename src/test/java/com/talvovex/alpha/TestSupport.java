package com.talvovex.alpha;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Real notifications handed to the listener as the system hands them, and apps installed in the
 * host's package manager.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Notification.Builder notification(String title, String text) {
        return new Notification.Builder(app(), "test")
                .setSmallIcon(R.drawable.play)
                .setContentTitle(title)
                .setContentText(text)
                .setShowWhen(true);
    }

    public static StatusBarNotification sbn(String pkg, int id, Notification notification) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Makes the notification active and posts it to the listener, as the system does.
     */
    public static StatusBarNotification post(NotificationObserverAlpha listener, String pkg, int id, Notification notification) {
        StatusBarNotification sbn = sbn(pkg, id, notification);
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn, null);
        ShadowLooper.idleMainLooper();
        return sbn;
    }

    /**
     * Installs an app with a launcher activity, so the listener does not take it for a system app.
     */
    public static void installApp(String pkg) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /**
     * The view's top, or its bottom, in the window.
     */
    public static int windowY(View view, boolean bottom) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1] + (bottom ? view.getHeight() : 0);
    }
}
