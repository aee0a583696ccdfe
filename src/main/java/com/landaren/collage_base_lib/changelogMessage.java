/*
 * Shows a changelog dialog once for each app version name, taking the text from a string resource
 * named after that version. It records that the dialog was shown in the default SharedPreferences,
 * under the same name. An optional callback is kept in a static field and run once when the
 * dialog's OK button is pressed.
 */
package com.landaren.collage_base_lib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class changelogMessage {
	private static IOnPostChangelog onPostchangelog;

	public static final void show(Context context, IOnPostChangelog postChangelog) {
		if (changelogMessage.hasToShowChangelog(context)) {
			// A null callback leaves any callback stored by an earlier call in place.
			if (postChangelog != null) {
				onPostchangelog = postChangelog;
			}
			showChangelogDialog(context);
			// Recorded as shown even when no resource matches the key and no dialog appears, so
			// later calls for this version do nothing.
			markChangeAsShown(context);
		}
	}

	private static void markChangeAsShown(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes the flag synchronously, before show returns.
		editor.putBoolean(getChangelogKey(context), true).commit();
	}

	private static boolean hasToShowChangelog(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean alreadyShown = prefs.getBoolean(getChangelogKey(context), false);
		return !alreadyShown;
	}

	public static final void showChangelogDialog(Context context) {
		String changelogKey = getChangelogKey(context);
		// getIdentifier returns 0 when no string resource has that name.
		int changelogId = context.getResources().getIdentifier(changelogKey, "string", context.getPackageName());
		if (changelogId != 0) {
			showDialog(context, context.getString(changelogId));
		}
	}

	private static String getChangelogKey(Context context) {
		return String.format("changelog_%s", getVersionName(context));
	}

	private static final void showDialog(Context context, String changelogText) {
		final Dialog helpDialog = new Dialog(context);
		helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		helpDialog.setContentView(R.layout.changelog);
		((Button) helpDialog.findViewById(R.id.changelog_btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpDialog.dismiss();
				// Cleared after running, so the callback fires once and is not kept for a later
				// dialog.
				if (onPostchangelog != null) {
					onPostchangelog.onPostChangelog();
					onPostchangelog = null;
				}
			}
		});
		String appName = context.getString(R.string.collage_app_name);
		String versionName = getVersionName(context);
		((TextView) helpDialog.findViewById(R.id.changelog_version)).setText(String.format("%s - %s", appName,
				versionName));
		((TextView) helpDialog.findViewById(R.id.changelog_text)).setText(Html.fromHtml(changelogText));
		helpDialog.show();
	}

	private static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public interface IOnPostChangelog {
		void onPostChangelog();
	}
}
