/*
 * Animates a view's width by writing an interpolated value into its layout params and requesting
 * layout on each frame. Both constructors make the view visible and fix a 300 ms duration. One
 * takes the start width from the view's current width, which is 0 before the view is laid out. The
 * other applies the given start width at once.
 */
package com.jaltelix.animation;

import android.view.View;
import android.view.animation.Transformation;

public class WidthAnimation extends BSAnimation {
    private View mView;
    private int mStartWidth;
    private int mEndWidth;

    public WidthAnimation(View widget, int endWidth) {
        mView = widget;
        mEndWidth = endWidth;
        mStartWidth = widget.getWidth();
        mView.setVisibility(View.VISIBLE);
        setDuration(300);
    }

    public WidthAnimation(View widget, int startWidth, int endWidth) {
        mView = widget;
        mStartWidth = startWidth;
        mEndWidth = endWidth;
        mView.getLayoutParams().width = startWidth;
        mView.setVisibility(View.VISIBLE);
        setDuration(300);
    }



    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: from 100 to 300 at interpolatedTime 0.25 gives 100 + (int)(200 *
        // 0.25) = 150. The int cast truncates toward zero.
        int newWidth = mStartWidth + (int) ((mEndWidth - mStartWidth) * interpolatedTime);
        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
