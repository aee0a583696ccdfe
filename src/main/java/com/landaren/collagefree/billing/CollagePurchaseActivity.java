/*
 * Purchase picker that lists items as radio buttons whose tags are product ids, with owned ids
 * supplied by the launching activity. Owned items are disabled, and the buy button is enabled
 * after a selection. Buying returns the chosen id as RESULT_OK under PURCHASE_SKU. A second button
 * opens the app's store page, and itemName turns product ids into readable names for messages.
 */
package com.landaren.collagefree.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.landaren.collagefree.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CollagePurchaseActivity extends Activity {

	public static final String PURCHASE_SKU = "purchaseSku";
	public static final String INTENT_OWNED_ITEMS = "ownedStrings";
	private Set<String> ownedItems = new HashSet<String>();
	private Button mBuyButton;
	private RadioGroup mRadioGroup;
	private Button mMarketButton;
	private String mSku;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchases_layout_2);
		// read the intent:

		if (getIntent() != null) {
			// Owned ids passed in by the launching activity under INTENT_OWNED_ITEMS.
			ArrayList<String> data = getIntent().getStringArrayListExtra(
					INTENT_OWNED_ITEMS);
			ownedItems.addAll(data);
		}

		setupWidgets();
	}

	private void setupWidgets() {

		// buy button
		mBuyButton = (Button) findViewById(R.id.buy_button);
		// disable it initially:
		mBuyButton.setEnabled(false);

		// The buy button stays disabled until a radio button is checked, so mSku is set whenever
		// this handler returns a result.
		mBuyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent res = new Intent();
				res.putExtra(PURCHASE_SKU, mSku);
				setResult(Activity.RESULT_OK, res);
				finish();
			}
		});

		// radio group
		mRadioGroup = (RadioGroup) findViewById(R.id.purchase_radio_group);
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// find the radiobutton by returned id
						mSku = (String) findViewById(checkedId)
								.getTag();
						mBuyButton.setEnabled(true);
						Log.d("JORDAN", "Enabling buy button");
					}
				});
		// check the radio items: disable items that has been bought
		for (int t = 0; t < mRadioGroup.getChildCount(); t++) {
			View v = mRadioGroup.getChildAt(t);
			String name = (String) v.getTag();

			if (ownedItems.contains(name)) {
				v.setEnabled(false);
			}
		}
		// init the market button  
		mMarketButton = (Button) findViewById(R.id.purchases_button_market);
		mMarketButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent market = new Intent(Intent.ACTION_VIEW);
				market.setData(Uri
						.parse("market://details?id=com.landaren.collage"));
				startActivity(market);
			}
		});
		// The store button is disabled when exactly four items are owned.
		if(ownedItems.size() == 4 ){
			mMarketButton.setEnabled(false);
		}
	}

	public static String itemName(String itemId) {
		
		Log.d("JORDAN", "ItemId: " + itemId);
		// Any id not listed below maps to "UNKNOWN".
		String ret = "UNKNOWN";
		if (itemId.equals("collage_001")) {
			ret = "Ads removal";
		} else if (itemId.equals("collage_002")) {
			ret = "Images number limit";
		} else if (itemId.equals("collage_003")) {
			ret = "Hi resolution image output";
		} else if (itemId.equals("collage_004")) {
			ret = "Text editor fonts";
		} else if (itemId.equals("collage_005")) {
			ret = "Allow images edition";
		}
		return ret;
	}

}
