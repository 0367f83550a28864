/*
 * Contact screen whose button handlers start a phone call to support or open an email to support.
 */
package com.dormetia.activities.contact;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;

public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_contact_us);
    }

    public void phoneAction(View view) {
        // ACTION_CALL places the call directly without showing the dialer, which is why the
        // CALL_PHONE permission is checked before starting it.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+15555550100"));

        boolean hasPermission = ActivityCompat.checkSelfPermission( this, android.Manifest.permission.CALL_PHONE ) == PackageManager.PERMISSION_GRANTED;
        // Without the permission, the screen only shows an alert telling the user to grant it in
        // settings; it does not request the permission here.
        if ( !hasPermission ) {
            this.showAlert( "AOV app does not have permission to make a call. Please, go to your phone settings and give AOV app permission to make calls." );
            return;
        }

        this.startActivity(call);
    }

    public void emailAction(View view) {
        // Opens the mail client with a fixed recipient and subject, and with empty CC and body.
        Helpers.openDefaultMailClient(this, "support@vendor.example", "", "Contact Us [App]", "");
    }
}
