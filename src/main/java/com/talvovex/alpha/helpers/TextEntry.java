/*
 * Pairs a line of text with a selected flag, both public and mutable.
 */
package com.talvovex.alpha.helpers;

public class TextEntry {
    public CharSequence text;
    public boolean selected;

    public TextEntry(CharSequence text, boolean selected){
        this.text = text;
        this.selected = selected;
    }
}
