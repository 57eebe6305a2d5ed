/*
 * Derives notification card and lock-clock styling from shared preferences. Three style flags are
 * checked in the order prefStyleAlpha, prefStyleOreo, prefStyleIos. Because prefStyleAlpha
 * defaults to true, alpha wins unless it is explicitly false. getCardColor picks the base card
 * color, and darken and withAlpha derive the shadow and translucent variants from it. The time
 * helpers format notification timestamps and the clock.
 */
package com.talvovex.alpha.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovex.alpha.R;
import com.talvovex.alpha.util.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ThemeUtils {

	/**
	 * Starts at 0.8dp, which is also the result when no style flag is set; oreo gives 0.1dp and
	 * ios 0.5dp.
	 */
	public static float getCardElevation(Context context, SharedPreferences mPrefs) {
		float elevation = DensityUtils.dpToPx(context, 0.8f);
		if (mPrefs.getBoolean("prefStyleAlpha", true)) {
			elevation = DensityUtils.dpToPx(context, 0.8f);
		} else if (mPrefs.getBoolean("prefStyleOreo", false)) {
			elevation = DensityUtils.dpToPx(context, 0.1f);
		} else if (mPrefs.getBoolean("prefStyleIos", false)) {
			elevation = DensityUtils.dpToPx(context, 0.5f);
		}
		return elevation;
	}

	/**
	 * Multiplies each RGB channel by fraction, truncating and clamping to 0..255 while alpha is
	 * kept. A fraction above 1 brightens: 248 times 1.03 is 255.44, clamped to 255.
	 */
	public static int darken(int color, float fraction) {
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = (int)(red * fraction);
		green = (int)(green * fraction);
		blue = (int)(blue * fraction);
		if(red > 255) red = 255;
		if(green > 255) green = 255;
		if(blue > 255) blue = 255;
		if (red < 0) red = 0;
		if (green < 0) green = 0;
		if (blue < 0) blue = 0;
		return Color.argb(alpha, red, green, blue);
	}

	public static int getCardColorWithAlpha(SharedPreferences mPrefs, String pkg) {
		// The preference is a transparency percent; the default 10 gives opacity 0.9, which
		// withAlpha turns into alpha 229.
		float transpUser = mPrefs.getInt("prefNotifStyleTrans", 10);
		float transp = 1 - (transpUser / 100.0f);
		int cardColor = getCardColor(mPrefs, pkg);
		return withAlpha(cardColor, transp);
	}

	public static String getRelativeTime(Context context, long time) {
		String relativeTime;
		// Uses the absolute gap, so future times fall into the same buckets as past ones. A gap
		// under a minute gives the time_now string. Otherwise the span is rounded to minutes,
		// hours or days, for gaps under an hour, under a day, or longer.
		long baseTime = Math.abs(System.currentTimeMillis() - time);
		if (baseTime < DateUtils.MINUTE_IN_MILLIS) {
			relativeTime = context.getString(R.string.time_now);
		} else if (baseTime < DateUtils.HOUR_IN_MILLIS) {
			relativeTime = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		} else if (baseTime < DateUtils.DAY_IN_MILLIS) {
			relativeTime = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		} else {
			relativeTime = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
		return relativeTime;
	}

	public static String getTimeText(Context context, SharedPreferences mPrefs, long time) {
		// Relative text is the default; when it is off, formatTime uses the device's time format.
		boolean timeFormat = mPrefs.getBoolean("prefNotifStyleTimeRelative", true);
		if (timeFormat) return getRelativeTime(context, time);
		else return formatTime(context, time);
	}

	public static void updateClockViews(Context context, SharedPreferences mPrefs, TextView date, TextView time){
		// Does nothing unless both views are given.
		if (date != null && time != null) {
			if (mPrefs.getBoolean("prefClockDark", false)){
				date.setTextColor(0xff121212);
				time.setTextColor(0xff060606);
			} else {
				date.setTextColor(0xffFAFAFA);
				time.setTextColor(0xffFAFAFA);
			}
			Calendar now = Calendar.getInstance();
			StringBuilder dateBuilder = new StringBuilder();
			dateBuilder.append(now.getDisplayName(Calendar.DAY_OF_WEEK,
					Calendar.LONG, Locale
							.getDefault()));
			dateBuilder.append(", ");
			String month = now.getDisplayName(Calendar.MONTH,
					Calendar.LONG, Locale
							.getDefault());
			String day =  String.valueOf(now.get(Calendar.DATE));
			// The 24-hour setting also picks the date order: weekday, day, month when on, and
			// weekday, month, day when off.
			if (DateFormat.is24HourFormat(context)) {
				dateBuilder.append(day);
				dateBuilder.append(" ");
				dateBuilder.append(month);
			} else {
				dateBuilder.append(month);
				dateBuilder.append(" ");
				dateBuilder.append(day);
			}
			String finalString = dateBuilder.toString();
			// Upper-casing uses the default locale.
			if (mPrefs.getBoolean("prefClockDateUpper", false))
				finalString = finalString.toUpperCase();
			date.setText(finalString);

			if ( mPrefs.getBoolean("prefClockDateThin", true)) {
				date.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			} else {
				date.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			}
			date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPrefs.getInt("prefClockDateSize", 20));

			// Hours have no leading zero in either mode, and the 12-hour pattern has no AM/PM
			// marker.
			SimpleDateFormat sdf24 = new SimpleDateFormat("H:mm");
			String currentDateTimeString = sdf24.format(Calendar.getInstance().getTime());
			if (!DateFormat.is24HourFormat(context)) {
				SimpleDateFormat sdf12 = new SimpleDateFormat("h:mm");
				currentDateTimeString = sdf12.format(Calendar.getInstance().getTime());
			}
			time.setText(currentDateTimeString);

			if ( mPrefs.getBoolean("prefClockTimeThin", true)) {
				time.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
			} else {
				time.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			}
			time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPrefs.getInt("prefClockTimeSize", 95));
			time.setIncludeFontPadding(false);

			int margin = mPrefs.getInt("prefClockPosition", 70);
			// The time view must sit in a RelativeLayout or this cast throws; its top margin is
			// prefClockPosition in dp, 70 by default.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) time.getLayoutParams();
			layoutParams.setMargins(0,DensityUtils.dpToPx(context, margin),0,0);
			time.setLayoutParams(layoutParams);
		}
	}

	public static void applyCardStyle(Context context, CardView cardView, FrameLayout shadowFrame, FrameLayout notificationFrameHeader, SharedPreferences mPrefs, String pkg){
		cardView.setCardBackgroundColor(getCardColorWithAlpha(mPrefs, pkg));
		// The shadow uses the opaque card color scaled by 1.03, so its channels get slightly
		// brighter up to the 255 clamp.
		shadowFrame.setBackgroundColor(darken(getCardColor(mPrefs, pkg), 1.03f));
		// Same style precedence as getCardElevation. If none of the three is set, the card is left
		// unchanged.
		if (mPrefs.getBoolean("prefStyleAlpha", true)){
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
			lp.setMargins(
					DensityUtils.dpToPx(context, 7),
					0,
					DensityUtils.dpToPx(context, 7),
					DensityUtils.dpToPx(context, 5)
			);
			// Under the alpha style getCardElevation returns 0.8dp.
			cardView.setElevation(getCardElevation(context, mPrefs));
			cardView.setRadius(DensityUtils.dpToPx(context, 5));
			notificationFrameHeader.setVisibility(View.GONE);
		} else if (mPrefs.getBoolean("prefStyleOreo", false)) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
			lp.setMargins(0,0,0,0);
			// Here 0.1 is raw pixels, while getCardElevation converts 0.1dp.
			cardView.setElevation(0.1f);
			cardView.setRadius(0.0f);
			notificationFrameHeader.setVisibility(View.VISIBLE);
		} else if (mPrefs.getBoolean("prefStyleIos", false)) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
			lp.setMargins(
					DensityUtils.dpToPx(context, 7),
					0,
					DensityUtils.dpToPx(context, 7),
					DensityUtils.dpToPx(context, 6)
			);
			cardView.setElevation(DensityUtils.dpToPx(context, 0.5f));
			cardView.setRadius(DensityUtils.dpToPx(context, 10));
			notificationFrameHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Left plus right card margin that applyCardStyle sets for the active style: 14dp for alpha
	 * and ios, 0 for oreo and when no style is set.
	 */
	public static int getHorizontalMargin(Context context, SharedPreferences mPrefs) {
		if (mPrefs.getBoolean("prefStyleAlpha", true)) {
			return DensityUtils.dpToPx(context, 7) * 2;
		} else if (mPrefs.getBoolean("prefStyleOreo", false)) {
			return 0;
		} else if (mPrefs.getBoolean("prefStyleIos", false)) {
			return DensityUtils.dpToPx(context, 7) * 2;
		}
		return 0;
	}

	public static boolean isDarkColor(int color) {
		// Uses luma weights 0.299, 0.587 and 0.114 and counts a color as dark at darkness 0.5 or
		// more: grey 128 scores about 0.498 and is light, 127 scores about 0.502 and is dark.
		double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
		return !(darkness < 0.5);
	}

	// Replaces the alpha channel with ratio * 255, ignoring the color's own alpha
	public static int withAlpha(int color, float ratio) {
		// Truncates, so ratio 0.5 gives alpha 127.
		int alpha = (int) (ratio * 255.0f);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(alpha, r, g, b);
	}

	/**
	 * Only the alpha style gets a radius, 14dp; every other case returns 0.
	 */
	public static int getCornerRadius(Context context,  SharedPreferences mPrefs) {
		int radius = 0;
		if (mPrefs.getBoolean("prefStyleAlpha", true)) radius = DensityUtils.dpToPx(context, 14);
		else if (mPrefs.getBoolean("prefStyleOreo", false)) radius = 0;
		else radius = 0;

		return radius;
	}

	public static int getCardColor(SharedPreferences mPrefs, String pkg){
		int cardColor;

		// The stored prefNotifStyleCardCol is replaced by the ios color when prefStyleIos is set
		// and by the dark color when prefStyleDark is set, and dark wins if both are set.
		int cardDefaultColor = mPrefs.getInt("prefNotifStyleCardCol", 0xfff8f8f8);
		if (mPrefs.getBoolean("prefStyleIos", false)) cardDefaultColor = 0xfff2f2f2;
		if (mPrefs.getBoolean("prefStyleDark", false)) cardDefaultColor = 0xff252525;

		// A per-package key, prefNotifStyleCardCol_ followed by the package name, overrides every
		// default when present.
		if (mPrefs.contains("prefNotifStyleCardCol_" + pkg)) {
			cardColor = mPrefs.getInt("prefNotifStyleCardCol_" + pkg, cardDefaultColor);
		} else {
			cardColor = cardDefaultColor;
		}

		return cardColor;
	}

	public static String formatTime(Context context, long mTime) {
		// Formats with the device's locale and its 12- or 24-hour time setting.
		return DateFormat.getTimeFormat(context).format(new Date(mTime));
	}
}
