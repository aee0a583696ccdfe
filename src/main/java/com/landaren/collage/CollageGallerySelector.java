/*
 * Lets the user browse saved collage previews in a horizontal gallery, then either hand one back
 * to the caller or delete it. An AsyncTask scans the saved folder on external storage for .jpg
 * previews, sorts them, and swaps them into collageList on the UI thread. The adapter draws
 * thumbnails from that list by position, and a selection fills the title and date labels parsed
 * from the file name. Loading returns the matching .collage path as a result extra. Deleting asks
 * for confirmation, removes both files, then rescans.
 */
package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class CollageGallerySelector extends Activity {
	public static final String COLLAGE_LOAD_FILENAME = "CollageLoadFilename";
	private Button loadButton;
	private Button cancelButton;
	private Button deleteButton;
	private ArrayList<String> collageList = new ArrayList<String>();
	private myImageAdapter ia;

	private TextView title = null;
	private TextView date = null;
	private Gallery gallery = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.collage_selector);

		title = (TextView) findViewById(R.id.collage_loader_title);
		date = (TextView) findViewById(R.id.collage_loader_date);

		loadButton = (Button) findViewById(R.id.btn_loader_load);
		cancelButton = (Button) findViewById(R.id.btn_loader_cancel);
		deleteButton = (Button) findViewById(R.id.btn_loader_delete);
		// Stays disabled until a scan finds at least one collage, so it can't be pressed before
		// collageList has an entry.
		loadButton.setEnabled(false);

		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close activity, passing load filename
				int pos = gallery.getSelectedItemPosition();
				Intent result = new Intent();
				String filename = collageList.get(pos);
				// A preview and its collage share a base name, so the selected .jpg path is turned
				// into the .collage path the caller loads.
				filename = filename.replace(".jpg", ".collage");
				result.putExtra(COLLAGE_LOAD_FILENAME, filename);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askAndDeleteCurrentCollage();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close activity without a result
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		ia = new myImageAdapter(this);
		gallery = (Gallery) findViewById(R.id.collage_loader_gallery);
		gallery.setUnselectedAlpha(0.5f);
		gallery.setAdapter(ia);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int position, long id) {
				String path = collageList.get(position);
				// Names are expected as a yyyyMMdd date, a '-', then text ending in '_' and the
				// title; a '-' is looked for in the file name only, and a name without one shows
				// whole as the date.
				int fechaStartIdx = path.lastIndexOf('/') + 1;
				int fechaEndIdx = path.indexOf('-', fechaStartIdx);
				// For a name such as D-x_Beach.jpg, the date text is D and the title is Beach. If
				// the path has no '_', nameIdx is 0 and the title starts at the beginning of the
				// path.
				int nameIdx = path.lastIndexOf('_') + 1;
				int nameEndIdx = path.lastIndexOf('.');
				if (fechaEndIdx < 0)
					fechaEndIdx = nameEndIdx;
				String fecha = path.substring(fechaStartIdx, fechaEndIdx);
				fecha = dateToLocalDate(fecha);
				String name = path.substring(nameIdx, nameEndIdx);
				title.setText(name);
				date.setText(fecha);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			private String dateToLocalDate(String fecha) {
				SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMdd");
				Date parsedDate = null;
				try {
					// Text that doesn't parse as yyyyMMdd leaves parsedDate null, and an empty
					// string is returned.
					parsedDate = inputDateFormat.parse(fecha);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String localized = "";
				if (parsedDate != null) {
					// Formats the date in the device locale's long date style.
					DateFormat localeDate = android.text.format.DateFormat.getLongDateFormat(CollageGallerySelector.this);
					localized = localeDate.format(parsedDate);
				}
				return localized;
			}
		});
		refreshCollageList();
	}

	private void refreshCollageList() {
		// Each call starts a new scan, and collageList changes only when that scan finishes.
		new populateCollageListAsyncTask().execute();
	}

	protected void askAndDeleteCurrentCollage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.collage_loader_ask_deletion_title))
				.setMessage(R.string.collage_loader_ask_deletion_message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteSelectedCollage();
							}
						})
				.setNegativeButton(android.R.string.no, null);
		AlertDialog alert = builder.create();
		alert.show();
		PhotoMix.setDialogTextSize(alert);
	}

	protected void deleteSelectedCollage() {
		// The gallery's selected position indexes collageList directly, because the adapter maps
		// positions to the same list.
		int selectedIdx = gallery.getSelectedItemPosition();
		String jpgFilename = collageList.get(selectedIdx);
		String collageFilename = jpgFilename.replace(".jpg", ".collage");
		removeFile(jpgFilename);
		removeFile(collageFilename);
		// Rescans so the deleted entry disappears and the buttons are enabled or disabled again.
		refreshCollageList();
	}

	private void removeFile(String filename) {
		File f = new File(filename);
		f.delete();
	}

	class myImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		Context mContext = null;

		public myImageAdapter(Context context) {
			mContext = context;
			// The id defaults to 0 if the attribute is absent.
			TypedArray attr = obtainStyledAttributes(R.styleable.Gallery1);
			// The themed gallery item background is read once and set on each thumbnail that
			// decodes.
			mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			attr.recycle();

		}

		@Override
		public int getCount() {
			// The gallery's size follows collageList, which is replaced only in onPostExecute on
			// the UI thread.
			return collageList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items and ids aren't used; selection works by position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap;
			int SCALE = 2;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A new view is built and the file is decoded again on each call.
			ImageView imageView = new ImageView(mContext);

			String name = collageList.get(position);

			// Try to decode thumbnail
			opts.inSampleSize = SCALE;
			// A sample size of 2 halves each side, so an 800x600 preview decodes to 400x300.
			bitmap = BitmapFactory.decodeFile(name, opts);

			// Set gallery bitmap
			imageView.setImageBitmap(bitmap);
			// decodeFile returns null for an unreadable image, which is shown as an empty view.
			if (bitmap == null)
				return imageView;
			// The layout size is the decoded size times SCALE, so that 400x300 bitmap fills an
			// 800x600 cell, stretched by FIT_XY.
			imageView.setLayoutParams(new Gallery.LayoutParams(bitmap.getWidth()
					* SCALE, bitmap.getHeight() * SCALE));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(mGalleryItemBackground);

			return imageView;
		}

	}

	class populateCollageListAsyncTask extends
			AsyncTask<Void, String, Boolean> {
		ProgressDialog pd = null;
		File baseDir;
		ArrayList<String> found = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			/* Default directory for external storage */
			String root_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Runs on the UI thread before the background work and fixes baseDir for
			// doInBackground to read.
			File appDir = new File(root_path, "Collage"); // E/Collage
			baseDir = new File(appDir, "saved"); // E/Collage/saved

			/* Show "loading dialog" */
			pd = ProgressDialog.show(CollageGallerySelector.this,
					getString(R.string.collage_loader_loading_dialog_title), "",
					true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The worker thread fills its own list; onPostExecute hands it to the adapter's list on
			// the UI thread.
			String files[] = baseDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File arg0, String fn) {
					if (fn.endsWith(".jpg")) {
						return true;
					}
					return false;
				}
			});
			// list() returns null when the saved folder is missing or unreadable.
			if (files == null)
				return true;
			for (String f : files) {
				String filename = new File(baseDir, f).getAbsolutePath();
				// Pass file name as a progress update
				publishProgress(f);
				found.add(filename);
			}
			// Sorting and then reversing gives descending name order, so with yyyyMMdd-prefixed
			// names the newest date comes first.
			Collections.sort(found);
			Collections.reverse(found);
			return true;
		}

		@Override
		protected void onProgressUpdate(String... v) {
			// Shows the file just found, while collageList still holds the previous scan.
			pd.setMessage(v[0]);
			ia.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses the dialog, then replaces the adapter's list in one step on the UI thread.
			pd.dismiss();
			collageList.clear();
			collageList.addAll(found);
			ia.notifyDataSetChanged();
			// Load and delete both need a selected collage, so they are enabled only when the list
			// isn't empty.
			loadButton.setEnabled(collageList.size() > 0);
			deleteButton.setEnabled(collageList.size() > 0);
		}
	};
}
