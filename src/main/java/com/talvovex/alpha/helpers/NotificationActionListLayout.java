package com.talvovex.alpha.helpers;

/**
 * Ordering of action entries, kept as pairs of a rank and the entry.
 */
public class NotificationActionListLayout {

    /**
     * Orders two pairs by their first values, e.g. (1, a) before (2, b).
     */
    @SuppressWarnings("unchecked")
    public static int comparePairs(Pair left, Pair right) {
        return ((Comparable) left.first).compareTo(right.first);
    }
}
