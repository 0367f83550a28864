/*
 * Collects the repair order details for the OMR and CMH flows and then hands off to video capture.
 * onCreate sets the title and the number hint from the app chosen in the session. shootVideoAction
 * stores a RepairItem on the session before it opens VideoActivity, and goToNextScreen goes
 * straight to video only when such an item already exists.
 */
package com.dormetia.activities.apps.omr;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.RepairItem;
import com.dormetia.logic.Session;
import com.dormetia.ui.FBTextView;

public class OMRActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_omr);

        FBTextView title = (FBTextView)findViewById(R.id.title);
        // Any app other than OMR is treated as CMH, both here and for the hint below.
        title.setText(session.getSelectedApp() == Session.App.OMR ? "OMR" : "CMH");

        EditText roNumber = (EditText)findViewById(R.id.roNumber);

        roNumber.setHint(session.getSelectedApp() == Session.App.OMR ? "R.O.#" : "MLS #");
    }

    @Override
    protected void goToNextScreen() {
        //Only continue to the video when a repair item is set
        if (session.getRepairItem() != null) {
            app.showActivity(this, VideoActivity.class);
        }
        else {
            // With no repair item to resume, the continue-work flag is cleared instead.
            session.setContinueWorkInProgress(false);
        }
    }

    public void shootVideoAction(View view) {
        String roNumber = getEditTextValue(R.id.roNumber);

        // Only the number is required; empty name and company fields still produce a RepairItem.
        if (roNumber.length() == 0) {
            showAlert("Please, provide the R.O. number.");
            return;
        }

        String firstName = getEditTextValue(R.id.firstName);
        String lastName = getEditTextValue(R.id.lastName);
        String company = getEditTextValue(R.id.company);

        RepairItem item = new RepairItem(roNumber, firstName, lastName, company);

        session.setRepairItem(item);

        app.showActivity(this, VideoActivity.class);
    }
}
