/*
 * Fills the view with its bitmap: the measured size comes straight from the measure specs, and
 * after the next layout pass the bitmap is scaled to the view width, scaled up again if still too
 * short, then cropped around its center to the view size.
 */
package com.tordatia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
	
	public ScalableImageView(Context context) {
		super(context);
	}

	public ScalableImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public ScalableImageView(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
	}

	/**
	 * Set only from the first drawable, so each rescale starts from that bitmap and not from a
	 * scaled copy that setImageBitmap installed.
	 */
	private Bitmap background;
	private int displayHeight;
	private int displayWidth;
	
	/**
	 * Turns false if measuring threw, such as when the drawable is not a BitmapDrawable; nothing
	 * sets it back to true.
	 */
	public boolean isMeasured = true;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			Drawable d = this.getDrawable();
		
			if (d == null) {
				setMeasuredDimension(0, 0);
				return;
			}
		
			// Sizes are taken whatever the spec mode, so an AT_MOST or UNSPECIFIED size is used as
			// exact.
			displayWidth = MeasureSpec.getSize(widthMeasureSpec);
			displayHeight = MeasureSpec.getSize(heightMeasureSpec);

			resize();
				
			setMeasuredDimension(displayWidth, displayHeight);
		} catch (Exception e) {
			isMeasured = false;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void resize() {
		if (background == null)
			background = ((BitmapDrawable)this.getDrawable()).getBitmap();
		
		ViewTreeObserver viewTree = getViewTreeObserver();
        viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Each measure adds one listener, which rescales once; a view with no width or
					// height has nothing to show.
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (displayWidth == 0 || displayHeight == 0)
						return;
					Bitmap newSizedBitmap = background.copy(background.getConfig(), true);
					Matrix m = new Matrix();

					// Scaling bitmap's width
					float wScale = (float) displayWidth / newSizedBitmap.getWidth();
					m.postScale(wScale, wScale);
					newSizedBitmap = Bitmap.createBitmap(newSizedBitmap, 0, 0, 
							newSizedBitmap.getWidth(), newSizedBitmap.getHeight(), m, false);

					// Height is still shorter than destination height, scale up
					float hScale = (float) displayHeight / newSizedBitmap.getHeight();
					// With a 200x300 bitmap in a 400x800 view, wScale 2 gives 400x600, then hScale
					// about 1.33 gives about 533x800; a 200x500 bitmap becomes 400x1000 and hScale
					// 0.8 skips this.
					if (hScale > 1) {
						m = new Matrix();
						m.postScale(hScale, hScale);
						newSizedBitmap = Bitmap.createBitmap(newSizedBitmap, 0, 0, 
								newSizedBitmap.getWidth(), newSizedBitmap.getHeight(), m, false);
					}

					// Crop bitmap to dest's height, center bitmap
					m = new Matrix();
					RectF drawableRect = new RectF(0, 0, newSizedBitmap.getWidth(), newSizedBitmap.getHeight());
					RectF viewRect = new RectF(0, 0, displayWidth, displayHeight);
					m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
					// Offsets center the crop: about 533x800 starts at x 66, and 400x1000 starts
					// at y 100.
					newSizedBitmap = Bitmap.createBitmap(newSizedBitmap, (newSizedBitmap.getWidth() - displayWidth)/2, 
							(newSizedBitmap.getHeight() - displayHeight)/2, displayWidth, displayHeight, m, false);
					
					setImageBitmap(newSizedBitmap);
					invalidate();
					setAlpha(50);
				}
        });
	}
	
}
