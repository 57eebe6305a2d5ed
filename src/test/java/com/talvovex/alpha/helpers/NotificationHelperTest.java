/*
 * Checks how NotificationHelper turns posted notifications into NotificationItem cards, under
 * Robolectric, through buildSingleItem for one notification and buildGroupItem for a list, both of
 * which also read the default shared preferences. Each test builds a notification with
 * TestSupport, wraps it in a StatusBarNotification for one package, and reads the resulting
 * collapsed and expanded views by resource id. The cases cover the plain, big text, inbox,
 * messaging and big picture styles, grouped lists, private mode, the reply and mark-as-read
 * buttons, and the inputs for which no card or no expanded view comes back. Where a test depends
 * on a preference, it commits that preference before it builds the item.
 */
package com.talvovex.alpha.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.alpha.R;
import com.talvovex.alpha.TestSupport;
import com.talvovex.alpha.viewpager.NotificationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /**
     * Package used for every posted notification and expected back as item.packageName.
     */
    private static final String PKG = "com.talvovex.alpha";

    private Context context;
    private SharedPreferences prefs;

    /**
     * Gives each test the app context and its default preferences, the same preferences the helper
     * reads for private mode, reply and mark-as-read.
     */
    @Before
    public void setUp() {
        context = TestSupport.app();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Posts the built notification under PKG with id 1; the result can be null, as
     * cardNeedsTitleOrText shows.
     */
    private NotificationItem single(Notification.Builder builder) {
        return NotificationHelper.buildSingleItem(context, prefs, TestSupport.sbn(PKG, 1, builder.build()));
    }

    /**
     * The cast assumes the id names a TextView in the given card view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * With no style set, the card has only a collapsed view; key and group key are copied from the
     * StatusBarNotification, and isGroup stays false.
     */
    @Test
    public void plainCardShowsTitleAndTextAndCarriesTheKeys() {
        StatusBarNotification sbn = TestSupport.sbn(PKG, 1, TestSupport.notification("Ann", "See you").build());

        NotificationItem item = NotificationHelper.buildSingleItem(context, prefs, sbn);

        assertEquals("Ann", text(item.collapsedView, R.id.title));
        assertEquals("See you", text(item.collapsedView, R.id.text));
        assertNull(item.expandedView);
        assertEquals(PKG, item.packageName);
        assertEquals(sbn.getKey(), item.key);
        assertEquals(sbn.getGroupKey(), item.groupKey);
        assertFalse(item.isGroup);
    }

    /**
     * The collapsed view keeps the short text, while the expanded view repeats the title above the
     * long big text.
     */
    @Test
    public void bigTextCardShowsTheBigTextWhenExpanded() {
        NotificationItem item = single(TestSupport.notification("Ann", "See you")
                .setStyle(new Notification.BigTextStyle().bigText("See you at the station at noon")));

        assertEquals("See you", text(item.collapsedView, R.id.text));
        assertEquals("Ann", text(item.expandedView, R.id.title));
        assertEquals("See you at the station at noon", text(item.expandedView, R.id.text));
    }

    /**
     * Lines fill the inbox slots in the order they were added, and any slot past the last line is
     * GONE, here the third.
     */
    @Test
    public void inboxCardShowsOneSlotPerLine() {
        NotificationItem item = single(TestSupport.notification("2 new", "Ann, Bob")
                .setStyle(new Notification.InboxStyle().addLine("Ann: lunch?").addLine("Bob: done")));

        assertEquals("2 new", text(item.expandedView, R.id.title));
        assertEquals("Ann: lunch?", text(item.expandedView, R.id.inbox_text0));
        assertEquals("Bob: done", text(item.expandedView, R.id.inbox_text1));
        assertEquals(View.GONE, visibility(item.expandedView, R.id.inbox_text2));
    }

    @Test
    public void inboxCardWithoutLinesShowsNoSlot() {
        Notification inbox = TestSupport.notification("2 new", "Ann, Bob").setStyle(new Notification.InboxStyle()).build();
        // Dropping the lines key after build leaves an inbox-style notification whose extras hold
        // no line array at all, so the helper must cope with the key being absent.
        inbox.extras.remove(Notification.EXTRA_TEXT_LINES);

        NotificationItem item = NotificationHelper.buildSingleItem(context, prefs, TestSupport.sbn(PKG, 1, inbox));

        assertEquals("2 new", text(item.expandedView, R.id.title));
        assertEquals(View.GONE, visibility(item.expandedView, R.id.inbox_text0));
    }

    @Test
    public void messagingCardShowsSenderAndMessage() {
        Person bob = new Person.Builder().setName("Bob").build();
        // The conversation title "Team" replaces the notification title "Bob", and each message is
        // shown as sender, two spaces, then text.
        NotificationItem item = single(TestSupport.notification("Bob", "Hello there")
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                        .setConversationTitle("Team")
                        .addMessage("Hello there", 1000L, bob)
                        .addMessage("Lunch at one", 2000L, bob)));

        assertEquals("Team", text(item.collapsedView, R.id.title));
        // The collapsed text is the newest message, the one at 2000L, while the expanded view
        // lists both messages oldest first.
        assertEquals("Bob  Lunch at one", text(item.collapsedView, R.id.text));
        assertEquals("Team", text(item.expandedView, R.id.title));
        assertEquals("Bob  Hello there", text(item.expandedView, R.id.inbox_text0));
        assertEquals("Bob  Lunch at one", text(item.expandedView, R.id.inbox_text1));
        assertEquals(View.GONE, visibility(item.expandedView, R.id.inbox_text2));
    }

    /**
     * With no messages, the collapsed text falls back to the notification text and no inbox slot
     * is shown.
     */
    @Test
    public void messagingCardWithoutMessagesShowsItsText() {
        NotificationItem item = single(TestSupport.notification("Bob", "Hello there")
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())));

        assertEquals("Hello there", text(item.collapsedView, R.id.text));
        assertEquals(View.GONE, visibility(item.expandedView, R.id.inbox_text0));
    }

    @Test
    public void bigPictureCardShowsThePicture() {
        // The 40 by 20 size lets the test recognise this bitmap in the expanded big_picture view;
        // both views keep "From Ann" as their text.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        NotificationItem item = single(TestSupport.notification("Photo", "From Ann")
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture)));

        assertEquals("From Ann", text(item.collapsedView, R.id.text));
        assertEquals("From Ann", text(item.expandedView, R.id.text));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) item.expandedView.findViewById(R.id.big_picture)).getDrawable();
        assertEquals(40, shown.getBitmap().getWidth());
        assertEquals(20, shown.getBitmap().getHeight());
    }

    /**
     * Both notifications share group "g", and each line reads "title  text"; the collapsed rows
     * run newest first (id 2 above id 1), while the expanded slots follow list order.
     */
    @Test
    public void groupCardListsEveryNotification() {
        ArrayList<StatusBarNotification> sbns = new ArrayList<>(Arrays.asList(
                TestSupport.sbn(PKG, 1, TestSupport.notification("Ann", "one").setGroup("g").build()),
                TestSupport.sbn(PKG, 2, TestSupport.notification("Bob", "two").setGroup("g").build())));

        NotificationItem item = NotificationHelper.buildGroupItem(context, prefs, sbns);

        assertTrue(item.isGroup);
        assertEquals(sbns.get(1).getGroupKey(), item.key);
        // The item keeps the list it was given as its group.
        assertEquals(sbns, item.group);
        assertEquals("Bob  two", text(item.collapsedView, R.id.text0));
        assertEquals("Ann  one", text(item.collapsedView, R.id.text1));
        assertEquals("Ann  one", text(item.expandedView, R.id.inbox_text0));
        assertEquals("Bob  two", text(item.expandedView, R.id.inbox_text1));
        assertEquals(View.GONE, visibility(item.expandedView, R.id.inbox_text2));
    }

    /**
     * The second notification has no title and no text, so it adds no line; only one row appears
     * in each view and the second inbox slot is GONE.
     */
    @Test
    public void groupCardWithOneLineOfContentShowsThatLine() {
        ArrayList<StatusBarNotification> sbns = new ArrayList<>(Arrays.asList(
                TestSupport.sbn(PKG, 1, TestSupport.notification("Ann", "one").setGroup("g").build()),
                TestSupport.sbn(PKG, 2, TestSupport.notification(null, null).setGroup("g").build())));

        NotificationItem item = NotificationHelper.buildGroupItem(context, prefs, sbns);

        assertEquals("Ann  one", text(item.collapsedView, R.id.text0));
        assertEquals("Ann  one", text(item.expandedView, R.id.inbox_text0));
        assertEquals(View.GONE, visibility(item.expandedView, R.id.inbox_text1));
    }

    @Test
    public void privateModeHidesTheContents() {
        // commit writes synchronously, so the helper sees private mode when the items are built
        // just below.
        prefs.edit().putBoolean("prefNotifPrivate", true).commit();
        String hidden = context.getString(R.string.notif_private);

        NotificationItem single = single(TestSupport.notification("Ann", "See you")
                .setStyle(new Notification.BigTextStyle().bigText("See you at the station at noon")));
        // These two carry no setGroup, yet buildGroupItem still makes one card from them.
        ArrayList<StatusBarNotification> sbns = new ArrayList<>(Arrays.asList(
                TestSupport.sbn(PKG, 1, TestSupport.notification("Ann", "one").build()),
                TestSupport.sbn(PKG, 2, TestSupport.notification("Bob", "two").build())));
        NotificationItem group = NotificationHelper.buildGroupItem(context, prefs, sbns);

        // The single card's text is replaced by the notif_private string and it gets no expanded
        // view, despite its big text; the group card shows one hidden line and hides the second
        // row.
        assertEquals(hidden, text(single.collapsedView, R.id.text));
        assertNull(single.expandedView);
        assertEquals(hidden, text(group.collapsedView, R.id.text0));
        assertEquals(View.GONE, visibility(group.collapsedView, R.id.text1));
        assertNull(group.expandedView);
    }

    /**
     * FLAG_MUTABLE lets the system fill the typed reply, under the remote input key "text", into
     * the broadcast intent.
     */
    private static Notification.Action replyAction(Context context) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.play), "Answer", intent)
                .addRemoteInput(new RemoteInput.Builder("text").build())
                .build();
    }

    /**
     * The same action is added before and after prefContentReply is turned on, so the preference
     * alone decides whether the card keeps the action.
     */
    @Test
    public void replyActionNeedsTheReplyPreference() {
        Notification.Action reply = replyAction(context);

        NotificationItem off = single(TestSupport.notification("Ann", "See you").addAction(reply));
        prefs.edit().putBoolean("prefContentReply", true).commit();
        NotificationItem on = single(TestSupport.notification("Ann", "See you").addAction(reply));

        assertNull(off.action);
        assertNull(off.expandedView);
        // Once on, the card keeps the action and shows a single act1 button, labelled with the
        // app's reply string rather than the action's own "Answer" title.
        assertEquals(reply.title.toString(), on.action.title.toString());
        assertEquals(View.VISIBLE, visibility(on.expandedView, R.id.act1));
        assertEquals(context.getString(R.string.pref_notif_action_reply), text(on.expandedView, R.id.act1));
        assertEquals(View.GONE, visibility(on.expandedView, R.id.act2));
    }

    @Test
    public void markAsReadButtonOnlyWithItsPreference() {
        // This read intent sits inside the unread conversation of the car extender, where the
        // helper looks for a mark-as-read target.
        PendingIntent read = PendingIntent.getBroadcast(context, 1, new Intent("read"), PendingIntent.FLAG_IMMUTABLE);
        Notification.CarExtender car = new Notification.CarExtender().setUnreadConversation(
                new Notification.CarExtender.Builder("Ann").addMessage("See you")
                        .setReadPendingIntent(read).build());

        // With a set holding only "2", the card gets no expanded view; with "1", it exposes this
        // same PendingIntent instance as readIntent and labels act1 with the mark string.
        prefs.edit().putStringSet("prefNotifMarkRead", new HashSet<>(Collections.singleton("2"))).commit();
        NotificationItem without = single(TestSupport.notification("Ann", "See you").extend(car));
        prefs.edit().putStringSet("prefNotifMarkRead", new HashSet<>(Collections.singleton("1"))).commit();
        NotificationItem with = single(TestSupport.notification("Ann", "See you").extend(car));

        assertNull(without.expandedView);
        assertSame(read, with.readIntent);
        assertEquals(context.getString(R.string.pref_notif_action_mark), text(with.expandedView, R.id.act1));
    }

    @Test
    public void cardNeedsTitleOrText() {
        // A notification with neither title nor text yields no card.
        assertNull(single(TestSupport.notification(null, null)));
    }

    @Test
    public void repeatedTextIsNotShownTwice() {
        // Big text is put straight into the extras, without a style, and equals the short text.
        Bundle sameBigText = new Bundle();
        sameBigText.putCharSequence(Notification.EXTRA_BIG_TEXT, "See you");

        NotificationItem sameAsTitle = single(TestSupport.notification("Meeting", "Meeting"));
        NotificationItem sameAsBigText = single(TestSupport.notification("Ann", "See you").addExtras(sameBigText));

        // Text equal to the title is hidden rather than shown twice, and big text equal to the
        // short text leaves the card with no expanded view.
        assertEquals("Meeting", text(sameAsTitle.collapsedView, R.id.title));
        assertEquals(View.GONE, visibility(sameAsTitle.collapsedView, R.id.text));
        assertEquals("See you", text(sameAsBigText.collapsedView, R.id.text));
        assertNull(sameAsBigText.expandedView);
    }
}
