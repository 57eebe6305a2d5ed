/*
 * Shows the bundled changelog asset in a dialog that cannot be cancelled, once per app version
 * code unless forced. showChangelog reads the asset through readAsset and turns its line breaks
 * into HTML with toHtml. When the user taps OK it stores a per-version flag in the default shared
 * preferences, so later calls skip the dialog.
 */
package com.talvovex.alpha.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.talvovex.alpha.R;

import java.io.IOException;
import java.io.InputStream;

public class ChangelogDialog {
	/**
	 * Supplies package info, assets, preferences, strings and the dialog builder.
	 */
	private Context context;
	private String eulaPrefix = "eula_";

	public ChangelogDialog(Context context) {
		this.context = context;
	}
 
	/**
	 * Looks up this app's own package info; on NameNotFoundException it logs the trace and returns
	 * null.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().
					getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Replaces each LF or CRLF break with <br> so Html.fromHtml keeps the lines; for example
	 * "a\r\nb" becomes "a<br>b". Null input gives the empty string.
	 */
	public static String toHtml(String s) {
		return (s != null ? s.replaceAll("(?:\n|\r\n)", "<br>") : "");
	}

	/**
	 * Reads the whole asset as default-charset text into a buffer sized by available(); any
	 * IOException yields the empty string.
	 */
	public String readAsset(String assetPath) {
		String result = "";
		try {
			InputStream in = context.getAssets().open(assetPath);
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			result = new String(buffer);
		} catch (IOException e) {
		}
		return result;

	}

	public void showChangelog(boolean force) {
		PackageInfo pi = getPackageInfo();
		// The flag is keyed by version code, so version 12 uses "log_12" and each new release
		// shows the changelog again.
		final String logKey = "log_" + pi.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String eulaKey = "eula";
		prefs.getBoolean(eulaKey, false);
		// force shows the dialog even when the flag is already set; tapping OK still writes the
		// flag.
		if (!prefs.getBoolean(logKey, false) || force) {
			String changelog = readAsset("changelog");
			changelog = toHtml(changelog);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Because the dialog cannot be cancelled, OK is the only way out, so the flag is
			// written only once the user acknowledges it.
			builder.setCancelable(false);
			builder.setTitle(context.getString(R.string.pref_changelog)+" v"+pi.versionName);
			builder.setMessage(Html.fromHtml(changelog,Html.FROM_HTML_MODE_LEGACY));
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(logKey, true);
							// commit writes the flag synchronously before the dialog closes.
							editor.commit();
							dialog.cancel();
						}

					});
			AlertDialog alertDialog = builder.create();
			// The window is styled after create(), once the dialog exists.
			alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
			alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);

			alertDialog.show();

			// The message TextView is looked up only after show(), when the dialog has built its
			// views; LinkMovementMethod makes links in the changelog HTML clickable.
			TextView textView = alertDialog.findViewById(android.R.id.message);
			textView.setMovementMethod(LinkMovementMethod.getInstance());

		}

	}

}
