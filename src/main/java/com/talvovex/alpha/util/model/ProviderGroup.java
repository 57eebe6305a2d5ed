package com.talvovex.alpha.util.model;

import android.graphics.drawable.Drawable;

import com.talvovex.alpha.expandable.model.Parent;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget providers of one app: a group row in the picker, with one child row per widget.
 */
public class ProviderGroup implements Parent {
    public String packageName;
    public String label;
    public Drawable icon;
    private final List<ProviderWidget> widgets = new ArrayList<>();

    public void addWidget(ProviderWidget widget) {
        widgets.add(widget);
    }

    public List<ProviderWidget> getWidgets() {
        return widgets;
    }

    @Override
    public List<?> getChildList() {
        return widgets;
    }
}
