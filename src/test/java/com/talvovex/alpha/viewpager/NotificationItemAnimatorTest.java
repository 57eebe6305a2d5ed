/*
 * Checks the add delays NotificationItemAnimator gives to rows. Six single cards are added to the
 * shared adapter, the adapter is expanded so all six are shown, and a RecyclerView is laid out
 * tall enough to bind every row. Positions 0 to 2 get no delay, and each later row waits 80 ms
 * longer than the one before: 80, 160 and 240 ms for positions 3 to 5.
 */
package com.talvovex.alpha.viewpager;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.TestSupport;
import com.talvovex.alpha.helpers.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationItemAnimatorTest {

    @Test
    public void addsFromPositionMaxNotifOnAreStaggeredBy80ms() {
        Context context = TestSupport.app();
        NotificationAdapter adapter = MyApp.getNotificationAdapter();
        for (int id = 0; id < 6; id++) {
            adapter.addItem(adapter.getTotalCount(), NotificationHelper.buildSingleItem(context,
                    PreferenceManager.getDefaultSharedPreferences(context),
                    TestSupport.sbn("com.talvovex.alpha", id, TestSupport.notification("Ann", "Message " + id).build())));
        }
        // Without expanding, the window would hold only its first items, and later positions would
        // have no view holder.
        adapter.setExpanded(true);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // An exact height of 20000 pixels makes room for all six rows, so
        // findViewHolderForAdapterPosition returns a holder for each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);

        NotificationItemAnimator animator = new NotificationItemAnimator(context);
        long[] delays = new long[6];
        for (int position = 0; position < 6; position++) {
            delays[position] = animator.getAddDelay(list.findViewHolderForAdapterPosition(position));
        }

        assertEquals("[0, 0, 0, 80, 160, 240]", Arrays.toString(delays));
    }
}
