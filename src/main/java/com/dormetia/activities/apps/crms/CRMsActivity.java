/*
 * Lists the CRMs that can be picked and starts sign-in when one is tapped. On returning from
 * sign-in, it opens the customer search if a CRM token has been stored. The video URL handed in by
 * show is carried through to the search screen so it can end up in the email.
 */
package com.dormetia.activities.apps.crms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;

public class CRMsActivity extends BaseActivity {
    /**
     * Set only when the sign-in screen is launched, so onResume acts just on the return from it
     * and not on the first resume after onCreate.
     */
    private boolean waitingSignIn = false;
    private String videoUrl = "";

    /**
     * Opens the list modally, with the caller's video URL riding along as the videoUrl extra that
     * onCreate reads back.
     */
    public static void show(Context context, String videoUrl) {
        Intent intent = new Intent(context, CRMsActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        App.getInstance().showModalActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crms);

        Bundle extras = getIntent().getExtras();
        videoUrl = extras.getString("videoUrl");

        ListView listView = findViewById(R.id.listView);
        String[] values = new String[]{
                "Elead"
        };
        ArrayAdapter<String> a = new ArrayAdapter<String>(this, R.layout.simple_list_item, values);
        listView.setAdapter(a);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                waitingSignIn = true;
                Intent intent = new Intent(CRMsActivity.this, CRMsLoginActivity.class);
                app.showActivity(CRMsActivity.this, intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag first means a later resume, such as coming back from the search
        // screen, does not open the search again. The token comes from preferences, so one saved
        // by an earlier sign-in also lets the user straight through.
        if (waitingSignIn) {
            waitingSignIn = false;
            String token = app.getPreferenceString("crm_token", null);
            if (token != null) {
                Intent intent = new Intent(CRMsActivity.this, CRMsOpportunitiesActivity.class);
                intent.putExtra("videoUrl", videoUrl);
                app.showActivity(CRMsActivity.this, intent);
            }
        }
    }

    public void cancelAction(View view) {
        finish();
    }
}
