/*
 * Checks the NotificationAdapter held by MyApp, which keeps every item in one list (getAllItems)
 * and shows a window of them (getNotifications). Positions given to addItem, removeItem and
 * moveItem index the full list, and each change is carried into the window. In these tests, with
 * no preference set, the window holds the first two items; with prefLockMaxNotif set to 3 it holds
 * three, and setExpanded(true) shows them all. Removals that clear a notification are sent as
 * broadcasts, which the tests read back in send order from the Robolectric application shadow.
 */
package com.talvovex.alpha.viewpager;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {

    private NotificationAdapter adapter;

    @Before
    public void setUp() {
        adapter = MyApp.getNotificationAdapter();
    }

    /**
     * The group key is built as "group-" plus the key, which is why removing group item "g"
     * broadcasts "group-g".
     */
    private static NotificationItem item(String key, boolean group) {
        NotificationItem item = new NotificationItem();
        item.packageName = "com.talvovex.alpha";
        item.key = key;
        item.groupKey = "group-" + key;
        item.isGroup = group;
        return item;
    }

    /**
     * Adds the items at the end, oldest first, as the window sees them.
     */
    private List<NotificationItem> fill(String... keys) {
        List<NotificationItem> items = new ArrayList<>();
        for (String key : keys) {
            NotificationItem item = item(key, false);
            adapter.addItem(adapter.getTotalCount(), item);
            items.add(item);
        }
        return items;
    }

    /**
     * Robolectric records every broadcast the application sends, oldest first.
     */
    private static List<Intent> broadcasts() {
        return shadowOf((Application) TestSupport.app()).getBroadcastIntents();
    }

    @Test
    public void addInsideTheWindowTrimsTheTail() {
        List<NotificationItem> items = fill("a", "b", "c");
        NotificationItem inside = item("n", false);
        NotificationItem outside = item("o", false);

        // The full list becomes n,a,b,c and then n,a,b,o,c; the window keeps only its first two
        // items, n and a, so o lands outside it.
        adapter.addItem(0, inside);
        adapter.addItem(3, outside);

        assertEquals(Arrays.asList(inside, items.get(0)), adapter.getNotifications());
        assertEquals(Arrays.asList(inside, items.get(0), items.get(1), outside, items.get(2)), adapter.getAllItems());
    }

    @Test
    public void removeRefillsTheWindowAndClearsTheNotification() {
        // Raises the window to three items, so after the group is added the full list is
        // g,a,b,c,d,e and the window is g,a,b.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putInt("prefLockMaxNotif", 3).commit();
        List<NotificationItem> items = fill("a", "b", "c", "d", "e");
        NotificationItem group = item("g", true);
        adapter.addItem(0, group);

        // Position 4 is d, outside the window, and removing it sends no broadcast.
        adapter.removeItem(4, true);
        assertTrue(broadcasts().isEmpty());
        // Removing a sends clearKey with its key, and removing group g then sends clearGroup with
        // its group key and package; the window refills from the tail to b,c,e.
        adapter.removeItem(1, true);
        adapter.removeItem(0, true);

        assertEquals(Arrays.asList(items.get(1), items.get(2), items.get(4)), adapter.getNotifications());
        assertEquals("clearKey", broadcasts().get(0).getStringExtra("action"));
        assertEquals("a", broadcasts().get(0).getStringExtra("key"));
        assertEquals("clearGroup", broadcasts().get(1).getStringExtra("action"));
        assertEquals("group-g", broadcasts().get(1).getStringExtra("key"));
        assertEquals("com.talvovex.alpha", broadcasts().get(1).getStringExtra("pkg"));
    }

    @Test
    public void aMovedItemMovesInBothListsSoALaterRemoveTakesTheSameItem() {
        List<NotificationItem> items = fill("a", "b", "c");
        // Both lists become b,a,c, so removing position 0 takes b from each and leaves a,c in
        // both.
        adapter.moveItem(0, 1);
        adapter.removeItem(0, false);

        assertEquals(Arrays.asList(items.get(0), items.get(2)), adapter.getNotifications());
        assertEquals(adapter.getNotifications(), adapter.getAllItems());
    }

    @Test
    public void expandingShowsEveryItemAndCollapsingTrimsBack() {
        List<NotificationItem> items = fill("a", "b", "c", "d");

        // Expanding shows all four items; collapsing cuts the window back to a and b while the
        // full list keeps all four.
        adapter.setExpanded(true);
        assertEquals(items, adapter.getNotifications());
        adapter.setExpanded(false);

        assertEquals(items.subList(0, 2), adapter.getNotifications());
        assertEquals(items, adapter.getAllItems());
    }

    @Test
    public void clearingEmptiesBothListsAndOnlyClearAllTellsTheListener() {
        fill("a", "b", "c");
        // clearItems empties both lists without a broadcast, whereas clearAllItems sends one with
        // the app's notification action and "clearAll".
        adapter.clearItems();
        assertEquals(0, adapter.getTotalCount());
        assertEquals(0, adapter.getItemCount());
        assertTrue(broadcasts().isEmpty());

        fill("a", "b", "c");
        adapter.clearAllItems();

        assertEquals(0, adapter.getTotalCount());
        assertEquals(0, adapter.getItemCount());
        assertEquals("com.talvovex.alpha.notification", broadcasts().get(0).getAction());
        assertEquals("clearAll", broadcasts().get(0).getStringExtra("action"));
    }
}
