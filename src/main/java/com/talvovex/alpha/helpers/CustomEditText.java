/*
 * Hides the soft keyboard when the back key arrives before the input method sees it. The edit text
 * keeps its content and focus; other keys pass through with no action here.
 */
package com.talvovex.alpha.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText {
    Context context;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("dialogtest", "onKeyPreIme");
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            // Returning false still lets the back key reach the input method and the activity once
            // the keyboard has been asked to hide.
            return false;
        }
        return false;
    }

}
