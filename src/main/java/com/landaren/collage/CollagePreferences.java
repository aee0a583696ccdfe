/*
 * Shows the app's settings from an XML resource. A clear-stamps entry asks for confirmation before
 * clearing the stamps directory. Each time the screen starts, the shake-to-arrange setting is
 * disabled unless the launching intent reports an accelerometer.
 */
package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class CollagePreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.collage_preferences);

		// Set clear stamps directory listener
		Preference button = findPreference(getString(R.string.preference_stamps_clear_key));
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				askAndResetStamps();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Disable preferences for features the device doesn't support
		Intent i = getIntent();
		// A missing HASACCEL extra counts as false, so the setting is disabled unless the caller
		// says an accelerometer exists.
		boolean hasAccel = i.getBooleanExtra("HASACCEL", false);

		String key = getResources().getString(R.string.preference_shake_to_arrange_key);
		Preference pref = getPreferenceScreen().findPreference(key);

		// Disabled if accelerometer not available
		if (!hasAccel) {
			// This runs on every onStart and only ever disables the preference.
			pref.setEnabled(false);
		}
	}
	
	protected void askAndResetStamps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.stamps_reset_title))
			.setMessage(getString(R.string.stamps_reset_message))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs only for the OK button; the negative button has a null listener and
					// just dismisses the dialog.
					new CollageStampDownloader(CollagePreferences.this).clearStampsDirectory(false);
				}
			})
			.setNegativeButton(android.R.string.no, null);
	
		AlertDialog alert = builder.create();
		alert.show();
		PhotoMix.setDialogTextSize(alert);
	}

}
