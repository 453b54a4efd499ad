package com.ixrivan.qevlar.Activity;

import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.ErrorDialogFragment;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.List.RecyclerBundleAdapter;
import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.Utilities;
import com.ixrivan.qevlar.WebService.QuizReturnResponse;

import java.util.ArrayList;
import java.util.Date;

/**
 * MainActivity handles the display of home screen,
 * it contain the toolbar, the lists of bundle and display option dialogFragment on the basis of error in application
 *
 */

public class MainActivity extends AppCompatActivity implements OptionDialogFragment.DialogFragmentButtonPressed, RecyclerBundleAdapter.RecyclerBundleCallbacks{

    protected static final String TAG = "MainActivity";

    //The bundle list to be displayed in home layout
    private ArrayList<Bundle> bundlesWS;

    //The fragment manger object
    private FragmentManager fm;

    //The fragment transaction object
    private FragmentTransaction ft;
    //true only if the user open the delete bundle screen ;false otherwise
    private boolean isDeletedMode = false;

    //the icon to switch to the account setting screen
    private ImageView imageAccount;

    //the icon to switch to the refresh bundle screen
    private ImageView imageSync;

    //the icon to switch the delete mode option
    private ImageView imageDelete;

    //the textview of toolbar to specify if it is in delete or home mode
    private TextView textTitle;

    // true when the toolbar actions are enabled, false while loading or downloading
    private static boolean statusBarEnable;

    //the screen that block the display of the content of recycler list
    private static View loadingScreen;

    //the screen displaying the progress of a bundle download
    private static View loadingScreenProgress;

    //the progress bar of bundle download
    private static ProgressBar progressDownload;


    //the recyclerlist of bundle that contain card of bundle and button with different states(download, open)
    private RecyclerView recyclerBundle;

    //the adapter object of recycler list that manage the display of cards
    private RecyclerBundleAdapter recyclerBundleAdapter;

    //this livedata reports the result of opening the structure database
    private MutableLiveData<Pair<String, String>> lastDbStructureOpen;
    private Observer<Pair<String, String>> structureObserver;

    //this livedata is watching the Bundles fetched with rest on the webservice
    private MutableLiveData<QuizReturnResponse> bundlesLiveData;

    //the cancel button of the download progress screen
    private static Button cancelButton;

    //the object of error dialog fragment to show error that occurred
    private ErrorDialogFragment errorDialogFragment;

    private long preventClickTime = 0;

