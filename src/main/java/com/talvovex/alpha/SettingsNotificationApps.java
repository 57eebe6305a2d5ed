package com.talvovex.alpha;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings of one app, given as the package in EXTRA_TITLE and its label in EXTRA_TEXT: after how
 * many cards its notifications merge into a group (16 turns grouping off), whether they wake the
 * screen, whether the app counts as a music player, and its card colour. Save marks the app as
 * customised with "<package>_custom"; reset removes all of its keys. With displayMode the screen
 * is shown over the lock screen.
 */
public class SettingsNotificationApps extends Activity {
    static final int NO_GROUPING = 16;
    /**
     * Card colours by radio position; the first radio keeps the default colour.
     */
    static final int[] CARD_COLORS = {0, 0xffffebee, 0xffe8f5e9, 0xffe3f2fd, 0xff303030};
    static final int[] COLOR_IDS = {R.id.color_default, R.id.color_rose, R.id.color_mint, R.id.color_sky, R.id.color_dark};

    SharedPreferences prefs;
    String pkg;
    SeekBar groupBar;
    TextView groupText;
    CheckBox wakeBox;
    CheckBox musicBox;
    RadioGroup colorGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("displayMode", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.settings_notification_apps);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pkg = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        setTitle(getIntent().getStringExtra(Intent.EXTRA_TEXT));

        groupText = findViewById(R.id.group_text);
        groupBar = findViewById(R.id.group_count);
        wakeBox = findViewById(R.id.wake);
        musicBox = findViewById(R.id.music);
        colorGroup = findViewById(R.id.colors);

        groupBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showGroupCount(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The same defaults NotificationObserverAlpha falls back to.
        int groupCount = prefs.getInt(pkg + "_groupCount", prefs.getInt("prefNotifGroupCount", 2));
        groupBar.setProgress(groupCount - 1);
        showGroupCount(groupCount);
        wakeBox.setChecked(prefs.getBoolean(pkg + "_wakeApp", prefs.getBoolean("prefNotifWake", false)));
        musicBox.setChecked(prefs.getBoolean(pkg + "_musicApp", false));
        colorGroup.check(COLOR_IDS[0]);
        for (int i = 1; i < CARD_COLORS.length; i++) {
            if (prefs.getInt("prefNotifStyleCardCol_" + pkg, 0) == CARD_COLORS[i]) {
                colorGroup.check(COLOR_IDS[i]);
            }
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
    }

    void showGroupCount(int count) {
        groupText.setText(count == NO_GROUPING ? getString(R.string.app_group_off) : getString(R.string.app_group_count, count));
    }

    void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pkg + "_groupCount", groupBar.getProgress() + 1);
        editor.putBoolean(pkg + "_wakeApp", wakeBox.isChecked());
        // Unset, the listener's own list of players decides.
        if (musicBox.isChecked() || prefs.contains(pkg + "_musicApp")) {
            editor.putBoolean(pkg + "_musicApp", musicBox.isChecked());
        }
        editor.remove("prefNotifStyleCardCol_" + pkg);
        for (int i = 1; i < COLOR_IDS.length; i++) {
            if (colorGroup.getCheckedRadioButtonId() == COLOR_IDS[i]) {
                editor.putInt("prefNotifStyleCardCol_" + pkg, CARD_COLORS[i]);
            }
        }
        editor.putBoolean(pkg + "_custom", true);
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }

    void reset() {
        prefs.edit()
                .remove(pkg + "_groupCount")
                .remove(pkg + "_wakeApp")
                .remove(pkg + "_musicApp")
                .remove("prefNotifStyleCardCol_" + pkg)
                .remove(pkg + "_custom")
                .commit();
        setResult(RESULT_OK);
        finish();
    }
}
