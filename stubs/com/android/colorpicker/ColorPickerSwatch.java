// Stands in for com.android.colorpicker.ColorPickerSwatch (the platform colour picker's swatch,
// not served by any registry): one round colour swatch, ringed when selected.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private final int color;
	private final OnColorSelectedListener listener;

	public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
		super(context);
		this.color = color;
		this.listener = listener;
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(color);
		// The library's swatch marks the selected colour with a check mark image, not this white
		// ring.
		if (checked) {
			circle.setStroke((int) (4 * context.getResources().getDisplayMetrics().density), Color.WHITE);
		}
		setBackground(circle);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onColorSelected(color);
		}
	}
}
