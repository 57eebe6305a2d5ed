/*
 * Feeds a vertical RecyclerView of lock-screen cards. Each row holds either a hosted app widget
 * view or a music-control layout, and an empty list shows a single footer row that offers to add
 * widgets. refreshWidgets rebuilds the list through loadWidgets, which turns the stored widget
 * records into sized host views, and puts any music card back at index 0. updateMusicWidget and
 * removeMusicWidget add, rebind or drop that music card as media data arrives, and bindMusicLayout
 * fills it from metadata, playback state and preferences. A touch on an interactive widget sets a
 * shared flag for 1.5 seconds, and launchLocker consumes that flag to launch the locker activity.
 */
package com.talvovex.alpha.viewpager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvovex.alpha.LockerActivity;
import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.R;
import com.talvovex.alpha.SettingsWidgetMain;
import com.talvovex.alpha.helpers.NotificationUtils;
import com.talvovex.alpha.helpers.ThemeUtils;
import com.talvovex.alpha.util.DensityUtils;
import com.talvovex.alpha.util.model.SavedWidget;

import java.util.ArrayList;
import java.util.List;

public class LockscreenWidgetAdapter extends RecyclerView.Adapter {

    /**
     * Static so that the static WidgetHolder can read it; each new adapter overwrites the value
     * seen by every holder.
     */
    static Context context;
    /**
     * Static for the same reason as context and overwritten by each new adapter.
     */
    static SharedPreferences sharedPrefs;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses the
     * class; here it only runs the touch-flag timeout.
     */
    static Handler handler = new Handler();
    List<SavedWidget> items;
    AppWidgetManager widgetManager;
    AppWidgetHost widgetHost;
    SharedPreferences.Editor prefsEditor;
    AudioManager audioManager;
    RecyclerView recyclerView;
    WindowManager windowManager;
    /**
     * The music card while one exists; refreshWidgets puts it back at the front after reloading,
     * and it is null when there is no card.
     */
    SavedWidget musicItem = null;
    /**
     * Screen sides ordered so that shortSide is never the larger one, whatever the rotation.
     */
    private int longSide;
    private int shortSide;
    /**
     * Every row is a widget row unless the list is empty, in which case the single row is the
     * footer.
     */
    int widgetViewType = 0;
    int footerViewType = 1;
    /**
     * Set by a touch down on an interactive widget, and cleared 1500 ms later by clearTouchFlag or
     * at once by launchLocker.
     */
    static boolean widgetTouched = false;
    // Resets the touch flag once the delay after a widget touch has passed.
    static Runnable clearTouchFlag = new Runnable() {
        @Override
        public void run() {
            widgetTouched = false;
        }
    };

