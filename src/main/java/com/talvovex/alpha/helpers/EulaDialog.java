/*
 * Shows the bundled eula asset as plain text in a dialog titled with the app name and version
 * name. Unlike the changelog dialog it stores no flag, so every showEula call shows it again.
 * getPackageInfo supplies the version and readAsset the text.
 */
package com.talvovex.alpha.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.talvovex.alpha.R;

import java.io.IOException;
import java.io.InputStream;

public class EulaDialog {
	private Activity activity;
	private String eulaPrefix = "eula_";

	public EulaDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns this app's package info, or null after logging when the lookup throws
	 * NameNotFoundException.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().
					getPackageInfo(activity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Reads the entire asset as default-charset text; returns the empty string if opening or
	 * reading throws.
	 */
	public String readAsset(String assetPath) {
		String result = "";
		try {
			InputStream in = activity.getAssets().open(assetPath);
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			result = new String(buffer);
		} catch (IOException e) {
		}
		return result;

	}

	public void showEula() {
		PackageInfo pi = getPackageInfo();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String eulaKey = "eula";
		prefs.getBoolean(eulaKey, false);
		// The title spans two lines: the eula title, then the app name followed by " v" and the
		// version name.
		String title = activity.getString(R.string.eula_title)+"\n"+
				activity.getString(R.string.app_name)+" v"+pi.versionName;
			// The asset text is set as is, without HTML conversion, so its line breaks show
			// literally.
			String message = readAsset("eula");
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK only dismisses; the builder's default leaves the dialog
							// cancelable, so back also closes it.
							dialog.dismiss();
						}
					})
					.create();

			dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
			dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
			dialog.show();

	}

}
