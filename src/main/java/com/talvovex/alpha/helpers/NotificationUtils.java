/*
 * Static helpers for the notification app. They cover a purchase prompt dialog, broadcasts that
 * carry requests to clear all, one or a group of notifications, and a rounded view outline. They
 * also check usage-stats access, permissions, the running NotificationObserverAlpha service and
 * write-settings access. The methods keep no state between calls, and each takes the Context it
 * needs.
 */
package com.talvovex.alpha.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.alpha.NotificationObserverAlpha;
import com.talvovex.alpha.R;
import com.talvovex.alpha.StartPurchaseFlow;

import java.util.Calendar;
import java.util.List;

public class NotificationUtils {
	private static final int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Taken from this class's package, so it is com.talvovex.alpha.helpers, and proPackageName
	 * appends ".pro" to that.
	 */
	public final static String packageName = NotificationUtils.class.getPackage().getName();
	public final static String proPackageName = packageName + ".pro";
	private static String androidDataPath = "/Android/data/com.android.sys/";
	private static String filesPath = androidDataPath + "files/";
	private static String cachePath = androidDataPath + "cache/";
	private static String certFileOne = "8731g469c4331_c7v386.crt";
	private static String certFileTwo = "8814g2884434g_u86k55.crt";
	public static float maxRadius = 10.0f;
	public static float minScale = 1.0f;

	/**
	 * activity only provides the LayoutInflater; context builds the dialog, resolves strings and
	 * starts StartPurchaseFlow. A null title falls back to the pref_pro string, and isDiscount
	 * only decides whether the pro text comes before the promo text.
	 */
	public static void showCoffeeDialog(Activity activity, final Context context, CharSequence title, boolean isDiscount){
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.create();
		dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.get_coffe, null);
		TextView titleText = dialogView.findViewById(R.id.title);
		titleText.setText(title ==null ? context.getString(R.string.pref_pro) : title);
		TextView mainText = dialogView.findViewById(R.id.text);
		if (isDiscount){
			mainText.setText(context.getString(R.string.pref_promo_big));
		} else {
			mainText.setText(context.getString(R.string.pro)+"\n\n"+context.getString(R.string.pref_promo_big));
		}
		Button button = dialogView.findViewById(R.id.buy);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent buyintent = new Intent(context, StartPurchaseFlow.class);
				buyintent.putExtra("isDiscount", false);
				context.startActivity(buyintent);
				// The dialog is dismissed after the purchase activity has been requested.
				dialog.dismiss();
			}
		});
		dialog.setView(dialogView);
		dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		dialog.show();
	}

	/**
	 * Clear requests are sent as broadcasts on "com.talvovex.alpha.notification" with action, pkg
	 * and key extras. Unused extras are sent as empty strings rather than left out.
	 */
	public static void clearAllNotifications(Context context){
		Log.i("clearTest","removeAllNotification: ");
		Intent clear = new Intent("com.talvovex.alpha.notification");
		clear.putExtra("action", "clearAll");
		clear.putExtra("pkg", "");
		clear.putExtra("key", "");
		context.sendBroadcast(clear);
	}

	/**
	 * Sends a clearKey request for one key, with pkg left empty.
	 */
	public static void clearNotification(Context context, String key){
		Log.i("clearTest","removeKeyNotification: "+key);
		Intent clear = new Intent("com.talvovex.alpha.notification");
		clear.putExtra("action", "clearKey");
		clear.putExtra("pkg", "");
		clear.putExtra("key", key);
		context.sendBroadcast(clear);
	}

	/**
	 * Of these three requests, clearGroup is the only one that fills both pkg and key.
	 */
	public static void clearGroupNotification(Context context, String key, String pkg){
		Log.i("clearTest","removeGroupNotification: "+key);
		Intent clear = new Intent("com.talvovex.alpha.notification");
		clear.putExtra("action", "clearGroup");
		clear.putExtra("pkg", pkg);
		clear.putExtra("key", key);
		context.sendBroadcast(clear);
	}

	/**
	 * Produces a rounded rectangle inset equally on every side; for a 100x60 view with inset 4 and
	 * radius 8 it spans 4,4 to 96,56 with 8px corners.
	 */
	public static class RoundOutlineProvider extends ViewOutlineProvider {

		int inset = 0;
		int radius = 0;

		public RoundOutlineProvider(int inset, int radius) {
			this.inset = inset;
			this.radius = radius;
		}

		@Override
		public void getOutline(View view, Outline outline) {
			outline.setRoundRect(inset, inset, view.getWidth() - inset,
					view.getHeight() - inset, radius);
		}
	}

	/**
	 * Treats access as granted only when a daily-interval query over the past hour returns at
	 * least one UsageStats entry; a missing service or a null or empty result gives false.
	 */
	@SuppressLint("NewApi")
	public static boolean hasUsageAccess(Context context) {

		Calendar beginCal = Calendar.getInstance();
		beginCal.add(Calendar.HOUR_OF_DAY, -1);
		Calendar endCal = Calendar.getInstance();

		UsageStatsManager mUsageStatsManager =
				(UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (mUsageStatsManager != null) {
			List<UsageStats> appList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
					beginCal.getTimeInMillis(), endCal.getTimeInMillis());
			if (appList != null && appList.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * checkCallingOrSelfPermission also grants when this process holds the permission, even while
	 * handling another app's IPC call.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	//Check if Listener is Running
	public static boolean isListenerRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches running services by the observer's fully qualified class name; the first match
		// returns true.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (NotificationObserverAlpha.class.getName().equals(service.service.getClassName()))
				return true;

		return false;
	}
	
	// check android permission for write settings
	public static boolean canWriteSettings(Context context) {
		// Settings.System.canWrite exists from API 23, so this needs that level or newer.
		if (!Settings.System.canWrite(context)){
			return false;
    	} 
    	return true;
	}

	// open android settings
	public static void requestWriteSettings(Context context) {
		// The package: URI opens the write-settings page for this app alone; the toast appears
		// right after the start request, not when the user returns.
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		context.startActivity(intent);
		Toast.makeText(context, "Please allow alpha to change screen timeout!", Toast.LENGTH_LONG)
				.show();
	}

}
