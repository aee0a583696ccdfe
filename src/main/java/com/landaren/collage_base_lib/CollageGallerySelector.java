/*
 * Lists saved collage images from the Collage/saved folder on external storage, shows them as
 * half-resolution thumbnails in a horizontal Gallery, and returns the chosen collage's metadata
 * path to the calling activity. refreshCollageList runs an AsyncTask that scans the folder off the
 * UI thread and, when done, swaps its result into collageList. The adapter and the selection
 * handlers all index that list by position. Selecting an item parses its file name into a date and
 * a title. A double tap or the action bar Load button finishes with RESULT_OK, and Delete removes
 * the image and its .collage file after confirmation and rescans. The progress dialog field pd is
 * shared with the task and dismissed in onDestroy.
 */
package com.landaren.collage_base_lib;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * <h1>Gallery Selector</h1>
 */
public class CollageGallerySelector extends AppCompatActivity {

    /**
     * Intent extra key under which the selected collage's .collage path is returned with
     * RESULT_OK.
     */
    public final static String COLLAGE_LOAD_FILENAME = "CollageLoadFilename";

    private static final String TAG = "Collage";
    private myImageAdapter ia = null;
    ProgressDialog pd = null;
    /**
     * Absolute paths of the found .jpg images in display order; only onPostExecute replaces its
     * contents, so adapter position, selected position and this index all point at the same entry.
     */
    private ArrayList< String> collageList = new ArrayList<>();
    private TextView title = null;
    private TextView date = null;
    private Gallery gallery = null;
    /**
     * Time of the last click that did not count as a double tap; a click within doubleTapTime
     * milliseconds after it loads the selection.
     */
    private long firstClickTime = 0;
    private long doubleTapTime = 300;

    /**
     * On activity create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout picks up the
        // user's chosen styling.
        setTheme(PhotoMix.getThemeFromPreferences(this));

        setContentView(R.layout.collage_selector);

        title = (TextView) findViewById(R.id.collage_loader_title);
        date = (TextView) findViewById(R.id.collage_loader_date);

        ia = new myImageAdapter(this);

        gallery = (Gallery) findViewById(R.id.collage_loader_gallery);
        // Items that are not selected are drawn at half opacity, so the centred collage stands
        // out.
        gallery.setUnselectedAlpha(0.5f);
        gallery.setAdapter(ia);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

                PhotoMix.Log(TAG, "Click on gallery");
                // Example: clicks at 1000 ms and 1200 ms differ by 200, within 300, so the
                // selection loads; clicks at 1000 and 1400 differ by 400, so 1400 becomes the new
                // first click. The load uses the gallery's selected position, not the clicked pos.
                if( (System.currentTimeMillis() - firstClickTime) <= doubleTapTime){
                    PhotoMix.Log(TAG, "Double click on gallery! - Loading...");
                    loadSelectedItem();
                }
                else{
                    firstClickTime = System.currentTimeMillis();
                }
            }

        });

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {

                // get selected filename, show it
                String s = collageList.get(pos);

                // The name is read as date text, then '-', then more text, then a title after the
                // last '_' up to the extension; e.g. .../saved/A-B_Title.jpg gives date text A and
                // title Title.
                int start = s.lastIndexOf('/') + 1 ;
                // The search starts at the file name, so a '-' in a directory name is skipped; a
                // name without one shows whole as the date.
                int end = s.indexOf('-', start);
                int start_title = s.lastIndexOf('_') +1 ;
                int end_title = s.lastIndexOf('.');
                if (end < 0) end = end_title;

                String dateString = s.substring(start, end);
                dateString = CollageUtils.dateToLocalDate(CollageGallerySelector.this, dateString);

                String titleString = s.substring(start_title, end_title);

                title.setText(titleString);
                date.setText(dateString);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // setupHeader must run before the scan, because the task's onPostExecute enables or
        // disables the custom action bar buttons it installs.
        setupHeader();
        refreshCollageList();

        // display the application icon as back
        // button, with a state-aware icon
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Dismisses the progress dialog if the activity is destroyed while the scan is still showing
     * it.
     */
    @Override
    public void onDestroy(){

        if (pd != null){
            pd.dismiss();
        }
        super.onDestroy();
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

    /**
     * Return the selected collage to the caller
     */
    private void loadSelectedItem() {

        int pos = gallery.getSelectedItemPosition();

        Intent intent = new Intent();
        // The .jpg path is turned into the path of the .collage metadata file saved beside it;
        // every occurrence of ".jpg" in the path is replaced.
        intent.putExtra(COLLAGE_LOAD_FILENAME, collageList.get(pos).replace(".jpg", ".collage"));
        CollageGallerySelector.this.setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Prepare header buttons
     */
    private void setupHeader(){

        // The inflater comes from the action bar's themed context, so the custom Load/Delete view
        // is styled like the action bar rather than the activity content.
        LayoutInflater mInflater = (LayoutInflater)getSupportActionBar().getThemedContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View action_bar = mInflater.inflate(R.layout.actionbar_custom_view_done_discard, null);

        TextView doneTv = ((TextView)action_bar.findViewById(R.id.actionbar_done_textview));
        // The Done slot of the shared layout is relabelled Load, and the Discard slot below is
        // relabelled Delete.
        doneTv.setText(getResources().getText(R.string.collage_loader_load_btn));


        action_bar.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                loadSelectedItem();
            }

        });


        TextView discardTv = ((TextView)action_bar.findViewById(R.id.actionbar_discard_textview));
        discardTv.setText(getResources().getText(R.string.collage_loader_load_delete));


