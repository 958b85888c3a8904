// Stands in for com.android.colorpicker.ColorPickerDialog (the platform colour picker dialog, not
// served by any registry): a titled grid of swatches over the given colours; a tap reports the
// colour to the listener and closes the dialog. Swatches have one size whatever `size` asks.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.GridLayout;

import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
	private ColorPickerSwatch.OnColorSelectedListener listener;

	public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt("title_id", titleResId);
		args.putIntArray("colors", colors);
		args.putInt("selected_color", selectedColor);
		args.putInt("columns", columns);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Only the arguments bundle changes here, so a grid already on screen keeps its old ring until
	 * the dialog is created again, whereas the library's dialog redraws its palette with the new
	 * selection.
	 */
	public void setSelectedColor(int color) {
		getArguments().putInt("selected_color", color);
	}

	public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onColorSelected(int color) {
		if (listener != null) {
			listener.onColorSelected(color);
		}
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int[] colors = args.getIntArray("colors");
		float density = getResources().getDisplayMetrics().density;
		int swatchSize = (int) (48 * density);
		int margin = (int) (4 * density);

		GridLayout grid = new GridLayout(getActivity());
		grid.setColumnCount(args.getInt("columns"));
		grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);

		for (int color : colors != null ? colors : new int[0]) {
			ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color,
					color == args.getInt("selected_color"), this);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = swatchSize;
			params.height = swatchSize;
			params.setMargins(margin, margin, margin, margin);
			grid.addView(swatch, params);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt("title_id"))
				.setView(grid)
				.create();
	}
}
