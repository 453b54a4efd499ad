package com.ixrivan.qevlar.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.Utilities;

/**
 * LoginActivity is activity which handles the display of login screen.
 *
 */
public class LoginActivity extends AppCompatActivity implements OptionDialogFragment.DialogFragmentButtonPressed{

    //The button to connect user/dxp and go to the home page
    private Button loginButton;

    //Edittext concerning mail or identifier of user/dxp
    private EditText editEmail;

    //Edittext concerning the password of  user/dxp
    private EditText editPassword;

    //Loading circle displayed after validation of email and password
    private RelativeLayout relativeLoading;

    //Text that go to forget password website
    private TextView textForgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // These run before the observers below are attached; LiveData hands a new observer its
        // current value at once, so whatever state these leave is what the observers first see.
        ApplicationInstance.resetMutableLastLoginDone();
        ApplicationInstance.resetMutableUserOpen();
        //disable the landscape mode for all not tablet device
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Rotation stays allowed only when both width and height reach the tablet dimension, so a
        // device narrower than it on either side is locked to portrait.
        if(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // setting of toolbar and it listener to return to main activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //creation of layout view
        loginButton = findViewById(R.id.button_login);
        editEmail = findViewById(R.id.edit_email);
        editPassword = findViewById(R.id.edit_password);
        relativeLoading = findViewById(R.id.relative_loading);
        textForgotPassword = findViewById(R.id.text_forgot_password);
        //the login screen will handle another display when it the last demand to return is for a disconnection
        if(getIntent().getBooleanExtra("isDisconnected",false)){
            // The caller id is 0 and the OK handler here is empty, so this warning only closes
            // when pressed.
            OptionDialogFragment.newInstance(getString(R.string.warning),
                    getString(R.string.disconnected),
                    getString(android.R.string.ok), "", 0, "DISCONNECTED")
                    .show(getSupportFragmentManager(), "DISCONNECTED");
        }

        // for each return to login activity check if an user/dxp is already connected,
        // if that is true return to main activity if not display form to connect user/dxp
        if(ApplicationInstance.getLocalAuthToken() != null){
            // finish() does not stop onCreate, so the listeners and observers below are still
            // registered on this closing screen.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        else {
            relativeLoading.setVisibility(View.INVISIBLE);
        }
        //the listener of button that initiate and verify the edittext in controlling empty fields value
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected, so whitespace passes; the email is checked
                // first, so the password error appears only once the email is filled.
                if (editEmail.getText().toString().equals("")) {
                    editEmail.setError(getString(R.string.email_invalid));
                } else {
                    if (editPassword.getText().toString().equals("")) {
                        editPassword.setError(getString(R.string.password_invalid));
                    } else {
                        relativeLoading.setVisibility(View.VISIBLE);
                        //call the webservice to connect user/dxp to the webservice
                        ApplicationInstance.loginUser(editEmail.getText().toString(), editPassword.getText().toString());
                    }
                }
            }
        });
        //the listener of edittext password that initiate and verify the edittext valus in case of empty fields validate by keyboard enter
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a login; other editor actions pass through
                // unchecked.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (editEmail.getText().toString().equals("")) {
                        editEmail.setError(getString(R.string.email_invalid));
                    } else {
                        if (editPassword.getText().toString().equals("")) {
                            editPassword.setError(getString(R.string.password_invalid));
                        } else {
                            relativeLoading.setVisibility(View.VISIBLE);
                            //call the webservice to connect user/dxp to the webservice
                            ApplicationInstance.loginUser(editEmail.getText().toString(), editPassword.getText().toString());
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // for the key still runs after the check.
                return false;
            }
        });
        //observer that listen to a response message:
        //open the home screen if last user was open correctly
        final Observer<Pair<String, String>> userOpenObserver = (Pair<String, String> error) -> {
            relativeLoading.setVisibility(View.GONE);
            // A null pair is the success signal, but it only opens the home screen when a token
            // exists; a non-null pair is always a title and message for the error dialog.
            if(error == null && ApplicationInstance.getLocalAuthToken() != null){
                finish();
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            else if(error != null){
                OptionDialogFragment.newInstance(error.first, error.second,
                        getString(android.R.string.ok), "", 0, "ERROR_OCCURRED")
                        .show(getSupportFragmentManager(), "ERROR_OCCURRED");
            }
        };
        ApplicationInstance.getLastDbUserOpen().observe(this, userOpenObserver);
        //observer that listen to a response message check if last login was done correctly create an userDb for newly login user/dxp
        //Show error message if the login was not done correctly
        final Observer<Pair<String, String>> loginDone = (Pair<String, String> error) -> {
            if(error != null){
                OptionDialogFragment.newInstance(error.first, error.second,
                        getString(android.R.string.ok), "", 0, "ERROR_OCCURRED"
                )
                        .show(getSupportFragmentManager(), "ERROR_OCCURRED");
            }
            else {
                //create the database if user/dxp change or no user/dxp was connected
                if(ApplicationInstance.isDxpMode()){
                    // In DXP mode the user database is keyed by the new id, otherwise by the
                    // numeric user id as text; MainActivity builds its list with the same key.
                    ApplicationInstance.createUserDB(ApplicationInstance.getLocalAuthToken().getNewId());
                }
                else{
                    ApplicationInstance.createUserDB(String.valueOf(ApplicationInstance.getLocalAuthToken().getUserId()));
                }
            }
            // The loading overlay is hidden after both the error and the success path.
            relativeLoading.setVisibility(View.INVISIBLE);
        };
        ApplicationInstance.getLastLoginDone().observe(this, loginDone);
        //in case of click on the forgot password text go to the webBrowser at url fo reset password
        textForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check runs first so the browser is never opened offline.
                if(!Utilities.isNetworkAvailable()){
                    Toast.makeText(getApplication(), R.string.no_internet_access, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intentResetPassword = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/forgotpwd/user"));
                    startActivity(intentResetPassword);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the back stack and removes
        // the screens above it instead of stacking a new one.
        Intent main_intent = new Intent(this, MainActivity.class);
        main_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main_intent);
        return true;
    }

    /////////////
    //// DialogFragment Button Listener
    /////////////

    @Override
    public void onOkPressed(int fragmentCallerId) {}

    /**
     * All dialog callbacks are empty here, so every dialog this screen shows just closes on any
     * button.
     */
    @Override
    public void onCancelPressed(int fragmentCallerId) {}

    @Override
    public void onNoPressed(int fragmentCallerId) {}
}
