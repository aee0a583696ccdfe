package com.landaren.collagefree.billing;

/**
 * Codes shared by the billing classes; the store answers with the ordinal of each value.
 */
public class Consts {

	/** The store's answer to a request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** Maps a store code to its value; unknown codes become RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The state of an order as reported by the store. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	private Consts() {
	}
}
