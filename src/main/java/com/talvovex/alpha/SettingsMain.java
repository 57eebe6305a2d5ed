package com.talvovex.alpha;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.talvovex.alpha.helpers.ChangelogDialog;
import com.talvovex.alpha.helpers.EulaDialog;

/**
 * The settings hub and the app's start. The first run opens Tutorial; later starts show the
 * changelog once per version. The entries that open screens carry their intents in
 * xml/settings_main.
 */
public class SettingsMain extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_main);

        findPreference("changelog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ChangelogDialog(SettingsMain.this).showChangelog(true);
                return true;
            }
        });
        findPreference("eula").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new EulaDialog(SettingsMain.this).showEula();
                return true;
            }
        });

        // Tutorial stores tut_5 when it is done.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tut_5", false)) {
            startActivity(new Intent(this, Tutorial.class));
        } else {
            new ChangelogDialog(this).showChangelog(false);
        }
    }
}
