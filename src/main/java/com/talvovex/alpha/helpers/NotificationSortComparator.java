/*
 * Singleton raw Comparator that orders Pair objects by delegating to
 * NotificationActionListLayout.comparePairs.
 */
package com.talvovex.alpha.helpers;

import java.util.Comparator;

public final class NotificationSortComparator implements Comparator {
    public static final  NotificationSortComparator INSTANCE = new NotificationSortComparator();

    private NotificationSortComparator() {}

    @Override
    public final int compare(Object left, Object right) {
        // Casts both arguments to Pair, so sorting anything else throws ClassCastException.
        return NotificationActionListLayout.comparePairs((Pair) left, (Pair) right);
    }
}
