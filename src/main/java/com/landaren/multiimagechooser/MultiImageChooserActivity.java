/*
 * Builds a screen in code, with no layout file: one checkbox row for each image path read from the
 * media store, and a Done button below the list. Ticks go into mSelected in the order they are
 * made, and toggle refuses any tick past the limit. Done puts that list and the count of all found
 * paths into the result and finishes. The result is set to cancelled at the start, so any way out
 * other than Done returns RESULT_CANCELED.
 */
package com.landaren.multiimagechooser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the images of the phone and lets the user tick up to MAX_IMAGES of them (no limit when
 * absent). Done returns their paths in tick order in MULTIPLEFILENAMES and the number of images
 * found in TOTALFILES.
 */
public class MultiImageChooserActivity extends Activity {
	/**
	 * Read as an int extra. When it is absent the limit is Integer.MAX_VALUE, which in practice
	 * means no limit.
	 */
	public static final String MAX_IMAGES = "MAX_IMAGES";
	public static final String MULTIPLEFILENAMES = "MULTIPLEFILENAMES";
	/**
	 * Holds mPaths.size(), the number of listed images, not the number ticked. With 40 found and 3
	 * ticked it is 40.
	 */
	public static final String TOTALFILES = "TOTALFILES";

	/**
	 * Every non-null DATA path from the query, in query order. A list row's position indexes
	 * straight into it.
	 */
	private final ArrayList<String> mPaths = new ArrayList<String>();
	/**
	 * Ticked paths in tick order, with no duplicates. This same list goes into the result, and
	 * getView reads it to set each box's state.
	 */
	private final ArrayList<String> mSelected = new ArrayList<String>();
	private int mMaxImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		mMaxImages = getIntent().getIntExtra(MAX_IMAGES, Integer.MAX_VALUE);
		// mPaths must be filled before the adapter is made, because getCount reads it.
		loadImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		list.setAdapter(new ImageAdapter());
		// A height of 0 with weight 1 gives the list all the height the button leaves.
		root.addView(list, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putStringArrayListExtra(MULTIPLEFILENAMES, mSelected);
				result.putExtra(TOTALFILES, mPaths.size());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		root.addView(done, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/** Reads the paths of the phone's images, newest first. */
	private void loadImages() {
		Cursor cursor;
		try {
			// Sorted by _ID descending; only the DATA column is read later.
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media._ID + " DESC");
		} catch (SecurityException e) {
			// Without permission mPaths stays empty, so the list is blank and Done returns no
			// paths with TOTALFILES 0.
			Toast.makeText(this, "No permission to read the images",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (cursor == null) {
			return;
		}
		try {
			// If the column is missing this throws, but the finally block still closes the cursor.
			int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataCol);
				// Rows without a path are skipped, so File(path) and the box tags never see null.
				if (path != null) {
					mPaths.add(path);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return mPaths.size();
		}

		public Object getItem(int position) {
			return mPaths.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is always a CheckBox made below, so each box gets its listener only
			// once. The listener finds the row through the tag set at every bind.
			CheckBox box = (CheckBox) convertView;
			if (box == null) {
				box = new CheckBox(MultiImageChooserActivity.this);
				box.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toggle((CheckBox) v);
					}
				});
			}
			String path = mPaths.get(position);
			box.setTag(path);
			box.setText(new File(path).getName());
			// A recycled box keeps the check state of its last row. Setting it from mSelected on
			// every bind keeps ticks with the right paths while scrolling.
			box.setChecked(mSelected.contains(path));
			return box;
		}
	}

	/** Called after the box changed its state by a click; refuses ticks past the limit. */
	private void toggle(CheckBox box) {
		String path = (String) box.getTag();
		// The click has already flipped the box, so isChecked is the new state.
		if (!box.isChecked()) {
			mSelected.remove(path);
		} else if (mSelected.size() >= mMaxImages) {
			box.setChecked(false);
			Toast.makeText(this, "You can choose at most " + mMaxImages + " images",
					Toast.LENGTH_SHORT).show();
		} else if (!mSelected.contains(path)) {
			mSelected.add(path);
		}
	}
}
