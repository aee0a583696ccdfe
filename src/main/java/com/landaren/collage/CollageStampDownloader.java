/*
 * Downloads stamp packs as zip archives and unpacks them under the Collage/Stamps folder of
 * external storage. Each pack is tracked by a flag in the default shared preferences, so only
 * missing packs are fetched. downloadStamps prepares each missing pack's folders and sets
 * stampsDir, then hands the list to a background task that streams and extracts each archive in
 * turn. The task shows a progress dialog, changing its title and maximum through a Handler and its
 * value through publishProgress. On success a format flag is stored and an OK dialog signals
 * PhotoMix; clearStampsDirectory deletes the whole folder in the background and clears the
 * per-pack flags.
 */
package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CollageStampDownloader {
	private static final String TAG = "LUKAS";
	private static final String STAMPS_SERVER = "http://static.stampserver.example/";
	private static final String DST_DIR = "/Collage/Stamps";
	private static final String DST_THUMB_DIR = "thumbs";
	private static final String DST_THUMB_HD = "hd";
	private static final String NEW_STAMPS_FORMAT_PREF_KEY = "newStampsFormat";
    /**
     * Static, so it is shared by every instance and cleared and refilled by each constructor. Each
     * value is the pack's progress maximum, measured against extracted bytes, and is summed by
     * getTotalDownloadSize.
     */
    private static final HashMap<String, Integer> stampFileMap = new HashMap<String, Integer>();
    /**
     * Keys of stampFileMap in HashMap iteration order, which also sets the order in which packs
     * are downloaded.
     */
    private String[] stampFileList;
    private ArrayList<String> downloadList = new ArrayList<String>();

	private final static int HANDLER_MSG_DIALOG_UPDATE = 0;
	
	private Context mContext;
	private ProgressDialog progressDialog;

	private Handler mHandler;

	/**
	 * Set by createDownloadDir to the shared Stamps root; archives and zip entries are resolved
	 * against it, so it must be set before the task runs.
	 */
	private File stampsDir;

	/**
	 * Scratch file for the archive currently being fetched; it is deleted after each pack and
	 * again when the task ends.
	 */
	private File stampsFile;
	
	/**
	 * Must run on a thread with a Looper, normally the UI thread, since setupHandler creates a
	 * Handler bound to the current thread.
	 */
	public CollageStampDownloader(Context parent) {
		mContext = parent;
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage("");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The user cannot dismiss the dialog; only onPostExecute does.
		progressDialog.setCancelable(false);
        setupFileMap();
		setupHandler();
	}

    private void setupFileMap() {
        stampFileMap.clear();
        stampFileMap.put("misc", 16662190);
        stampFileMap.put("halloween", 10560673);
        stampFileList = new String[stampFileMap.size()];
        stampFileList = stampFileMap.keySet().toArray(stampFileList);

    }

    /**
     * Sums the values of packs not yet marked and integer-divides by 1024000; with neither pack
     * marked, (16662190 + 10560673) / 1024000 = 27222863 / 1024000 = 26.
     */
    public int getTotalDownloadSize() {
        int ret = 0;
        for (String t : stampFileList) {
            if (!isAlreadyDownloaded(t))
                ret += stampFileMap.get(t);
        }
        return ret/1024000;
    }

	/**
	 * Clears only the per-pack flags; the format flag read by inNewFormat is left as it is.
	 */
	private void resetDownloads()  {
		for (String t : stampFileList) {
			setAsDownloaded(t, false);
		}
	}
	
	private void setupHandler() {
		// Lets the background download thread change the dialog's title and maximum, which must
		// happen on the thread that owns the dialog.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HANDLER_MSG_DIALOG_UPDATE: {
						Bundle data = msg.getData();
						String title = data.getString("title");
						Integer max = data.getInt("max");
						progressDialog.setMessage(title);
						progressDialog.setMax(max);
						// The bar restarts at zero for each pack because extracted bytes are
						// counted per archive.
						progressDialog.setProgress(0);
						break;
					}
				}
			}
		};
	}
	
	/**
	 * True only after a task has finished every queued pack without error.
	 */
	public boolean inNewFormat() {
		return isAlreadyDownloaded(NEW_STAMPS_FORMAT_PREF_KEY);
	}
	
	/**
	 * Checks every pack without stopping early; false if any pack's flag is unset.
	 */
	public boolean allStampsDownloaded() {
        boolean ret = true;
		for (String f : stampFileList) {
            if (!isAlreadyDownloaded(f))
                ret = false;
        }
		return ret;
	}
	
	private String keyForPreference(String name) {
		return "com.landaren.collage.stamps."+name;
	}
	/**
	 * Unset keys read as false, so a pack that was never recorded counts as missing.
	 */
	private boolean isAlreadyDownloaded(String f) {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
								.getBoolean(keyForPreference(f), false);
	}
	/**
	 * commit writes synchronously; this is also called from the download thread.
	 */
	private void setAsDownloaded(String f, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(mContext)
							.edit()
							.putBoolean(keyForPreference(f), value)
							.commit();
	}
	
	/**
	 * Creates <external root>/Collage/Stamps/<zipName> with thumbs and hd subfolders before
	 * extraction, because writing an entry whose parent folder is missing fails and ends the pack
	 * with the file-not-found code.
	 */
	private void createDownloadDir(String zipName) {
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		stampsDir = new File(rootPath, DST_DIR + "/" + zipName);
		stampsDir.mkdirs();
		new File(stampsDir, DST_THUMB_DIR).mkdirs();
		new File(stampsDir, DST_THUMB_HD).mkdirs();
		// Add .nomedia to prevent MediaScanner from scanning the Stamps directory
		File nomedia = new File(stampsDir, ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Points stampsDir back at the shared Stamps root, since zip entry names are resolved from
		// there rather than from the pack folder.
		stampsDir = new File(rootPath, DST_DIR);
	}

	/**
	 * Queues only unmarked packs; if none are missing, no task starts and no dialog appears.
	 */
	public void downloadStamps() {
		downloadList.clear();
		for (String f : stampFileList)
			if (!isAlreadyDownloaded(f)) {
				createDownloadDir(f);
				downloadList.add(f);
			}
		if (!downloadList.isEmpty()) {
			// The task receives this field's list itself, so the list should not change until the
			// task ends.
			new DownloadWithProgressAsyncTask().execute(downloadList);
		}
	}
	/**
	 * Takes the dialog maximum from stampFileMap for the pack and formats the title from
	 * downloading_stamp with the pack name. The update is posted to mHandler because this runs on
	 * the background thread.
	 */
	private void updateProgressDialogMaxValue(String filename, int max) {
		Message m = Message.obtain();
		Bundle data = new Bundle();
		Integer maxValue = stampFileMap.get(filename);
		String title = String.format(
				mContext.getResources().getString(R.string.downloading_stamp),
				filename);
		data.putString("title", title);
		data.putInt("max", maxValue);
		data.setClassLoader(mContext.getClassLoader());
		m.setData(data);
		m.what = HANDLER_MSG_DIALOG_UPDATE;
		mHandler.sendMessage(m);
	}
	
	/**
	 * Downloads the packs one after another on a background thread; result keeps the first error
	 * code set and becomes the task's return value.
	 */
	private class DownloadWithProgressAsyncTask extends AsyncTask<ArrayList<String>, Integer, Integer> {
		private final static int ERROR_CODE_IOEXCEPTION = 0x01;
		private static final int ERROR_CODE_MALFORMED_URL = 0x02;
		private final static int ERROR_CODE_FILENOTFOUND = 0x03;
		private final static int ERROR_CODE_NOERROR = 0x00;
		
		private int result = ERROR_CODE_NOERROR;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(ArrayList<String>... params) {
			ArrayList<String> filenameList = params[0];
			int progress = 0;
			for (String filename : filenameList) {
				updateProgressDialogMaxValue(filename, -1);				
				// Stops at the first failed pack. Packs already finished stay marked, so a later
				// downloadStamps call fetches only the rest.
				if (!downloadAndSave(filename)) {
					return result;
				}
				setAsDownloaded(filename, true);
				// Reports the finished pack's index, which replaces the byte count on the bar.
				publishProgress(progress);
				progress++;
			}
			return result;
		}
		
		/**
		 * Fetches <server root><name>.zip and returns false with result set on failure. The stream
		 * and scratch file are closed and the file deleted in every case.
		 */
		private boolean downloadAndSave(String filename) {
			boolean ok = true;

			String zipName = filename + ".zip";
			String fileUrl = STAMPS_SERVER + zipName;

			URL updateURL;
			try {
				updateURL = new URL(fileUrl);
			} catch (MalformedURLException e) {
				result = ERROR_CODE_MALFORMED_URL;
				return false;
			}

			InputStream is = null;
			OutputStream ofs = null;
			try {
				is = updateURL.openConnection().getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				stampsFile = new File(stampsDir, zipName);
				ofs = new FileOutputStream(stampsFile);
				extractFromBufferedStream(ofs, bis);
			} catch (IOException e) {
				// Keeps a more specific code already set during extraction, such as
				// file-not-found.
				if (result == ERROR_CODE_NOERROR)
					result = ERROR_CODE_IOEXCEPTION;
				ok = false;
			} finally {
				try {
					if (is != null)
						is.close();
					if (ofs != null)
						ofs.close();
					// The archive is read from the stream, so its file stays empty
					if (stampsFile != null)
						stampsFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ok;
		}
		
		/**
		 * Each entry is buffered whole in memory and then written under stampsDir at its own name,
		 * with progress reported as the bytes written so far for this archive. An entry whose
		 * canonical path is neither stampsDir nor inside it, e.g. ../x.png, raises IOException and
		 * fails the pack.
		 */
		private void extractFromBufferedStream(OutputStream ofs, BufferedInputStream bis) throws IOException {

			ZipInputStream zis = new ZipInputStream(bis);
			ZipEntry ze;
			int extracted = 0;
			while ((ze = zis.getNextEntry()) != null) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;

				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
				}

				String filename = ze.getName();
				byte[] bytes = baos.toByteArray();
				FileOutputStream fos;

				File f = new File(stampsDir, filename);
				String basePath = stampsDir.getCanonicalPath();
				String entryPath = f.getCanonicalPath();
				if (!entryPath.equals(basePath)
						&& !entryPath.startsWith(basePath + File.separator)) {
					Log.d(TAG, "Zip entry outside of stamps directory: " + filename);
					throw(new IOException("Zip entry outside of stamps directory: " + filename));
				}
				// Entries naming an existing directory are skipped; anything else is written as a
				// file, replacing an existing one.
				if (!f.isDirectory()) {
					try {
						fos = new FileOutputStream(f);
					} catch (FileNotFoundException e) {
						Log.d(TAG, "Error founding file: " + f.getCanonicalPath());
						result = ERROR_CODE_FILENOTFOUND;
						throw(new IOException());
					}
					try {
						fos.write(bytes);
					} finally {
						fos.close();
					}
					extracted += bytes.length;
					publishProgress(extracted);
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Removes the scratch file left by the last pack, even after an error.
			if (stampsFile != null) stampsFile.delete();
			progressDialog.dismiss();
			// The format flag is set only when every queued pack succeeded.
			if (result != ERROR_CODE_NOERROR) {
				showErrorDialog(result);
			} else {
				setAsDownloaded(NEW_STAMPS_FORMAT_PREF_KEY, true);
				showOkDialog();
			}
		}
	}
		
	public void showOkDialog() {
		new AlertDialog.Builder(mContext)
			.setTitle(mContext.getResources().getString(R.string.download_msg_ok_title))
			.setMessage(mContext.getString(R.string.download_msg_ok_msg))
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Once the user confirms, PhotoMix's static handler is told to show the
					// stamps.
					PhotoMix.mHandler.sendEmptyMessage(PhotoMix.HANDLER_SHOW_STAMPS);
				}
			}).show();
	}
	public void showErrorDialog(int errorCode) {
		// The numeric error code (1 I/O, 2 malformed URL, 3 file not found) is formatted into the
		// message.
		String error_msg = String.format(mContext.getString(R.string.download_error_msg),
										 errorCode);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
			.setTitle(mContext.getResources().getString(R.string.download_error_title))
			.setMessage(error_msg)
			.setNeutralButton(android.R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
		PhotoMix.setDialogTextSize(alert);
	}

	
	/**
	 * Deletes the whole Stamps folder in the background; andDownload decides whether PhotoMix is
	 * told to continue afterwards.
	 */
	public void clearStampsDirectory(boolean andDownload) {
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File theDir = new File(rootPath, DST_DIR);
		new asyncTaskDeleteRecursive(andDownload).execute(theDir);
	}
		
	/**
	 * Deletes a tree depth first while a spinner dialog shows each path, then clears the per-pack
	 * download flags.
	 */
	class asyncTaskDeleteRecursive extends AsyncTask<File, String, Boolean> {
		private ProgressDialog pd = new ProgressDialog(mContext);
		private boolean shouldContinue = true;
		
		public asyncTaskDeleteRecursive(Boolean shouldContinue) {
			this.shouldContinue = shouldContinue;
		}
		
		@Override
		protected void onPreExecute() {
			pd.setTitle("Deleting");
			pd.setIndeterminate(true);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
		}

		// Note: this will also delete 'fileOrDirectory', and is used as
		// recursive method...
		private void deleteRecursive(File fileOrDirectory) {
		    // Children go first so each directory is already empty when its own delete runs.
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            deleteRecursive(child);

		    publishProgress(fileOrDirectory.toString());
		    fileOrDirectory.delete();
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			deleteRecursive(params[0]);
			// Returns true whatever each delete returned.
			return true;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			pd.setMessage("Deleting... " + values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			// Flags are cleared even if some files remain, so the next download fetches every
			// pack.
			resetDownloads();
			pd.dismiss();
			if (shouldContinue)
				PhotoMix.mHandler.sendEmptyMessage(PhotoMix.HANDLER_STAMPS_CONTINUE);
		}
	}
}
