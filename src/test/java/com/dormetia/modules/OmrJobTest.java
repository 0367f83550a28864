/*
 * Drives the repair-order screen under Robolectric for two dealers. The CMH entry shows an MLS #
 * hint, while the OMR entry shows an R.O.# hint and will not continue until an R.O. number is
 * typed. Once a number is typed, the form's fields land in the session's repair item and the video
 * screen starts.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.RepairItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class OmrJobTest extends ModuleTestBase {

    @Test
    public void theRepairOrderIsRequiredAndOpensTheVideoSteps() throws Exception {
        // The same activity class serves both home actions, so the title and the number field's
        // hint are what show which mode the dealer got.
        ActivityController<OMRActivity> cmh = launch(openModule(home -> home.cmhAction(null), "Harborview Motors North"));
        assertEquals("CMH", ((TextView) cmh.get().findViewById(R.id.title)).getText().toString());
        assertEquals("MLS #", ((EditText) cmh.get().findViewById(R.id.roNumber)).getHint().toString());

        ActivityController<OMRActivity> omr = launch(openModule(home -> home.omrAction(null), "Harborview Motors"));
        OMRActivity screen = omr.get();
        assertEquals("OMR", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("R.O.#", ((EditText) screen.findViewById(R.id.roNumber)).getHint().toString());
        type(screen, R.id.firstName, "Ann");
        screen.shootVideoAction(null);
        assertEquals("Please, provide the R.O. number.", alertText());
        // The refused attempt leaves no repair item in the session, even though a first name was
        // already typed.
        assertNull(app.getSession().getRepairItem());

        type(screen, R.id.roNumber, "RO-5521");
        type(screen, R.id.lastName, "Lee");
        type(screen, R.id.company, "Bay Fleet");
        screen.shootVideoAction(null);
        assertEquals(VideoActivity.class.getName(), nextStarted().getComponent().getClassName());
        RepairItem item = app.getSession().getRepairItem();
        assertEquals("RO-5521", item.getRo());
        assertEquals("Ann", item.getFirstName());
        assertEquals("Lee", item.getLastName());
        assertEquals("Bay Fleet", item.getCompany());
        // The selected dealer is the one chosen when the module was opened, which has id 11 here.
        assertEquals(11, app.getSession().getSelectedDealer().getId());
    }
}
