/*
 * Lets the user pick a stamp image from category folders under Collage/Stamps on external storage
 * and returns its high-resolution path. Categories come from the stamps_array resource and drive a
 * list-navigation action bar. Choosing one sets currentDir and starts a background thread (run)
 * that lists that category's .png thumbnails into stampList and publishes them as the mThumbIds
 * array. The Handler then refreshes the grid and closes the progress dialog on the UI thread. A
 * grid tap returns the thumbnail path with thumbs replaced by hd, and a missing folder ends the
 * activity with RESULT_CANCELED.
 */
package com.landaren.collage_base_lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <h1>Stamp Chooser UI</h1>
 */
public class CollageStampChooser extends AppCompatActivity implements Runnable, ActionBar.OnNavigationListener {

    /**
     * Paths collected by the worker thread; mThumbIds is a fresh array copy of it that the adapter
     * reads, replaced after each added file.
     */
    private ArrayList<String> stampList = new ArrayList<String>();
    private String[] mThumbIds = null;
    private ImageAdapter ia;
    private String[] available_stamps = null;
    private String currentDir = null;
    private ProgressDialog pd = null;
    /**
     * Created along with the activity, so its messages are handled on the UI thread; the worker
     * thread only sends the message codes below.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
            case HANDLER_UPDATE_LIST:
                ia.notifyDataSetChanged();
                break;
            // pd is set by updateStamps before the worker starts, so it is not null when these
            // messages arrive.
            case HANDLER_DONE:
                if(pd.isShowing()){
                    pd.dismiss();
                }
                break;

            case HANDLER_STAMPS_LOADING_FAILED:
                if(pd.isShowing()){
                    pd.dismiss();
                }
                Toast.makeText(CollageStampChooser.this, R.string.stamps_loading_error, Toast.LENGTH_LONG).show();
                CollageStampChooser.this.setResult(RESULT_CANCELED);
                finish();
                break;
            }

        }

    };
    private static final int HANDLER_UPDATE_LIST = 0;
    private static final int HANDLER_DONE = 1;
    private static final int HANDLER_STAMPS_LOADING_FAILED = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(PhotoMix.getThemeFromPreferences(this));
        setContentView(R.layout.stampchooser);

        available_stamps = getResources().getStringArray(R.array.stamps_array);
        // The first category is the initial folder name, lower-cased with an English locale so the
        // result does not depend on the device language.
        currentDir = available_stamps[0].toLowerCase(Locale.ENGLISH);

        ia = new ImageAdapter(this);

        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.stamps_array, android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(ia);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Thumbnails sit in a thumbs folder and full images in a parallel hd folder; every
                // occurrence of "thumbs" in the path is replaced, so .../Stamps/cat/thumbs/a.png
                // becomes .../Stamps/cat/hd/a.png.
                String path = mThumbIds[position].replace("thumbs", "hd");

                Intent intent = new Intent();
                intent.putExtra("STAMP", path);

                CollageStampChooser.this.setResult(RESULT_OK, intent);
                finish();
            }
        });

        // display the application icon as back
        // button, with a state-aware icon
        getSupportActionBar()
        .setDisplayHomeAsUpEnabled(true);

        // List navigation shows the categories in the action bar, and each selection is delivered
        // to onNavigationItemSelected.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(categoryAdapter, this);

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

    private void updateStamps(){
        // The dialog is indeterminate and cannot be cancelled, so the user waits until the thread
        // sends HANDLER_DONE or the failure message.
        pd = ProgressDialog.show(this, getString(R.string.stamp_chooser_dialog_title),
                getString(R.string.stamp_chooser_dialog_msg), true, false);

        new Thread(this).start();
    }

    @Override
    public void run() {

        final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The scanned folder is <root>/Collage/Stamps/<currentDir>/thumbs/, and only .png files
        // are listed.
        final String thumbs_dir = String.format("/Collage/Stamps/%s/thumbs/", currentDir);

        File dir = new File(root, thumbs_dir);
        File[] thumblist = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".png");
            }
        });

        // listFiles returns null when the folder is missing or unreadable; the handler then shows
        // an error and closes the chooser with RESULT_CANCELED.
        if(thumblist == null){
            handler.sendEmptyMessage(HANDLER_STAMPS_LOADING_FAILED );
            return;
        }

        this.stampList.clear();
        // An empty category shows an empty grid, not the previous category's stamps.
        mThumbIds = new String[0];
        handler.sendEmptyMessage(HANDLER_UPDATE_LIST);

        for (File f : thumblist) {
            try {
                // Directory entries are skipped; a failure to get the canonical path is only
                // logged and that file is left out.
                if(!f.isDirectory()){
                    this.stampList.add(f.getCanonicalPath());
                    // A new array is published after each file so the grid can grow while loading;
                    // after the third file, for example, mThumbIds holds three paths.
                    mThumbIds = this.stampList.toArray(new String[this.stampList.size()]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            handler.sendEmptyMessage(HANDLER_UPDATE_LIST);
        }

        handler.sendEmptyMessage(HANDLER_DONE);

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        String newCat = available_stamps[itemPosition];
        // Category labels become folder names by lower-casing and turning spaces into underscores;
        // for example, Party Hats becomes party_hats.
        currentDir = newCat.toLowerCase(Locale.ENGLISH).replace(' ', '_');

        this.updateStamps();

        return false;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog if the activity ends while loading is still in progress.
        if(pd != null){
            pd.dismiss();
        }

        super.onDestroy();
    }

    public class ImageAdapter extends BaseAdapter {

        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {

            if(mThumbIds != null){
                return mThumbIds.length;
            }
            else
                return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled view keeps its size, crop and padding, and only its image and state are
            // set below; a new view is 96x96 pixels with 8 pixels of padding on each side.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(96, 96));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }


            try{
                // The drawable is decoded from disk on every getView call; if memory runs out, the
                // cell is hidden and disabled instead.
                Drawable d = Drawable.createFromPath(mThumbIds[position]);
                imageView.setImageDrawable(d);
                imageView.setVisibility(View.VISIBLE);
                imageView.setEnabled(true);
            }
            catch(OutOfMemoryError e){

                imageView.setVisibility(View.GONE);
                imageView.setEnabled(false);
                imageView.setClickable(false);

            }

            return imageView;
        }


    }


}
