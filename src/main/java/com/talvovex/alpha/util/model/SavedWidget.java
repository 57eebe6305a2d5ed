package com.talvovex.alpha.util.model;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

/**
 * A widget on the lock screen. Sizes are in pixels. icon, hostView and layout are built at run
 * time and not saved; layout is set only on the music card.
 */
public class SavedWidget {
    public String name;
    public String title;
    public String packageName;
    public String label;
    public ComponentName provider;
    public int appWidgetId;
    public int width;
    public int height;
    public int density;
    public int order;
    public boolean hasBackground;
    public boolean interactive = true;
    public Drawable icon;
    public AppWidgetHostView hostView;
    public RelativeLayout layout;
}
