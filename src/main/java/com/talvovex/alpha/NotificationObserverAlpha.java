/*
 * Runs as a notification listener service that copies posted notifications into a shared list
 * adapter, merges notifications from the same package and group into one item, follows the active
 * media session for a music widget, and opens a lock screen activity when the screen turns off.
 * Notifications enter through onNotificationPosted, or through the sweep in onListenerConnected,
 * pass the checks in filterNotification, and reach postNotification either alone or through
 * createBundle. Screen-off is seen both by the broadcast receiver and by a background polling
 * thread, and both call launchLockerIfNeeded. Preferences drive most decisions and are re-read
 * when they change. The proximity sensor and wakeUntil together hold back a screen wakeup until
 * the sensor is uncovered.
 */
package com.talvovex.alpha;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talvovex.alpha.helpers.NotificationHelper;
import com.talvovex.alpha.viewpager.LockscreenWidgetAdapter;
import com.talvovex.alpha.viewpager.NotificationAdapter;
import com.talvovex.alpha.viewpager.NotificationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The service is its own preference-change listener and sensor listener; both are registered in
 * onCreate and unregistered in onDestroy.
 */
@SuppressLint("NewApi")
public class NotificationObserverAlpha extends NotificationListenerService implements  SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    /**
     * Set to this service in onCreate and used by the receiver and by the NotificationHelper
     * calls, so it is null until the service is created.
     */
    static Context appContext;
    SharedPreferences prefs;
    /**
     * One shared editor: disableGrouping writes through it without applying, so its values land
     * only when a later apply on this same editor runs.
     */
    SharedPreferences.Editor prefsEditor;
    Vibrator vibrator;
    KeyguardManager keyguardManager;
    NotificationManager notificationManager;
    UsageStatsManager usageStatsManager;
    AudioManager audioService;
    SensorManager sensorManager;
    Sensor proximitySensor;
    ComponentName componentName;
    private MediaSessionManager mediaSessionManager;
    private MediaController mediaController;
    /**
     * Package names whose notifications filterNotification drops; rebuilt by loadIgnoredApps and
     * null until onCreate has loaded it.
     */
    ArrayList<String> notifyApps;
    PowerManager powerManager;
    AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    ActionReceiver receiver;
    public HashMap<String, Object> cache;
    /**
     * Created while the service object is constructed on the main thread, so lockCheck is posted
     * to and runs on the main looper.
     */
    final Handler handler = new Handler();
    /**
     * Package of the current media controller, or "" when there is none; compared against incoming
     * and removed notifications.
     */
    String mediaPackage = "";
    boolean flagF = false;
    boolean flagG = false;
    boolean flagH = false;
    String spareN = "";
    String spareO = "";
    String spareP = "";
    String spareQ = "";
    int spareR = 0;
    boolean flagT = false;
    String spareU = "";
    String spareV = "xyz";
    PowerManager.WakeLock notifyWakeLock;
    /**
     * Volatile because the polling thread reads these flags while the receiver and lifecycle
     * methods write them on the main thread.
     */
    volatile boolean threadRunning = false;
    volatile boolean screenOn = true;

    /**
     * Polls isInteractive and acts only on an on-to-off transition of screenOn. The receiver also
     * sets screenOn to false on SCREEN_OFF, so when the broadcast arrives first this loop sees no
     * transition and does not launch again.
     */
    Runnable screenWatcher = new Runnable(){
        @Override
        public void run() {
            while (threadRunning) {
                boolean screenNow = powerManager.isInteractive();
                // A wakeup only resets the flag; the locker is started only when the screen goes
                // off.
                if (!screenOn && screenNow) { //just woken

                    screenOn = true;
                } else if (screenOn && !screenNow) {
                    Log.i("state","ACTION_SCREEN_OFF launchLocker runnable");
                    screenOn = false;
                    // Runs on the polling thread, not the main thread.
                    launchLockerIfNeeded();
                }
                try {
                    // Fast polling while the screen is on catches screen-off within about 100 ms;
                    // the slower 1500 ms rate applies while it is off.
                    if (screenOn) {
                        Thread.sleep(100);
                    } else {
                        Thread.sleep(1500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Registered on the current controller by refreshMediaController. Each callback forwards only
     * the part that changed and passes null for the rest, so the widget is cleared only if it is
     * disabled or all three of metadata, state and session intent are null; for example
     * onMetadataChanged(null) clears the controller.
     */
    MediaController.Callback mediaCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            updateMusicWidget(null,metadata,null,null,null);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            super.onPlaybackStateChanged(state);
            Log.i("meditest","onPlaybackStateChanged " + state.getState());
            updateMusicWidget(null,null,state,null,null);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            Log.i("meditest","onSessionDestroyed ");
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
            Log.i("meditest","onSessionEvent " + event);
        }
    };

    long spareE = 0;
    long spareF = 0;
    long spareG = 100;
    /**
     * Rebuilt for each grouping pass in filterNotification. The collection loop drops the oldest
     * entry once more than 5 are held, so at most 6 older notifications are kept and the incoming
     * one makes 7.
     */
    ArrayList<StatusBarNotification> bundle = new ArrayList<>();

    /**
     * Deadline in milliseconds for a deferred wakeup: set to now plus 120000 when a wake is wanted
     * while the sensor is covered, and checked when the sensor reports far.
     */
    long wakeUntil = 0;

    /**
     * Reposted every 1000 ms by checkKeyguard until the keyguard is locked; the SCREEN_ON branch
     * of the receiver removes it.
     */
    Runnable lockCheck = new Runnable() {
        @Override
        public void run() {
            checkKeyguard();
        }
    };

    String replyAction = "com.talvovex.alpha.REPLY";
    String intentAction = "com.talvovex.alpha.INTENT";
    String markAction = "com.talvovex.alpha.MARK";

    /**
     * Filter in force before applyHeadsupPolicy; it defaults to, and is reset to,
     * INTERRUPTION_FILTER_ALL after a restore.
     */
    int savedFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
    NotificationManager.Policy savedPolicy;
    /**
     * Guards restoreInterruptionFilter so a restore without an earlier apply does not write back a
     * savedPolicy that was never captured.
     */
    boolean headsupPolicyApplied = false;



    /**
     * Example: [paused A, playing B] returns B; [paused A, B with no state] returns A; an empty
     * list returns null. Null entries and entries with no state are skipped in the first pass.
     */
    private MediaController pickActiveController(List<MediaController> controllers) {
        // The first controller in state PLAYING is taken as the active one,
        // otherwise the first controller of the list
        for (int i = 0; i < controllers.size(); ++i) {
            MediaController candidate = controllers.get(i);
            if (candidate != null) {
                PlaybackState playbackState = candidate.getPlaybackState();
                if (playbackState != null) {
                    Log.i("meditest","getActiveController " + candidate.getPlaybackState().getState());
                    if (candidate.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                        return candidate;
                    }
                }
            }
        }

        // No controller is playing, so the first one is used even if it is null or has no state.
        if (controllers.size() > 0) {
            return controllers.get(0);
        }

        return null;
    }

    /**
     * The old callback is unregistered first, so a replaced controller stops feeding updates into
     * the widget. getActiveSessions is given this listener's componentName from onCreate.
     */
    public void refreshMediaController() {
        if (mediaController != null) mediaController.unregisterCallback(mediaCallback);
        mediaController = pickActiveController(mediaSessionManager.getActiveSessions(componentName));
        if (mediaController != null) {
            mediaPackage = mediaController.getPackageName();
            Log.i("meditest","mediaController found: " + mediaPackage);
            mediaController.registerCallback(mediaCallback);

            MediaMetadata metadata = mediaController.getMetadata();
            MediaController.TransportControls controls = mediaController.getTransportControls();
            PendingIntent mediaActivityIntent = mediaController.getSessionActivity();

            // Pushes a full snapshot, unlike the callbacks, which send only the changed part.
            updateMusicWidget(mediaController, metadata,mediaController.getPlaybackState(), mediaActivityIntent, controls);
        } else {
            // With no session, all arguments are null, which makes updateMusicWidget clear the
            // controller and remove the widget.
            updateMusicWidget(null, null, null, null, null);
        }
    }

    /**
     * Registered in onCreate for screen, package and system dialog events and for the three
     * app-specific lock and notification actions; it runs on the main thread.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                    // The saved interruption filter is put back before the locker is launched
                    // whenever head-up blocking is enabled.
                    if (prefs.getBoolean("prefLockHeadsup", false)) {
                        restoreInterruptionFilter();
                    }

                    Log.i("state","ACTION_SCREEN_OFF broadcast");
                    // Clearing the flag here stops the polling thread from treating this same
                    // screen-off as a new transition.
                    screenOn = false;
                    Log.i("state","ACTION_SCREEN_OFF launchLocker receiver");
                    launchLockerIfNeeded();
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    // nothing to do when the user unlocks
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // Screen on cancels any keyguard polling still waiting from the last
                    // screen-off.
                    handler.removeCallbacks(lockCheck);
                    screenOn = true;
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // A new package may handle audio, so the music app flags are scanned again.
                    registerMusicApps();
                } else if (intent.getAction().equals("com.talvovex.alpha.lock.show")) {
                    applyHeadsupPolicy();
                } else if (intent.getAction().equals("com.talvovex.alpha.lock.hide")) {
                    restoreInterruptionFilter();
                } else if (intent.getAction().equals("com.talvovex.alpha.notification")) {
                    // The extras carry a package, a key and a mode; a mode other than the four
                    // below does nothing.
                    String pkg = intent.getExtras().getString("pkg");
                    String key = intent.getExtras().getString("key");
                    String type = intent.getExtras().getString("action");
                    String[] markValues = appContext.getResources().getStringArray(R.array.markValuesDef);
                    Set<String> markValuesDef = new HashSet<>(Arrays.asList(markValues));
                    // When the stored set contains "2", each matched notification is passed to
                    // NotificationHelper.sendReadIntent before it is cancelled.
                    Set<String> unread = prefs.getStringSet("prefNotifMarkRead", markValuesDef);
                    // Cancels every active notification from the given package; any exception
                    // during the sweep is swallowed.
                    if (type.equals("clearPkg")) {
                        try {
                            StatusBarNotification[] activeNotifications = getActiveNotifications();
                            if(activeNotifications != null && activeNotifications.length>0) {
                                for (StatusBarNotification sbn : activeNotifications) {
                                    if (sbn.getPackageName().equals(pkg)) {
                                        if (unread.contains("2")) {
                                            NotificationHelper.sendReadIntent(sbn.getNotification());
                                        }
                                        cancelNotification(sbn.getKey());
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (type.equals("clearGroup")) {
                        try {
                            StatusBarNotification[] activeNotifications = getActiveNotifications();
                            if(activeNotifications != null && activeNotifications.length>0) {
                                for (StatusBarNotification sbn : activeNotifications) {
                                    // Here the key extra is a group key, and both the package and
                                    // the group key must match.
                                    if (sbn.getPackageName().equals(pkg) && sbn.getGroupKey().equals(key)) {
                                        if (unread.contains("2")) {
                                            NotificationHelper.sendReadIntent(sbn.getNotification());
                                        }
                                        cancelNotification(sbn.getKey());
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (type.equals("clearKey")) {
                        if (unread.contains("2")) {
                            try {
                                // The key lookup serves only the read intents; the cancel below
                                // runs whatever the read setting is and outside the try.
                                StatusBarNotification[] activeNotifications = getActiveNotifications(new String[]{key});
                                if (activeNotifications != null && activeNotifications.length > 0) {
                                    for (StatusBarNotification sbn : activeNotifications) {
                                        NotificationHelper.sendReadIntent(sbn.getNotification());
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        cancelNotification(key);
                    } else if (type.equals("clearAll")) {
                        cancelAllNotifications();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra("reason");
                    Log.i("Home_event","ACTION_CLOSE_SYSTEM_DIALOGS notif: " + reason);
                    if (keyguardManager.isDeviceLocked() && reason != null && reason.equals("homekey")) {
                        // home key on the locked device is not handled
                    }
                }
            }
        }
    }

    /**
     * Order matters: preferences and system services come first, then the receiver and media
     * setup, then the one-time defaults, the music and ignored app lists, and the polling thread
     * last. notifyApps must be loaded before filterNotification runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.i("listttest","onListener onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "wake");
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Does nothing when the device has no proximity sensor, leaving nearby false.
        registerProximity();

        // Wakes the screen at full brightness when acquired, and the screen stays on after the
        // lock is released.
        notifyWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "alpha");

        cache = new HashMap<>();

        receiver = new ActionReceiver();
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        screenStateFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        screenStateFilter.addAction("com.talvovex.alpha.notification");
        screenStateFilter.addAction("com.talvovex.alpha.lock.show");
        screenStateFilter.addAction("com.talvovex.alpha.lock.hide");
        // From Android 13 the receiver is not exported; before that, senders must hold the app's
        // internal broadcast permission.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, screenStateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, screenStateFilter, "com.talvovex.alpha.permission.INTERNAL_BROADCAST", null);
        }

        // Identifies this listener to MediaSessionManager when active sessions are requested.
        componentName = new ComponentName(this, getClass());
        mediaSessionManager = (MediaSessionManager)getSystemService(Context.MEDIA_SESSION_SERVICE);

        // Runs only on the first start: each listed package gets a per-package group count of
        // NO_GROUPING, which overrides the global count in filterNotification.
        if(!prefs.getBoolean("pref_initialize_apps", false)) {
            ArrayList<String> defaultGrouping = new ArrayList<>();
            defaultGrouping.add("com.whatsapp");
            defaultGrouping.add("com.facebook.orca");
            defaultGrouping.add("org.telegram.messenger");
            defaultGrouping.add("jp.naver.line.android");
            defaultGrouping.add("com.tencent.mm");
            defaultGrouping.add("com.google.android.talk");
            defaultGrouping.add("com.viber.voip");
            defaultGrouping.add("com.kakao.talk");
            defaultGrouping.add("kik.android");
            defaultGrouping.add("com.snapchat.android");
            defaultGrouping.add("com.google.android.apps.fireball");
            defaultGrouping.add("com.skype.raider");
            defaultGrouping.add("com");
            defaultGrouping.add("com");
            defaultGrouping.add("com");

            for(String packageName : defaultGrouping) {
                disableGrouping(packageName);
            }

            // This apply also commits the puts made by disableGrouping, since they share the
            // editor.
            prefsEditor.putBoolean("pref_initialize_apps", true);
            prefsEditor.apply();
        }

        registerMusicApps();
        loadIgnoredApps();
        // Must be set before the thread starts, or the loop exits at once.
        threadRunning = true;
        Thread sw = new Thread(screenWatcher);
        sw.setPriority(Thread.MIN_PRIORITY);
        sw.start();
    }

    /**
     * Clearing threadRunning ends the polling loop after its current sleep, at most 1500 ms later.
     * Unregistering the receiver is wrapped so a failure there does not stop the shutdown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("listttest","onDestroy");
        threadRunning = false;
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterProximity();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Replays notifications already showing through the same filter, with no ranking map.
        filterActiveNotifications();
        Log.i("listttest","onListenerConnected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.i("listttest","onListenerDisconnected");
        // Stops the polling thread; it is started only in onCreate.
        threadRunning = false;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("NotiTest", "onNotificationRemoved");
        removeNotification(sbn);
        // mediaPackage is "" when no controller is held, so no real package matches then.
        if(sbn.getPackageName().equals(mediaPackage)) {
            Log.i("meditest","removeSbnFromList");
            clearMediaController();
        }
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn, final NotificationListenerService.RankingMap rankingMap) {
        filterNotification(sbn, rankingMap);
    }

    /**
     * Walks backwards so removing an index does not shift items still to be visited. A group item
     * is matched by group key and package, so removing any member removes the whole group item; a
     * single item is matched by key and package.
     */
    public void removeNotification(StatusBarNotification sbn) {
        NotificationAdapter adapt = MyApp.getNotificationAdapter();
        if (adapt != null) {
            Log.i("NotiTest", "Remove " + sbn.getPackageName() + " id " + sbn.getId());
            List<NotificationItem> nots = adapt.getAllItems();
            for (int i = nots.size() - 1; i >= 0; i--) {
                String key = nots.get(i).key;
                String pkg = nots.get(i).packageName;
                String group = nots.get(i).groupKey;
                if (nots.get(i).isGroup && sbn.getGroupKey().equals(group)
                        && sbn.getPackageName().equals(pkg)) {
                    adapt.removeItem(i, false);
                } else if (sbn.getKey().equals(key) && sbn.getPackageName().equals(pkg)) {
                    adapt.removeItem(i, false);
                }
            }
        }
    }

    /**
     * Checks run in order: music notifications go to the media controller only; apps with no
     * launch intent count as system apps and are dropped unless enabled; non-clearable ones are
     * dropped unless enabled; ignored packages are dropped; group summaries are skipped. What
     * remains is posted alone or merged with earlier items of the same group.
     */
    public void filterNotification(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
        Notification notification = sbn.getNotification();
        String packageName = sbn.getPackageName();
        String key = sbn.getKey();
        String group = sbn.getGroupKey();
        boolean isGroupSummary = NotificationCompat.isGroupSummary(notification);
        boolean isClearable = sbn.isClearable();

        Log.i("filtertest","_______________________");
        Log.i("filtertest",packageName);

        boolean isMusic = isMusicNotification(packageName, notification);
        if (isMusic) {
            Log.i("meditest","isMusicApp: " + packageName);
            boolean musicWidgetEnabled = prefs.getBoolean("prefWidgetMusic",false) || prefs.getBoolean("prefWidgetMusicSimple",false);
            if (musicWidgetEnabled && !mediaPackage.equals(packageName)) {
                refreshMediaController(); //update controller if new notification from another music app
            }
            return;
        }
        // Example: a package with no launcher activity returns null here and is treated as a
        // system app.
        boolean isSystemApp = getPackageManager().getLaunchIntentForPackage(packageName) == null;
        if((isSystemApp && !prefs.getBoolean("prefNotifSystem", false))) {
            return;
        } else {
            if((!prefs.getBoolean("prefNotifClearable", false) && !isClearable)) {
                return;
            }
            if (notifyApps.contains(packageName)) {
                return;

            } else {
                if (!isGroupSummary) {
                    // Without a group key, all of a package's notifications share one group named
                    // by the package.
                    if (TextUtils.isEmpty(group))
                        group = packageName;

                    // The global count defaults to 2, and a per-package value overrides it when
                    // present.
                    int groupCount = prefs.getInt("prefNotifGroupCount", 2);
                    if (prefs.contains(packageName + "_groupCount")) {
                        groupCount = prefs.getInt(packageName + "_groupCount", 2);
                    }

                    boolean disabledGrouping = (groupCount == SettingsNotificationApps.NO_GROUPING);

                    // Example with a count of 2: one earlier single item in the group gives a
                    // counter of 1, so the bundle holds only the new notification and is posted
                    // alone; with two earlier items the counter reaches 2, both items are merged,
                    // and a group of 3 is posted.
                    if (!disabledGrouping) {
                        Log.i("bundletest","check for bundle: ");
                        bundle = new ArrayList<>();
                        int groupCounter = 0;
                        NotificationAdapter adapt = MyApp.getNotificationAdapter();
                        if (adapt != null) {
                            List<NotificationItem> nots = adapt.getAllItems();
                            for (int i = nots.size() - 1; i >= 0; i--) {
                                NotificationItem item = nots.get(i);
                                String iGroupKey = item.groupKey;
                                String pkg = item.packageName;
                                if (iGroupKey.equals(group) && pkg.equals(packageName)) {
                                    if (item.isGroup) {
                                        // An existing group item forces the threshold to be met,
                                        // so a new member always joins that group.
                                        groupCounter = 999;
                                        break;
                                    }
                                    groupCounter++;
                                }
                            }

                            if (groupCounter >= groupCount) {
                                for (int i = nots.size() - 1; i >= 0; i--) {
                                    NotificationItem item = nots.get(i);
                                    String iGroupKey = item.groupKey;
                                    String pkg = item.packageName;
                                    if (iGroupKey.equals(group) && pkg.equals(packageName)) {
                                        for (StatusBarNotification s : item.group) {
                                            // the incoming notification is added once below
                                            if (!s.getKey().equals(key)) {
                                                if (bundle.size() > 5) {
                                                    bundle.remove(0);
                                                }
                                                bundle.add(s);
                                            }
                                        }
                                        // Matching items are removed because their notifications
                                        // move into the new bundle.
                                        adapt.removeItem(i, false);
                                    }
                                }
                            }
                            // With no adapter the bundle stays empty, and createBundle then posts
                            // nothing.
                            bundle.add(sbn);
                        }
                        createBundle(bundle);
                    } else {
                        postNotification(sbn, null);
                    }
                }
            }
        }
    }


    /**
     * Exactly one source is used, and sbn wins when both are given. For a group, the key is the
     * first member's group key and the time comes from the last member, which is the incoming
     * notification. An existing item with the same key and package is refreshed or, if unchanged,
     * ends the call without posting or waking.
     */
    public void postNotification(StatusBarNotification sbn, ArrayList<StatusBarNotification> group) {

        NotificationAdapter adapt = MyApp.getNotificationAdapter();
        NotificationItem noti = null;
        long when = 0;
        String key = "";
        String packageName = "";
        StatusBarNotification firstSbn = sbn;
        if (sbn != null) {
            noti = NotificationHelper.buildSingleItem(appContext, prefs, sbn);
            key = sbn.getKey();
            packageName = sbn.getPackageName();
            when = sbn.getNotification().when;
        } else if (group != null) {
            noti = NotificationHelper.buildGroupItem(appContext, prefs, group);
            firstSbn = group.get(0);
            key = firstSbn.getGroupKey();
            packageName = firstSbn.getPackageName();
            StatusBarNotification lastSbn = group.get(group.size() - 1);
            when = lastSbn.getNotification().when;
        }

        if (noti != null && adapt != null) {
            List<NotificationItem> nots = adapt.getAllItems();
            boolean found = false;
            for (int i = nots.size() - 1; i >= 0; i--) {
                String itemKey = nots.get(i).key;
                String pkg = nots.get(i).packageName;
                long itemTime = nots.get(i).statusBarNotification.getNotification().when;
                int itemProgress = nots.get(i).statusBarNotification.getNotification().extras.getInt(Notification.EXTRA_PROGRESS, -1);
                // Progress reads -1 when the extra is absent, so two notifications without
                // progress compare as equal.
                int progress = firstSbn.getNotification().extras.getInt(Notification.EXTRA_PROGRESS, -1);
                if (key.equals(itemKey) && packageName.equals(pkg)) {
                    // && binds tighter than ||, so the item is replaced when the stored time is 0,
                    // the time changed, or the progress changed. Example: both times 1000 and both
                    // progress -1 leads to return; progress 40 against 50 leads to a refresh.
                    if (itemTime == 0 || (itemTime != 0 && when != itemTime || itemProgress != progress)) {
                        // Keeps the expanded state of the item being replaced.
                        noti.expanded = nots.get(i).expanded;
                        // An item already at the top is updated in place; elsewhere it is removed
                        // so the new one is added at index 0.
                        if (i == 0) found = true;
                        else adapt.removeItem(i, false);
                    } else return;
                }
            }

            if (found)
                adapt.updateItem(0, noti);
            else
                adapt.addItem(0, noti);

            boolean wakeApp = prefs.getBoolean("prefNotifWake", false);
            // A per-package wake setting overrides the global one.
            if (prefs.contains(packageName+"_wakeApp")) wakeApp = prefs.getBoolean(packageName+"_wakeApp", false);
            if (wakeApp) {
                // With the sensor covered, the wake is deferred for up to 120000 ms and fires in
                // onSensorChanged when the sensor is uncovered.
                if(!nearby) {
                    acquireWakeLock();
                } else {
                    wakeUntil = System.currentTimeMillis() + 120000L;
                }
            }
        }
    }

    /**
     * Writes through the shared editor without applying; the caller must apply.
     */
    public void disableGrouping(String packageName) {
        prefsEditor.putInt(packageName + "_groupCount", SettingsNotificationApps.NO_GROUPING);
    }

    /**
     * Size 1 is posted as a single item and 2 or more as a group; an empty list posts nothing.
     */
    public void createBundle(ArrayList<StatusBarNotification> group) {
        Log.i("bundletest","create bundle with size: " + group.size());
        if (group.size() == 1)
            postNotification(group.get(0), null);
        else if (group.size() >= 1) {
            postNotification(null, group);
        }
    }

    /**
     * A stored per-package flag decides first: registerMusicApps sets it true, and a stored false
     * excludes a package. Otherwise a fixed list of package names and prefixes decides, or a media
     * style template.
     */
    public boolean isMusicNotification(String packageName, Notification notification) {
        String type = notification.extras.getString(Notification.EXTRA_TEMPLATE);
        // A missing template becomes "", so the template comparisons below cannot throw.
        if (TextUtils.isEmpty(type)) type = "";

        if (prefs.contains(packageName+"_musicApp")) {
            return prefs.getBoolean(packageName+"_musicApp", false);
        }

        return (packageName.equals("com.sec.android.app.music")
                || packageName.equals("com.google.android.music")
                || packageName.equals("com.maxmpz.audioplayer")
                || packageName.equals("com.sonyericsson.music")
                || packageName.equals("com.spotify.music")
                || packageName.equals("com.lge.music")
                || packageName.equals("com.android.music")
                || packageName.equals("com.amazon.mp3")
                || packageName.equals("com.google.android.apps.youtube.music")
                || packageName.equals("com.google.android.music")
                || packageName.equals("tunein.player")
                || packageName.equals("deezer.android.app")
                || packageName.contains("com.tbig.")
                || packageName.contains("com.jrtstudio.AnotherMusicPlayer")
                || packageName.equals("com.netflix.mediaclient")
                || packageName.equals("com.htc.music")
                || type.equals(Notification.MediaStyle.class.getName())
                || type.equals(Notification.DecoratedMediaCustomViewStyle.class.getName()));
    }

    /**
     * Any exception from the lookup or from filtering ends the sweep without a message.
     */
    public void filterActiveNotifications() {
        try {
            StatusBarNotification[] activeNotifications = getActiveNotifications();
            if(activeNotifications != null && activeNotifications.length>0) {
                for (StatusBarNotification sbn : activeNotifications) {
                    filterNotification(sbn, null);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Parses a "|" separated list; the default "none" leaves it empty. An empty entry stops
     * parsing and keeps only earlier entries, e.g. "a||b" gives ["a"] and "|a" gives none.
     */
    public void loadIgnoredApps() {
        notifyApps = new ArrayList<>();
        String appnames = prefs.getString("addNotifyAppsString", "none");
        if (appnames.equals("none"))
            return;
        String[] ignoredApps = appnames.split("\\|");

        for (String app : ignoredApps) {
            if (app.equals(""))
                return;
            notifyApps.add(app);
        }
    }

    /**
     * Resetting mediaPackage lets the next music notification from any package call
     * refreshMediaController again.
     */
    public void clearMediaController() {
        mediaPackage = "";
        if(mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
            mediaController = null;
        }

        LockscreenWidgetAdapter controller = MyApp.getWidgetAdapter();
        if(controller != null) {
            controller.removeMusicWidget();
        }
    }

    /**
     * The parameter shadows the field. The widget is given the field mediaPackage, and is cleared
     * when both music widget preferences are off or metadata, state and session intent are all
     * null. Nothing happens without a widget adapter.
     */
    public void updateMusicWidget(MediaController mediaController, MediaMetadata metadata, PlaybackState playbackState, PendingIntent mediaActivityIntent, MediaController.TransportControls controls) {
        LockscreenWidgetAdapter controller = MyApp.getWidgetAdapter();
        boolean musicWidgetEnabled = prefs.getBoolean("prefWidgetMusic",false) || prefs.getBoolean("prefWidgetMusicSimple",false);
        if(controller != null) {
            if(!musicWidgetEnabled || (metadata == null && playbackState == null && mediaActivityIntent == null) ) {
                clearMediaController();
            } else if (musicWidgetEnabled) {
                controller.updateMusicWidget(mediaController, metadata, playbackState, mediaActivityIntent, mediaPackage);
            }
        }
    }

    public void acquireWakeLock() {
        // The timeout releases the lock after 1000 ms.
        notifyWakeLock.acquire(1000);
    }

    /**
     * Every app with an activity for viewing audio files is flagged as a music app; flags are only
     * ever set to true here.
     */
    public void registerMusicApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://"), "audio/*");

        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (apps != null && apps.size() > 0) {
            for (ResolveInfo app : apps) {
                prefsEditor.putBoolean(app.activityInfo.packageName+"_musicApp", true);
                prefsEditor.apply();
            }
        }
    }


    public void sendIntent(Intent intent){
        // Request code 0 and no flags; a cancelled PendingIntent is only logged.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    /**
     * Until the keyguard is locked, the check reruns every 1000 ms; removing before posting keeps
     * at most one pending check.
     */
    public void checkKeyguard() {
        if(keyguardManager.isKeyguardLocked()) {
            launchLocker();
        } else {
            handler.removeCallbacks(lockCheck);
            handler.postDelayed(lockCheck, 1000);
        }
    }

    public void launchLocker() {
        // The locker is not started during a phone call or a communication session.
        if(!isInCall()) {
            Log.i("state","lauchLocker");
            Intent intent = new Intent(appContext, LockerActivity.class);
            // Together these flags bring an existing locker instance to the front instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            sendIntent(intent);
        }
    }

    public void launchLockerIfNeeded() {
        // prefAppRunning defaults to true. On a device without a secure lock the locker starts at
        // once; otherwise it waits for the keyguard.
        if(prefs.getBoolean("prefAppRunning", true)) {
            if (!keyguardManager.isDeviceSecure()) {
                launchLocker();
            } else {
                checkKeyguard();
            }
        }
    }

    public boolean isInCall() {
        return audioService.getMode() == AudioManager.MODE_IN_CALL
                || audioService.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Needs the preference, the app running and policy access. It saves the current filter and
     * policy, then switches to priority-only, allowing reminders, events, calls and alarms, with 0
     * for the call and message sender settings.
     */
    public void applyHeadsupPolicy() {
        if(prefs.getBoolean("prefLockHeadsup", false) && prefs.getBoolean("prefAppRunning", true) && notificationManager.isNotificationPolicyAccessGranted()) {
            savedFilter = notificationManager.getCurrentInterruptionFilter();
            savedPolicy = notificationManager.getNotificationPolicy();

            int suppressedEffects;
            // From Android 9 head-up peeking is suppressed; before that the screen-on effect is.
            if (sdkVersion >= Build.VERSION_CODES.P) {
                suppressedEffects = NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK;
            } else {
                suppressedEffects = NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON;
            }
            NotificationManager.Policy policy = new NotificationManager.Policy(
                    NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS|NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS|NotificationManager.Policy.PRIORITY_CATEGORY_CALLS|NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS
                    , 0, 0
                    , suppressedEffects);
            notificationManager.setNotificationPolicy(policy);
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            headsupPolicyApplied = true;
        }
    }

    public void restoreInterruptionFilter() {
        // Runs only after an apply; clearing headsupPolicyApplied makes a second restore do
        // nothing. If the preference or policy access changed since the apply, the saved values
        // are not restored.
        if(headsupPolicyApplied && prefs.getBoolean("prefLockHeadsup", false) && prefs.getBoolean("prefAppRunning", true) && notificationManager.isNotificationPolicyAccessGranted()) {
            notificationManager.setNotificationPolicy(savedPolicy);
            notificationManager.setInterruptionFilter(savedFilter);
            savedFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
            headsupPolicyApplied = false;
        }
    }

    public void registerProximity() {
        if(proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterProximity() {
        if(proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }
    }

    /**
     * Written by sensor callbacks and read by postNotification.
     */
    boolean nearby = false;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            // A reading of 0 counts as near and any other value as far. Uncovering the sensor
            // before wakeUntil performs a wakeup that was deferred.
            if(event.values[0] == 0) {
                nearby = true;
            } else {
                nearby = false;
                if(System.currentTimeMillis() < wakeUntil) {
                    acquireWakeLock();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Turning prefAppRunning off unbinds the listener and stops the service.
        if(key.equals("prefAppRunning")) {
            if(!prefs.getBoolean("prefAppRunning", true)) {
                Log.i("listttest","requestUnbind");
                requestUnbind();
                stopSelf();
            }
        } else if (key.equals("addNotifyAppsString")) {
            loadIgnoredApps();
        } else if (key.equals("prefWidgetMusic") || key.equals("prefWidgetMusicSimple")) {
            boolean musicWidgetEnabled = prefs.getBoolean("prefWidgetMusic",false) || prefs.getBoolean("prefWidgetMusicSimple",false);
            // With both music widget preferences off, the controller is dropped and the widget
            // removed.
            if (!musicWidgetEnabled) {
                clearMediaController();
            }
        }
    }

}
