/*
 * Converts between dp and pixels, sizes widget host views, and stores the lock-screen widget list
 * in preferences. saveWidgets writes the persisted fields of each SavedWidget into one JSON object
 * and commits the whole array as a single string. loadSavedWidgets reads the same keys back into
 * new SavedWidget objects. A field added to one method must therefore be added to the other. The
 * run-time fields icon, hostView and layout are not written, so they are null after a load.
 */
package com.talvovex.alpha.util;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.talvovex.alpha.util.model.SavedWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixel conversions, widget sizes, and the saved lock-screen widgets, which are kept as a JSON
 * array in the default preferences under "savedWidgets".
 */
public class DensityUtils {
    /**
     * Both save and load use this key. If it is renamed, the stored list is no longer found, and
     * load falls back to its "[]" default and returns an empty list.
     */
    private static final String WIDGETS_KEY = "savedWidgets";

    /**
     * Rounds to the nearest pixel: 5 dp at density 2.625 is 13.125, which gives 13 px.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast turns truncation into round-half-up for non-negative dp
        // values.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The provider's minimum width and height in pixels, and the screen's density in dpi.
     */
    public static int[] getWidgetSize(Context context, AppWidgetProviderInfo info) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The values come back unscaled in one array, ordered width, height, dpi, and callers read
        // them by position.
        return new int[]{info.minWidth, info.minHeight, metrics.densityDpi};
    }

    /**
     * Lays the host view out at width x height pixels and tells the widget that size in dp.
     */
    public static void resizeWidgetView(Context context, AppWidgetHostView hostView, int width, int height) {
        float density = context.getResources().getDisplayMetrics().density;
        // The pixel-to-dp division truncates. For example, 400 px at density 2.625 is 152.38,
        // which is stored as 152 dp.
        int widthDp = (int) (width / density);
        int heightDp = (int) (height / density);
        // The same dp pair is passed as both the minimum and the maximum size, so the widget is
        // told one exact size. The null first argument passes no extra options.
        hostView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp);
        // These are RelativeLayout params, so they only apply inside a RelativeLayout parent. The
        // pixel size set here stays exact, while the dp size reported above was truncated.
        hostView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    public static void saveWidgets(Context context, List<SavedWidget> widgets) {
        JSONArray array = new JSONArray();
        try {
            for (SavedWidget widget : widgets) {
                JSONObject json = new JSONObject();
                json.put("name", widget.name);
                json.put("title", widget.title);
                json.put("packageName", widget.packageName);
                json.put("label", widget.label);
                // A provider is flattened only when present. With no provider, nothing usable is
                // stored, and loading gives a null provider.
                json.put("provider", widget.provider == null ? null : widget.provider.flattenToString());
                json.put("appWidgetId", widget.appWidgetId);
                json.put("width", widget.width);
                json.put("height", widget.height);
                json.put("density", widget.density);
                json.put("order", widget.order);
                json.put("hasBackground", widget.hasBackground);
                json.put("interactive", widget.interactive);
                array.put(json);
            }
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked before the commit below, so on failure the
            // stored list is left as it was.
            throw new IllegalStateException(e);
        }
        // commit writes synchronously and replaces the whole stored array, so saving a shorter
        // list drops the widgets that are left out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(WIDGETS_KEY, array.toString()).commit();
    }

    /**
     * An unreadable or missing list gives an empty one.
     */
    public static List<SavedWidget> loadSavedWidgets(Context context) {
        List<SavedWidget> widgets = new ArrayList<>();
        // When the key is missing, the default "[]" parses to an empty array, so first use returns
        // an empty list without entering the catch.
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(WIDGETS_KEY, "[]");
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                SavedWidget widget = new SavedWidget();
                // The null fallback keeps absent text fields null rather than turning them into
                // empty strings.
                widget.name = json.optString("name", null);
                widget.title = json.optString("title", null);
                widget.packageName = json.optString("packageName", null);
                widget.label = json.optString("label", null);
                String provider = json.optString("provider", null);
                // unflattenFromString gives null for a string without a '/' separator, so a
                // malformed provider also loads as null.
                widget.provider = provider == null ? null : ComponentName.unflattenFromString(provider);
                // The numeric and boolean fields use the throwing getters. One entry missing any
                // of them sends the whole load into the catch.
                widget.appWidgetId = json.getInt("appWidgetId");
                widget.width = json.getInt("width");
                widget.height = json.getInt("height");
                widget.density = json.getInt("density");
                widget.order = json.getInt("order");
                widget.hasBackground = json.getBoolean("hasBackground");
                widget.interactive = json.getBoolean("interactive");
                widgets.add(widget);
            }
        } catch (JSONException e) {
            // Clearing also drops the widgets already parsed, so a single bad entry yields an
            // empty list rather than a partial one.
            widgets.clear();
        }
        return widgets;
    }
}