    /**
     * Reads the display size and swaps the two sides when the width exceeds the height; for
     * example, 1920x1080 in landscape gives shortSide 1080 and longSide 1920.
     */
    public LockscreenWidgetAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        widgetManager = MyApp.getWidgetManager();
        widgetHost = MyApp.getWidgetHost();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = sharedPrefs.edit();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        shortSide = size.x;
        longSide = size.y;
        if (shortSide > longSide) {
            shortSide = size.y;
            longSide = size.x;
        }
    }

    /**
     * An empty list still reports one row so that the footer can be shown; a null list reports
     * none.
     */
    @Override
    public int getItemCount() {
        if (items == null) return 0;
        if (items.size() == 0) {
            return 1;
        } else {
            return items.size();
        }
    }

    /**
     * Maps a 0-100 seek bar value to a music stream index, rounding to the nearest value: with a
     * maximum of 15, 50 gives 7.5, which rounds to 8.
     */
    public int toVolume(float percent) {
        return Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100);
    }

    /**
     * Inverse of toVolume but truncating: index 8 of 15 gives 800/15 = 53.3, cut to 53, and
     * toVolume(53) rounds 7.95 back to 8.
     */
    public int toPercent(float volume) {
        return (int) (volume * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The position only matters through the empty check, because the footer is only ever the sole
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        Log.i("footer", "getItemViewType" + position);
        if (items.size() == 0) {
            return footerViewType;
        }
        return widgetViewType;
    }

    /**
     * Returns null when the provider info is missing, so callers must check the result. The width
     * is the screen width less the theme's horizontal margin and the height is the stored one; for
     * example, a width of 1080 and a margin of 64 give 1016.
     */
    public AppWidgetHostView createWidgetView(SavedWidget savedItem, AppWidgetProviderInfo info) {

        AppWidgetHostView hostView = null;

        if (info != null) {
            hostView = MyApp.createWidgetHostView(savedItem.appWidgetId, info);
            hostView.setAppWidget(savedItem.appWidgetId, info);
            int w = DensityUtils.getScreenWidth(context) - ThemeUtils.getHorizontalMargin(context, sharedPrefs);
            int h = savedItem.height;
            DensityUtils.resizeWidgetView(context, hostView, w, h);
        }
        Log.i("getWidgetView", "getWidgetView: " + hostView);
        return hostView;
    }

    /**
     * Sends a key down and then a key up with the same timestamps straight to the session's
     * controller, so that the pair forms one complete button press.
     */
    private void sendMediaKey(MediaController controller, int code) {
        long eventtime = SystemClock.uptimeMillis();
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, code, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        controller.dispatchMediaButtonEvent(downEvent);
        KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        controller.dispatchMediaButtonEvent(upEvent);
    }

    /**
     * Any view type other than the widget type gets the footer layout and holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        final LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == widgetViewType) {
            view = inflater.inflate(R.layout.lockscreen_widget, parent, false);
            return new WidgetHolder(view);
        } else {
            view = inflater.inflate(R.layout.lockscreen_widget_footer, parent, false);
            return new FooterHolder(view);
        }
    }

    /**
     * Fills the given music layout in place and returns that same layout. Preferences choose the
     * look and the theme colours, the seek bar drives the music stream volume, and the buttons and
     * icon are wired only when a controller or launch intent is given. A null state or null
     * metadata leaves the earlier icon, art and text as they were, so an update carrying only one
     * of them keeps the other.
     */
    public RelativeLayout bindMusicLayout(MediaController controller, RelativeLayout layout, MediaMetadata meta, PlaybackState pbState, PendingIntent intent, String packageName) {

        ImageView icon = layout.findViewById(R.id.icon);
        TextView track = layout.findViewById(R.id.track);
        TextView artist = layout.findViewById(R.id.artist);
        SeekBar volume = layout.findViewById(R.id.volume);
        // Starts the bar at the current stream volume, converted to percent.
        volume.setProgress(toPercent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));

        // Simple mode hides the art and the volume row and centres the text, and the full mode
        // restores them; with neither preference set, the current visibility is left alone.
        if (sharedPrefs.getBoolean("prefWidgetMusicSimple", false)) {
            icon.setVisibility(View.GONE);
            layout.findViewById(R.id.vol).setVisibility(View.GONE);
            track.setGravity(Gravity.CENTER_HORIZONTAL);
            artist.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (sharedPrefs.getBoolean("prefWidgetMusic", false)) {
            icon.setVisibility(View.VISIBLE);
            layout.findViewById(R.id.vol).setVisibility(View.VISIBLE);
            track.setGravity(Gravity.NO_GRAVITY);
            artist.setGravity(Gravity.NO_GRAVITY);
        }

        // The dark style tints text and control icons light; otherwise the text is dark grey and
        // the tints are cleared so the icons show their own colours.
        if (sharedPrefs.getBoolean("prefStyleDark", false)) {
            track.setTextColor(0xfffafafa);
            artist.setTextColor(0xfffafafa);
            ((ImageButton) layout.findViewById(R.id.play)).setColorFilter(0xfffafafa);
            ((ImageButton) layout.findViewById(R.id.prev)).setColorFilter(0xfffafafa);
            ((ImageButton) layout.findViewById(R.id.next)).setColorFilter(0xfffafafa);
            ((ImageView) layout.findViewById(R.id.silent)).setColorFilter(0xfffafafa);
            ((ImageView) layout.findViewById(R.id.loud)).setColorFilter(0xfffafafa);
        } else {
            track.setTextColor(0xff515151);
            artist.setTextColor(0xff515151);
            ((ImageButton) layout.findViewById(R.id.play)).clearColorFilter();
            ((ImageButton) layout.findViewById(R.id.prev)).clearColorFilter();
            ((ImageButton) layout.findViewById(R.id.next)).clearColorFilter();
            ((ImageView) layout.findViewById(R.id.silent)).clearColorFilter();
            ((ImageView) layout.findViewById(R.id.loud)).clearColorFilter();
        }

        // Applies every change, including ones set from code, straight to the music stream with
        // flags 0, so no system volume UI appears.
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toVolume(progress), 0);
                Log.i("voltest", "onProgressChanged " + toVolume(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ImageButton playPause = layout.findViewById(R.id.play);
        // Without a controller, the buttons keep any listeners that an earlier bind of the same
        // layout gave them.
        if (controller != null) {
            layout.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One specific player package is driven by a service command intent instead of
                    // a media key; every other package gets play/pause through the controller.
                    if (packageName.equals("com.maxmpz.audioplayer"))
                        context.startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("keepService", true).putExtra("cmd", 1).setPackage("com.maxmpz.audioplayer"));
                    else
                        sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                }
            });
            layout.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }
            });
            layout.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_NEXT);
                }
            });
        }
        // The icon opens the player through the app's intent launcher and does nothing when no
        // launcher is registered.
        if (intent != null) {
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyApp.getIntentLauncher() != null) MyApp.getIntentLauncher().launch(intent);
                }
            });
        }

        // The button shows pause while playing and play in every other state, such as paused,
        // buffering or stopped.
        if (pbState != null) {
            if (pbState.getState() == PlaybackState.STATE_PLAYING) {
                playPause.setImageResource(R.drawable.pause);
            } else {
                playPause.setImageResource(R.drawable.play);
            }
        }
        if (meta != null) {
            // Artwork falls back from track art to album art to the display icon, and finally to
            // the app's launcher icon.
            Bitmap art = meta.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (art == null) {
                art = meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            }
            if (art == null) {
                art = meta.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            }
            if (art != null) {
                icon.setImageBitmap(art);
            } else {
                icon.setImageResource(R.mipmap.ic_launcher_round);
            }
            // Clips the icon to the outline from RoundOutlineProvider, passing 5 dp converted to
            // pixels.
            icon.setOutlineProvider(new NotificationUtils.RoundOutlineProvider(0, DensityUtils.dpToPx(context, 5.0F)));
            icon.setClipToOutline(true);
            // The artist text falls back to the album artist, then the album name, then a fixed
            // placeholder.
            String artistString = meta.getString(MediaMetadata.METADATA_KEY_ARTIST);
            if (artistString == null) {
                artistString = meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
            }
            if (artistString == null) {
                artistString = meta.getString(MediaMetadata.METADATA_KEY_ALBUM);
            }
            if (artistString != null) {
                artist.setText(artistString);
            } else {
                artist.setText("Unknown artist");
            }
            // The title falls back to the display title and then a placeholder; the view is
            // selected so that a marquee, if the layout sets one, scrolls long titles.
            String trackString = meta.getString(MediaMetadata.METADATA_KEY_TITLE);
            if (trackString == null) {
                trackString = meta.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
            }
            if (trackString != null) {
                track.setText(trackString);
                track.setSelected(true);
            } else {
                track.setText("Unknown track");
            }
            track.setSelected(true);
        }

        return layout;
    }

    /**
     * Wraps the intent in an activity PendingIntent with request code 0 and FLAG_UPDATE_CURRENT,
     * so repeated calls reuse one PendingIntent carrying the newest extras, then sends it; a
     * cancelled one is only logged.
     */
    public void launchIntent(Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs with fresh media session data. Nothing happens when there is no card yet and no
     * metadata, so a bare state change cannot create an empty card. An existing card at index 0 is
     * rebound in place without a notify, because its layout is the very view already on screen;
     * otherwise the card is inserted at the top and the list scrolls there.
     */
    public void updateMusicWidget(MediaController controller, MediaMetadata meta, PlaybackState pbState, PendingIntent intent, String packageName) {
        Log.i("meditest", "updateMusicWidget meta: " + (meta != null) + ", state: " + (pbState != null) + ", intent: " + (intent != null));

        if (musicItem == null && meta == null) {
            return;
        }
        if (musicItem == null) {
            musicItem = createMusicItem();
        }
        RelativeLayout layout = bindMusicLayout(controller, musicItem.layout, meta, pbState, intent, packageName);
        if (layout != null) {
            // hasMusicWidget treats any row 0 that has a layout as the music card.
            if (hasMusicWidget() && items != null) {
                items.get(0).layout = layout;
            } else {
                Log.i("meditest", "addMusicWidget ");
                musicItem.layout = layout;
                if (items != null) {
                    items.add(0, musicItem);
                    // The card takes the place of the footer row that an empty list shows.
                    if (items.size() == 1) notifyItemRemoved(0);
                }
                notifyItemInserted(0);
                if (recyclerView != null) recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Widget rows bind the item at the same position; a footer row ignores pos because it only
     * appears for an empty list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (items == null) return;
        Log.i("adaptertest", "onBindViewHolder: " + pos);
        if (holder instanceof WidgetHolder) {
            SavedWidget item = items.get(pos);
            ((WidgetHolder) holder).bind(item, pos);
        } else if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).updateFooter();
        }
    }

    /**
     * Keeps the list so that updateMusicWidget can scroll it to a newly added music card.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Rebuilds the list from storage, and each call creates fresh host views through loadWidgets,
     * with the music card kept first. It notifies a change only over the current count, for
     * example 1 for an empty list, where the footer row is rebound.
     */
    public void refreshWidgets() {
        List<SavedWidget> widgets = loadWidgets();
        Log.i("meditest", "setWidgets, currentMusicItem: " + (musicItem != null));
        items.clear();
        items = new ArrayList<>();
        items.addAll(widgets);
        if (musicItem != null) {
            items.add(0, musicItem);
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Uses the same test as hasMusicWidget, so only a row 0 with a layout is removed; clearing
     * musicItem keeps the next refresh from adding it back.
     */
    public void removeMusicWidget() {
        if (items != null && items.size() > 0 && items.get(0).layout != null) {
            Log.i("meditest", "removeMusicWidget ");
            musicItem = null;
            items.remove(0);
            notifyItemRemoved(0);
            // An empty list shows the footer row again.
            if (items.size() == 0) notifyItemInserted(0);
        }
    }

    public boolean hasMusicWidget() {
        return (items != null && items.size() > 0 && items.get(0).layout != null);
    }

    /**
     * Builds the music card record with no provider, widget id 0 and a null hostView, so
     * WidgetHolder.bind takes its music-layout branch. The layout is inflated without a parent so
     * that it can later be added to whichever holder shows it.
     */
    public SavedWidget createMusicItem() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.widget_music, null);
        SavedWidget item = new SavedWidget();
        item.name = "music";
        item.title = "music";
        item.provider = null;
        item.appWidgetId = 0;
        item.width = -1;
        item.height = -1;
        item.hasBackground = false;
        item.interactive = true;
        item.order = 0;
        item.layout = layout;
        item.hostView = null;
        return item;
    }

    /**
     * Acts only within 1500 ms of a touch on an interactive widget, and clears the flag first so
     * that one touch launches the locker at most once.
     */
    public void launchLocker() {
        if (widgetTouched) {
            widgetTouched = false;
            Intent lockerIntent = new Intent(context, LockerActivity.class);
            lockerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent(lockerIntent);
        }
    }

    /**
     * For each stored record, looks up the provider info by widget id, takes the provider's icon
     * at medium density and builds a host view. A record whose provider info is missing gets no
     * new icon or host view and keeps the values loaded from storage.
     */
    public List<SavedWidget> loadWidgets() {
        Log.i("myWidgetItemList", "loadWidgets");

        List<SavedWidget> widgetsList = DensityUtils.loadSavedWidgets(context);
        AppWidgetProviderInfo info;
        final AppWidgetManager appWidgetManager = MyApp.getWidgetManager();
        for (SavedWidget w : widgetsList) {
            info = appWidgetManager.getAppWidgetInfo(w.appWidgetId);
            Drawable icon = info != null ? info.loadIcon(context, DisplayMetrics.DENSITY_MEDIUM) : null;
            if (icon != null) {
                w.icon = icon;
            }
            AppWidgetHostView widgetView = createWidgetView(w, info);
            if (w.hasBackground && widgetView != null) {
                // Translucent black behind widgets saved with a background.
                widgetView.setBackgroundColor(0x45000000);
            }
            if (widgetView != null) {
                w.hostView = widgetView;
            }
        }
        return widgetsList;
    }

    /**
     * Static, so it reads the adapter's static context and prefs instead of an adapter instance.
     */
    public static class WidgetHolder extends RecyclerView.ViewHolder {
        CardView widgetCard;
        RelativeLayout widgetContainer;
        RelativeLayout touchLayer;
        FrameLayout dividerView;

        public WidgetHolder(View view) {
            super(view);
            touchLayer = view.findViewById(R.id.touch_layer);
            widgetContainer = view.findViewById(R.id.widget_view);
            widgetCard = view.findViewById(R.id.widget_base);
            dividerView = view.findViewById(R.id.divider);
        }

        /**
         * The card style is reapplied on every bind because holders are recycled between rows. A
         * host view takes precedence over a music layout, and when an item has neither, the
         * container stays empty.
         */
        public void bind(final SavedWidget item, int position) {
            RelativeLayout musicLayout = item.layout;
            AppWidgetHostView widgetView = item.hostView;
            ThemeUtils.applyCardStyle(context, widgetCard, new FrameLayout(context), dividerView, sharedPrefs, "");
            try {
                widgetContainer.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (widgetView != null) {
                // A view can have only one parent, and this host view may still sit in a recycled
                // or different holder, so it is detached before being added.
                if (widgetView.getParent() != null) ((ViewGroup) widgetView.getParent()).removeView(widgetView);
                widgetContainer.addView(widgetView);
                // Interactive widgets let touches through and mark the touch for a short time.
                View.OnTouchListener touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (item.interactive) {
                                widgetTouched = true;
                                // Restarting the timer keeps the flag set until 1500 ms after the
                                // latest touch, not the first one.
                                handler.removeCallbacks(clearTouchFlag);
                                handler.postDelayed(clearTouchFlag, 1500);
                                Log.i("widgetAdapter", "onTouch");
                            }
                        }
                        // Returning true consumes touches on non-interactive widgets so they never
                        // reach the widget; interactive widgets let the event pass through.
                        return !item.interactive;
                    }
                };
                touchLayer.setVisibility(View.VISIBLE);
                touchLayer.setOnTouchListener(touchListener);

            } else if (musicLayout != null) {
                if (musicLayout.getParent() != null) ((ViewGroup) musicLayout.getParent()).removeView(musicLayout);
                widgetContainer.addView(musicLayout);
                // The music card takes touches directly, so the touch overlay is hidden.
                touchLayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An inner class rather than a static one, because it reads the adapter's items.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        CardView footerCard;
        TextView hintView;
        ImageView addButton;

        public FooterHolder(View view) {
            super(view);
            footerCard = view.findViewById(R.id.footer_base);
            hintView = view.findViewById(R.id.hint);
            addButton = view.findViewById(R.id.add);
        }

        /**
         * With no items, the card fills the width and the add button opens the widget settings
         * screen through the app's intent launcher; otherwise the card wraps its content and the
         * button is hidden.
         */
        public void updateFooter() {
            if (items.size() == 0) {
                footerCard.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SettingsWidgetMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
                        if (MyApp.getIntentLauncher() != null) MyApp.getIntentLauncher().launch(pending);
                    }
                });
            } else {
                footerCard.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                addButton.setVisibility(View.GONE);
            }
        }
    }

}
