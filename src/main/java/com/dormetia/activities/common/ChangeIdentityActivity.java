/*
 * Builds in code a screen with a title, a scrolling list of the remembered accounts held in the
 * inherited signedUsers, and a Cancel button that just finishes. updateUsers rebuilds the list
 * from signedUsers each time it is called. Tapping a name looks the account up again by the
 * username stored in the row's tag and signs in through SignInActivity. Forget asks for
 * confirmation, removes and saves the account, then rebuilds the list.
 */
package com.dormetia.activities.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.support.User;

/**
 * Lists the remembered accounts. Choosing one signs in as that account through the sign-in screen;
 * Forget removes it from the remembered accounts.
 */
public class ChangeIdentityActivity extends BaseActivity {

    private LinearLayout layoutUsers;
    /**
     * 12 dp converted to pixels once in onCreate and reused for the root, the title, the empty
     * notice and every row label.
     */
    private int padding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast truncates: a density of 2.0 gives 24 px, and 1.33 gives 15.96, stored as 15.
        padding = (int) (12 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView textTitle = new TextView(this);
        textTitle.setText("CHANGE IDENTITY");
        textTitle.setTypeface(Typeface.DEFAULT_BOLD);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textTitle.setGravity(Gravity.CENTER);
        textTitle.setPadding(0, 0, 0, padding);
        root.addView(textTitle);

        ScrollView scrollView = new ScrollView(this);
        layoutUsers = new LinearLayout(this);
        layoutUsers.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layoutUsers);
        // Height 0 with weight 1 gives the scroll view all the height left between the title and
        // Cancel, so a long list scrolls instead of pushing Cancel off screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button buttonCancel = new Button(this);
        buttonCancel.setText("CANCEL");
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(buttonCancel);

        setContentView(root);

        // Needs layoutUsers and padding, which are both set above.
        updateUsers();
    }

    /**
     * One row per remembered account: the username (and dealer name) signs in, the button forgets.
     */
    private void updateUsers() {
        // Old rows are removed first, so a rebuild after Forget leaves no stale or duplicated row.
        layoutUsers.removeAllViews();

        // With no accounts a single centred notice replaces the rows and the loop is skipped.
        if (signedUsers.getUsers().isEmpty()) {
            TextView textEmpty = new TextView(this);
            textEmpty.setText("No remembered accounts");
            textEmpty.setGravity(Gravity.CENTER);
            textEmpty.setPadding(padding, padding, padding, padding);
            layoutUsers.addView(textEmpty);
            return;
        }

        for (User user : signedUsers.getUsers()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            String label = user.getUsername();
            // A null or empty dealer name adds no second line; username u1 with dealer D1 shows
            // "u1" above "D1".
            if (user.getDealerName() != null && user.getDealerName().length() > 0) {
                label += "\n" + user.getDealerName();
            }

            TextView textUser = new TextView(this);
            textUser.setText(label);
            textUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textUser.setPadding(padding, padding, padding, padding);
            // The username, not the User, goes in the tag and is looked up again on tap, so
            // tapping an account that has been forgotten since does nothing.
            textUser.setTag(user.getUsername());
            textUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User chosen = signedUsers.findByUsername((String) v.getTag());
                    if (chosen != null) {
                        signInAs(chosen);
                    }
                }
            });
            // Width 0 with weight 1 gives the label all the width the Forget button leaves.
            row.addView(textUser, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            Button buttonForget = new Button(this);
            buttonForget.setText("FORGET");
            buttonForget.setTag(user.getUsername());
            buttonForget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forget((String) v.getTag());
                }
            });
            row.addView(buttonForget);

            layoutUsers.addView(row);
        }
    }

    private void forget(final String username) {
        // The account is looked up again when YES is pressed, so one already removed is not
        // removed twice; the saved list is written with the application context.
        createDialog("Alert", "Forget " + username + "?", "YES", "NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                User user = signedUsers.findByUsername(username);
                if (user != null) {
                    signedUsers.removeUser(user);
                    signedUsers.save(getApplicationContext());
                }
                // Runs after every YES, even when nothing was removed, so the rows always match
                // signedUsers.
                updateUsers();
            }
        }, null).show();
    }

    /**
     * Goes back to the sign-in screen, closing every screen above it, and reopens it with the
     * account's credentials, which it uses to sign in. The animation stack is reset to the one
     * modal sign-in screen, since the closed screens do not pass through finish.
     */
    private void signInAs(User user) {
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("username", user.getUsername());
        intent.putExtra("password", user.getPassword());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.clearActivities();
        app.showModalActivity(this, intent);
    }
}
