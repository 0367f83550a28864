/*
 * Shows the installed package's version name and code on an about screen, and closes the screen
 * from a back action.
 */
package com.dormetia.activities.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.dormetia.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		PackageInfo pInfo;
		try {
			// For versionName "2.1" and versionCode 34 the label reads "VERSION 2.1 (34)". If the
			// lookup fails, the label keeps whatever text the layout gave it.
			pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			setTextViewValue(R.id.version, "VERSION " + pInfo.versionName + " (" + pInfo.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void backAction(View view) {
		finish();
	}

}
