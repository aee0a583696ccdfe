// Stand-in for the colour picker view library's dialog: the same sliders dialog as the
// mColorPicker stand-in, under this library's package.
package afzkl.development.colorpickerview.dialog;

import android.content.Context;

public class ColorPickerDialog extends afzkl.development.mColorPicker.ColorPickerDialog {

	public ColorPickerDialog(Context context, int initialColor) {
		super(context, initialColor);
	}
}
