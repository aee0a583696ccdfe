/*
 * Shows the about screen and puts the installed package's version name into the version string
 * resource's format in its version text view.
 */
package com.landaren.collage;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class CollageAboutDialog extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_dialog);
		
		// Get version information
		String versionName = "NOT FOUND!";
		try {
			// If the lookup fails, the fallback text stays, so the screen still opens.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		String versionText = String.format(getString(R.string.version), versionName);
		((TextView)findViewById(R.id.version)).setText(versionText);
		
	}
}
