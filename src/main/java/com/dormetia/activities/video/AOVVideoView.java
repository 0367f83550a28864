/*
 * A video view that passes each touch event to a listener set through setTouchListener, then lets
 * the normal VideoView handling run.
 */
package com.dormetia.activities.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

public class AOVVideoView extends VideoView {

    private View.OnTouchListener onTouchListener;

    public AOVVideoView(Context context) {
        super(context);
    }

    public AOVVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AOVVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AOVVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Needs to be called before the first touch, because onTouchEvent calls the stored listener
     * without a check.
     */
    public void setTouchListener(View.OnTouchListener listener) {
        this.onTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener's return value is ignored, so it cannot consume the event.
        onTouchListener.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
