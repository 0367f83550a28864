/*
 * Lists every silhouette the 360 flow needs, grouped under seven section headers, and drives the
 * camera to fill them. onCreate builds the rows, restores photos stored for the selected dealer
 * and, if any are missing, opens the camera for the first gap after a short delay. Tapping a row
 * retakes that silhouette's photo, and onResume refreshes the rows. nextAction moves on only when
 * every section is complete.
 */
package com.dormetia.activities.apps.v360;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.v360.adapter.Adapter;
import com.dormetia.activities.apps.v360.item.HeaderItem;
import com.dormetia.activities.apps.v360.item.Item;
import com.dormetia.activities.apps.v360.item.SilhouetteItem;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.logic.Silhouette;
import com.dormetia.support.View360Item;

import java.util.ArrayList;
import java.util.List;

public class View360Activity extends BaseActivity {
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;

    private List<Item> items;
    private Adapter adapter;
    /**
     * Index of the silhouette being shot, which takeShot passes on to the camera.
     */
    private int currentItemPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view360);

        items = new ArrayList<Item>();
        items.add(new HeaderItem("TIRE"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getTire(), 0));

        // startPos is the number of silhouettes in all earlier sections, so wrap receives a
        // running offset. With 4 tire and 3 trunk items, trunk starts at 4 and engine at 7.
        int startPos = view360Manager.getTire().size();
        items.add(new HeaderItem("TRUNK"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getTrunk(), startPos));

        startPos += view360Manager.getTrunk().size();
        items.add(new HeaderItem("ENGINE"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getEngine(), startPos));

        startPos += view360Manager.getEngine().size();
        items.add(new HeaderItem("DASHBOARD"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getDashboard(), startPos));

        startPos += view360Manager.getDashboard().size();
        items.add(new HeaderItem("TRANSMISSION"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getTransmission(), startPos));

        startPos += view360Manager.getTransmission().size();
        items.add(new HeaderItem("COMPARTMENT"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getCompartment(), startPos));

        startPos += view360Manager.getCompartment().size();
        items.add(new HeaderItem("ODOMETER"));
        items.addAll(SilhouetteItem.wrap(view360Manager.getOdometer(), startPos));

        //Get silhouettes to check if you must take picture or not
        int seq = 0;
        boolean silhouetteWithoutPhoto = false;
        // Silhouettes are looked up by the selected dealer's id; a dealer without an entry has no
        // stored photos to restore.
        List<Silhouette> dealerSilhouettes = silhouettesManager.getSilhouettes().get(session.getSelectedDealer().getId());

        for (Item i : items) {
            // Header rows are skipped, and when the dealer has no entry no row gets a photo here.
            if (i instanceof SilhouetteItem && dealerSilhouettes != null) {
                SilhouetteItem item = (SilhouetteItem) i;

                for (Silhouette silhouette : dealerSilhouettes) {
                    if (item.getSilhouetteId() == silhouette.getSilhouetteId()) {
                        if (silhouette.getImagePath() != null) {
                            item.getItem().setPhoto(silhouette.getImagePath());

                            if (!silhouetteWithoutPhoto) {
                                seq++;
                            }
                        } else {
                            silhouetteWithoutPhoto = true;
                        }
                    }
                }
            }
        }

        adapter = new Adapter(items);

        ListView listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item i = adapter.getItem(position);

                // Tapping a header row does nothing.
                if (i.getType() == Item.Type.item) {
                    takePhotoForSilhouette(((SilhouetteItem) i).getIndex());
                }
            }
        });

        // The camera opens only while some silhouette still has no photo; the 500 ms delay runs it
        // after onCreate has returned.
        if (seq < view360Manager.getAllSilhouettes().size()) {
            final int initialPos = seq;

            //Go directly to take the picture for the first silhouette without photo
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    takePhotoForSilhouette(initialPos);
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the rows so that photos set on items while this screen was hidden appear.
        adapter.notifyDataSetChanged();
    }

    public void cancelAction(View v) {
        createDialog("Alert", "Are you sure you want to cancel?", "YES", "NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // YES sets the go-back-to-menu flag and closes this screen; NO only closes the
                // dialog.
                app.setGoBackToMenu(true);
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Close dialog
                dialog.dismiss();
            }
        }).show();
    }

    public void nextAction(View v) {
        if (hasItemWithoutPhoto()) {
            showAlert("You must take photos for all silhouettes before continue.");
        } else {
            app.showActivity(this, View360Select360Pic.class);
        }
    }

    /**
     * Walks the same seven sets used to build the rows and returns true at the first item with no
     * photo; an empty set counts as complete.
     */
    private boolean hasItemWithoutPhoto() {
        for (View360Item i : view360Manager.getTire()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        for (View360Item i : view360Manager.getTrunk()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        for (View360Item i : view360Manager.getEngine()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        for (View360Item i : view360Manager.getDashboard()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        for (View360Item i : view360Manager.getTransmission()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        for (View360Item i : view360Manager.getCompartment()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        for (View360Item i : view360Manager.getOdometer()) {
            if (i.getPhoto() == null) {
                return true;
            }
        }

        return false;
    }

    private void takePhotoForSilhouette(int silIndex) {
        currentItemPos = silIndex;

        takeShot();
    }

    /**
     * currentItemPos must be set first, which takePhotoForSilhouette does.
     */
    private void takeShot() {
        AOVOpenCameraV2.captureImage(this, 3, currentItemPos, false, true);
    }
}
