/*
 * Shows the signed-in user's e-mail and a logout button, both read from the locally stored auth
 * token held by ApplicationInstance. onCreate checks for the token first. Without it, the activity
 * reports the case, closes itself and returns to MainActivity. With it, logout deletes the token
 * and opens LoginActivity in a fresh task.
 */
package com.ixrivan.qevlar.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.R;

public class AccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
           ActionBar actionBar = getSupportActionBar();
           actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.my_account);
        TextView textEmail = (TextView) findViewById(R.id.text_email);
        //Check if the user is really null because it can be
        if (ApplicationInstance.getLocalAuthToken() == null) {
            ApplicationInstance.reportCrashlyticsMessage("getLocalAuthToken is NULL");
            Intent intent = new Intent(AccountActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the back stack and drops
            // everything above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AccountActivity.this.finish();
            startActivity(intent);
        } else {
           textEmail.setText(String.format(getString(R.string.email_user), ApplicationInstance.getLocalAuthToken().getMail()));

           Button buttonLogout = (Button) findViewById(R.id.button_logout);
           buttonLogout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                 // Logout only goes ahead when deleteLocalAuthToken reports success; on failure
                 // the user stays on this screen and only a debug log line is written.
                 boolean isDeleted = ApplicationInstance.deleteLocalAuthToken();
                 if (isDeleted) {
                    Intent intent = new Intent(AccountActivity.this, LoginActivity.class);
                    // CLEAR_TASK together with NEW_TASK empties the whole task, so Back from the
                    // login screen cannot return to this account screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    AccountActivity.this.startActivity(intent);
                 } else {
                    //TODO WRITE ERROR MESSAGE
                    Log.d("AccountActivity", "deleteSharedFailed");
                 }
              }
           });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, finishing this screen, before the default handling runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
