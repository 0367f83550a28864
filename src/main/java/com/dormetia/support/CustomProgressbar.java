package com.dormetia.support;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's single modal progress dialog: a spinner with an optional message. Showing it again
 * replaces the one already shown. Call from the UI thread.
 */
public class CustomProgressbar {

	private static Dialog dialog;
	private static TextView messageView;

	/**
	 * @param message shown beside the spinner; null shows the spinner alone
	 */
	public static void showProgressBar(Context context, boolean cancelable, String message) {
		// Any dialog already up is dismissed and forgotten first, so at most one is shown and
		// updateMessage always reaches the newest one.
		hideProgressBar();

		int padding = dp(context, 20);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);

		messageView = new TextView(context);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageView.setPadding(padding, 0, 0, 0);
		layout.addView(messageView);
		// Runs before the dialog exists, so a null or empty message hides the text from the first
		// frame.
		updateMessage(message);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Changes the message of the dialog on screen; does nothing when none is shown.
	 */
	public static void updateMessage(String message) {
		if (messageView == null) {
			return;
		}
		messageView.setText(message);
		// Null and empty both use GONE, which also drops the view's left padding and leaves the
		// spinner centred alone.
		messageView.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Dismisses the dialog; does nothing when none is shown.
	 */
	public static void hideProgressBar() {
		Dialog shown = dialog;
		// The fields are cleared before dismissing, so a repeated call finds nothing to do.
		dialog = null;
		messageView = null;
		if (shown != null && shown.isShowing()) {
			shown.dismiss();
		}
	}

	/**
	 * Converts dp to pixels for this screen; 20 dp at density 2.0 gives 40 px.
	 */
	private static int dp(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
