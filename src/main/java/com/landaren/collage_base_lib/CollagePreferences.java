/*
 * Shows the app's preference screen from an XML resource, styled with the user's theme. Each time
 * the screen starts, it disables the shake-to-arrange preference unless the launching intent says
 * an accelerometer is present. It also wires the clear-stamps preference to a confirmation dialog
 * that empties the stamps directory.
 */
package com.landaren.collage_base_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

/**
 * <h1>Preferences screen</h1>
 */
@SuppressWarnings("deprecation")
public class CollagePreferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the preference views are built with it.
        setTheme(PhotoMix.getThemeFromPreferences(this));
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.collage_preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();


        // HASACCEL defaults to false, so a caller that does not pass it gets the shake preference
        // disabled.
        boolean hasAccel = getIntent().getBooleanExtra("HASACCEL", false);

        String key_id = getResources().getString(R.string.preference_shake_to_arrange_key);
        Preference shake_pref = getPreferenceScreen().findPreference(key_id);

        Preference stamps_clear_pref = findPreference(getString(R.string.preference_stamps_clear_key));
        stamps_clear_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                askAndResetStamps();
                return true;
            }
        });

        if(!hasAccel){
            shake_pref.setEnabled(false);
        }
    }

    /**
     * Clearing runs only on OK; the negative button has no listener and only closes the dialog.
     */
    protected void askAndResetStamps() {
        new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.stamps_reset_title))
        .setMessage(getString(R.string.stamps_reset_message))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // false: the stamps are only cleared, and no new download is offered.
                new CollageStampDownloader(CollagePreferences.this).clearStampsDirectory(false);
            }

        })
        .setNegativeButton(android.R.string.no, null).create().show();
    }

}
