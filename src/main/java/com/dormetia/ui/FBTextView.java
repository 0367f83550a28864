/*
 * Extends TextView so a layout can choose a font from the app's assets through an unprefixed
 * custom_font attribute, which each constructor reads through init.
 */
package com.dormetia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class FBTextView extends TextView {
    private static final String TAG = "FBTextView";

    public FBTextView(Context context) {
        super(context);
        init(context, null);
    }

    public FBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FBTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            String customFont = attrs.getAttributeValue(null, "custom_font");
            if (customFont != null) {
                Log.d(TAG, "custom_font: " + customFont);
                // The value is a file name under the assets fonts folder, for example
                // custom_font="x.ttf" loads fonts/x.ttf; a view built in code has null attrs and
                // keeps its default typeface.
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont));
            }
        }
    }
}
