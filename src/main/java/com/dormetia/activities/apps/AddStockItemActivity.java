/*
 * Provides a form for adding a stock vehicle or editing one, then posting it to the server. If the
 * session's current stock item is flagged for editing, onCreate fills the fields from it and keeps
 * it in itemToEdit, which Commit later uses for the stock id and updates from the form. The VIN
 * field can be filled by a one-dimensional barcode scan or by photographing the VIN and running
 * text recognition on the photo. Both results come back through onActivityResult, told apart by
 * request code. Save runs Commit in the background, and the screen closes only when the server
 * reply contains SUCCESS.
 */
package com.dormetia.activities.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.StockItem;
import com.dormetia.network.RestUtils;
import com.jaltelix.util.Crashlytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AddStockItemActivity extends BaseActivity {

	/**
	 * onActivityResult compares against this code to tell the camera result apart from the barcode
	 * scanner's own request code.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1011;
	/**
	 * Set only in edit mode. When set, Commit sends its stock id instead of 0 and copies the form
	 * values back into it.
	 */
	private StockItem itemToEdit;
	private Button commit;
	private Button barcode;
	private EditText vin;
	/**
	 * The OCR button sets this before launching the camera, and processOCR reads it when the
	 * result arrives.
	 */
	private Uri photoURI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_stock_item);

		Button button = (Button) findViewById(R.id.btnBack);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		commit = (Button) findViewById(R.id.btnCommit);
		commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgressDialog("Saving");
				// The post runs off the UI thread, and Commit.onPostExecute handles the reply back
				// on it.
				new Commit().execute();
			}
		});
		barcode = (Button) findViewById(R.id.btnBarcode);
		barcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(AddStockItemActivity.this);
				integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
				integrator.setBeepEnabled(true);
				integrator.setBarcodeImageEnabled(true);
				integrator.initiateScan();
			}
		});
		findViewById(R.id.btnOCR).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any existing file at this path is deleted and an empty one created, so the
				// camera writes its photo into a fresh file here.
				String picturePath = app.newFileName("pic", MediaHelpers.MEDIA_TYPE_PICTURE);
				File imageFile = new File(picturePath);
				if (imageFile.exists()) {
					imageFile.delete();
				}
				try {
					imageFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				photoURI = Uri.fromFile(imageFile);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					photoURI = FileProvider.getUriForFile(AddStockItemActivity.this,
							"com.dormetia.aov.provider", imageFile);
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});

		vin = (EditText)findViewById(R.id.vin);

		StockItem currentStockItem = session.getCurrentStockItem();
		// The edit flag on the shared session item is cleared, so the screen only opens in edit
		// mode again if the flag is set again.
		if (currentStockItem != null && currentStockItem.isEdit()) {
			currentStockItem.setEdit(false);
			setTextViewValue(R.id.title, "EDIT");
			itemToEdit = currentStockItem;
			setEditTextValue(R.id.stockNumber, itemToEdit.getStockNumber());
			setEditTextValue(R.id.make, itemToEdit.getMake());
			setEditTextValue(R.id.model, itemToEdit.getModel());
			((ToggleButton) findViewById(R.id.isNew)).setChecked(itemToEdit.isNewCar());
			setEditTextValue(R.id.year, itemToEdit.getYear());
			setEditTextValue(R.id.vin, itemToEdit.getVin());
			setEditTextValue(R.id.trim, itemToEdit.getTrimExtras());
			setEditTextValue(R.id.color, itemToEdit.getColor());
			setEditTextValue(R.id.mileage, itemToEdit.getMilage());
		}
	}

	/**
	 * Handles results from both the barcode scanner and the camera. The camera's result runs OCR
	 * on the captured photo, even when the camera was cancelled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			// Results with any other request code are ignored.
			if (requestCode != IntentIntegrator.REQUEST_CODE) {
				return;
			}
			if (resultCode == RESULT_OK) {
				// The scanner returns its text under SCAN_RESULT, and that text is posted to the
				// UI handler to become the VIN.
				final String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						vin.setText(contents);
					}
				});

				Crashlytics.log(Log.DEBUG, TAG, "OK, CONTENT: " + contents + ", FORMAT: " + format);
			} else if (resultCode == RESULT_CANCELED) {
				Crashlytics.log(Log.DEBUG, TAG, "CANCEL");
			}
			return;
		}
		processOCR();

	}

	private void processOCR() {
		// fromFilePath can throw if the photo cannot be read; the outer catch only prints the
		// error, so the VIN stays unchanged.
		TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
		InputImage image = null;
		try {
			image = InputImage.fromFilePath(AddStockItemActivity.this, photoURI);

			recognizer.process(image)
							.addOnSuccessListener(new OnSuccessListener<Text>() {
								@Override
								public void onSuccess(Text visionText) {
									String s = visionText.getText();
									Log.d(TAG, "-------- OCR ---------");
									Log.d(TAG, s);
									// Only the first block without spaces is considered; a 17 character one is taken as the VIN
									for (Text.TextBlock block : visionText.getTextBlocks()) {
										final String blockText = block.getText();
										// The space check uses the trimmed text but the length
										// check does not. For example, "ABCDEFGH123456789" (17
										// characters) becomes the VIN, "ABC 123" is skipped, and
										// the same 17 characters plus a trailing space count as 18
										// and end the loop without setting the VIN.
										if(blockText.trim().contains(" ")){
											continue;
										}
										if (blockText.length() == 17) {
											System.out.println();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													vin.setText(blockText);
												}
											});

										}
										break;
									}
									System.out.println();
								}
							})
							.addOnFailureListener(
									new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											// Recognition failures are ignored
										}
									});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads the form views, builds the save request, posts it, and returns the reply body or null
	 * when anything throws.
	 */
	private class Commit extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... args) {
			EditText etStockNumber = (EditText) findViewById(R.id.stockNumber);
			EditText etMake = (EditText) findViewById(R.id.make);
			EditText etModel = (EditText) findViewById(R.id.model);
			ToggleButton tbNew = (ToggleButton) findViewById(R.id.isNew);
			EditText etYear = (EditText) findViewById(R.id.year);
			EditText etVin = (EditText) findViewById(R.id.vin);
			EditText etTrim = (EditText) findViewById(R.id.trim);
			EditText etColor = (EditText) findViewById(R.id.color);
			EditText etMilage = (EditText) findViewById(R.id.mileage);

			JSONObject params = new JSONObject();

			try {
				// StockID 0 marks a new item, and an edit sends the existing item's id.
				params.put("StockID", itemToEdit == null ? Integer.valueOf(0) : itemToEdit.getStockid());
				params.put("UserID", session.getUser().getId());
				// The new-car toggle is sent as the string "1" or "0", not as a boolean.
				params.put("isNewCar", tbNew.isChecked() ? "1" : "0");
				params.put("DeviceID", app.getDeviceUuid());
				params.put("VIN", etVin.getText().toString());
				params.put("StockNumber", etStockNumber.getText().toString());
				params.put("Year", etYear.getText().toString());
				params.put("Make", etMake.getText().toString());
				params.put("Model", etModel.getText().toString());
				params.put("Trim", etTrim.getText().toString());
				params.put("Colour", etColor.getText().toString());
				params.put("Mileage", etMilage.getText().toString());
				params.put("DealerID", session.getSelectedDealer().getId());

				// The local item is updated before the post, so the session object keeps the
				// edited values even if the save then fails.
				if (itemToEdit != null) {
					itemToEdit.setIsNewCar(tbNew.isChecked());
					itemToEdit.setVin(etVin.getText().toString());
					itemToEdit.setStockNumber(etStockNumber.getText().toString());
					itemToEdit.setYear(etYear.getText().toString());
					itemToEdit.setMake(etMake.getText().toString());
					itemToEdit.setModel(etModel.getText().toString());
					itemToEdit.setTrimExtras(etTrim.getText().toString());
					itemToEdit.setColor(etColor.getText().toString());
					itemToEdit.setMilage(etMilage.getText().toString());
				}
				try {
					return RestUtils.doPost(new StringEntity(params.toString(), "UTF-8"),
							"https://appadmin.vehiclemedia.example/res-tful/dealerstock",
							session.getAuthorization(),
							"application/json; charset=UTF-8");
				} catch (Exception e) {
					logError(e);
				}
			} catch (Exception e) {
				// A failure while building the request dispatches 1001 with the exception text.
				// The null return then makes onPostExecute dispatch 1001 again with "Error
				// saving.".
				logError(e);
				app.dispatchMessage(1001, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// Message 1003 is dispatched whatever the outcome.
			app.dispatchMessage(1003);
			// This is a substring test: any reply containing "SUCCESS" closes the screen, while
			// null or any other reply keeps the form open.
			if (response == null || !response.contains("SUCCESS")) {
				app.dispatchMessage(1001, "Error saving.");
			} else {
				finish();
			}
		}
	}
}
