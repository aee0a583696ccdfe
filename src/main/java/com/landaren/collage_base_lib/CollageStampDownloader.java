/*
 * Downloads stamp sets as zip archives and unpacks them under the Collage/Stamps folder of
 * external storage, recording in default shared preferences which sets are done. downloadStamps
 * collects the sets not yet flagged, makes their folders and hands the list to
 * DownloadWithProgressAsyncTask. That task streams each archive, extracts its entries and posts
 * title and maximum updates through the static mHandler to the static progressDialog. On success
 * PhotoMix.mHandler is told to show the stamps, while clearStampsDirectory deletes the whole
 * folder on a background task and clears the flags. The Context given to the constructor must be
 * an Activity, because both tasks cast it to check isFinishing.
 */
package com.landaren.collage_base_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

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
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CollageStampDownloader {
	private static final String TAG = "Collage";
	private static final String STAMPS_SERVER = "http://downloads.example/";
	private static final String DST_DIR = "/Collage/Stamps";
	private static final String DST_THUMB_DIR = "thumbs";
	private static final String DST_THUMB_HD = "hd";
	private static final String NEW_STAMPS_FORMAT_PREF_KEY = "newStampsFormat";

	/**
	 * Static, so every instance shares it and each constructor clears and refills it.
	 * getTotalDownloadSize adds up a set's value, and updateProgressDialogMaxValue uses it as the
	 * progress maximum for that set.
	 */
	private static final HashMap<String,Integer> stampFileMap = new HashMap<String, Integer>();
	/**
	 * Static so the static HandlerExtension can reach it; each download task creates it anew in
	 * onPreExecute.
	 */
	private static ProgressDialog progressDialog;
    /**
     * Created in the constructor with no Looper argument, so its messages run on the thread that
     * built the downloader.
     */
    private static Handler mHandler;
    
    private static final int HANDLER_MSG_DIALOG_UPDATE = 0;
    
    /**
     * Keys of stampFileMap in HashMap iteration order, which is the order in which sets are
     * checked and downloaded.
     */
    private String[] stampFileList;

	private Context mContext;
	/**
	 * Points at the shared Stamps root once createDownloadDir returns; archives and extracted
	 * entries are placed relative to it.
	 */
	private File stampsDir;
	private File stampsFile;
	
	private ArrayList<String> downloadList = new ArrayList<String>();
	/**
	 * Makes downloadStamps ignore new requests while a task runs; set in onPreExecute and cleared
	 * in onPostExecute or onCancelled.
	 */
	private boolean alreadyDownloading = false;
	
	public CollageStampDownloader(Context c) {
		mContext = c;
		setupFileMap();
    	
    	//create Handler for dialog updates
		setupHandler();
    }
	
	private void setupFileMap() {
		stampFileMap.clear();
    	
		stampFileMap.put("misc", 16662190);
    	stampFileMap.put("halloween", 10560673);
        stampFileMap.put("valentine", 17801540);
        stampFileMap.put("easter", 7011004);
        stampFileMap.put("christmas_2012", 7796905);
        
        stampFileList = new String[stampFileMap.size()];
        // toArray fills the presized array in place, so its length matches the map.
        stampFileList = stampFileMap.keySet().toArray(stampFileList);
	}
	
	/**
	 * Sums the map values of sets not yet flagged and divides by 1024000 with integer division, so
	 * a single pending value of 7011004 reports 6 and any total under 1024000 reports 0.
	 */
	public int getTotalDownloadSize() {
		int remainingDownload = 0;
        for(String stampName: stampFileList){
        	if (isAlreadyDownloaded(stampName) == false) {
            	remainingDownload = remainingDownload + stampFileMap.get(stampName);
            }
        }
        
        //leave as MB
        return (remainingDownload/1024000);
	}
	
	/**
	 * Clears only the per-set flags; the newStampsFormat flag read by inNewFormat keeps its value.
	 */
	private void resetDownloads() {
		for(String stampName: stampFileList){
			setAsDownloaded(stampName, false);
        }
	}
    
    private void setupHandler() {
    	mHandler = new HandlerExtension();
    }
    
	
    //Check for new stamps format
    public boolean inNewFormat(){
    	// True once a download run has ended with no error, because onPostExecute sets this key
    	// only then.
    	return isAlreadyDownloaded(NEW_STAMPS_FORMAT_PREF_KEY);
    }
    
	//Check to see if all stamps have been downloaded
	public boolean allStampsDownloaded(){
		// Stays true for an empty list; any set without its flag makes the result false.
		boolean result = true;
		for(String fileName: stampFileList){
			if (isAlreadyDownloaded(fileName) == false)
			{
				result = false;
			}
		}
		
		return result;
	}
	
	private String keyForPreference(String keyName){
		// Every flag name gets this prefix, so set names and newStampsFormat share one preference
		// namespace.
		return "com.landaren.collage.stamps." + keyName;
	}
	
	//check if has been downloaded already
	private boolean isAlreadyDownloaded(String keyName){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return prefs.getBoolean(keyForPreference(keyName), false);
	}
	
	//Mark a stamp set as downloaded (or not)
	private void setAsDownloaded(String keyName, boolean isDownloaded){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// commit writes synchronously, so the flag is stored before the caller moves on.
		prefs.edit().putBoolean(keyForPreference(keyName), isDownloaded).commit();
	}
	
	//create a download directory for a stamp
    private void createDownloadDir(String stampCategory) {
    	//Grab SD card location
    	String parentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	
    	// mkdirs also creates the Collage and Stamps parents on first use, then the set folder
    	// with its thumbs and hd subfolders.
    	stampsDir = new File(parentDir, DST_DIR + "/" + stampCategory);
    	stampsDir.mkdirs();
    	
    	new File(stampsDir, DST_THUMB_DIR).mkdirs();
    	
    	new File(stampsDir, DST_THUMB_HD).mkdirs();
    	
    	//mark a .nomedia file for android to ignore
    	File noMediaFile = new File(stampsDir, ".nomedia");
    	try {
			// createNewFile does nothing if the file exists, so repeated runs keep a single
			// marker.
			noMediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Resets stampsDir to the root rather than the set folder. Zip entry names are therefore
    	// resolved from the root and must carry their set folder in their path to land beside the
    	// thumbs and hd folders made above.
    	stampsDir = new File(parentDir, DST_DIR);
    }
    
    public void downloadStamps() {
    	//If we're already downloading, simply ignore.
    	synchronized (this) {
    		if (alreadyDownloading) {
    			return;
    		}
        }
    	
    	//build list of stamps to download
    	ArrayList<String> tempDownloadList = new ArrayList<String>();
    	
    	// Folders are created on the calling thread, before the task starts, for each set still
    	// pending.
    	for(String stampName: stampFileList){
        	if (isAlreadyDownloaded(stampName) == false) {
        		createDownloadDir(stampName);
        		
        		//accumulate stamps in the temporary list
        		synchronized (downloadList) {
        			tempDownloadList.add(stampName);
        		}
            }
        }
    	
    	synchronized (downloadList) {
    		// The shared list is replaced as a whole, so names left from an earlier run are
    		// dropped; the task then iterates this same list under its lock.
    		downloadList.clear();
    		downloadList.addAll(tempDownloadList);
    	}
    	
    	//If no stamps to download, we're done
    	if (downloadList.isEmpty() == false) {
    		//start download task
    		(new DownloadWithProgressAsyncTask()).execute(downloadList);
    	}
    }
    
    /**
     * Posts a title and maximum to mHandler instead of touching the dialog here, because
     * doInBackground calls this and the dialog must be changed on the handler's thread. The
     * maximum is the stampFileMap value for stampName, compared against the byte counts that
     * extractFromBufferedStream publishes.
     */
    private void updateProgressDialogMaxValue(String stampName, int maxValue) {
    	//Handler
		Message msg = Message.obtain();
        Bundle b = new Bundle();
        
    	b.putString("title", String.format(this.mContext.getResources().getString(R.string.downloading_stamp), stampName));
        b.putInt("max", stampFileMap.get(stampName));
        b.setClassLoader(this.mContext.getClassLoader());
        msg.setData(b);
        msg.what = HANDLER_MSG_DIALOG_UPDATE; 
        mHandler.sendMessage(msg);
    }
    
    //Download and inflation are complete: PhotoMix opens the stamp chooser
    public void showOkDialog() {
    	PhotoMix.mHandler.sendEmptyMessage(PhotoMix.HANDLER_SHOW_STAMPS);
    }
    
    //Error Dialog box
    public void showErrorDialog(int errorID){
    	// The task's numeric error code is formatted into the message text shown to the user.
    	String msg = String.format(mContext.getString(R.string.download_error_msg), errorID);

    	new AlertDialog.Builder(mContext)
    	    .setTitle(mContext.getResources().getString(R.string.download_error_title))
    	    .setMessage(msg)
    	    .setNeutralButton(android.R.string.ok, null)
    	    .create().show();
    }
    
    //Clear out stamps directory...force a redownload
    public void clearStampsDirectory(boolean andDownload) {
    	String parentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	// Targets the whole Stamps root, so every set and every folder made by createDownloadDir
    	// is removed.
    	File stampsDirectory = new File(parentDir, DST_DIR);
    	
    	//Use async task to delete files
    	asyncTaskDeleteRecursive deleteTask = new asyncTaskDeleteRecursive(andDownload);
    	
    	deleteTask.execute(stampsDirectory);
    }

    /**
     * Deletes a file tree on a background thread behind a spinner, then clears the per-set flags
     * and, when asked to, posts HANDLER_STAMPS_CONTINUE to PhotoMix.
     */
    class asyncTaskDeleteRecursive extends AsyncTask<File, String, Boolean> {

    	private ProgressDialog pd = null;
    	private boolean shouldContinue = true;
    	
    	public asyncTaskDeleteRecursive(Boolean andDownload) {
    		shouldContinue = andDownload;
    	}
    	
      @Override protected void onPreExecute() {
        pd = new ProgressDialog(mContext);
        pd.setTitle("Deleting");
        pd.setIndeterminate(true);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // If the Activity is finishing the dialog is built but not shown; pd stays non-null for
        // the later callbacks.
        if (((Activity) mContext).isFinishing() == false) {
      	  pd.show();
        }
      }

      // delete a file, or a directory with all its contents
      private void deleteRecursive(File fileOrDirectory) { 
        // Children go first because File.delete fails on a non-empty directory; each path is
        // published just before its delete.
        if (fileOrDirectory.isDirectory()) {
          for (File child : fileOrDirectory.listFiles()) {
            deleteRecursive(child);
          }
        }
        publishProgress(fileOrDirectory.toString());
        
        fileOrDirectory.delete();
      }

      @Override
      protected Boolean doInBackground(File... params) {
        // Only the first File argument is processed, and the result is always true.
        deleteRecursive(params[0]);
        return true;
      }

      // show the file being deleted
      @Override
      protected void onProgressUpdate(String... values) {
        if (((Activity) mContext).isFinishing() == false) {
        	pd.setMessage("Deleting... " + values[0]);
        }
      }

      @Override 
      protected void onPostExecute(Boolean result) {
    	  
    	  //Reset all downloads
    	  resetDownloads();
    	  
    	  // dismiss is skipped while the Activity is finishing or when the dialog never showed.
    	  if (pd != null && ((Activity) mContext).isFinishing() == false) {
	    	  if (pd.isShowing()) {
	    		  pd.dismiss();
	    	  }
    	  }
    	  
    	  // Comes from the andDownload argument of clearStampsDirectory.
    	  if (shouldContinue == true) {
    	  	//PhotoMix offers to download the stamps again
    	  	PhotoMix.mHandler.sendEmptyMessage(PhotoMix.HANDLER_STAMPS_CONTINUE);
    	  }
      }
    }
    
    /**
     * Downloads the listed sets one by one on a background thread. result holds the first error
     * code recorded, and doInBackground returns it right after the first failing set, so later
     * sets stay unflagged for another run.
     */
    private class DownloadWithProgressAsyncTask extends AsyncTask<ArrayList<String>, Integer, Integer> {
    	private static final int ERROR_CODE_NOERROR = 0; 
    	private static final int ERROR_CODE_IOEXCEPTION = 1;
    	private static final int ERROR_CODE_MALFORMED_URL = 2;
    	private static final int ERROR_CODE_FILENOTFOUND = 3;
    	private static final int ERROR_CODE_CANCELED = -1;
    	
    	private int result = ERROR_CODE_NOERROR;
    	
    	@Override 
    	protected void onPreExecute() {
    		synchronized (this) {
    			// Set here, on the UI thread, so the flag covers the task from its start until
    			// onPostExecute or onCancelled.
    			alreadyDownloading = true;
    		}
    		
    		progressDialog = new ProgressDialog(mContext);
    		progressDialog.setTitle(mContext.getString(R.string.dialog_back_to_cancel));
    		progressDialog.setMessage("");
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		progressDialog.setCancelable(true);
    		progressDialog.setCanceledOnTouchOutside(false);
    		// Back cancels the task with interruption; doInBackground and
    		// extractFromBufferedStream poll isCancelled between steps.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				DownloadWithProgressAsyncTask.this.cancel(true);
    			}
    		});
    		
    		if (((Activity) mContext).isFinishing() == false && progressDialog != null 
    				&& progressDialog.getContext() != null) {
    			progressDialog.show();
    		}
    		else {
    			// Cancelling here makes doInBackground return ERROR_CODE_CANCELED at once and ends
    			// the run through onCancelled.
    			this.cancel(true);
    		}
    	}

    	@Override
    	protected Integer doInBackground(ArrayList<String>... stampNames) {
    		if (this.isCancelled()) {
    			return ERROR_CODE_CANCELED;
    		}
    		
    		int progress = 0;
    		
    		// Holds the downloadList lock for the whole run, so another thread's downloadStamps
    		// waits at its own downloadList blocks instead of changing the list mid-loop.
    		synchronized (stampNames[0]) {
    			for(String stampName: stampNames[0]){
    				if (this.isCancelled()) {
    	    			return ERROR_CODE_CANCELED;
    	    		}
    				
    				//Update Handler with stamp information
    				updateProgressDialogMaxValue(stampName, -1);
    				
    				//Download and save
    	        	if (downloadAndSave(stampName)) {
    	        		// A set that finishes after a cancel request is left unflagged, so it is
    	        		// fetched again next time.
    	        		if (this.isCancelled()) {
    	        			return ERROR_CODE_CANCELED;
    	        		}
    		        	//Mark download completed
    	    			setAsDownloaded(stampName, true);
    		        	publishProgress(progress++);
    	        	}
    	        	else{
    	        		//an error occurred
    	        		if (this.isCancelled()) {
    	        			return ERROR_CODE_CANCELED;
    	        		}
    	        		return result;
    	        	}
    	        }
    		}
        	
        	return result;
    	}
    	
    	private boolean downloadAndSave(String stampName)
    	{
    		boolean ok = true;
    		
    		String stampCompressedName = stampName + ".zip";
    		
    		// When the system property collage.stamps.server is set, it replaces STAMPS_SERVER as
    		// the base, and the set name plus .zip is appended, so a set named misc is fetched as
    		// misc.zip.
    		String fileUrl = System.getProperty("collage.stamps.server", STAMPS_SERVER) + stampCompressedName;
    			
    		URL sourceStampUrl;
    		InputStream input = null;
    		
    		BufferedInputStream bInput;
    		FileOutputStream output = null;
    		
    		//Set up and download
    		try {
	    		sourceStampUrl = new URL(fileUrl);
	    		input = sourceStampUrl.openConnection().getInputStream();
	    		
	    		bInput = new BufferedInputStream(input);
	    		stampsFile = new File(stampsDir, stampCompressedName);
	    		// The archive file is created and opened, but the entries are unpacked straight
	    		// from the network stream.
	    		output = new FileOutputStream(stampsFile);
	    		
	    		extractFromBufferedStream(output, bInput);
    		} 
    		catch (MalformedURLException e) {
    			ok = false;
    			this.result = ERROR_CODE_MALFORMED_URL;
    		} 
    		catch (IOException e) {
    			ok = false;
    			// Keeps a more specific code already stored, such as ERROR_CODE_FILENOTFOUND (3)
    			// set by extractFromBufferedStream before it throws, instead of overwriting it
    			// with 1.
    			if (this.result == ERROR_CODE_NOERROR) {
    				this.result = ERROR_CODE_IOEXCEPTION;
    			}
    		} catch (CancellationException e) {
    			this.result = ERROR_CODE_CANCELED;
    			ok = false;
    		} finally {
    			try {
    				if (input != null) input.close();
    				if (output != null) output.close();
    				//the archive is read from the stream, so its file stays empty
    				if (stampsFile != null) stampsFile.delete();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		return ok;
    	}
    	
    	private void extractFromBufferedStream(OutputStream output, BufferedInputStream source) 
    			throws IOException, CancellationException {
    		String entryName;
    		
    		int BUFFER = 1024;
    		int extracted = 0;
    		
    		ZipEntry ze;
    		ZipInputStream zipStream = new ZipInputStream(source);
    		
    		// Each entry is read fully into memory before it is written, so memory per entry
    		// matches its uncompressed size; cancellation is checked only between entries.
    		while ((ze = zipStream.getNextEntry()) != null) {
    			if (this.isCancelled()) {
    				throw new CancellationException();
    			}
    			
    			ByteArrayOutputStream memOut = new ByteArrayOutputStream();
                byte[] b = new byte[BUFFER];
                int len = 0;
                
                while ((len = zipStream.read(b)) != -1) {
                	memOut.write(b, 0, len);
                }
                
                entryName = ze.getName();
                
                byte[] bytes = memOut.toByteArray();

                File dstFile = new File(stampsDir, entryName);
                
                //ignore entries that would land outside the stamps directory
                if (!dstFile.getCanonicalPath().startsWith(stampsDir.getCanonicalPath() + File.separator)) {
                	continue;
                }
                
                //only write files; directories are skipped
                if (dstFile.isDirectory() == false) {
                	FileOutputStream newFileStream = null; 
                	try {
    					newFileStream = new FileOutputStream(dstFile);
    				} catch (FileNotFoundException fe) {
    					PhotoMix.Log(TAG, "Error founding file: " + dstFile.getCanonicalPath());
    					this.result = ERROR_CODE_FILENOTFOUND;
    					// Stores code 3 first so that downloadAndSave's IOException handler keeps
    					// it, then turns the missing-file case into that IOException.
    					throw new IOException();
    				}
                	
                	try {
                		newFileStream.write(bytes);
                	} finally {
                		newFileStream.close();
                	}
                	
                	//update progress bar
                	extracted += bytes.length;
                	publishProgress(extracted);
                }
    		}
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		// Updates are dropped if the dialog is absent or hidden.
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.setProgress(progress[0]);
    		}
    	}

    	@Override
    	protected void onPostExecute(Integer errorCode) {
    		//Ignore post execute if operation was canceled.
    		if (isCancelled()) {
    			return;
    		}
    		
    		//remove temporary file
    		if (stampsFile != null) {
    			stampsFile.delete();
    		}
    		
    		//dismiss progress dialog
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
    		
    		if (errorCode != ERROR_CODE_NOERROR) {
    			//show error dialog
        		showErrorDialog(errorCode);
    		}
    		else {
    			// Only a run with no error sets this key, which inNewFormat reports.
    			setAsDownloaded(NEW_STAMPS_FORMAT_PREF_KEY, true);
    			
				//show ok dialog for completed full download
	    		showOkDialog();
    		}
    		
    		synchronized (this) {
				alreadyDownloading = false;
			}
    	}
    	
    	@Override
        protected void onCancelled() {
    		synchronized (this) {
    			// Clearing the flag lets downloadStamps start a new task; the toast tells the user
    			// the run stopped.
    			alreadyDownloading = false;
    		}
    		
    		Toast.makeText(mContext, mContext.getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
        }

    }
	
    //Special handler...handles messages for dialog updates
	private final static class HandlerExtension extends Handler
    {
	    @Override
        public void handleMessage(Message msg)
        {
	    	
            // Relies on progressDialog having been created by onPreExecute before doInBackground
            // posts.
            if (msg.what == HANDLER_MSG_DIALOG_UPDATE) {
	            Bundle b = msg.getData();
	            String title = b.getString("title");
	            Integer max = b.getInt("max");
	            
	            progressDialog.setMessage(title);
	            progressDialog.setMax(max);
	            progressDialog.setProgress(0);
            }
        }
    }
}
