// Stand-in for the crop image library's activity: crops the centred largest aspectX:aspectY region
// of "image-path", scales it to outputX x outputY and writes it as JPEG to MediaStore.EXTRA_OUTPUT;
// the result intent's action is the output URI.
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		@SuppressWarnings("deprecation")
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String path = intent.getStringExtra("image-path");
		int result = RESULT_CANCELED;
		if (path != null && output != null) {
			try {
				Bitmap cropped = crop(path, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0),
						intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0));
				if (cropped != null) {
					try (OutputStream out = open(output)) {
						if (cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
							result = RESULT_OK;
						}
					}
				}
			} catch (IOException | RuntimeException | OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		if (result == RESULT_OK) {
			setResult(RESULT_OK, new Intent(output.toString()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * The largest centred region with the aspect aspectX:aspectY (outputX:outputY, then the whole
	 * image, when not given), scaled to outputX x outputY when both are given.
	 */
	private static Bitmap crop(String path, int aspectX, int aspectY, int outputX, int outputY) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int width = bounds.outWidth, height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}
		if (aspectX <= 0 || aspectY <= 0) {
			aspectX = outputX > 0 && outputY > 0 ? outputX : width;
			aspectY = outputX > 0 && outputY > 0 ? outputY : height;
		}
		int cropWidth = width, cropHeight = height;
		if ((long) width * aspectY > (long) height * aspectX) {
			cropWidth = (int) ((long) height * aspectX / aspectY);
		} else {
			cropHeight = (int) ((long) width * aspectY / aspectX);
		}
		cropWidth = Math.max(1, cropWidth);
		cropHeight = Math.max(1, cropHeight);

		// Decodes at a smaller size while the region stays at least as large as the output.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (outputX > 0 && outputY > 0) {
			while (cropWidth / (options.inSampleSize * 2) >= outputX
					&& cropHeight / (options.inSampleSize * 2) >= outputY) {
				options.inSampleSize *= 2;
			}
		}
		Bitmap full = BitmapFactory.decodeFile(path, options);
		if (full == null) {
			return null;
		}
		float factor = (float) full.getWidth() / width;
		int w = Math.max(1, Math.min(full.getWidth(), Math.round(cropWidth * factor)));
		int h = Math.max(1, Math.min(full.getHeight(), Math.round(cropHeight * factor)));
		Bitmap region = Bitmap.createBitmap(full, (full.getWidth() - w) / 2, (full.getHeight() - h) / 2, w, h);
		if (outputX > 0 && outputY > 0 && (w != outputX || h != outputY)) {
			region = Bitmap.createScaledBitmap(region, outputX, outputY, true);
		}
		return region;
	}

	private OutputStream open(Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return new FileOutputStream(uri.getPath());
		}
		OutputStream out = getContentResolver().openOutputStream(uri);
		if (out == null) {
			throw new IOException("cannot write " + uri);
		}
		return out;
	}
}
