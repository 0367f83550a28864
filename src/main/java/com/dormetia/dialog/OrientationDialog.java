/*
 * Shows the orientation layout as a dialog, passing 0 for the string argument and turning
 * canCancel off.
 */
package com.dormetia.dialog;

import android.content.Context;

import com.dormetia.App;
import com.dormetia.R;

public class OrientationDialog extends CustomDialog {
    public OrientationDialog(App app, Context context) {
        super(app, context, 0, app.getLayoutInflater().inflate(R.layout.dialog_orientation, null));
        this.canCancel = false;
    }
}
