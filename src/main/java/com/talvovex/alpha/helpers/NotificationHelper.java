/*
 * Turns posted status bar notifications into NotificationItem objects, each with an inflated
 * header, a collapsed view and an optional expanded view. buildSingleItem reads one notification's
 * extras and picks an accent color from the posting app's icon. It builds a list of action buttons
 * and fills a layout chosen by the template named in the extras; when the notification carries its
 * own RemoteViews, it reapplies those instead. buildGroupItem condenses a list of notifications
 * into per-notification lines through extractNotificationLines, and takes icon, color and time
 * from the last notification. Both read the passed SharedPreferences for dark or light style,
 * privacy mode and which actions to show.
 */
package com.talvovex.alpha.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v7.graphics.Palette;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.R;
import com.talvovex.alpha.util.DensityUtils;
import com.talvovex.alpha.viewpager.NotificationAction;
import com.talvovex.alpha.viewpager.NotificationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NotificationHelper {

    /**
     * Returns the first action that carries RemoteInputs, so it can take typed text. The
     * notification's own actions are searched before the actions stored in its WearableExtender.
     * Returns null when neither list has one.
     */
    public static Notification.Action findReplyAction(Notification notification) {
        Notification.WearableExtender wearableExtender = new Notification.WearableExtender(notification);
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                if (action.getRemoteInputs() != null) {
                    return action;
                }
            }
        }
        for (Notification.Action action : wearableExtender.getActions()) {
            if (action != null && action.getRemoteInputs() != null) {
                if (action.getRemoteInputs() != null) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * A BitmapDrawable hands back its existing bitmap rather than a copy. Any other drawable is
     * drawn into a new ARGB_8888 bitmap sized to its intrinsic width and height. A null drawable
     * gives null, which callers use to pick a fixed default color.
     */
    private static Bitmap drawableToBitmap (Drawable drawable) {
        if(drawable == null)
            return null;
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas before draw, or the drawable renders at whatever bounds
            // it already had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
    }

    /**
     * Returns null when the package is not installed, because NameNotFoundException is swallowed.
     */
    public static Drawable getAppIcon(Context context, String pkg) {
        Drawable appIcon = null;
        PackageManager manager = context.getPackageManager();
        try {
            appIcon = manager.getApplicationIcon(pkg);
        }
        catch (PackageManager.NameNotFoundException e) { }
        return appIcon;
    }

    /**
     * Walks the MessagingStyle bundles from newest (last index) to oldest and returns the newest
     * one with a non-empty "sender". For example, with [A with sender "x", B with no sender] it
     * returns A. If no bundle has a sender, it falls back to the last bundle. An empty array gives
     * null.
     */
    private static Bundle findLatestMessageBundle(Parcelable[] messages) {
        if (messages == null) {
            return null;
        }
        // Find the latest message that has a non-empty sender.
        Bundle latestMessageBundle = null;
        CharSequence senderName = null;
        for (int i = messages.length - 1; i >= 0; i--) {
            Bundle message = (Bundle) messages[i];
            senderName = message.getCharSequence("sender");
            if (!TextUtils.isEmpty(senderName)) {
                // Found the latest message with a valid sender name.
                latestMessageBundle = message;
                break;
            }
        }
        // The length check keeps an empty array from indexing at -1.
        if (latestMessageBundle == null && (messages.length != 0)) {
            latestMessageBundle = (Bundle) messages[messages.length - 1];
        }
        return latestMessageBundle;
    }

    /**
     * Adds a leading margin so text does not run under the large icon drawn at the right of the
     * layouts. Null text becomes an empty SpannableString. Text shorter than five characters, or
     * any text when there is no large icon, is returned without a span.
     */
    static SpannableString createIndentedText(Context context, CharSequence text, boolean hasLargeIcon) {
        if (text == null) {
            return new SpannableString("");
        }

        if (!hasLargeIcon || (text.length()<5)) {
            return new SpannableString(text);
        }

        // DensityUtils converts the 50dp indent into pixels for this device's display.
        int indentWidth = DensityUtils.dpToPx(context, 50f);

        SpannableString finalText = new SpannableString(text);

        // Indent the first two lines to leave room for the large icon.
        finalText.setSpan(new IndentSpan(2, indentWidth), 1, 2, 0);

        return finalText;
    }

    /**
     * Builds "title  text", with two spaces between them, and colors only the title range with
     * textColor. With no title, the text alone is returned unstyled. When both are empty the
     * result is null, so callers must accept null lines.
     */
    private static SpannableString combineTitleAndText(CharSequence title, CharSequence text, int textColor) {
        // Only use a title if there's one provided.
        if (!TextUtils.isEmpty(title)) {
            final SpannableString spannable = new SpannableString(title + "  " + text);
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
            // Highlight the title
            spannable.setSpan(colorSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = spannable;
        }
        else if (!TextUtils.isEmpty(text)) {
            text = new SpannableString(text);
        }
        else {
            text = null;
        }

        return (SpannableString)text;
    }

    /**
     * Builds the item for one notification, or returns null when it has no title, text or custom
     * views. The steps are: collect actions and times, pick the accent color, read the extras,
     * inflate the header and then the body. The body branch is chosen in this order: custom
     * RemoteViews, BigPicture, Inbox, Messaging, BigText (or hasBigText), then plain. The title is
     * updated per branch and stored as item.summary.
     */
    public static NotificationItem buildSingleItem(Context context, SharedPreferences pref, StatusBarNotification sbn) {
        boolean grouped = false;
        Log.i("bundletest", "is bundle: " + grouped);

        Notification notification = sbn.getNotification();
        // The Builder recovered here is used only for the two create*View calls further down.
        Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
        Notification.Action replyAction = findReplyAction(notification);
        PendingIntent readPendingIntent = NotificationHelper.getCarReadIntent(notification);
        Notification.Action[] actions = notification.actions;

        String[] markValuesDef = context.getResources().getStringArray(R.array.markValuesDef);
        // The mark-read button depends on the string "1" being in this set. When the preference is
        // unset, the set defaults to the entries of the markValuesDef resource array.
        final Set<String> markValues = pref.getStringSet("prefNotifMarkRead", new HashSet<>(Arrays.asList(markValuesDef)));

        // The order of entries matters, because bindActionButtons shows at most four. Reply comes
        // first, then mark-read, then the notification's other actions in their own order.
        ArrayList<NotificationAction> actionList = new ArrayList<>();
        if (replyAction != null && pref.getBoolean("prefContentReply", false)) {
            NotificationAction notificationAction = new NotificationAction(replyAction, replyAction.actionIntent, context.getString(R.string.pref_notif_action_reply), false, true);
            actionList.add(notificationAction);
        }
        else {
            // Clearing replyAction when the reply preference is off also leaves item.action null,
            // so the item exposes no reply target.
            replyAction = null;
        }
        if (readPendingIntent != null && markValues.contains("1")) {
            NotificationAction notificationAction = new NotificationAction(null, readPendingIntent, context.getString(R.string.pref_notif_action_mark), false, false);
            actionList.add(notificationAction);
        }
        if (actions != null) {
            for (Notification.Action action : actions) {
                // Actions with RemoteInputs are skipped here, since reply is already covered by
                // the dedicated entry above.
                if (action.getRemoteInputs() == null) {
                    NotificationAction notificationAction = new NotificationAction(action, action.actionIntent, action.title.toString(), isActivityIntent(action.actionIntent), false);
                    actionList.add(notificationAction);
                }
            }
        }

        String packageName = sbn.getPackageName();
        String key = sbn.getKey();
        String groupKey = sbn.getGroupKey();
        boolean locked = !sbn.isClearable();

        boolean privateNotif = pref.getBoolean("prefNotifPrivate", false);
        boolean showWhen = notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false);
        // -1 marks "no time to show". Otherwise notification.when is used, or the post time when
        // when is zero.
        long notifTime;
        if (showWhen) {
            notifTime = notification.when != 0 ? notification.when : sbn.getPostTime();
        }
        else {
            notifTime = -1;
        }
        // EXTRA_PROGRESS defaults to -1 when absent. Further down, both -1 and 0 count as "no
        // progress" in the header.
        int progress = notification.extras.getInt(Notification.EXTRA_PROGRESS, -1);


        Drawable appIcon = getAppIcon(context, packageName);



        // Primary text colors are near black for the light style and near white for the dark
        // style. Secondary text uses the greyer textLightCol pair below.
        int textCol = 0xff252525;
        if (pref.getBoolean("prefStyleDark", false)) {textCol = 0xfffafafa;}

        int textLightCol = 0xff515151;
        if (pref.getBoolean("prefStyleDark", false)) {textLightCol = 0xffd0d0d0;}

        final int finalDefColor;
        // The accent color is the icon's Palette vibrant swatch. The fallback is 0xff5b7885 when
        // no vibrant swatch exists, and 0xff6aaec3 when there is no icon bitmap.
        final Bitmap bitmap = drawableToBitmap(appIcon);
        if (bitmap == null) {
            finalDefColor = 0xff6aaec3;
        }
        else {
            Palette palette = Palette.from(bitmap).generate();
            finalDefColor = palette.getVibrantColor(0xff5b7885);
        }
        int extractedColor = finalDefColor;
        // With the dark style...
        if (pref.getBoolean("prefStyleDark", false)) {
            // Lighten extracted colors if they're dark
            if (ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 1.1f);
            }
            if (ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 1.1f);
            }
        }
        // With the light style...
        else {
            // Darken extracted colors if they're light
            if (!ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 0.7f);
            }
            if (!ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 0.7f);
            }
        }

        Icon largeIcon = notification.getLargeIcon();
        Icon smallIcon = notification.getSmallIcon();
        Icon bigPicture = (Icon) notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);


        // Icon.setTint changes the Icon object itself before it is loaded, so the small icon is
        // drawn in the accent color.
        Drawable iconSmall = smallIcon != null ? smallIcon.setTint(extractedColor).loadDrawable(context) : null;
        Drawable iconLarge = largeIcon != null ? largeIcon.loadDrawable(context) : null;

        CharSequence subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence infoText = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);

        CharSequence bigTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        CharSequence bigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence[] textLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        CharSequence conversationTitle = notification.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        Parcelable[] messages = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES);

        // colorText turns empty text into null, so the isEmpty checks below treat empty and
        // missing text the same way.
        text = colorText(text, textLightCol);
        bigText = colorText(bigText, textLightCol);

        builder.createContentView();
        builder.createBigContentView();

        // A notification with no title, no text and no custom views has nothing to render, so no
        // item is made.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text) && notification.contentView == null && notification.bigContentView == null) {
            return null;
        }

        String template = notification.extras.getString(Notification.EXTRA_TEMPLATE);
        if (TextUtils.isEmpty(template)) {
            template = "";
        }

        // "private" matches none of the template class names below. Together with hasBigText being
        // forced false, this sends a private notification to the final plain branch, which shows
        // the placeholder string instead of the text.
        if (privateNotif) {
            template = "private";
        }

        // The themed wrapper makes the inflated layouts pick up the NotificationDark or
        // NotificationLight style.
        Context contextThemeWrapper;
        if (pref.getBoolean("prefStyleDark", false)) {
            contextThemeWrapper = new ContextThemeWrapper(context, R.style.NotificationDark);
        }
        else {
            contextThemeWrapper = new ContextThemeWrapper(context, R.style.NotificationLight);
        }

        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout collapsedContent = (FrameLayout) inflater.inflate(R.layout.notification_content_small, null);
        FrameLayout header = (FrameLayout) inflater.inflate(R.layout.notification_header, null);
        FrameLayout expandedView = null;

        // In dark style, both expand arrows in the header are reloaded tinted white.
        if (pref.getBoolean("prefStyleDark", false)) {
            Drawable arrowLeft = Icon.createWithResource(context, R.drawable.expand).setTint(Color.WHITE).loadDrawable(context);
            Drawable arrowRight = Icon.createWithResource(context, R.drawable.expand).setTint(Color.WHITE).loadDrawable(context);

            ImageView arrow_left = header.findViewById(R.id.expand_left);
            arrow_left.setImageDrawable(arrowLeft);
            ImageView arrow_right = header.findViewById(R.id.expand_right);
            arrow_right.setImageDrawable(arrowRight);
        }

        boolean hasBigText = false;

        String appName = NotificationHelper.getAppLabel(context, packageName);
        TextView headerAppName = header.findViewById(R.id.app_name_text);
        headerAppName.setText(appName);
        headerAppName.setTextColor(extractedColor);
        TextView headerText = header.findViewById(R.id.header_text);
        TextView headerDivider = header.findViewById(R.id.header_text_divider);
        // Header text uses the first available of: a progress percentage (for example 42 gives
        // "42%"), the sub text, or the summary text. The summary text is skipped for
        // BigPictureStyle because that branch shows it in the expanded body. When none applies,
        // both the text and its divider are hidden.
        if (progress != -1 && progress != 0) {
            headerText.setText(progress+"%");
        }
        else {
            if (!TextUtils.isEmpty(subText)) {
                headerText.setText(subText);
            }
            else if (!TextUtils.isEmpty(infoText) && !template.equals(Notification.BigPictureStyle.class.getName())) {
                headerText.setText(infoText);
            }
            else {
                headerText.setVisibility(View.GONE);
                headerDivider.setVisibility(View.GONE);
            }
        }

        TextView headerTime = header.findViewById(R.id.header_time);
        TextView timeDivider = header.findViewById(R.id.time_divider);
        if (!showWhen) {
            headerTime.setVisibility(View.GONE);
            timeDivider.setVisibility(View.GONE);
            notifTime = -1;
        }


        // An expanded view is needed when the big text adds something beyond the collapsed text,
        // or when there is any action to show. So even a plain notification with actions falls
        // into the big text branch and gets its buttons.
        if ((!TextUtils.isEmpty(bigText) && !TextUtils.isEmpty(text) && !TextUtils.equals(bigText, text)) || actionList.size() > 0) {
            hasBigText = true;
        }
        if (privateNotif) {
            hasBigText = false;
        }

        // When the title and the text are identical, the text is dropped so the same string is not
        // shown twice.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text) && TextUtils.equals(title, text)) {
            text = null;
        }

        boolean customView = false;

        ArrayList<TextEntry> textList = new ArrayList<>();
        // The posting app's RemoteViews take over from the built-in templates when present.
        if (notification.contentView != null || notification.bigContentView != null) {

            // The layout ids in the RemoteViews belong to the posting package, so they are
            // inflated through that package's context. This app's context is used only when the
            // package context cannot be created.
            Context remoteContext = getPackageContext(context, packageName);
            if (remoteContext == null) {
                remoteContext = context;
            }
            LayoutInflater remoteInflater = (LayoutInflater) remoteContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Decorated custom views go inside this app's custom frame. Any other custom view
            // replaces the built-in layouts with bare frames and marks the item as a custom view.
            if (template.equals(Notification.DecoratedCustomViewStyle.class.getName())) {

                if (notification.contentView != null) {
                    FrameLayout customFrame = (FrameLayout) inflater.inflate(R.layout.notification_content_custom, null);
                    collapsedContent = customFrame.findViewById(R.id.content);
                }
                if (notification.bigContentView != null) {

                    FrameLayout customFrame = (FrameLayout) inflater.inflate(R.layout.notification_content_custom, null);
                    expandedView = customFrame.findViewById(R.id.content);
                }
            }
            else {
                if (notification.contentView != null) {
                    collapsedContent = new FrameLayout(context);
                }
                if (notification.bigContentView != null) {
                    expandedView = new FrameLayout(context);
                }
                customView = true;
            }


            if (notification.contentView != null) {
                try {
                    // Inflating with a non-null root attaches the layout to that root and returns
                    // the root, which is why the result can be cast to FrameLayout. reapply then
                    // runs the RemoteViews' recorded actions on the inflated tree. Any exception
                    // leaves the frame in whatever state it had reached.
                    collapsedContent = (FrameLayout) remoteInflater.inflate(notification.contentView.getLayoutId(), collapsedContent);
                    notification.contentView.reapply(remoteContext, collapsedContent);
                }
                catch (Exception e) {}
            }
            if (notification.bigContentView != null) {
                try {
                    expandedView = (FrameLayout) remoteInflater.inflate(notification.bigContentView.getLayoutId(), expandedView);
                    notification.bigContentView.reapply(remoteContext, expandedView);
                }
                catch (Exception e) {}

            }

            // Custom views carry their own title, so the item's summary is cleared.
            title = "";

        }
        else if (template.equals(Notification.BigPictureStyle.class.getName())) {

            bindTextViews(context, collapsedContent, title, text, largeIcon);
            expandedView = (FrameLayout) inflater.inflate(R.layout.notification_content_big_picture, null);

            TextView textTitle = expandedView.findViewById(R.id.title);
            if (!TextUtils.isEmpty(bigTitle)) {
                textTitle.setText(createIndentedText(context, bigTitle, largeIcon != null));
                title = bigTitle;
            }
            else {
                textTitle.setText(createIndentedText(context, title, largeIcon != null));
            }

            TextView textText = expandedView.findViewById(R.id.text);
            if (!TextUtils.isEmpty(infoText)) {
                textText.setText(infoText);
                textList.add(new TextEntry(infoText, false));
            }
            else {
                textText.setText(text);
                textList.add(new TextEntry(text, false));
            }
            ImageView pictureView = expandedView.findViewById(R.id.big_picture);
            Drawable bigIcon = new BitmapDrawable(context.getResources(), picture);
            pictureView.setImageDrawable(bigIcon);

            bindActionButtons(context, expandedView, actionList, extractedColor);

        }
        else if (template.equals(Notification.InboxStyle.class.getName())) {

            bindTextViews(context, collapsedContent, title, text, largeIcon);
            expandedView = (FrameLayout) inflater.inflate(R.layout.notification_content_inbox, null);

            TextView textTitle = expandedView.findViewById(R.id.title);
            if (!TextUtils.isEmpty(bigTitle)) {
                textTitle.setText(createIndentedText(context, bigTitle, largeIcon != null));
                title = bigTitle;
            }
            else {
                textTitle.setText(createIndentedText(context, title, largeIcon != null));
            }

            final int[] ids = new int[]{R.id.inbox_text0, R.id.inbox_text1, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4, R.id.inbox_text5, R.id.inbox_text6};
            for (int i : ids) {
                expandedView.findViewById(i).setVisibility(View.GONE);
            }
            for (int i = 0; textLines != null && i < textLines.length && i < ids.length; i++) {
                int id = ids[i];
                expandedView.findViewById(id).setVisibility(View.VISIBLE);

                CharSequence line = textLines[i];
                TextView lineView = expandedView.findViewById(id);
                // Only the first line gets the indent, since it is the line that sits beside the
                // large icon.
                if (i == 0) {
                    lineView.setText(createIndentedText(context, line, largeIcon != null));
                }
                else {
                    lineView.setText(line);
                }
                lineView.setMaxLines(3);
                textList.add(new TextEntry(line, false));
            }

            ImageView rightIcon = expandedView.findViewById(R.id.right_icon);
            if (largeIcon != null) {
                Drawable bigIcon = largeIcon.loadDrawable(context);
                rightIcon.setImageDrawable(bigIcon);
            }

            bindActionButtons(context, expandedView, actionList, extractedColor);

        }
        else if (template.equals(Notification.MessagingStyle.class.getName())) {

            Bundle bundle = findLatestMessageBundle(messages);
            if (bundle != null) {
                text = formatMessageLine(notification, bundle, textCol);
            }

            CharSequence collapsedTitle = title;

            if (!TextUtils.isEmpty(conversationTitle)) {
                collapsedTitle = conversationTitle;
            }

            bindTextViews(context, collapsedContent, collapsedTitle, text, largeIcon);

            expandedView = (FrameLayout) inflater.inflate(R.layout.notification_content_messages, null);

            TextView textTitle = expandedView.findViewById(R.id.title);

            if (!TextUtils.isEmpty(conversationTitle)) {
                title = conversationTitle;
                textTitle.setText(createIndentedText(context, conversationTitle, largeIcon != null));
            }
            else {
                textTitle.setText(createIndentedText(context, title, largeIcon != null));
            }

            final int[] ids = new int[]{R.id.inbox_text0, R.id.inbox_text1, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4, R.id.inbox_text5, R.id.inbox_text6};
            for (int i : ids) {
                expandedView.findViewById(i).setVisibility(View.GONE);
            }
            for (int i = 0; messages != null && i < messages.length && i < ids.length; i++) {
                int id = ids[i];

                expandedView.findViewById(id).setVisibility(View.VISIBLE);

                Bundle message = (Bundle)messages[i];

                CharSequence line = formatMessageLine(notification, message, textCol);

                TextView lineView = expandedView.findViewById(id);
                if (i == 0) {
                    lineView.setText(createIndentedText(context, line, largeIcon != null));
                }
                else {
                    lineView.setText(line);
                }
                lineView.setMaxLines(10);
                // Each line is stored with a flag that is set when the message has no sender.
                textList.add(new TextEntry(line, TextUtils.isEmpty(message.getCharSequence("sender"))));
            }

            ImageView rightIcon = expandedView.findViewById(R.id.right_icon);
            if (largeIcon != null) {
                Drawable bigIcon = largeIcon.loadDrawable(context);
                rightIcon.setImageDrawable(bigIcon);
            }

            bindActionButtons(context, expandedView, actionList, extractedColor);

        }
        else if (template.equals(Notification.BigTextStyle.class.getName()) || hasBigText) {
            bindTextViews(context, collapsedContent, title, text, largeIcon);

            expandedView = (FrameLayout) inflater.inflate(R.layout.notification_content_big_text, null);

            TextView textTitle = expandedView.findViewById(R.id.title);
            if (!TextUtils.isEmpty(bigTitle)) {
                textTitle.setText(createIndentedText(context, bigTitle, largeIcon != null));
                title = bigTitle;
            }
            else {
                textTitle.setText(createIndentedText(context, title, largeIcon != null));
            }

            TextView textText = expandedView.findViewById(R.id.text);
            textText.setMaxLines(16);

            if (!TextUtils.isEmpty(bigText)) {
                textText.setText(createIndentedText(context, bigText, largeIcon != null));
                textList.add(new TextEntry(bigText, false));
            }
            else {
                textText.setText(createIndentedText(context, text, largeIcon != null));
                textList.add(new TextEntry(text, false));
            }

            ImageView rightIcon = expandedView.findViewById(R.id.right_icon);
            if (largeIcon != null) {
                Drawable bigIcon = largeIcon.loadDrawable(context);
                rightIcon.setImageDrawable(bigIcon);
            }

            bindActionButtons(context, expandedView, actionList, extractedColor);
        }
        else {
            bindTextViews(context, collapsedContent, title, privateNotif ? context.getString(R.string.notif_private) : text, largeIcon);
            title = "";
        }

        NotificationItem item = new NotificationItem();
        // A single item's group list holds only its own notification. isGroup stays false, and key
        // is the notification's own key rather than the group key.
        item.notificationId = 0;
        item.appName = appName;
        item.packageName = packageName;
        item.key = key;
        item.statusBarNotification = sbn;
        item.group.add(sbn);
        item.postTime = notifTime;
        item.groupKey = groupKey;
        item.headerView = header;
        item.collapsedView =  collapsedContent;
        item.expandedView =  expandedView;
        item.expanded =  false;
        item.customView = customView;
        item.dismissible = false;
        item.icon = iconSmall;
        item.appIcon = appIcon;
        item.action = replyAction;
        item.largeIcon = iconLarge;
        item.color = extractedColor;
        item.summary = title;
        item.lines = textList;
        item.locked = locked;
        item.isGroup = false;
        item.readIntent = readPendingIntent;

        return item;
    }

    /**
     * Builds one item for a set of notifications, using the last element as representative for
     * icon, color, time, clearability and read intent. An empty list throws
     * IndexOutOfBoundsException at the get call. Returns null when the representative notification
     * carries custom RemoteViews.
     */
    public static NotificationItem buildGroupItem(Context context, SharedPreferences pref, ArrayList<StatusBarNotification> sbns) {

        StatusBarNotification sbn = sbns.get(sbns.size()-1);

        boolean grouped = true;
        Log.i("bundletest", "is bundle: " + grouped);

        Notification notification = sbn.getNotification();
        Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
        Notification.Action replyAction = findReplyAction(notification);
        PendingIntent readPendingIntent = NotificationHelper.getCarReadIntent(notification);

        String packageName = sbn.getPackageName();
        String groupKey = sbn.getGroupKey();
        boolean locked = !sbn.isClearable();

        boolean privateNotif = pref.getBoolean("prefNotifPrivate", false);
        boolean showWhen = notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false);
        long notifTime;
        if (showWhen) {
            notifTime = notification.when != 0 ? notification.when : sbn.getPostTime();
        }
        else {
            notifTime = -1;
        }

        Drawable appIcon = getAppIcon(context, packageName);

        int textCol = 0xff252525;
        if (pref.getBoolean("prefStyleDark", false)) {textCol = 0xfffafafa;}

        final int finalDefColor;
        final Bitmap bitmap = drawableToBitmap(appIcon);
        if (bitmap == null) {
            finalDefColor = 0xff6aaec3;
        }
        else {
            Palette palette = Palette.from(bitmap).generate();
            finalDefColor = palette.getVibrantColor(0xff5b7885);
        }

        int extractedColor = finalDefColor;
        // With the dark style...
        if (pref.getBoolean("prefStyleDark", false)) {
            // Lighten extracted colors if they're dark
            if (ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 1.1f);
            }
            if (ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 1.1f);
            }
        }
        // With the light style...
        else {
            // Darken extracted colors if they're light
            if (!ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 0.7f);
            }
            if (!ColorHelper.isDark(extractedColor)) {
                extractedColor = ColorHelper.adjustBrightness(extractedColor, 0.7f);
            }
        }

        Icon smallIcon = notification.getSmallIcon();
        Icon bigPicture = (Icon) notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);

        Drawable iconSmall = smallIcon != null ? smallIcon.setTint(extractedColor).loadDrawable(context) : null;

        Context contextThemeWrapper;
        if (pref.getBoolean("prefStyleDark", false)) {
            contextThemeWrapper = new ContextThemeWrapper(context, R.style.NotificationDark);
        }
        else {
            contextThemeWrapper = new ContextThemeWrapper(context, R.style.NotificationLight);
        }
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FrameLayout collapsedContent = (FrameLayout) inflater.inflate(R.layout.notification_content_group_small, null);
        FrameLayout expandedView = (FrameLayout) inflater.inflate(R.layout.notification_content_group, null);
        FrameLayout header = (FrameLayout) inflater.inflate(R.layout.notification_header, null);

        if (pref.getBoolean("prefStyleDark", false)) {
            Drawable arrowLeft = Icon.createWithResource(context, R.drawable.expand).setTint(Color.WHITE).loadDrawable(context);
            Drawable arrowRight = Icon.createWithResource(context, R.drawable.expand).setTint(Color.WHITE).loadDrawable(context);

            ImageView arrow_left = header.findViewById(R.id.expand_left);
            arrow_left.setImageDrawable(arrowLeft);
            ImageView arrow_right = header.findViewById(R.id.expand_right);
            arrow_right.setImageDrawable(arrowRight);
        }


        String appName = NotificationHelper.getAppLabel(context, packageName);
        TextView headerAppName = header.findViewById(R.id.app_name_text);

        headerAppName.setText(appName);
        headerAppName.setTextColor(extractedColor);

        TextView headerText = header.findViewById(R.id.header_text);
        TextView headerDivider = header.findViewById(R.id.header_text_divider);
        headerText.setVisibility(View.GONE);
        headerDivider.setVisibility(View.GONE);

        TextView headerTime = header.findViewById(R.id.header_time);
        TextView timeDivider = header.findViewById(R.id.time_divider);
        // This recomputes the same time value as above. The branch also hides the time views when
        // showWhen is false.
        if (showWhen) {
            notifTime = notification.when != 0 ? notification.when : sbn.getPostTime();
        }
        else {
            headerTime.setVisibility(View.GONE);
            timeDivider.setVisibility(View.GONE);
            notifTime = -1;
        }

        boolean customView = false;

        // Each line is "title  body" with the title colored in textCol. extractNotificationLines
        // drops notifications without content, so the list can be shorter than sbns.
        ArrayList <CharSequence> lines = extractNotificationLines(sbns, textCol);

        if (notification.contentView == null && notification.bigContentView == null) {

            // The last two extracted lines fill the collapsed view. extractNotificationLines skips
            // notifications with no content, so lines can be shorter than sbns, and a missing
            // line stays empty.
            CharSequence latestLine = lines.size() > 0 ? lines.get(lines.size()-1) : null;
            CharSequence previousLine = lines.size() > 1 ? lines.get(lines.size()-2) : null;

            CharSequence text = previousLine;

            TextView text0View = collapsedContent.findViewById(R.id.text0);
            TextView text1View = collapsedContent.findViewById(R.id.text1);
            text1View.setVisibility(View.VISIBLE);

            if (privateNotif) {
                text0View.setText(context.getString(R.string.notif_private));
                text = "";
                text1View.setVisibility(View.GONE);
            }
            else {
                // The newest line fills the first collapsed row. For example, with three extracted
                // lines L0, L1 and L2, the first row shows L2 and the second row shows L1.
                text0View.setText(latestLine);
            }

            if (!TextUtils.isEmpty(text)) {
                text1View.setText(text);
            }

            final int[] ids = new int[]{R.id.inbox_text0, R.id.inbox_text1, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4, R.id.inbox_text5, R.id.inbox_text6};
            for (int i : ids) {
                expandedView.findViewById(i).setVisibility(View.GONE);
            }
            for (int i = 0; i < lines.size() && i < ids.length; i++) {
                int id = ids[i];
                expandedView.findViewById(id).setVisibility(View.VISIBLE);

                CharSequence line = lines.get(i);
                TextView lineView = expandedView.findViewById(id);
                if (i == 0) {
                    lineView.setText(line);
                }
                else {
                    lineView.setText(line);
                }
                lineView.setMaxLines(3);
            }


            // Private groups get no expanded view, so their lines cannot be revealed by expanding.
            if (privateNotif) {
                expandedView = null;
            }


            NotificationItem item = new NotificationItem();
            item.notificationId = 0;
            item.appName = appName;
            item.packageName = packageName;

            item.postTime = notifTime;
            // A group item is keyed by its group key, and every notification in sbns is added to
            // item.group.
            item.key = groupKey;
            item.statusBarNotification = sbn;

            for (StatusBarNotification child : sbns) {
                item.group.add(child);
            }

            item.groupKey = groupKey;
            item.headerView = header;
            item.collapsedView =  collapsedContent;
            item.expandedView =  expandedView;
            item.expanded =  false;
            item.customView = customView;
            item.dismissible = false;
            item.icon = iconSmall;
            item.appIcon = appIcon;
            item.action = null;
            item.largeIcon = null;
            item.color = extractedColor;
            item.summary = "";
            item.lines = new ArrayList<>();
            item.locked = locked;
            item.isGroup = true;
            item.readIntent = readPendingIntent;

            return item;
        }
        else {
            return null;
        }
    }


    /**
     * Builds "sender  text" and colors only the sender part, including the two spaces. For
     * example, sender "Team" and text "Hi" give "Team  Hi" with the span over [0, 6). With no
     * sender the prefix is empty, so the span covers nothing.
     */
    public static CharSequence formatMessageLine(Notification notification, Bundle message, int textCol) {

        CharSequence text0 = message.getCharSequence("text");
        CharSequence sender = message.getCharSequence("sender");

        CharSequence messageSender = TextUtils.isEmpty(sender) ?  "" : sender + "  ";
        CharSequence combined = "" + messageSender + text0;

        SpannableString result = new SpannableString(String.valueOf(combined));
        final ForegroundColorSpan textSpan = new ForegroundColorSpan(textCol);
        result.setSpan(textSpan, 0, messageSender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Wraps all of non-empty text in one color span. Empty or null text comes back as null.
     */
    private static CharSequence colorText(CharSequence text, int textCol) {
        if (!TextUtils.isEmpty(text)) {
            SpannableString colored = new SpannableString(text);
            final ForegroundColorSpan textSpan = new ForegroundColorSpan(textCol);
            colored.setSpan(textSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = colored;
        }
        else {
            text = null;
        }
        return text;
    }

    /**
     * Produces one line per notification that has a title, text or custom views, in the order of
     * sbns. The body is chosen by template: BigPicture uses the summary text, falling back to the
     * text; Inbox uses the last text line; Messaging uses the newest message with a sender;
     * BigText, or a differing big text, uses the big text; any other template uses the text. The
     * line can be null when both the title and the body are empty.
     */
    public static ArrayList<CharSequence> extractNotificationLines(ArrayList <StatusBarNotification> sbns, int textCol) {
        ArrayList<CharSequence> list = new ArrayList<>();


        for (StatusBarNotification sbn : sbns) {
            Notification notification = sbn.getNotification();

            CharSequence infoText = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);

            CharSequence bigTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
            CharSequence bigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            CharSequence[] textLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            CharSequence conversationTitle = notification.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
            Parcelable[] messages = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES);

            // The same emptiness test as in buildSingleItem, so a notification without content
            // gets no line at all.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text) && notification.contentView == null && notification.bigContentView == null) {
                continue;
            }

            String template = notification.extras.getString(Notification.EXTRA_TEMPLATE);
            if (TextUtils.isEmpty(template)) {
                template = "";
            }
            boolean hasBigText = false;
            if ((!TextUtils.isEmpty(bigText) && !TextUtils.isEmpty(text) && !bigText.equals(text))) {

                hasBigText = true;
            }

            // Empty title and text become "" so combineTitleAndText and the branches below have
            // non-null values to work with.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            if (TextUtils.isEmpty(text)) {
                text = "";
            }

            CharSequence style = "";

            if (template.equals(Notification.BigPictureStyle.class.getName())) {
                if (!TextUtils.isEmpty(bigTitle)) {
                    title = bigTitle;
                }
                style = text;
                if (!TextUtils.isEmpty(infoText)) {
                    style = infoText;
                }
            } else if (template.equals(Notification.InboxStyle.class.getName())) {
                if (!TextUtils.isEmpty(bigTitle)) {
                    title = bigTitle;
                }
                style = "";
                if (textLines != null && textLines.length > 0) {
                    style = textLines[textLines.length-1];
                }
            } else if (template.equals(Notification.MessagingStyle.class.getName())) {
                if (!TextUtils.isEmpty(conversationTitle)) {
                    title = conversationTitle;
                }

                Bundle message = findLatestMessageBundle(messages);
                if (message != null) {
                    style = formatMessageLine(notification, message, textCol);
                }
                else {
                    style = text;
                }

            }
            else if (template.equals(Notification.BigTextStyle.class.getName()) || (hasBigText)) {
                if (!TextUtils.isEmpty(bigTitle)) {
                    title = bigTitle;
                }
                style = text;
                if (!TextUtils.isEmpty(bigText)) {
                    style = bigText;
                }
            }
            else {
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                style = text;
                if (TextUtils.isEmpty(text)) {
                    style = "";
                }
            }
            list.add(combineTitleAndText(title, style, textCol));

        }
        return list;
    }

    /**
     * Fills the title, text and right_icon views found in collapsedContent, so any layout passed
     * here must contain those ids. Both title and text get the large-icon indent. Empty text hides
     * its view instead of showing a blank row.
     */
    public static void bindTextViews(Context context, View collapsedContent, CharSequence title, CharSequence text, Icon largeIcon) {

        TextView textTitle = collapsedContent.findViewById(R.id.title);
        textTitle.setText(createIndentedText(context, title, largeIcon != null));

        TextView textText = collapsedContent.findViewById(R.id.text);
        if (!TextUtils.isEmpty(text)) {
            textText.setText(createIndentedText(context, text, largeIcon != null));
        }
        else {
            textText.setVisibility(View.GONE);
        }

        ImageView bigPic = collapsedContent.findViewById(R.id.right_icon);
        if (largeIcon != null) {
            Drawable bigIcon = largeIcon.loadDrawable(context);
            bigPic.setImageDrawable(bigIcon);
        }

    }

    /**
     * Shows up to four actions on the act1 to act4 buttons. All four are hidden first, so unused
     * slots stay gone. With an empty or null list, the whole actions_container is hidden instead.
     */
    public static void bindActionButtons(Context context, View expandedView, ArrayList<NotificationAction> actionList, int extractedColor) {
        if (actionList != null && actionList.size() > 0) {
            final int[] ids = new int[]{R.id.act1, R.id.act2, R.id.act3, R.id.act4};
            for (int i : ids) {
                expandedView.findViewById(i).setVisibility(View.GONE);
            }
            for (int i = 0; i < actionList.size() && i < ids.length; i++) {
                int id = ids[i];
                expandedView.findViewById(id).setVisibility(View.VISIBLE);

                final NotificationAction item = actionList.get(i);

                Button button = expandedView.findViewById(id);
                button.setText(item.label);
                button.setTextColor(extractedColor);

                // Inline actions (the reply entry) get only a label here, with no click listener.
                // Other buttons pass their action and PendingIntent to the app's action handler
                // when one is set.
                if (!item.inline) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MyApp.getActionHandler() != null) {
                                MyApp.getActionHandler().performAction(item.action, item.intent);
                            }
                        }
                    });
                }
            }
        }
        else {
            FrameLayout actions = expandedView.findViewById(R.id.actions_container);
            actions.setVisibility(View.GONE);
        }


    }

    /**
     * Returns the application's label, falling back to PackageManager.getApplicationLabel when
     * loadLabel gives an empty string. Returns "System" when the package is not found.
     */
    public static String getAppLabel (Context context, String pkg) {
        String applicationName = "";
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);

            if (ai != null) {
                applicationName = ai.loadLabel(pm).toString();
                if (applicationName.equals("")) {
                    applicationName = (String) pm.getApplicationLabel(ai);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            applicationName = "System";
            e.printStackTrace();
        }
        return applicationName;
    }

    /**
     * CONTEXT_RESTRICTED creates the other package's context for resource access only. Returns
     * null when the package is not installed.
     */
    public static Context getPackageContext (Context c, String pkg) {
        try {
            return c.createPackageContext(pkg,
                    Context.CONTEXT_RESTRICTED);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w("", "Failed to create notification's context");
        }
        return null;
    }

    /**
     * Calls PendingIntent's isActivity method, looked up by name through reflection. If the lookup
     * or the call throws, the result defaults to true.
     */
    private static boolean isActivityIntent(final PendingIntent intent) {
        try {
            boolean isActivity = (Boolean) PendingIntent.class.getMethod("isActivity").invoke(intent);
            Log.i("state", "isActivity: " + isActivity);
            return isActivity;
        }
        catch (Exception e) {
        }
        return true;
    }

    /**
     * Fires the read PendingIntent from the notification's CarExtender when one exists. A canceled
     * intent is only logged.
     */
    public static void sendReadIntent(Notification notification) {
        PendingIntent intent = getCarReadIntent(notification);

        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the read PendingIntent of the CarExtender's unread conversation. Returns null when
     * there is no conversation or no intent.
     */
    public static PendingIntent getCarReadIntent(Notification notification) {
        Notification.CarExtender carExtender = new Notification.CarExtender(notification);

        Notification.CarExtender.UnreadConversation unreadConversation = carExtender.getUnreadConversation();
        if (unreadConversation != null) {
            PendingIntent pendingIntent = unreadConversation.getReadPendingIntent();
            if (pendingIntent != null) {
                return pendingIntent;
            }
        }
        return null;
    }

    /**
     * A leading margin that reserves indent pixels on the first lineCount lines of its paragraph
     * and draws nothing in that space. createIndentedText uses it with two lines, leaving room for
     * the large icon.
     */
    static class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

        private int indent;
        private int lineCount;

        IndentSpan(int lineCount, int indent) {
            this.indent = indent;
            this.lineCount = lineCount;
        }

        /**
         * The layout passes first as true for lines within the count returned by
         * getLeadingMarginLineCount, so only those lines are indented.
         */
        public int getLeadingMargin(boolean first) {
            return first ? indent : 0;
        }

        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom, CharSequence text,
                                      int start, int end, boolean first, Layout layout) {

        }

        public int getLeadingMarginLineCount() {
            return lineCount;
        }

    }

}
