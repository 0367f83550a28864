/*
 * Form for customer and vehicle details on the session's current stock item, creating that item if
 * none exists. On create, a background POST asks whether the selected dealer has VIN Solutions
 * integration. When it does, typing three or more characters in the name field opens a contact
 * search, and onResume fills in the contact that search returns. Saving copies the fields back to
 * the stock item, then either calls the completion callback passed to show or opens VideoActivity.
 * Barcode scanning fills the VIN field, and in select mode the user can pick the dealer.
 */
package com.dormetia.activities.vlr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.Dealer;
import com.dormetia.logic.StockItem;
import com.dormetia.network.RestUtils;
import com.dormetia.support.ActivityCallback;
import com.jaltelix.dialog.AlertDialogUtils;
import com.jaltelix.util.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class VLRDetailsActivity extends BaseActivity {
	/**
	 * Read from the "selectDealership" extra. When true, the screen shows the dealership picker
	 * and labels the right button EXPORT.
	 */
	private boolean selectDealership = false;
	/**
	 * Guards the name watcher so that one search is not followed by another while it runs or while
	 * a returned contact is being filled in.
	 */
	private boolean searching = false;
	/**
	 * Written from the background check in onCreate and read in the name watcher. It stays false
	 * until that check reports true.
	 */
	private boolean has_vin_solutions = false;

	public static void show(Context context, ActivityCallback.Callback completion) {
		show(context, completion, false);
	}
	/**
	 * The completion callback is stored statically before the activity starts, so saveAction can
	 * later find and dispatch it.
	 */
	public static void show(Context context, ActivityCallback.Callback completion, boolean selectDealership) {
		ActivityCallback.setListener(completion);
		Intent intent = new Intent(context, VLRDetailsActivity.class);
		intent.putExtra("selectDealership", selectDealership);
		App.getInstance().showActivity(context, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the search screen ends the search. If a contact was picked, it is
		// applied below.
		searching = false;
        if (session.getVinContact() != null) {
        	// Writing the name field fires the text watcher. Setting searching first stops that
        	// from opening another search. A Timer thread clears the flag after 1000 ms.
        	searching = true;
        	VinContact contact = session.getVinContact();
        	setEditTextValue(R.id.customerFirstName, contact.FirstName + " " + contact.LastName);
    		setEditTextValue(R.id.customerEmail, contact.EmailAddress);
    		setEditTextValue(R.id.customerPhone, contact.PhoneNumber);
    		// Clearing the contact means it is applied only once, not on every later resume.
    		session.setVinContact(null);
    		new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					searching = false;
				}
			}, 1000);
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vlr_details);
		
		// Drops any contact left in the session from an earlier screen, so onResume does not fill
		// it in here.
		session.setVinContact(null);
		
		showProgressDialog("Setting up...");
		// Runs on the job handler, off the UI thread, and posts a CHECK action with the selected
		// dealer and user ids. A parse failure or a request failure sets the flag false in both
		// the field and the session. The progress dialog is dismissed in every case.
		app.getJobHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("action", "CHECK");
					jsonObject.put("aov_dealer_id", session.getSelectedDealer().getId());
					jsonObject.put("aov_user_id", session.getUser().getId());
					
					String josnString = RestUtils.doPost(new StringEntity(jsonObject.toString()), "https://dashboard.example/res-tful/vin-solutions", session.getAuthorization(), "application/json; charset=UTF-8");
					
					try {
						JSONObject searchResultsObject = new JSONObject( josnString );
						// If the key is missing or null, the flag keeps its current value, false
						// unless set earlier.
						if( !searchResultsObject.isNull("has_vin_solutions") ){
							has_vin_solutions = searchResultsObject.getBoolean("has_vin_solutions");
							session.setHasVinSolutions(has_vin_solutions);
						}
					} catch( Exception ex ){
						showError("Error checking Vin Solutions integration.");
						has_vin_solutions = false;
						session.setHasVinSolutions(has_vin_solutions);
					}
				} catch (Exception e) {
					Log.e(TAG, null, e);
					has_vin_solutions = false;
					session.setHasVinSolutions(has_vin_solutions);
					showError("Error searching contacts");
				} finally {
					dismissProgressDialog();
				}
			}
		});
		
		//When a dealership is to be selected, preselect the user's dealership
		if(getIntent() != null) {
			selectDealership = getIntent().getBooleanExtra("selectDealership", false);
		}
		Button rightBtn = (Button) findViewById(R.id.right_button);
        // In select mode the user's own dealership is preselected in both the label and the
        // session before the picker is shown.
        if (this.selectDealership) {
        	setTextViewValue(R.id.text_dealership, session.getUserDealership().getName());
	        session.selectDealer(session.getUserDealership());
	        
        	findViewById(R.id.layout_select_dealership).setVisibility(View.VISIBLE);
        	rightBtn.setText("EXPORT");
        } else {
        	findViewById(R.id.layout_select_dealership).setVisibility(View.GONE);
        	rightBtn.setText("SAVE");
        }
        
        StockItem currentStockItem = session.getCurrentStockItem();
		// Without a stock item a new one is made with a generated stock number and stored in the
		// session, so saveAction always finds one.
		if (currentStockItem == null) {
			currentStockItem = new StockItem();
			currentStockItem.generateStockNumber();
			session.setCurrentStockItem(currentStockItem);
		}
		setEditTextValue(R.id.customerFirstName, currentStockItem.getCustomerName());
		setEditTextValue(R.id.customerEmail, currentStockItem.getCustomerEmail());
		setEditTextValue(R.id.customerPhone, currentStockItem.getCustomerPhone());
		setEditTextValue(R.id.crmCustomerNumber, currentStockItem.getCustomerCrmNumber());
		setEditTextValue(R.id.stockNumber, currentStockItem.getStockNumber());
		setEditTextValue(R.id.make, currentStockItem.getMake());
		setEditTextValue(R.id.model, currentStockItem.getModel());
		((CheckBox)findViewById(R.id.isNew)).setChecked(currentStockItem.isNewCar());
		setEditTextValue(R.id.year, currentStockItem.getYear());
		setEditTextValue(R.id.vin, currentStockItem.getVin());
		setEditTextValue(R.id.trim, currentStockItem.getTrimExtras());
		setEditTextValue(R.id.color, currentStockItem.getColor());
		setEditTextValue(R.id.mileage, currentStockItem.getMilage());
		
		//Clear the combined video for later use
		session.setVideoCombined(null);
		
		((EditText)findViewById(R.id.customerFirstName)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(final CharSequence s, int start, int before,int count) {
				// For example, with integration on, typing "Ann" opens the search with "Ann".
				// Further typing is ignored until onResume resets searching.
				if( has_vin_solutions && !searching && s.length() >= 3 ){
					searching = true;
					VLRDetailsVinSolutionCustomerSearchActivity.show(VLRDetailsActivity.this, s.toString());
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	protected void goToNextScreen() {
		// With a stock item the flow goes on to CMAStockItemActivity. Otherwise it only turns off
		// continuing work in progress.
		if (session.getCurrentStockItem() != null) {
			app.showActivity(this, CMAStockItemActivity.class);
		} else {
			session.setContinueWorkInProgress(false);
		}
	}
	
	public void readAction(View v) {
		Crashlytics.log(Log.INFO, TAG, "barcode");
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
	    integrator.setBeepEnabled(true);
		integrator.setBarcodeImageEnabled(true);
	    integrator.initiateScan();
	}
	
	public void saveAction(View v) {
		// The soft keyboard is hidden first, so it does not stay over the alert or the next
		// screen.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Only the customer name is required, and a name of only spaces counts as empty.
		if (getEditTextValue(R.id.customerFirstName).trim().length() == 0) {
			showAlert("Please, provide customer's first name.");
			return;
		}
		StockItem currentStockItem = session.getCurrentStockItem();
		currentStockItem.setStockNumber(getEditTextValue(R.id.stockNumber));
		// An empty stock number field is replaced with "CMA" plus a timestamp, so the item never
		// ends up with no stock number.
		if (currentStockItem.getStockNumber().length() == 0) {
			currentStockItem.setStockNumber("CMA" + Helpers.getTimeStamp());
		}
		currentStockItem.setMake(getEditTextValue(R.id.make));
		currentStockItem.setModel(getEditTextValue(R.id.model));
		currentStockItem.setIsNewCar(((CheckBox)findViewById(R.id.isNew)).isChecked());
		currentStockItem.setYear(getEditTextValue(R.id.year));
		currentStockItem.setVin(getEditTextValue(R.id.vin));
		currentStockItem.setTrimExtras(getEditTextValue(R.id.trim));
		currentStockItem.setColor(getEditTextValue(R.id.color));
		currentStockItem.setMilage(getEditTextValue(R.id.mileage));
		currentStockItem.setCustomerName(getEditTextValue(R.id.customerFirstName));
		currentStockItem.setCustomerEmail(getEditTextValue(R.id.customerEmail));
		currentStockItem.setCustomerPhone(getEditTextValue(R.id.customerPhone));
		currentStockItem.setCustomerCrmNumber(getEditTextValue(R.id.crmCustomerNumber));
		Crashlytics.log(Log.INFO, TAG, "saveAction: " + currentStockItem.getStockNumber());
		session.setCurrentStockItem(currentStockItem);
		
		// When show registered a completion callback, the callback decides what happens next.
		// Otherwise video capture opens.
		if (ActivityCallback.hasCompletionCallback()) {
			ActivityCallback.dispatchCompletion(this);
		} else {
			app.showModalActivity(this, VideoActivity.class);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case IntentIntegrator.REQUEST_CODE: {
				// The scanned text is written to the VIN field through uiHandler, so the view is
				// updated on the UI thread. A cancel is only logged.
				if( resultCode == RESULT_OK ){
					final String contents = intent.getStringExtra("SCAN_RESULT");
					String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							setEditTextValue(R.id.vin, contents);
						}
					});
					Crashlytics.log(Log.DEBUG, TAG, "OK, CONTENT: " + contents + ", FORMAT: " + format);
				} else if (resultCode == RESULT_CANCELED) {
					Crashlytics.log(Log.DEBUG, TAG, "CANCEL");
					
				}
				break;
			}
		}
	}
	
	public void selectDealershipAction(View v) {
		final List<String> options = new ArrayList<String>();
		for (Dealer d : session.getAvailableDealers()) {
			options.add(d.getName());
		}
		AlertDialogUtils.showOptionsDialog(this, "Select a dealership", options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is an index into options, which was built in the same order as the dealer
				// list. The name is then matched back, and when two dealers share a name the first
				// one is selected.
				String dealership = options.get(which);
				for (Dealer d : session.getAvailableDealers()) {
					if (dealership.equals(d.getName())) {
						setTextViewValue(R.id.text_dealership, dealership);
						session.selectDealer(d);
						break;
					}
				}
			}
		});
	}

}
