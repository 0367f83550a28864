/*
 * Builds its whole view in code inside the LinearLayout handed to CustomDialog. The title resource
 * is 0, so the alert has no title of its own and the bold TextView serves as the heading. The list
 * rows are the credentials' IDs in list order, which keeps tap positions aligned with the
 * credentials.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.support.ZipwhipCredential;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's Zipwhip IDs; a tap reports the chosen credential and closes the dialog.
 */
public class SelectZipwhipIdDialog extends CustomDialog {

    public interface SelectZipwhipIdDialogListener {
        /**
         * Called once per tap with the credential whose ID was tapped.
         */
        void onSelect(ZipwhipCredential credential);
    }

    public SelectZipwhipIdDialog(Activity context, final List<ZipwhipCredential> credentials, final SelectZipwhipIdDialogListener listener) {
        super(App.getInstance(), context, 0, new LinearLayout(context));

        // Converts 16 dp to pixels with the screen density, e.g. 16 × 2.0 = 32 px; the cast drops
        // any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        // customView is the LinearLayout passed to super above, so the cast holds.
        LinearLayout layout = (LinearLayout) customView;
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView textTitle = new TextView(context);
        textTitle.setText("SELECT ZIPWHIP ID");
        textTitle.setTypeface(Typeface.DEFAULT_BOLD);
        textTitle.setPadding(padding, padding, padding, padding);
        layout.addView(textTitle);

        List<String> ids = new ArrayList<>();
        for (ZipwhipCredential credential : credentials) {
            ids.add(credential.getZipwhipId());
        }

        ListView listView = new ListView(context);
        // simple_list_item_1 shows each ID as a single line of text.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ids));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the credentials list the names were built from.
                listener.onSelect(credentials.get(position));
                // dismiss comes after the callback, so the dialog is still showing while onSelect
                // runs.
                dismiss();
            }
        });
        layout.addView(listView);
    }
}
