// Stand-in for the crash report library's handler: setting up does nothing; crashes stay with the
// default handler.
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {
	private BugSenseHandler() {
	}

	public static void setup(Context context, String apiKey) {
	}
}
