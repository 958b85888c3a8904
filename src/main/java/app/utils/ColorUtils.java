/*
 * Formats and parses color ints, treats 0 as no color and maps it to or from the theme's primary
 * or secondary resource color, and builds a color picker from the preset color string array.
 */
package app.utils;

import android.content.Context;
import android.graphics.Color;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;

import res.ArrayRes;
import res.ColorRes;
import res.StringRes;

public final class ColorUtils {
	public static String toHex(int color) {
		// Pads to at least six hex digits but keeps any set alpha bits, so 0xFF00FF00 gives
		// "FF00FF00" and 0xFF gives "0000FF".
		return String.format("%06X", color);
	}

	public static String toHexWithHash(int color) {
		return String.format("#%06X", color);
	}

	public static int parseColor(String s) {
		return Color.parseColor(s);
	}

	public static int colorOrPrimary(int color, Context context) {
		if (color == 0) {
			return context.getResources().getColor(ColorRes.primary);
		}

		return color;
	}

	public static int colorOrSecondary(int color, Context context) {
		if (color == 0) {
			return context.getResources().getColor(ColorRes.secondary);
		}

		return color;
	}

	/**
	 * Reverses colorOrSecondary: a color equal to the secondary resource color is stored back as
	 * 0.
	 */
	public static int zeroIfSecondary(int color, Context context) {
		if (color == context.getResources().getColor(ColorRes.secondary)) {
			return 0;
		}

		return color;
	}

	public static int[] getPresetColors(Context context) {
		String[] array = context.getResources().getStringArray(ArrayRes.preset_colors);
		// Stays null when the resource array is empty, and that null is passed on to the picker.
		int[] presetColors = null;

		if (array != null && array.length > 0) {
			presetColors = new int[array.length];

			for (int i = 0; i < array.length; ++i) {
				presetColors[i] = parseColor(array[i]);
			}
		}

		return presetColors;
	}

	public static ColorPickerDialog createColorPicker(Context context, int color, ColorPickerSwatch.OnColorSelectedListener listener) {
		int[] presetColors = getPresetColors(context);
		ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(StringRes.color_picker_title, presetColors, 0, 4, 2);
		colorPicker.setSelectedColor(color);
		colorPicker.setOnColorSelectedListener(listener);
		return colorPicker;
	}
}
