/*
 * Draws one line of text on a bitmap of the given size over a background fill, then passes it to
 * Texture with recycling on. Text wider than the bitmap is clipped.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

/**
 * A texture of a text, drawn on a background colour.
 */
public class TextTexture extends Texture {

	public TextTexture(String key, String text, Point dimensions, Paint.Align align, Typeface typeface,
					   float textSize, int textColor, int backgroundColor) {
		super(render(text, dimensions, align, typeface, textSize, textColor, backgroundColor), true);
	}

	private static Bitmap render(String text, Point dimensions, Paint.Align align, Typeface typeface,
								 float textSize, int textColor, int backgroundColor) {
		Bitmap bitmap = Bitmap.createBitmap(dimensions.x, dimensions.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(align);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		// With width 256, CENTER anchors at 128, RIGHT at 256 and LEFT at 0.
		float x = align == Paint.Align.CENTER ? dimensions.x / 2f : align == Paint.Align.RIGHT ? dimensions.x : 0;
		// Ascent is negative, so height 64, ascent -30 and descent 8 put the baseline at (64 + 30
		// - 8) / 2 = 43, centring the glyphs.
		float y = (dimensions.y - paint.ascent() - paint.descent()) / 2f;
		canvas.drawText(text, x, y, paint);
		return bitmap;
	}
}
