package com.talvovex.alpha;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;

import com.talvovex.alpha.viewpager.LockscreenWidgetAdapter;
import com.talvovex.alpha.viewpager.NotificationAdapter;

/**
 * Holds what the listener, the lock screen and the settings share: the widget manager and host,
 * the notification adapter and the widget adapter. The lock screen, while it is shown, is the
 * controller, intent launcher and action handler; those getters give null otherwise.
 */
public class MyApp extends Application {
    static final int WIDGET_HOST_ID = 2048;

    private static MyApp instance;
    private static AppWidgetManager widgetManager;
    private static AppWidgetHost widgetHost;
    private static NotificationAdapter notificationAdapter;
    private static LockscreenWidgetAdapter widgetAdapter;
    private static LockerActivity locker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The widget adapter's constructor reads the manager and host, so they come first.
        widgetManager = AppWidgetManager.getInstance(this);
        widgetHost = new AppWidgetHost(this, WIDGET_HOST_ID);
        notificationAdapter = new NotificationAdapter(this);
        widgetAdapter = new LockscreenWidgetAdapter(this);
    }

    public static AppWidgetManager getWidgetManager() {
        return widgetManager;
    }

    public static AppWidgetHost getWidgetHost() {
        return widgetHost;
    }

    public static NotificationAdapter getNotificationAdapter() {
        return notificationAdapter;
    }

    public static LockscreenWidgetAdapter getWidgetAdapter() {
        return widgetAdapter;
    }

    public static AppWidgetHostView createWidgetHostView(int appWidgetId, AppWidgetProviderInfo info) {
        return widgetHost.createView(instance, appWidgetId, info);
    }

    static void setLocker(LockerActivity activity) {
        locker = activity;
    }

    public static LockerActivity getController() {
        return locker;
    }

    public static LockerActivity getIntentLauncher() {
        return locker;
    }

    public static LockerActivity getActionHandler() {
        return locker;
    }
}
