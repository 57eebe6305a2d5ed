/*
 * Edits the height, background and touch settings of one saved widget, looked up by appWidgetId in
 * the list from DensityUtils. The height is stored in pixels but shown and edited in dp, converted
 * by the screen density both ways. Save changes the found entry in place and writes the whole list
 * back.
 */
package com.talvovex.alpha;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvovex.alpha.util.DensityUtils;
import com.talvovex.alpha.util.model.SavedWidget;

import java.util.List;

/**
 * Size settings of one saved widget, given by the extra widgetId: its height in dp, and whether it
 * gets a dark background and takes touches. Save stores them and returns RESULT_OK.
 */
public class SettingsWidgetSize extends Activity {
    List<SavedWidget> savedWidgets;
    SavedWidget widget;
    SeekBar heightBar;
    TextView heightText;
    CheckBox backgroundBox;
    CheckBox interactiveBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_size);
        // -1 is the default when the extra is absent; no saved widget matches it, so the screen
        // closes.
        int appWidgetId = getIntent().getIntExtra("widgetId", -1);
        savedWidgets = DensityUtils.loadSavedWidgets(this);
        // If two entries share an id, the last one in the list wins.
        for (SavedWidget saved : savedWidgets) {
            if (saved.appWidgetId == appWidgetId) {
                widget = saved;
            }
        }
        if (widget == null) {
            finish();
            // The return stops setup, because the views below would be bound to a null widget.
            return;
        }
        setTitle(widget.label);

        heightText = findViewById(R.id.height_text);
        heightBar = findViewById(R.id.height);
        backgroundBox = findViewById(R.id.background);
        interactiveBox = findViewById(R.id.interactive);

        heightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heightText.setText(getString(R.string.widget_height, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        float density = getResources().getDisplayMetrics().density;
        // Pixels to dp: 300 px at density 2.0 shows as 150.
        heightBar.setProgress(Math.round(widget.height / density));
        // The label is set directly because onProgressChanged fires only when the progress
        // changes, so a starting value of 0 would leave it blank.
        heightText.setText(getString(R.string.widget_height, heightBar.getProgress()));
        backgroundBox.setChecked(widget.hasBackground);
        interactiveBox.setChecked(widget.interactive);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        widget.height = DensityUtils.dpToPx(this, heightBar.getProgress());
        widget.hasBackground = backgroundBox.isChecked();
        widget.interactive = interactiveBox.isChecked();
        // The whole list is written, so the other widgets stay as they were.
        DensityUtils.saveWidgets(this, savedWidgets);
        setResult(RESULT_OK);
        finish();
    }
}