    //the constant of 14 days used in max value to trigger a reconnection on Login screen
    private static final long TWO_WEEKS_IN_SECONDS = 1209600;
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Reset before the observers below are attached, since LiveData delivers its current value
        // to a new observer immediately.
        ApplicationInstance.resetBundleWS();
        ApplicationInstance.resetMutableStructureOpen();
        // use the custom toolbar layout
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.toolbar_activity_main);
        }
        View view = getSupportActionBar().getCustomView();
        imageAccount = view.findViewById(R.id.toolbar_account);
        imageSync = view.findViewById(R.id.toolbar_sync);
        imageDelete = view.findViewById(R.id.toolbar_remove);
        textTitle = view.findViewById(R.id.name);

        imageAccount.setOnClickListener((View v) -> {
            // statusBarEnable is static, so it survives activity recreation; it is false while the
            // list loads or a download runs, and every toolbar action is ignored until then.
            if (statusBarEnable) {
                if (isDeletedMode) {
                    // In delete mode the account icon acts as the confirm button and does nothing
                    // while no cell is selected.
                    if (recyclerBundleAdapter.getDeletedCells().size() != 0) {
                        OptionDialogFragment.newInstance(getString(R.string.warning),
                                getString(R.string.message_dialog_delete_bundle),
                                getString(android.R.string.ok), "", 0, "BUNDLE_DELETE"
                        )
                                .show(getSupportFragmentManager(), "BUNDLE_DELETE");
                    }
                }
                else {
                    //ignore repeated clicks within one second
                    if ((SystemClock.elapsedRealtime() - preventClickTime > 1000)) {
                        if (ApplicationInstance.getLocalAuthToken() != null) {
                            startActivity(new Intent(this, AccountActivity.class));
                        }
                        else {
                            startActivity(new Intent(this, LoginActivity.class));
                        }
                        // The timestamp is set only after a screen is launched, so only clicks
                        // within one second of a launch are dropped.
                        preventClickTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        });
        //synchronization is only available for a connected user/dxp
        if (ApplicationInstance.getLocalAuthToken() == null) {
            imageSync.setVisibility(View.GONE);
        }
        else {
            imageSync.setVisibility(View.VISIBLE);
        }

        imageSync.setOnClickListener((View v) -> {
            if (statusBarEnable) {
                if (Utilities.isNetworkAvailable()) {
                    recyclerBundle.setVisibility(View.INVISIBLE);
                    loadingScreen.setVisibility(View.VISIBLE);
                    // The toolbar stays disabled until generateListBundle runs or a branch below
                    // restores it.
                    statusBarEnable = false;
                    //if it is more than 14 days since the last quiz data synchronization ask the user to reconnect with its identifiers
                    if(ApplicationInstance.getLocalAuthToken() != null && ApplicationInstance.getLocalAuthToken().getLastQuizUpdated() != 0L && ((new Date().getTime()/1000) - ApplicationInstance.getLocalAuthToken().getLastQuizUpdated() > TWO_WEEKS_IN_SECONDS)){

                        // The token expires after 1,209,600 seconds (14 x 24 x 3600) since the
                        // last quiz update, which is stored in seconds; a value of 0 never
                        // expires. Example: last update 1,000,000 and now 2,300,000 gives
                        // 1,300,000, which is over the limit. Login is reopened only when the
                        // token was actually deleted.
                        if(ApplicationInstance.deleteLocalAuthToken()){
                            Intent intentDisconnected = new Intent(this, LoginActivity.class);
                            intentDisconnected.putExtra("isDisconnected", true);
                            startActivity(intentDisconnected);
                        }
                        else {
                            recyclerBundle.setVisibility(View.VISIBLE);
                            loadingScreen.setVisibility(View.GONE);
                            statusBarEnable = true;
                        }
                    }
                    else {
                        //ask to webservice for updating bundle or quiz structure
                        if (ApplicationInstance.getLocalAuthToken() != null) {
                            ApplicationInstance.getWSBundlesForUpdate();
                        } else {

                            OptionDialogFragment.newInstance(getString(R.string.warning), getString(R.string.subscription_required),
                                    getString(android.R.string.ok), "", 0, "SESSION_COMPLETED"
                            )
                                    .show(getSupportFragmentManager(), "SESSION_COMPLETED");
                            // No request is made in this branch, so the list and toolbar are
                            // restored here.
                            recyclerBundle.setVisibility(View.VISIBLE);
                            loadingScreen.setVisibility(View.GONE);
                            statusBarEnable = true;
                        }
                    }
                } else {
                    OptionDialogFragment.newInstance(getString(R.string.error), getString(R.string.no_internet_access),
                            getString(android.R.string.ok), "", 0, "INTERNET_DISABLED"
                    )
                            .show(getSupportFragmentManager(), "INTERNET_DISABLED");
                }
            }
        });

        if (ApplicationInstance.getLocalAuthToken() == null) {
            imageDelete.setVisibility(View.GONE);
        }

        //action when delete button is clicked
        imageDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (statusBarEnable) {
                    //enable delete mode
                    if (!MainActivity.this.isDeletedMode) {
                        // Entering delete mode swaps the delete icon for a clear icon, turns the
                        // account icon into a confirm check and hides sync while cells are
                        // selected.
                        MainActivity.this.isDeletedMode = true;
                        MainActivity.this.recyclerBundleAdapter.setDeletedMode(true);
                        MainActivity.this.imageDelete.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_clear_white_24dp));
                        MainActivity.this.imageAccount.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_check_white_24dp));
                        if (MainActivity.this.recyclerBundleAdapter.getDeletedCells().size() != 0)
                        {
                            textTitle.setText(getString(R.string.delete_number, MainActivity.this.recyclerBundleAdapter.getDeletedCells().size()));
                        } else {
                            textTitle.setText("Bundles");
                        }
                        imageSync.setVisibility(View.GONE);
                    }
                    //disable delete mode
                    else {
                        MainActivity.this.isDeletedMode = false;
                        MainActivity.this.recyclerBundleAdapter.setDeletedMode(false);
                        textTitle.setText("Bundles");
                        MainActivity.this.imageDelete.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(),R.drawable.ic_delete_white_24dp));
                        MainActivity.this.imageAccount.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(),R.drawable.ic_account_circle_white_24dp));
                        imageSync.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // These views are static, so the static progress methods always act on the views of the
        // most recently created MainActivity and must not be called before this assignment.
        loadingScreen = findViewById(R.id.loading_screen);
        loadingScreenProgress = findViewById(R.id.loading_screen_progress);
        recyclerBundle = (RecyclerView) findViewById(R.id.recycler_bundle);
        progressDownload = (ProgressBar)loadingScreenProgress.findViewById(R.id.progress_downloading_bundle);
        cancelButton = (Button) loadingScreenProgress.findViewById(R.id.button_cancel);

        // After recreation the download overlay and its progress are restored from the saved
        // state.
        if (savedInstanceState != null ) {
            if (savedInstanceState.getBoolean("isDownloading")) {
                loadingScreenProgress.setVisibility(View.VISIBLE);
                progressDownload.setProgress(savedInstanceState.getInt("progressDownload"));
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling resets the bar to 0 and re-enables the toolbar.
                ApplicationInstance.cancelStructureWS();
                progressDownload.setProgress(0);
                loadingScreenProgress.setVisibility(View.GONE);
                statusBarEnable = true;
            }
        });

        structureObserver = (Pair<String, String> error) -> {
            // A null value means the structure database opened; the adapter may still be null
            // before the first list is built.
            if (error == null) {
                if (recyclerBundleAdapter != null) {
                    recyclerBundleAdapter.notifyDataSetChanged();
                }
            } else if ("DISCONNECT".equals(error.first)) {
                // the same logout as the bundle list's
                if (ApplicationInstance.deleteLocalAuthToken()) {
                    Intent intentDisconnected = new Intent(this, LoginActivity.class);
                    intentDisconnected.putExtra("isDisconnected", true);
                    startActivity(intentDisconnected);
                }
            } else {
                ApplicationInstance.handleErrorFragment(error,getSupportFragmentManager());
            }
        };
        lastDbStructureOpen = ApplicationInstance.getLastDbStructureOpen();
        lastDbStructureOpen.observe(this, structureObserver);

            final Observer<QuizReturnResponse> bundlesObserver = (QuizReturnResponse response) -> {
                // The bundle list is replaced only when a response carries one, otherwise the
                // previous list is kept. generateListBundle runs for every response, null
                // included, so the loading screen is always cleared unless the disconnect path
                // returns first.
                if (response != null && response.bundlesWS != null) {
                    bundlesWS = response.bundlesWS;
                }
                else if(response != null && response.contentDialog != null){
                    // A dialog whose first value is DISCONNECT is a signal to drop the token, not
                    // a title to display; if the deletion fails the list is still rebuilt.
                    if( response.contentDialog.first != null && response.contentDialog.first.equals("DISCONNECT")){

                        if(ApplicationInstance.deleteLocalAuthToken()){
                            Intent intentDisconnected = new Intent(this, LoginActivity.class);
                            intentDisconnected.putExtra("isDisconnected", true);
                            startActivity(intentDisconnected);
                            return;
                        }
                    }
                    else {
                        ApplicationInstance.handleErrorFragment(response.contentDialog, getSupportFragmentManager());
                    }
                }
                generateListBundle();
            };
            bundlesLiveData = ApplicationInstance.getBundleWS();
            bundlesLiveData.observe(this, bundlesObserver);
    }

    /**
     * generateListBundle is a method that show the clickable bundle list in home layout,
     * defining the layout manager
     */
    private void generateListBundle() {
        loadingScreen.setVisibility(View.INVISIBLE);
        statusBarEnable = true;
        recyclerBundle.setVisibility(View.VISIBLE);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        recyclerBundle.setHasFixedSize(true);
        // The width is converted to dp and divided by 350 per column, capped at two. Example: 1080
        // px at density 3 gives 360 dp and 1 column; 1600 px at density 2 gives 800 dp and 2
        // columns.
        int spanCount = (int) ((displayMetrics.widthPixels / displayMetrics.density) / 350);
        if (spanCount > 1) {
            spanCount = 2;
        }
        else {
            spanCount = 1;
        }
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        ArrayList<Bundle> bundleToDisplay = new ArrayList<>();
        String idUser;
        //keep the shared bundles known by the webservice or whose files are stored
        if (ApplicationInstance.getLocalAuthToken() != null) {
            // id of the user database
            if (ApplicationInstance.getLocalAuthToken().getNewId() != null && !ApplicationInstance.getLocalAuthToken().getNewId().equals("")) {
                idUser = ApplicationInstance.getLocalAuthToken().getNewId();
            } else {
                idUser = String.valueOf(ApplicationInstance.getLocalAuthToken().getUserId());
            }
            // A shared bundle is shown when the webservice lists it (matched with Bundle.equals)
            // or its files are stored, so downloaded bundles stay visible when absent from the
            // response; with no response only stored ones show.
            for (Bundle bundleDownloaded : ApplicationInstance.getSharedBundles()) {
                if ((bundlesWS != null && bundlesWS.contains(bundleDownloaded))  || bundleDownloaded.filesExist(this)) {
                    bundleToDisplay.add(bundleDownloaded);
                }
            }
        }
        else {
            // The anonymous user id is 10, the same id onResume creates the database with, and the
            // whole webservice list is shown.
            idUser = String.valueOf(ApplicationInstance.USER_ANONYMOUS_ID);
            if (bundlesWS != null) {
                bundleToDisplay.addAll(bundlesWS);
            }
        }
        //set the adapter of recycler list
        recyclerBundleAdapter =  new RecyclerBundleAdapter(this, bundleToDisplay, idUser, bundlesWS);
        recyclerBundle.setLayoutManager(layoutManager);
        recyclerBundle.setAdapter(recyclerBundleAdapter);
    }

    //display the download progress screen and disable toolbar actions
    public static void setLoadingProgress(){
        loadingScreenProgress.setVisibility(View.VISIBLE);
        statusBarEnable = false;
    }

    //setting progress of loading bundle file
    public static void setDownloadingProgress(int progress){
        progressDownload.setProgress(progress);
    }
    // it make progressDialog disappeared for success case
    public static void downloadingSuccess(){
        loadingScreenProgress.setVisibility(View.GONE);
        statusBarEnable =true;
        progressDownload.setProgress(0);
    }
    @Override
    public void onBackPressed() {
       // Back only opens a confirmation; the activity closes from onOkPressed when the exit dialog
       // is attached.
       OptionDialogFragment.newInstance(getString(android.R.string.dialog_alert_title),
                getString(R.string.exit_app),
                getString(R.string.exit),
                getString(R.string.cancel),
                0,"KILLED_APP")
                .show(getSupportFragmentManager(), "KILLED_APP");
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Downloading is recorded as whether the progress overlay is visible.
        outState.putBoolean("isDownloading",loadingScreenProgress.getVisibility() == View.VISIBLE);
        outState.putInt("progressDownload",progressDownload.getProgress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SessionActivity replaces the structure LiveData, so observe the current one again.
        ApplicationInstance.resetMutableStructureOpen();
        lastDbStructureOpen = ApplicationInstance.getLastDbStructureOpen();
        lastDbStructureOpen.observe(this, structureObserver);
        // onResume runs on every return to this screen, so the anonymous setup and the webservice
        // fetch repeat each time; the database and demo copies are done before the bundles are
        // requested.
        if (ApplicationInstance.getLocalAuthToken() == null) {
            ApplicationInstance.createUserDB(String.valueOf(ApplicationInstance.USER_ANONYMOUS_ID));
            ApplicationInstance.copyDemoBundleFilesAssetToData();
            ApplicationInstance.copyDemoStructureDBToAppDatabase();
            ApplicationInstance.getBundlesForAnonymous();
        } else if(ApplicationInstance.getLocalAuthToken() != null && ApplicationInstance.getLocalAuthToken().getLastQuizUpdated() != 0L && ((new Date().getTime()/1000) - ApplicationInstance.getLocalAuthToken().getLastQuizUpdated() > TWO_WEEKS_IN_SECONDS)) {
            // Same 14-day expiry rule as the sync button, checked on every resume.
            if(ApplicationInstance.deleteLocalAuthToken()){
                Intent intentDisconnected = new Intent(this, LoginActivity.class);
                intentDisconnected.putExtra("isDisconnected", true);
                startActivity(intentDisconnected);
            }
        }
        else {
            ApplicationInstance.getWSBundlesForUpdate();
        }
    }

    /////////////
    //// DialogFragment Button Listener
    /////////////
    @Override
    public void onOkPressed(int position) {

        // Dialogs are told apart by which tagged fragment is currently attached, not by
        // position; the first match in this order wins.
        if (getSupportFragmentManager().findFragmentByTag("KILLED_APP") != null) {
            super.onBackPressed();
        }
        else if(getSupportFragmentManager().findFragmentByTag("BUNDLE_DELETE") != null)
        {
            // A copy of the selected cells is passed, so later changes to the adapter's list do
            // not alter what is deleted; delete mode is then left as in the toggle.
            ApplicationInstance.deleteBundle(new ArrayList<>(recyclerBundleAdapter.getDeletedCells()));
            isDeletedMode = false;
            recyclerBundleAdapter.setDeletedMode(false);
            textTitle.setText("Bundles");
            imageDelete.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(),R.drawable.ic_delete_white_24dp));
            imageAccount.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(),R.drawable.ic_account_circle_white_24dp));
            imageSync.setVisibility(View.VISIBLE);
        }
        else if( getSupportFragmentManager().findFragmentByTag("DISCONNECTED") != null){

            if(ApplicationInstance.deleteLocalAuthToken()) {
                finish();
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
        else {
            // Any other dialog is forwarded to the adapter with its caller id.
            recyclerBundleAdapter.onOkPressed(position);
        }
    }

    @Override
    public void onCancelPressed(int position) {
        // Cancelling the exit dialog only closes it.
        if (getSupportFragmentManager().findFragmentByTag("KILLED_APP") != null) {}
        else {
            recyclerBundleAdapter.onCancelPressed(position);
        }
    }

    @Override
    public void onNoPressed(int position) {

        // No is forwarded only while the update dialog is attached.
        if (getSupportFragmentManager().findFragmentByTag("UPDATE_DIALOG") != null) {
            recyclerBundleAdapter.onNoPressed(position);
        }
    }

    @Override
    public void bundleDeletedCheckedChanged() {
        // The title shows the selection count after every change and falls back to Bundles at
        // zero.
        if (recyclerBundleAdapter.getDeletedCells().size() != 0)
        {
            textTitle.setText(getString(R.string.delete_number, recyclerBundleAdapter.getDeletedCells().size()));
        } else {
            textTitle.setText("Bundles");
        }
    }
}
