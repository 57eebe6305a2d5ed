package com.talvovex.alpha.util.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * An installed widget provider offered by the widget picker. appWidgetId is set while a bind
 * request waits for the user's answer.
 */
public class ProviderWidget {
    public String packageName;
    public String label;
    public Drawable preview;
    public UserHandle profile;
    public ComponentName provider;
    public int appWidgetId;
}
