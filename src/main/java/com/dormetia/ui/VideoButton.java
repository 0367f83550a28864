/*
 * A frame layout used as a button with active and completed states, shown by swapping its
 * background drawable and recoloring a label and an icon found among its children. The label and
 * icon are found during layout, so setText and the recoloring do nothing before the first layout
 * pass; isInited tells whether both were found. setActive and setCompleted each change one flag,
 * pick a background from both flags, then recolor.
 */
package com.dormetia.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.R;
import com.jaltelix.util.Crashlytics;

public class VideoButton extends FrameLayout {

    private TextView label;
    private ImageView icon;

    private boolean active = false;
    private boolean completed = false;

    public VideoButton(Context context) {
        super(context);
    }

    public VideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass, so the child search repeats each time and picks up children
        // added later.
        init(this);
    }

    /**
     * Depth-first walk through nested groups. When several ImageViews or TextViews exist, the last
     * one visited replaces any found earlier.
     */
    private void init(ViewGroup container) {
        for (int i=0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof ImageView) {
                this.icon = (ImageView) view;
            } else if (view instanceof TextView) {
                this.label = (TextView) view;
            } else if (view instanceof ViewGroup) {
                init((ViewGroup) view);
            }
        }
    }

    public boolean isInited() {
        return label != null && icon != null;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setText(String text) {
        if (label != null) {
            label.setText(text);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // If the button is active and already completed, the background is left as setCompleted
        // last set it.
        if (active && !completed) {
            setBg(R.drawable.bg_panel_button_active);
        } else if (!active) {
            setBg(R.drawable.bg_panel_button_disabled);
        }
        setTitleAndIconColors();
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        // While the button is inactive, completion leaves the disabled background in place. The
        // completed background shows only once both flags are true.
        if (active && completed) {
            setBg(R.drawable.bg_panel_button_completed);
        } else if (active && !completed) {
            setBg(R.drawable.bg_panel_button_active);
        }
        setTitleAndIconColors();
    }

    /**
     * Three looks: active and not completed uses the active color at full opacity; inactive dims
     * the icon to 0.2 alpha but keeps the active tint; active and completed uses the completed
     * color on both views.
     */
    private void setTitleAndIconColors() {
        if (label != null && icon != null) {
            if (active && !completed) {
                label.setTextColor(getResources().getColor(R.color.videoButtonActive));
                icon.setAlpha(1f);
                icon.setColorFilter(getResources().getColor(R.color.videoButtonActive));
            } else if (!active) {
                label.setTextColor(getResources().getColor(R.color.videoButtonInactive));
                icon.setAlpha(0.2f);
                icon.setColorFilter(getResources().getColor(R.color.videoButtonActive));
            } else {
                label.setTextColor(getResources().getColor(R.color.videoButtonCompleted));
                icon.setAlpha(1f);
                icon.setColorFilter(getResources().getColor(R.color.videoButtonCompleted));
            }
        }
    }

    private void setBg(int drawable) {
        try {
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            // If the first call throws, setBackground is tried and then setBackgroundDrawable. A
            // third failure is only logged at INFO level, and the previous background stays.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackgroundDrawable(getResources().getDrawable(drawable));
            } else {
                this.setBackground(getResources().getDrawable(drawable));
            }
        } catch (Exception ex) {
            try {
                this.setBackground(getResources().getDrawable(drawable));
            } catch (Exception ex2) {
                try {
                    this.setBackgroundDrawable(getResources().getDrawable(drawable));
                } catch (Exception ex3) {
                    Crashlytics.log(Log.INFO, VideoButton.class.getSimpleName(), ex3.toString());
                }
            }
        }
    }
}
