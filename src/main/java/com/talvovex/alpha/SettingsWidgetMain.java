/*
 * Lists the saved widgets as preferences under the widgetList category and removes one after the
 * user confirms in a dialog. Each resume reloads the list from DensityUtils storage, refreshes the
 * lock screen's widget adapter and rebuilds the entries. A removal frees the widget's id in the
 * host, saves the shortened list, then runs that same refresh.
 */
package com.talvovex.alpha;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;

import com.talvovex.alpha.util.DensityUtils;
import com.talvovex.alpha.util.model.SavedWidget;

import java.util.List;

/**
 * Widget settings: the music card choices, an entry that opens SettingsWidgetSelect, and the
 * saved widgets, each removed by a tap and a confirmation.
 */
public class SettingsWidgetMain extends PreferenceActivity {
    PreferenceCategory widgetList;
    /**
     * The loaded list; removeWidget edits it and writes it back.
     */
    List<SavedWidget> savedWidgets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_widget_main);
        widgetList = (PreferenceCategory) findPreference("widgetList");
        // The up arrow reaches onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widgets added in SettingsWidgetSelect reach the list and the lock screen here.
        refreshList();
    }

    void refreshList() {
        savedWidgets = DensityUtils.loadSavedWidgets(this);
        MyApp.getWidgetAdapter().refreshWidgets();
        // Old entries are cleared first so that each resume does not add duplicates.
        widgetList.removeAll();
        // Each click listener holds its own widget, so a tap removes the entry that was tapped.
        for (final SavedWidget widget : savedWidgets) {
            Preference entry = new Preference(this);
            entry.setTitle(widget.label);
            entry.setSummary(R.string.widget_remove_hint);
            entry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmRemove(widget);
                    return true;
                }
            });
            widgetList.addPreference(entry);
        }
    }

    void confirmRemove(final SavedWidget widget) {
        new AlertDialog.Builder(this)
                .setTitle(widget.label)
                .setMessage(R.string.widget_remove)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeWidget(widget);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void removeWidget(SavedWidget widget) {
        // The id is freed in the host before the entry leaves storage.
        MyApp.getWidgetHost().deleteAppWidgetId(widget.appWidgetId);
        savedWidgets.remove(widget);
        DensityUtils.saveWidgets(this, savedWidgets);
        // The refresh reloads from storage and refreshes the widget adapter, so the lock screen
        // drops the widget as well.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
