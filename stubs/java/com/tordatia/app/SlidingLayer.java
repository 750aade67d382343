/*
 * Stand-in for the sliding layer library's SlidingLayer: a layer stuck to the bottom that draws a
 * shadow along its free edge; it starts open, and a tap slides it down until only the offset
 * shows, the next tap opening it again.
 */
package com.tordatia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    private int stickTo;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private int offsetWidth;
    private boolean opened = true;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stored only: this stub always slides down, whereas the library's layer slides toward the
     * side given.
     */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setOffsetWidth(int offsetWidth) {
        this.offsetWidth = offsetWidth;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowDrawable != null) {
            shadowDrawable.setBounds(0, 0, getWidth(), shadowWidth);
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps toggle here; the library's layer also follows drags.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            opened = !opened;
            animate().translationY(opened ? 0 : getHeight() - offsetWidth);
        }
        return true;
    }
}
