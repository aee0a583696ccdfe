/*
 * Base Activity that, on first creation, stores a promo end date fifteen days ahead in default
 * shared preferences under LAST_PROMO_DAY. It routes Back through trackEvent and then
 * doFinishActivity, so subclasses can hook both.
 */
package com.landaren.collage_base_lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class CollageTrackedActivity extends AppCompatActivity {
	protected String mCrittercismId = null;
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setupPromoDay();
	}
	
	private void setupPromoDay() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
        // The key is written only once; later launches find it and keep the first date.
        String lastPromoDay = prefs.getString("LAST_PROMO_DAY", null);
    	//if null -- save a last day
        if (lastPromoDay == null) {
        	Calendar calendar = Calendar.getInstance();
        	Date now = new Date();
    		calendar.setTime(now);
    		// Calendar.add rolls over month and year. The result is formatted with
    		// CollageUtils.DATEFORMAT, so dateToLocalDate can parse it back.
    		calendar.add(Calendar.DATE, 15);
    		String dateValue = (String) DateFormat.format(CollageUtils.DATEFORMAT, calendar.getTime());
    		
    		//store in preferences
    		prefs.edit().putString("LAST_PROMO_DAY", dateValue).commit();
    		
    		PhotoMix.Log("New expiration date: " + dateValue);
        }
        else {
        	PhotoMix.Log("Already had expiration date: " + lastPromoDay);
        }
	}
	
	@Override
	public void onBackPressed() {
		PhotoMix.Log("onBackPressed");
		trackEvent("Statistics", "Exit app with back button", "back_button_exit", null);
		doFinishActivity();		
	}
	
	/**
	 * Overridable exit path; this version only calls finish.
	 */
	protected void doFinishActivity()
	{
		PhotoMix.Log("doFinishActivity");
		finish();
	}

	protected void SetupAnalytics(int ResourceId)
	{
		
	}

	public void trackException(String description, boolean fatal)
	{
		
	}
	
	public void trackEvent(String category, String action, String label, Long value)
	{
		
	}
}
