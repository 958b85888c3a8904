/*
 * An ImageView that fills a coloured circle behind its image; setImage picks the colour and loads
 * either a resource id or a bitmap from the URI.
 */
package org.elbetra.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.utils.ColorUtils;
import app.utils.ImageUtils;

/**
 * Shows an image URI (android.resource:// or content://) on a circle of the given colour.
 */
public class CircularImageView extends ImageView
{
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircularImageView(Context context)
	{
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImage(String imageUri, int color)
	{
		Context context = getContext();
		circlePaint.setColor(ColorUtils.colorOrSecondary(color, context));

		Uri uri = imageUri == null ? null : Uri.parse(imageUri);
		// An Integer result is set as a resource id; otherwise the bitmap is loaded from the URI,
		// which may be null.
		Object image = ImageUtils.resolveResourceId(uri, context);
		if(image instanceof Integer)
		{
			setImageResource((Integer) image);
		}
		else
		{
			setImageBitmap(ImageUtils.loadBitmap(context, uri));
		}

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The radius is half the shorter side, so a 100x60 view gets radius 30 centred at (50,30);
		// the circle is drawn before super.onDraw so the image lies on top.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
		super.onDraw(canvas);
	}
}
