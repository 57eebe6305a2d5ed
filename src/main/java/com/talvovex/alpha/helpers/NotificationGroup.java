/*
 * Holds one group's key and package name with an ordered list of TextEntry lines; all fields are
 * public and mutable.
 */
package com.talvovex.alpha.helpers;

import java.util.ArrayList;

public class NotificationGroup {
    public String packageName;
    public String key;
    /**
     * Starts at -1 and stays so until a caller assigns a position.
     */
    public int position = -1;
    public ArrayList<TextEntry> entries = new ArrayList<>();

    public NotificationGroup(){}

    public NotificationGroup(String key, String packageName){
        this.key = key;
        this.packageName = packageName;
    }
}
