/*
 * Collects a contact name and three prices for the session's current stock item, checks them, and
 * posts the lead details as JSON from a background task. When the server answers, the reply is
 * searched for the mail-ad link, which goes into a centred "click here" line. The letter body is
 * built from the form and from the session's user, dealer and stock item, and then the default
 * mail client opens with both. The session's current stock item must still be set when getMailText
 * runs, because cancelAction clears it.
 */
package com.dormetia.activities.apps.cma;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.Utils;
import com.dormetia.network.RestUtils;

import java.text.NumberFormat;
import java.text.ParsePosition;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstLeadContactActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_lead_contact);
	}

	/**
	 * Called by the cancel button and also by GetHtmlEmail after a reply, which passes null; the
	 * view is never read. It asks to return to the menu and clears the stock item and the
	 * first-contact flag before finishing.
	 */
	public void cancelAction(View view){
		app.setGoBackToMenu(true);
		session.setCurrentStockItem(null);
		session.setFirstContactAction(false);
		finish();
	}

	public void sendAction(View view){
		// Prices must read as numbers (grouping as the device writes it, e.g. "12,500") before
		// the lead is posted, since the mail is built from them afterwards.
		if(getEditTextValue(R.id.name).length() == 0) {
			showAlert("Please provide the contact name.");
		}
		else if(getEditTextValue(R.id.retail).length() == 0) {
			showAlert("Please provide retail.");
		}
		else if(getEditTextValue(R.id.discount).length() == 0) {
			showAlert("Please provide internet discount price.");
		}
		else if(getEditTextValue(R.id.selling).length() == 0) {
			showAlert("Please provide internet selling price.");
		}
		else if(getPrice(R.id.retail) == null || getPrice(R.id.discount) == null || getPrice(R.id.selling) == null) {
			showAlert("Please provide the prices as numbers.");
		}
		else{
			// The task starts only after every check has passed.
			app.dispatchMessage(1002, "Processing");
			new GetHtmlEmail().execute();
		}
	}

	public String getMailText(){
		String text = "";
		// Built by plain concatenation, and the contact name is inserted as typed, three times in
		// all.
		text += "<br>Hi " + getEditTextValue(R.id.name) + "<br><br>";
		text += "My name is " + session.getUser().getDealerName() +
				" and I'm the Business Development Manager here at " + session.getSelectedDealer().getName() + ". Thank you for your online inquiry regarding our " +
				 session.getCurrentStockItem().getYear() + " " + session.getCurrentStockItem().getMake() + " " + session.getCurrentStockItem().getModel() + ".<br><br>";
		text += "The good news " + getEditTextValue(R.id.name) + ", is that this vehicle is still available here on our lot and I have included above a short walk around Video so " +
				"that you can get a first hand close up look at the condition and appearance of this vehicle.<br><br>";
		text += "In order that you can be recognized as a special VIP Internet customer and receive the benefit of " + session.getSelectedDealer().getName() + "\u2019s Wholesale pricing, " +
				"I have listed in the below table, your Discount and special e-Price that would be applicable to you, should you decide to purchase this vehicle today: <br><br>";
		text += "<b>Stock #: " + session.getCurrentStockItem().getStockNumber() + "<br>";
		text += "Mileage: " + session.getCurrentStockItem().getMilage() + "<br>";
		// The prices were checked in sendAction. NumberFormat.getInstance() groups by device
		// locale, e.g. 12500 gives "12,500".
		text += "Retail: $ " + NumberFormat.getInstance().format(getPrice(R.id.retail)) + "<br>";
		text += "Discount: $ " + NumberFormat.getInstance().format(getPrice(R.id.discount)) + "<br>";
		text += "e-Price: $ " + NumberFormat.getInstance().format(getPrice(R.id.selling)) + "</b><br><br>";
		text += "As many of my online customers enjoy the benefits of our hassle-free appointment process because it saves them time and allows us to focus on " +
				"fulfilling their needs; I would therefore welcome the opportunity " + getEditTextValue(R.id.name) + " to schedule a convenient time for you to visit our " +
						"store and test drive this vehicle.<br><br>";
		text += "I look forward to working with you to earn your business!<br><br>";
		text += "Yours truly,<br><br>";
		text += session.getUser().getDealerName();
		return text;
	}

	/**
	 * The field's whole text read as a number in the device locale, e.g. "12,500"; null when it is
	 * not one.
	 */
	private Number getPrice(int id){
		String text = getEditTextValue(id).trim();
		// parse reads as far as it can and moves the position past the last character it used, so
		// comparing that index with the length rejects trailing text. In a locale that groups with
		// commas, "12,500" stops at 6 of 6 and gives 12500, while "12500x" stops at 5 of 6 and
		// gives null.
		ParsePosition position = new ParsePosition(0);
		Number price = NumberFormat.getInstance().parse(text, position);
		return position.getIndex() == text.length() ? price : null;
	}

	/**
	 * Returns the text from the mail-ad address prefix up to the next double quote, such as the
	 * href value of an anchor, or null when the prefix or the quote is missing.
	 */
	public String getLinkFromHtml(String html){
		int idx = html.indexOf("https://dashboard.vehicle-media.example/mail-html-ads/");
		String ret = null;
		if(idx > 0){
			html = html.substring(idx);
			// Searched in the text that has already been cut, so the quote found is the first one
			// after the prefix.
			idx = html.indexOf("\"");
			if(idx > 0){
				html = html.substring(0, idx);
				ret = html;
			}
		}
		return ret;
	}

	private class GetHtmlEmail extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			JSONObject json = new JSONObject();
			try {
				json.put("video_id", session.getCurrentStockItem().getVideo().getVideoid());
				json.put("dealership_id", String.valueOf(session.getSelectedDealer().getId()));
				json.put("stock_number", session.getCurrentStockItem().getStockNumber());
				json.put("mileage", session.getCurrentStockItem().getMilage());
				json.put("year", session.getCurrentStockItem().getYear());
				json.put("make", session.getCurrentStockItem().getMake());
				json.put("model", session.getCurrentStockItem().getModel());
				json.put("contact_name", getEditTextValue(R.id.name));
				// The prices are sent as typed, with any grouping, not as the parsed numbers.
				json.put("retail", getEditTextValue(R.id.retail));
				json.put("discount", getEditTextValue(R.id.discount));
				json.put("e_price", getEditTextValue(R.id.selling));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				return RestUtils.doPost(new StringEntity(json.toString(), "UTF-8"), "https://dashboard.vehicle-media.example/res-tful/first-lead-contact", session.getAuthorization(), "application/json; charset=UTF-8", 15000);
			} catch (Exception e) {
				logError(e);
			}
			// Null here, after any post failure has been logged, becomes "No response from server"
			// in onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result == null){
				app.dispatchMessage(1001, "No response from server");
				return;
			}
			try {
				String html = getLinkFromHtml(result);
				html = "<center>To check the video, please <a href=\"" + html + "\">click here</a></center><br>";
				String subject = "Video - CMA\u00AE Pro";
				// The user's own subject wins over the dealer's, and the default is kept only when
				// neither passes isValidNotEmpty.
				if(Utils.isValidNotEmpty(session.getUser().getMailSubject())){
					subject = session.getUser().getMailSubject();
				}
				else if(Utils.isValidNotEmpty(session.getSelectedDealer().getMailSubject())){
					subject = session.getSelectedDealer().getMailSubject();
				}
				// getMailText reads the current stock item, so it must run before cancelAction
				// sets that item to null.
				String mail = getMailText();
				cancelAction(null);
				// The recipient is empty; html is the link line and mail is the letter body.
				Helpers.openDefaultMailClientForHtml(FirstLeadContactActivity.this, "", subject, html, mail);
			} catch (Exception e) {
				logError(e);
				app.dispatchMessage(1001, e.toString());
			}
			finally{
				app.dispatchMessage(1003);
			}
		}
	}
}
