/*
 * A list preference whose single-choice dialog commits a choice as soon as a row is tapped. It has
 * no positive button; the dialog shows Cancel only. onPrepareDialogBuilder records the current
 * index and wires row taps to close the dialog as a positive result. onDialogClosed then stores a
 * placeholder value at once and the chosen entry value 250 ms later through a handler.
 */
package com.talvovex.alpha.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {
    private int selectedIndex;
    private int initialIndex;

    /**
     * Created on the thread that builds the preference, so the delayed write in onDialogClosed
     * runs on that thread's looper.
     */
    final Handler handler = new Handler();
    private Context context;

    public CustomListPreference(final Context context) {
        this(context, null);
    }

    public CustomListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setNegativeButtonText(context.getString(android.R.string.cancel));
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        final CharSequence[] entryValues = this.getEntryValues();
        String value;
        // An index of -1 means no row was tapped and the current value matched no entry, so
        // nothing is written. Cancel also skips the write.
        if (positiveResult && this.selectedIndex >= 0 && entryValues != null) {
            value = entryValues[selectedIndex].toString();
            if (this.callChangeListener(value) && value != null) {
                final Runnable setValue = new Runnable() {
                    @Override
                    public void run() {
                        CustomListPreference.this.setValue(value);
                    }
                };

                // Between this write and the posted one, getValue() returns "0". For example,
                // picking entry value "3" stores "0" now and "3" after 250 ms.
                this.setValue("0");
                handler.postDelayed(setValue, 250);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        if (this.getEntries() == null || this.getEntries() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // findIndexOfValue gives -1 when the stored value matches no entry value, so the dialog
        // opens with no row checked.
        this.selectedIndex = this.findIndexOfValue(this.getValue());
        this.initialIndex = selectedIndex;
        builder.setSingleChoiceItems(this.getEntries(), this.selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which != 2000) {
                            selectedIndex = which;
                            // Acts as if the positive button was pressed, so the dismiss that
                            // follows reaches onDialogClosed with positiveResult true.
                            CustomListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    }
                });
        // Removing the positive button leaves a row tap as the only way to commit a choice.
        builder.setPositiveButton(null, null);
    }
}
