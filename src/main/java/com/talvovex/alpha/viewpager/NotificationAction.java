package com.talvovex.alpha.viewpager;

import android.app.Notification;
import android.app.PendingIntent;

/**
 * One button on an expanded card. inline marks the reply action, whose button opens the reply box
 * instead of sending intent directly.
 */
public class NotificationAction {
    public Notification.Action action;
    public PendingIntent intent;
    public String label;
    public boolean isActivity;
    public boolean inline;

    public NotificationAction(Notification.Action action, PendingIntent intent, String label, boolean isActivity, boolean inline) {
        this.action = action;
        this.intent = intent;
        this.label = label;
        this.isActivity = isActivity;
        this.inline = inline;
    }
}
