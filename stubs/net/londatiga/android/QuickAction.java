// Stand-in for the quick action popup library: a popup below an anchor view that lists icon +
// title rows calling their items' listeners, or shows a view given to it.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call to show builds a fresh list of rows from the items added so far and passes it to
 * display, as showLikeQuickAction does with its view. display first dismisses a popup that is
 * already open, then shows the new content below the anchor. Tapping a row runs that item's
 * listener but leaves the popup open.
 */
public class QuickAction {
	private final View anchor;
	private final PopupWindow window;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private View contentView;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.rgb(40, 40, 40)));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setContentView(View view) {
		contentView = view;
	}

	/** Shows the items, one row each. */
	public void show() {
		Context context = anchor.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		int pad = dp(8);
		for (final ActionItem item : items) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad * 2, pad);
			row.setClickable(true);
			if (item.icon != null) {
				ImageView icon = new ImageView(context);
				icon.setImageDrawable(item.icon);
				row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
			}
			TextView title = new TextView(context);
			title.setText(item.title);
			title.setTextColor(Color.WHITE);
			title.setPadding(pad, 0, 0, 0);
			row.addView(title);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.listener != null) {
						item.listener.onClick(v);
					}
				}
			});
			list.addView(row);
		}
		display(list);
	}

	/** Shows the view given to setContentView. */
	public void showLikeQuickAction() {
		display(contentView);
	}

	public void dismiss() {
		window.dismiss();
	}

	private void display(View view) {
		if (window.isShowing()) {
			window.dismiss();
		}
		window.setContentView(view);
		window.showAsDropDown(anchor);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				anchor.getResources().getDisplayMetrics());
	}
}
