// Stand-in for the mColorPicker library's dialog: an AlertDialog with red, green, blue and
// (on request) alpha sliders, starting at a given colour.
package afzkl.development.mColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Places a colour swatch above four labelled sliders ranging 0 to 255, each starting at a channel
 * of the initial colour. Moving any slider repaints the swatch from getColor, and the alpha row
 * starts hidden. The dialog gets no buttons and reports no choice, so callers must read getColor.
 */
public class ColorPickerDialog extends AlertDialog {
	private final SeekBar[] sliders = new SeekBar[4];
	private final LinearLayout[] rows = new LinearLayout[4];
	private final View swatch;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		swatch = new View(context);
		layout.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));
		String[] names = { "R", "G", "B", "A" };
		int[] values = { Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor),
				Color.alpha(initialColor) };
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				swatch.setBackgroundColor(getColor());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < 4; i++) {
			rows[i] = new LinearLayout(context);
			rows[i].setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(context);
			label.setText(names[i]);
			label.setMinWidth(pad * 2);
			rows[i].addView(label);
			sliders[i] = new SeekBar(context);
			sliders[i].setMax(255);
			sliders[i].setProgress(values[i]);
			rows[i].addView(sliders[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			layout.addView(rows[i]);
		}
		rows[3].setVisibility(View.GONE);
		for (SeekBar slider : sliders) {
			slider.setOnSeekBarChangeListener(update);
		}
		swatch.setBackgroundColor(getColor());
		setView(layout);
	}

	public void setAlphaSliderVisible(boolean visible) {
		rows[3].setVisibility(visible ? View.VISIBLE : View.GONE);
		swatch.setBackgroundColor(getColor());
	}

	/** The picked colour; opaque while the alpha slider is hidden. */
	public int getColor() {
		int alpha = rows[3].getVisibility() == View.VISIBLE ? sliders[3].getProgress() : 255;
		return Color.argb(alpha, sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
	}
}