        action_bar.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                askAndDeleteCurrentCollage();
            }

        });

        ActionBar actionBar = getSupportActionBar();
        // The mask limits the change to the DISPLAY_SHOW_CUSTOM bit, so other display options such
        // as home-as-up stay as they are.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(action_bar,
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

    }

    /**
     * Scan SD for collages and create the gallery list
     */
    private void refreshCollageList(){

        // Each call starts a new task; the gallery keeps its old contents until that task's
        // onPostExecute replaces them.
        final populateCollageListAsyncTask task  = new populateCollageListAsyncTask();

        task.execute();
    }


    /**
     * Deletion happens only after the user confirms; choosing no just closes the dialog.
     */
    protected void askAndDeleteCurrentCollage() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.collage_loader_ask_deletion_title))
                .setMessage(R.string.collage_loader_ask_deletion_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        deleteSelectedCollage();
                    }

                })
                .setNegativeButton(android.R.string.no, null).create().show();

    }


    /**
     * Both the image and its .collage metadata file are deleted, then the folder is rescanned so
     * the gallery and the buttons reflect the removal.
     */
    protected void deleteSelectedCollage() {

        int pos = gallery.getSelectedItemPosition();

        String filename = collageList.get(pos);
        String filename_meta = filename.replace(".jpg", ".collage");

        removeFile(filename);
        removeFile(filename_meta);

        refreshCollageList();
    }

    /**
     * A failed delete is only logged; the caller rescans either way, so a file that stays on disk
     * shows up in the list again.
     */
    private void removeFile(String filename){

        File file = new File(filename);
        if( file.delete() ){
            PhotoMix.Log(filename+" removed");
        }
        else{
            PhotoMix.Log(filename+" NOT removed!");
        }
    }

    /**
     * Enables or disables both the label and the clickable container of each custom button; it
     * relies on the custom view installed by setupHeader.
     */
    private void setButtons(boolean state){

        TextView doneTv = ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done_textview));
        doneTv.setEnabled(state);
        View v = getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done);
        v.setEnabled(state);

        TextView discardTv = ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard_textview));
        discardTv.setEnabled(state);
        v = getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard);
        v.setEnabled(state);
    }

    /**
     * Asynctask to list saved collages
     */
    class populateCollageListAsyncTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Set on the UI thread in onPreExecute and read by doInBackground; found is filled only by
         * the worker and handed over in onPostExecute.
         */
        File baseDir;
        ArrayList<String> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {


            // The dialog is indeterminate, and its message later shows each file name as it is
            // found.
            final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            final File dir = new File(root, "Collage");
            baseDir = new File(dir, "saved");
            pd = ProgressDialog.show(CollageGallerySelector.this, getString(R.string.collage_loader_loading_dialog_title), "", true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The worker thread fills its own list; onPostExecute hands it to the adapter's list on
            // the UI thread.
            String[] allFiles = baseDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".jpg");
                }
            });


            // File.list returns null when the folder is missing or cannot be read; the list then
            // stays empty and the buttons are disabled.
            if(allFiles != null){

                for(String f : allFiles){

                    File file = new File(baseDir, f);
                    String fn = file.getAbsolutePath();
                    this.publishProgress(f);
                    found.add(fn);
                }

                // Sorting then reversing gives descending lexicographic order of the full paths;
                // for example, names B, A, C are shown as C, B, A.
                Collections.sort(found);
                Collections.reverse(found);
            }

            return true;
        }

        /**
         * Runs on the UI thread with each published file name, which becomes the progress dialog's
         * message.
         */
        protected void onProgressUpdate(String... item) {

            final String message = item[0];

            pd.setMessage(message);
            ia.notifyDataSetChanged();
        }

        protected void onPostExecute(Boolean result) {

            collageList.clear();
            collageList.addAll(found);
            ia.notifyDataSetChanged();

            // With no collages, Load and Delete are disabled, so neither can index an empty list.
            setButtons(collageList.size() > 0);

            if ((pd != null) && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Builds one ImageView per position from the file in collageList; convertView is not reused,
     * so each getView decodes the file again.
     */
    class myImageAdapter extends BaseAdapter{

        Context mContext = null;
        int mGalleryItemBackground;

        public myImageAdapter(Context c) {
            mContext = c;
            // Reads galleryItemBackground from the current theme through the Gallery1 styleable,
            // with 0 when it is absent; the TypedArray is recycled right after use.
            TypedArray attr = obtainStyledAttributes(R.styleable.Gallery1);
            mGalleryItemBackground = attr.getResourceId(
                    R.styleable.Gallery1_android_galleryItemBackground, 0);
            attr.recycle();
        }

        @Override
        public int getCount() {
            return collageList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            ImageView i = new ImageView(mContext);

            String s = collageList.get(arg0);
            // inSampleSize 2 halves each dimension when decoding, and the layout params below
            // double the size back; an 800x600 image becomes a 400x300 bitmap stretched by FIT_XY
            // to an 800x600 item.
            options.inSampleSize = 2;
            Bitmap bm = BitmapFactory.decodeFile(s, options);

            if(bm != null){
                i.setImageBitmap(bm);
                Gallery.LayoutParams p = new Gallery.LayoutParams(bm.getWidth()*2, bm.getHeight()*2);
                i.setLayoutParams(p);
                i.setScaleType(ImageView.ScaleType.FIT_XY);
                i.setBackgroundResource(mGalleryItemBackground);
            }
            else{
                // image could not be decoded: return a hidden,
                // disabled placeholder view

                View empty = new View(mContext);
                empty.setVisibility(View.GONE);
                empty.setClickable(false);
                empty.setEnabled(false);

                return empty;
            }

            return i;
        }

    }

}
