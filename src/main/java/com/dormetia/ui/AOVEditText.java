/*
 * Extends EditText with a mandatory flag read from an unprefixed "mandatory" XML attribute. Every
 * constructor calls init, which sets the flag and, when it ends false, puts a start-side compound
 * drawable on the field; isMandatory reports the result.
 */
package com.dormetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.dormetia.R;

public class AOVEditText extends EditText {
    private static final String TAG = AOVEditText.class.getSimpleName();

    private boolean mandatory = false;

    public AOVEditText(Context context) {
        super(context);
        init(context, null);
    }

    public AOVEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AOVEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // A null namespace means only an unprefixed attribute is read, and a missing one
            // yields the default false, so mandatory="true" keeps the flag true while "false" or
            // no attribute clears it and adds the drawable.
            Boolean mandatory = attrs.getAttributeBooleanValue(null, "mandatory", false);
            if (mandatory != null) {
                this.mandatory = true;
                if (!mandatory) {
                    this.mandatory = false;
                    Log.d(TAG, "mandatory: " + mandatory);
                    setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.mandatory_not_sign,0, 0, 0);
                }
            }
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
