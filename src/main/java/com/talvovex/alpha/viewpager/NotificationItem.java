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

    public String packageName;
    public Notification.Action action;
    public String text;
    public String title;
    public int notificationId;
    public boolean hidden;
    public boolean dismissible;
    public Drawable icon;
    public Drawable largeIcon;
    public int priority;
    public Drawable background;
    public PendingIntent contentIntent;
    /**
     * expandedView null means NotificationFragment will not expand this card on tap.
     */
    public FrameLayout actionView, expandedView, collapsedView;
    public String subText;
    public CharSequence summary;
    /**
     * Both lists start empty rather than null.
     */
    public ArrayList<StatusBarNotification> group = new ArrayList<>();
    public ArrayList<TextEntry> actions = new ArrayList<>();
    /**
     * expanded follows whether the big view is shown; it is set on each tap in
     * NotificationFragment.
     */
    public boolean seen,pinned,expanded;
    public long postTime;
    public StatusBarNotification statusBarNotification;

    public NotificationItem(){
        hidden = false;
    }
}
