// Stand-in for the quick action popup library: one entry (icon, title, click listener) of a QuickAction.
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	CharSequence title;
	Drawable icon;
	View.OnClickListener listener;

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
