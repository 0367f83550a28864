/*
 * Lets the user pick one, two or four sequences and then packages the captured vehicle photos for
 * later upload. Each button stores its count on view360Manager and calls saveForUpload.
 * saveForUpload runs on the job handler thread. It builds a JSON payload with dealership, stock id
 * and one record per photo, copies every photo into an upload directory and archives that
 * directory as a bzip2 tar. It then writes a JSON description that points at the archive. Only
 * after all of that succeeds does it clear view360Manager and, on the UI thread, dismiss the
 * dialog, flag a return to the menu and finish.
 */
package com.dormetia.activities.apps.v360;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.StockItem;
import com.dormetia.support.View360Item;
import com.chilkatsoft.CkTar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class View360SelectSequences extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view360_select_sequences);
	}

	/**
	 * The three handlers differ only in the count passed to setNumberOfSequences; each then starts
	 * the same save, which reads the photos already held by view360Manager.
	 */
	public void oneSequencesAction(View v) {
		view360Manager.setNumberOfSequences(1);
		saveForUpload();
	}

	public void twoSequencesAction(View v) {
		view360Manager.setNumberOfSequences(2);
		saveForUpload();
	}

	public void fourSequencesAction(View v) {
		view360Manager.setNumberOfSequences(4);
		saveForUpload();
	}

	/**
	 * Only the progress dialog is shown on the calling thread; all file, JSON and archive work is
	 * posted to the job handler, and view changes are posted back through uiHandler.
	 */
	public void saveForUpload() {
		showProgressDialog(null);

		app.getJobHandler().post(new Runnable() {
			@Override
			public void run() {
				// Every file in this directory ends up in the archive, because the whole directory
				// is added to it below.
				String dir = app.newDirUpload();
				// Started from the menu's V360 choice no vehicle is chosen, so a blank item with a
				// generated number stands in for it, as in VLRDetailsActivity.
				if (session.getCurrentStockItem() == null) {
					StockItem item = new StockItem();
					item.generateStockNumber();
					session.setCurrentStockItem(item);
				}
				try {
					// Wraps the archive path, the payload and metadata; it is built last and
					// written as the upload description.
					JSONObject compleeteInfo = new JSONObject();

					JSONObject payload = new JSONObject();
					// A null selected dealer or stock item throws here, and the outer catch
					// reports it through showError.
					payload.put("dealership_id", session.getSelectedDealer()
							.getId());
					payload.put("stock_id", session.getCurrentStockItem()
							.getStockid());
					payload.put("app", "AOV");

					// Source paths are collected in the same order as the records, so each
					// record's image_path (a bare file name) matches a file copied into dir.
					List<String> toCompress = new ArrayList<String>();
					{
						List<PhotoItem> firstQuarter = view360Manager
								.getFirstQuarterOutside();
						List<PhotoItem> secondQuarter = view360Manager
								.getSecondQuarterOutside();
						List<PhotoItem> thirdQuarter = view360Manager
								.getThirdQuarterOutside();
						List<PhotoItem> fourthQuarter = view360Manager
								.getFourthQuarterOutside();
						JSONArray records = new JSONArray();
						// Each outside quarter tags its records with quarter 1 to 4; for example,
						// three first-quarter photos and two second-quarter photos give records 0
						// to 2 with quarter 1 and records 3 to 4 with quarter 2.
						for (PhotoItem item : firstQuarter) {
							JSONObject photo = new JSONObject();
							photo.put("image_path", item.getFilename());
							photo.put("type", "outside");
							photo.put("quarter", 1);
							records.put(photo);
							toCompress.add(item.getPath());
						}
						for (PhotoItem item : secondQuarter) {
							JSONObject photo = new JSONObject();
							photo.put("image_path", item.getFilename());
							photo.put("type", "outside");
							photo.put("quarter", 2);
							records.put(photo);
							toCompress.add(item.getPath());
						}
						for (PhotoItem item : thirdQuarter) {
							JSONObject photo = new JSONObject();
							photo.put("image_path", item.getFilename());
							photo.put("type", "outside");
							photo.put("quarter", 3);
							records.put(photo);
							toCompress.add(item.getPath());
						}
						for (PhotoItem item : fourthQuarter) {
							JSONObject photo = new JSONObject();
							photo.put("image_path", item.getFilename());
							photo.put("type", "outside");
							photo.put("quarter", 4);
							records.put(photo);
							toCompress.add(item.getPath());
						}
						{
							// Detail sections carry only a type and no quarter key; an empty
							// section adds nothing.
							List<View360Item> sectionItems = view360Manager
									.getTrunk();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "trunk");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							List<View360Item> sectionItems = view360Manager
									.getEngine();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "engine");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							List<View360Item> sectionItems = view360Manager.getTire();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "tire");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							List<View360Item> sectionItems = view360Manager
									.getDashboard();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "dashboard");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							List<View360Item> sectionItems = view360Manager
									.getTransmission();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "transmission");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							List<View360Item> sectionItems = view360Manager
									.getCompartment();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "compartment");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							List<View360Item> sectionItems = view360Manager
									.getOdometer();
							for (View360Item item : sectionItems) {
								JSONObject photo = new JSONObject();
								photo.put("image_path", item.getFilename());
								photo.put("type", "odometer");
								records.put(photo);
								toCompress.add(item.getPath());
							}
						}
						{
							// The 360 image is optional. When present, its image_path is the text
							// after the last '/', so "/a/b/pano.jpg" gives "pano.jpg". With no
							// '/', lastIndexOf returns -1 and substring(0) keeps the whole path.
							if (view360Manager.getImage360FilePath() != null) {
								JSONObject photo = new JSONObject();
								photo.put("image_path",
										view360Manager.getImage360FilePath()
												.substring(
														view360Manager
																.getImage360FilePath()
																.lastIndexOf(
																		"/") + 1));
								photo.put("type", "pic360");
								records.put(photo);
								toCompress.add(view360Manager
										.getImage360FilePath());
							}
						}

						payload.put("image_records", records);
					}

					// Each file is copied under its bare name, so two sources with the same file
					// name map to the same target in dir.
					for (String file : toCompress) {
						String fileNameToSave = file
								.substring(file.lastIndexOf("/") + 1);
						Log.d(TAG,
								"Copying file " + new File(file).length()
										+ " - " + file);
						// One failed copy aborts the whole save: no archive or description is
						// written, and view360Manager keeps its photos.
						if (!Helpers.copyFile(file, dir + "/" + fileNameToSave)) {
							throw new IOException("Error moving file " + file);
						}
					}

					// The Chilkat tar component adds dir as the archive root, and WriteTarBz2
					// writes a bzip2-compressed tar to savePath; only that write's result is
					// checked.
					CkTar tar = new CkTar();
					boolean success = tar
							.UnlockComponent("CHILKAT_UNLOCK_CODE");
					tar.AddDirRoot(dir);
					String savePath = app.newFileName("zip", 4);
					success = tar.WriteTarBz2(savePath);
					// The library's lastErrorText becomes the message passed to showError.
					if (!success) {
						throw new IOException("Error compressing files: "
								+ tar.lastErrorText());
					}
					Log.d(TAG, "Compressed file: " + savePath);
					Log.d(TAG, "Compressed file size: "
							+ new File(savePath).length());
					Log.d(TAG, "Payload: " + payload);

					// compressedfile stores the archive path, not its content; creationdate uses
					// the "dd MMM yyyy" pattern.
					compleeteInfo.put("compressedfile", savePath);
					compleeteInfo.put("payload", payload);
					compleeteInfo.put("creationdate",
							Helpers.getTimeStamp("dd MMM yyyy"));
					compleeteInfo.put("stocknumber", session
							.getCurrentStockItem().getStockNumber());

					{
						// Store the upload description as JSON.
						String newFilename = app.newFileName(
								"upload_" + "v360", 3);
						Log.d(TAG, newFilename);
						// The writer is closed in finally so the file handle is released even if
						// the write fails. A close failure is only printed, while a write failure
						// still reaches the outer catch.
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new FileWriter(new File(
									newFilename)));
							bw.write(compleeteInfo.toString());
							bw.flush();
						} finally {
							if (bw != null) {
								try {
									bw.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// The photos are cleared only after the description is written, so any earlier
					// failure leaves them in place for another try.
					view360Manager.clear();

					// finish and the dialog call touch the activity, so they are posted to the UI
					// thread; setGoBackToMenu(true) is set before finish.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							app.setGoBackToMenu(true);
							finish();
						}
					});
					
				} catch (Exception e) {
					// Any exception from JSON building, copying, archiving or writing ends here,
					// and its message is passed to showError.
					showError(e.getMessage());
				}
			}
		});

	}

}
