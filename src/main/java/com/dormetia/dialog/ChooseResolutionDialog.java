/*
 * Offers three resolution buttons. Each reports its value to the caller's listener as the string
 * "360", "720" or "1080" and then dismisses the dialog.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.view.View;

import com.dormetia.App;
import com.dormetia.R;

public class ChooseResolutionDialog extends CustomDialog {

    public interface ChooseResolutionDialogListener {
        void onSelected(String resolution);
    }

    public ChooseResolutionDialog(Activity context, final ChooseResolutionDialogListener listener) {
        super(App.getInstance(), context, 0, App.getInstance().getLayoutInflater().inflate(R.layout.dialog_select_resolution, null));

        customView.findViewById(R.id.button_360).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so it runs while the dialog is still
                // showing; the other two buttons follow the same order.
                listener.onSelected("360");
                dismiss();
            }
        });

        customView.findViewById(R.id.button_720).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelected("720");
                dismiss();
            }
        });

        customView.findViewById(R.id.button_1080).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelected("1080");
                dismiss();
            }
        });
    }
}
