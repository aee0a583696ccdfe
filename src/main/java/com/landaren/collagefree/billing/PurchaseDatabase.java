package com.landaren.collagefree.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landaren.collagefree.billing.Consts.PurchaseState;

/**
 * Local record of the store's orders: a history of every state change, and the products
 * owned now (column "_id" is the product id, "quantity" how many are owned).
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String HISTORY_TABLE = "history";
	private static final String HISTORY_ORDER_ID = "order_id";
	private static final String HISTORY_STATE = "state";
	private static final String HISTORY_PRODUCT_ID = "product_id";
	private static final String HISTORY_PURCHASE_TIME = "purchase_time";
	private static final String HISTORY_DEVELOPER_PAYLOAD = "developer_payload";

	private static final String PURCHASED_TABLE = "purchased";
	private static final String PURCHASED_PRODUCT_ID = "_id";
	private static final String PURCHASED_QUANTITY = "quantity";

	private final DatabaseHelper mHelper;

	public PurchaseDatabase(Context context) {
		mHelper = new DatabaseHelper(context.getApplicationContext());
	}

	public void close() {
		mHelper.close();
	}

	/** Owned products: columns "_id" (product id) and "quantity". The caller closes it. */
	public Cursor queryAllPurchasedItems() {
		return mHelper.getReadableDatabase().query(PURCHASED_TABLE,
				new String[] { PURCHASED_PRODUCT_ID, PURCHASED_QUANTITY },
				PURCHASED_QUANTITY + " > ?", new String[] { "0" }, null, null,
				null);
	}

	/**
	 * Adds the state change to the history and sets what is owned of the product: a purchase
	 * owns it, a cancel or refund removes it.
	 * 
	 * @return how many of the product are owned now
	 */
	public synchronized int updatePurchase(String orderId, String productId,
			PurchaseState purchaseState, long purchaseTime,
			String developerPayload) {
		int quantity = purchaseState == PurchaseState.PURCHASED ? 1 : 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues history = new ContentValues();
			history.put(HISTORY_ORDER_ID, orderId);
			history.put(HISTORY_STATE, purchaseState.ordinal());
			history.put(HISTORY_PRODUCT_ID, productId);
			history.put(HISTORY_PURCHASE_TIME, purchaseTime);
			history.put(HISTORY_DEVELOPER_PAYLOAD, developerPayload);
			db.insertOrThrow(HISTORY_TABLE, null, history);

			if (quantity > 0) {
				ContentValues owned = new ContentValues();
				owned.put(PURCHASED_PRODUCT_ID, productId);
				owned.put(PURCHASED_QUANTITY, quantity);
				db.insertWithOnConflict(PURCHASED_TABLE, null, owned,
						SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				db.delete(PURCHASED_TABLE, PURCHASED_PRODUCT_ID + " = ?",
						new String[] { productId });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return quantity;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + HISTORY_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ HISTORY_ORDER_ID + " TEXT, "
					+ HISTORY_STATE + " INTEGER, "
					+ HISTORY_PRODUCT_ID + " TEXT NOT NULL, "
					+ HISTORY_PURCHASE_TIME + " INTEGER, "
					+ HISTORY_DEVELOPER_PAYLOAD + " TEXT)");
			db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " ("
					+ PURCHASED_PRODUCT_ID + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_TABLE);
			onCreate(db);
		}
	}
}
