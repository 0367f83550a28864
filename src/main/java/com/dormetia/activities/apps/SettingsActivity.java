/*
 * Settings screen that opens the other app screens, shows the unread message count, clears cached
 * files and marks the session as logged out. onCreate closes the screen when there is no logged-in
 * user. On a first login with an unfilled profile it opens the profile screen straight away. The
 * unread count query and the cache deletion both run on the app's job handler, off the UI thread.
 * Their results are posted back to the UI thread before any view is touched or the screen is
 * finished.
 */
package com.dormetia.activities.apps;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dormetia.R;
import com.dormetia.activities.common.AboutActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.VideoSettingsActivity;
import com.dormetia.activities.contact.ContactUsActivity;
import com.dormetia.activities.profile.ProfileActivity;
import com.dormetia.activities.texting.AOVSMSMessagesActivity;
import com.dormetia.activities.tutorials.TutorialsActivity;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.helpers.Helpers;

import java.io.File;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The session or its user can be missing; the screen then closes at once, after its layout
        // is set but before any other setup.
        if (session == null || session.getUser() == null)
        {
            finish();
        }
        else
        {
            // A first login with no profile filled in jumps straight to the profile screen;
            // passing null is fine because profileSettingsAction never reads its view.
            if (session.getUser() != null && session.getUser().isFirstLogin() && !session.getUser().isProfileFilled())
            {
                profileSettingsAction(null);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The count is read on the job handler, but the button may only be changed on the UI
        // thread, hence runOnUiThread. Doing this on every resume refreshes the label after
        // returning from the messages screen.
        app.getJobHandler().post( new Runnable() {
            @Override
            public void run() {
                int unread  = new TextMessageDaoImpl().unreadCount() ;
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Button btn = (Button) findViewById(R.id.buttonMessages) ;
                        // For example, 3 unread gives "Messages (3)"; zero gives plain "Messages".
                        if( unread > 0 )
                            btn.setText("Messages ("+unread+")");
                        else
                            btn.setText("Messages");
                    }
                });
            }
        });

    }

    public void tutorialsAction(View view)
    {
        app.showActivity(this, TutorialsActivity.class);
    }

    public void videoSettingsAction(View view)
    {
        app.showActivity(this, VideoSettingsActivity.class);
    }

    public void clearCachesAction(View view)
    {
        // Deletion runs on the job handler. finish is posted to uiHandler only after clearCaches
        // returns, so the screen closes when clearing is done.
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                // The path ends in a separator so the folder itself is the starting point of the
                // walk.
                String path = Helpers.getExternalStorageAbsolutePath() + "/aov/";
                clearCaches(path);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

    }

    public void closeAction(View view)
    {
        finish();
    }

    public void logoutAction(View view)
    {
        // Logging out here only sets the session flag and closes this screen.
        session.setIsLogout(true);
        finish();
    }

    public void aboutAction(View view)
    {
        app.showActivity(this, AboutActivity.class);
    }

    // Recursively deletes cached files, keeping the "aov" folder and the log file.
    private void clearCaches(String path) {
        // A missing path does nothing. Every level is walked: subdirectories are emptied first,
        // then deleted unless named "aov", and every file except "vk.log" is deleted at any depth.
        // A directory that still holds a vk.log is not removed, because File.delete fails on a
        // non-empty directory.
        File file = new File(path);
        if (file.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read; that
            // level is then skipped.
            File[] fs = file.listFiles();
            if (fs != null) {
                for (File item : fs) {
                    if (item.isDirectory()) {
                        clearCaches(item.getPath());
                        if (!item.getName().equals("aov"))
                            item.delete();
                    } else if (!item.getName().equals("vk.log"))
                        item.delete();
                }
            }
        }
    }

    public void profileSettingsAction(View view)
    {
        app.showActivity(this, ProfileActivity.class);
    }

    public void contactAction(View view)
    {
        app.showActivity(this, ContactUsActivity.class);
    }
    public void messagesAction(View view)
    {
        app.showActivity(this, AOVSMSMessagesActivity.class);
    }
}
