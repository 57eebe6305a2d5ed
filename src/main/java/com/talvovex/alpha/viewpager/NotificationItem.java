/*
 * Holds the data and views for one notification card as plain public fields that the adapter and
 * NotificationFragment read and write directly. The fragment's tap handler checks expandedView to
 * decide whether a card can toggle, and it keeps expanded in step with whichever of the card's
 * views is showing.
 */
package com.talvovex.alpha.viewpager;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;

import com.talvovex.alpha.helpers.TextEntry;

import java.util.ArrayList;

/*
* Notification Item represents a single notification card
* */
public class NotificationItem {

    public String appName;
    public Notification.Action action;
    public String key;
    public String packageName;
    public int notificationId;
    public boolean locked;
    public boolean dismissible;
    public Drawable icon;
    public Drawable appIcon;
    public int color;
    public Drawable largeIcon;
    public PendingIntent readIntent;
    public FrameLayout headerView, expandedView, collapsedView;
    public String groupKey;
    public CharSequence summary;
    /**
     * Both lists start empty rather than null, so callers can add to them without a check.
     */
    public ArrayList<StatusBarNotification> group = new ArrayList<>();
    public ArrayList<TextEntry> lines = new ArrayList<>();
    public boolean customView,isGroup,expanded;
    public long postTime;
    public StatusBarNotification statusBarNotification;

    public NotificationItem(){
        locked = false;
    }
}
