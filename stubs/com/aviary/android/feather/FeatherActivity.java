// Stand-in for the outside image editor's activity: edits nothing; writes the input image (the
// intent's data) to the "output" Uri in "output-format" at "output-quality" and returns that Uri.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Does its work in onCreate and finishes at once without showing anything. A missing Uri, an image
 * that cannot be decoded, a failed write or an unknown output-format name all give
 * RESULT_CANCELED. Unset extras default to JPEG at quality 90.
 */
public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri input = intent.getData();
		@SuppressWarnings("deprecation")
		Uri output = intent.getParcelableExtra("output");
		boolean written = false;
		if (input != null && output != null) {
			try {
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				String formatName = intent.getStringExtra("output-format");
				if (formatName != null) {
					format = Bitmap.CompressFormat.valueOf(formatName);
				}
				int quality = intent.getIntExtra("output-quality", 90);
				Bitmap image;
				try (InputStream in = "file".equals(input.getScheme())
						? new FileInputStream(input.getPath())
						: getContentResolver().openInputStream(input)) {
					image = BitmapFactory.decodeStream(in);
				}
				if (image != null) {
					try (OutputStream out = "file".equals(output.getScheme())
							? new FileOutputStream(output.getPath())
							: getContentResolver().openOutputStream(output)) {
						written = image.compress(format, quality, out);
					}
				}
			} catch (IOException | RuntimeException | OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		if (written) {
			setResult(RESULT_OK, new Intent().setData(output));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
