/*
 * Shows the sessions of one bundle as a grid and keeps the list in step with the web copy. It also
 * lets the user delete sessions and open one to answer its questions. onCreate checks for a user
 * request, then initializeView reads the ids from the launching intent and attaches observers to
 * two LiveData values shared through ApplicationInstance. Each value on the structure-database
 * LiveData shows local sessions and starts a web fetch. Each value on the synchronisation LiveData
 * shows any error, finishes a pending session opening, and rebuilds the list. The flags
 * isDeletedMode, statusBarEnable and bundleIsLoad decide which menu actions run and how the
 * toolbar looks.
 */
package com.ixrivan.qevlar.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.InformationDialogFragment;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.List.RecyclerSessionAdapter;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.util.ArrayList;

public class SessionActivity extends AppCompatActivity implements OptionDialogFragment.DialogFragmentButtonPressed, RecyclerSessionAdapter.RecyclerSessionCallbacks
{
    protected static final String TAG = "SessionActivity";
    /**
     * Elapsed-realtime milliseconds of the last accepted menu tap, used for a one-second debounce
     * on add and sync.
     */
    private long preventClickTime = 0;
    /**
     * True while the list shows selection boxes for deletion; the toolbar icons, title and visible
     * menu items follow this flag.
     */
    private boolean isDeletedMode = false;
    /**
     * Null until the first displayLocalSessions call, which replaces it with a new adapter on
     * every run.
     */
    private RecyclerSessionAdapter adapter;
    /**
     * Null until onCreateOptionsMenu runs; the delete-mode code dereferences them without checks.
     */
    private MenuItem delete, sync, add;
    private final Utilities utilities = new Utilities(this);
    private RecyclerView recyclerSession;
    private SwipeRefreshLayout swipeRefreshSession;
    private ArrayList<Session> sessionList;
    /**
     * bundleIsLoad becomes true once sessions have been displayed. statusBarEnable is false while
     * a loading overlay covers the list and true after refreshLoading. isSyncFromOpenSession tells
     * the next sync result to open the session in sessionId.
     */
    private boolean bundleIsLoad = false, statusBarEnable = false, isSyncFromOpenSession = false;
    /**
     * bundleId and bundleObjectId come from intent extras; sessionId is only set by
     * startQuestionDisplay.
     */
    private int bundleId, sessionId, bundleObjectId;
    private String userId;
    private TextView tvSessionLoading;
    private ProgressBar progressSessionLoading;
    private ExtendedFloatingActionButton buttonPerformance;
    private RelativeLayout relativeLoading;

    /**
     * Each emitted pair is shown as a dialog title and message. A null pair means no error, and a
     * first element of "DISCONNECT" triggers a logout.
     */
    private MutableLiveData<Pair<String, String>> lastSynchroDone, lastDbStructureOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session);

        // Done before initializeView attaches observers, because LiveData hands its current value
        // to each new observer straight away.
        ApplicationInstance.resetLastSynchroDone();
        ApplicationInstance.resetMutableStructureOpen();

        // Without a user request the activity skips initializeView and returns to MainActivity.
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities
        // above it.
        if (ApplicationInstance.getUserRequest() == null)
        {
            ApplicationInstance.reportCrashlyticsMessage("User Request is NULL");
            Intent relaunch = new Intent(this, MainActivity.class);
            relaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
            startActivity(relaunch);
        }
        else
            initializeView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning from another screen reopens the structure database
        // for the same ids.
        ApplicationInstance.openStructureDB(bundleId, bundleObjectId);

        // Repeats the onCreate guard on each resume, after the database open request has been
        // made.
        if (ApplicationInstance.getUserRequest() == null)
        {
            ApplicationInstance.reportCrashlyticsMessage("User Request is NULL");
            Intent relaunch = new Intent(this, MainActivity.class);
            relaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
            startActivity(relaunch);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void initializeView()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.your_sessions);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // getExtras must not be null here; getInt yields 0 and getString yields null for a missing
        // key.
        bundleId = bundle.getInt("bundleId");
        bundleObjectId = bundle.getInt("bundleObjectId");
        userId = bundle.getString("userId");

        swipeRefreshSession = findViewById(R.id.swipe_refresh_session);

        recyclerSession = findViewById(R.id.recycler_session);
        // Without an item animator, the wholesale list resets done by displayLocalSessions redraw
        // without change animations.
        recyclerSession.setItemAnimator(null);

        tvSessionLoading = findViewById(R.id.text_view_session_loading);
        progressSessionLoading = findViewById(R.id.progress_session_loading);
        buttonPerformance = findViewById(R.id.floating_action_button_performance);
        relativeLoading = findViewById(R.id.relative_loading);

        swipeRefreshSession.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull-to-refresh first leaves delete mode, with the same toolbar steps as
                // onBackPressed, so a sync never starts with selections showing.
                if (isDeletedMode)
                {
                    isDeletedMode = false;
                    adapter.setDeletedMode(false);
                    setTitle(getString(R.string.your_sessions));
                    delete.setIcon(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_delete_white_24dp));

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_arrow_back_white_24dp));

                    add.setVisible(true);

                    if (ApplicationInstance.getLocalAuthToken() != null)
                        sync.setVisible(true);
                }

                // When offline, the dialog explains why and synchronisationDone stops the spinner
                // and redraws from local data only.
                if (!Utilities.isNetworkAvailable())
                {
                    OptionDialogFragment dialogFragment = OptionDialogFragment.newInstance(getString(R.string.error), getString(R.string.no_internet_access),
                            getString(android.R.string.ok), "",
                            0, "INTERNET_DISABLED");

                    dialogFragment.show(getSupportFragmentManager(), "INTERNET_DISABLED");
                    synchronisationDone();
                }
                else
                {
                    showSyncSessionLoading();
                    ApplicationInstance.getAllWebSessionsFromBundleId(bundleId, bundleObjectId);
                }
            }
        });

        // Without a local token the pull-to-refresh is disabled for good. refreshLoading may make
        // the layout visible again later, but it stays disabled.
        if (ApplicationInstance.getLocalAuthToken() == null)
        {
            swipeRefreshSession.setVisibility(View.GONE);
            swipeRefreshSession.setEnabled(false);
        }

        // Steps run in this order: logout on DISCONNECT, error dialog, pending session opening,
        // then synchronisationDone to redraw the list.
        Observer<Pair<String, String>> synchroObserver = pair -> {
            if (pair != null && pair.first != null && pair.first.equals("DISCONNECT"))
            {
                // Only a successful token deletion leads to the login screen and returns early.
                // Otherwise the DISCONNECT pair falls through and is shown as an ordinary error
                // dialog.
                if (ApplicationInstance.deleteLocalAuthToken())
                {
                    Intent intent1 = new Intent(this, LoginActivity.class);
                    intent1.putExtra("isDisconnected", true);
                    startActivity(intent1);
                    return;
                }
            }

            // The tag lookup keeps a second error dialog from stacking on one that is still
            // showing.
            if (pair != null && getSupportFragmentManager().findFragmentByTag("ERROR_OCCURRED") == null)
            {
                OptionDialogFragment dialogFragment = OptionDialogFragment.newInstance(pair.first, pair.second,
                        getString(android.R.string.ok), "",
                        0, "ERROR_OCCURRED");

                dialogFragment.show(getSupportFragmentManager(), "ERROR_OCCURRED");
            }

            if (isSyncFromOpenSession)
            {
                // Cleared before anything else, so a later sync result does not reopen the same
                // session.
                isSyncFromOpenSession = false;

                boolean sessionIsDeleted = true;
                // The session counts as gone when its id no longer appears in the freshly read
                // session list.
                for (Session session : ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(bundleId))
                {
                    if (session.getId() == sessionId)
                    {
                        sessionIsDeleted = false;
                        break;
                    }
                }

                // For example, if the session was removed on the server, the fresh list lacks its
                // id and the user sees session_not_found instead of the question screen.
                if (sessionIsDeleted)
                {
                    OptionDialogFragment dialogFragment = OptionDialogFragment.newInstance(getString(R.string.error), getString(R.string.session_not_found),
                            getString(android.R.string.ok), "",
                            0, "ERROR_OCCURRED");

                    dialogFragment.show(getSupportFragmentManager(), "ERROR_OCCURRED");
                }
                else
                {
                    // Uses the ids stored by startQuestionDisplay, because the observer has no
                    // other way to know which session was tapped.
                    Intent questionIntent = new Intent(this, QuestionDisplayActivity.class);
                    questionIntent.putExtra("bundleId", this.bundleId);
                    questionIntent.putExtra("sessionId", this.sessionId);
                    questionIntent.putExtra("bundleObjectId", this.bundleObjectId);
                    questionIntent.putExtra("userId", this.userId);
                    startActivity(questionIntent);
                }
            }

            // Runs after every sync result, including after an error or after launching the
            // question screen, so the list always reflects local data.
            synchronisationDone();
        };

        lastSynchroDone = ApplicationInstance.getLastSynchroDone();
        lastSynchroDone.observe(this, synchroObserver);

        // Unlike synchroObserver, this observer does not check for an existing ERROR_OCCURRED
        // dialog before showing one.
        Observer<Pair<String, String>> structureDbObserver = pair -> {
            if (pair != null && pair.first != null && pair.first.equals("DISCONNECT"))
            {
                if (ApplicationInstance.deleteLocalAuthToken())
                {
                    Intent intent1 = new Intent(this, LoginActivity.class);
                    intent1.putExtra("isDisconnected", true);
                    startActivity(intent1);
                    return;
                }
            }

            if (pair != null)
            {
                OptionDialogFragment dialogFragment = OptionDialogFragment.newInstance(pair.first, pair.second,
                        getString(android.R.string.ok), "",
                        0, "ERROR_OCCURRED");

                dialogFragment.show(getSupportFragmentManager(), "ERROR_OCCURRED");
            }

            // Every value on this LiveData, error or not, leads to displaying sessions and
            // starting a sync.
            refreshViewWhenStructureDbIsReady();
        };

        lastDbStructureOpen = ApplicationInstance.getLastDbStructureOpen();
        lastDbStructureOpen.observe(this, structureDbObserver);

        buttonPerformance.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intentPerformance = new Intent(SessionActivity.this, PerformanceActivity.class);
                startActivity(intentPerformance);
            }
        });
    }

    private void showSyncSessionLoading()
    {
        // Clearing statusBarEnable makes add, sync and remove taps do nothing until refreshLoading
        // sets it again.
        statusBarEnable = false;
        relativeLoading.setVisibility(View.VISIBLE);
        tvSessionLoading.setText(getString(R.string.synchronizing_your_sessions));
        tvSessionLoading.setVisibility(View.VISIBLE);
        progressSessionLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showSyncSessionLoading except for the message, which is shown while a session is
     * being opened.
     */
    private void showSessionLoading()
    {
        statusBarEnable = false;
        relativeLoading.setVisibility(View.VISIBLE);
        tvSessionLoading.setText(getString(R.string.session_loading));
        tvSessionLoading.setVisibility(View.VISIBLE);
        progressSessionLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
        // initializeView reads these ids from the launching intent, not from this bundle.
        outState.putInt("bundleId", bundleId);
        outState.putInt("bundleObjectId", bundleObjectId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The three menu resources are combined into one menu, and the found items are kept for
        // later show, hide and icon changes.
        getMenuInflater().inflate(R.menu.sync, menu);
        getMenuInflater().inflate(R.menu.add_session, menu);
        getMenuInflater().inflate(R.menu.remove, menu);

        sync = menu.findItem(R.id.action_sync);
        add = menu.findItem(R.id.action_add_session);
        delete = menu.findItem(R.id.action_remove);

        if (ApplicationInstance.getLocalAuthToken() == null)
            sync.setVisible(false);

        return true;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // In delete mode with at least one selection, the up arrow shows a check icon and confirms
        // the deletion. onOkPressed carries it out when the dialog's OK is pressed.
        if (isDeletedMode)
        {
            if (adapter.getDeletedCells().size() != 0)
            {
                OptionDialogFragment dialogFragment =
                        OptionDialogFragment.newInstance(getString(R.string.confirm_delete), getString(R.string.message_dialog_delete_session),
                                getString(android.R.string.ok), "", 0, "SESSION_DELETE");

                dialogFragment.show(getSupportFragmentManager(), "SESSION_DELETE");
            }
            else
                onBackPressed();
        }
        else
            onBackPressed();

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves delete mode instead of the screen, restoring title, icons, menu items and,
        // if there are sessions, the performance button.
        if (isDeletedMode)
        {
            isDeletedMode = false;
            adapter.setDeletedMode(false);
            setTitle(getString(R.string.your_sessions));
            delete.setIcon(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_delete_white_24dp));

            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_arrow_back_white_24dp));

            add.setVisible(true);

            if (ApplicationInstance.getLocalAuthToken() != null)
                sync.setVisible(true);

            if (adapter.getItemCount() > 0)
                buttonPerformance.setVisibility(View.VISIBLE);
        }
        else
            super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Each action needs statusBarEnable and bundleIsLoad. If either is false, add and sync
        // still consume the tap, while remove falls through to super.
        if (id == R.id.action_add_session && statusBarEnable)
        {
            if (bundleIsLoad)
            {
                // Debounce example: with an accepted tap at 5000 ms, a tap at 5600 ms gives 600,
                // which is not over 1000, so no second screen opens.
                if (SystemClock.elapsedRealtime() - preventClickTime > 1000)
                {
                    Intent intent = new Intent(this, CreateSessionActivity.class);
                    intent.putExtra("bundleId", bundleId);
                    intent.putExtra("bundleObjectId", bundleObjectId);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    preventClickTime = SystemClock.elapsedRealtime();
                }
            }
            return true;
        }

        if (id == R.id.action_sync && statusBarEnable)
        {
            if (bundleIsLoad)
            {
                if (SystemClock.elapsedRealtime() - preventClickTime > 1000)
                {
                    if (!Utilities.isNetworkAvailable())
                    {
                        OptionDialogFragment dialogFragment = OptionDialogFragment.newInstance(getString(R.string.error), getString(R.string.no_internet_access),
                                getString(android.R.string.ok), "",
                                0, "INTERNET_DISABLED");

                        dialogFragment.show(getSupportFragmentManager(), "INTERNET_DISABLED");
                        synchronisationDone();
                    }
                    else
                    {
                        showSyncSessionLoading();
                        ApplicationInstance.getAllWebSessionsFromBundleId(bundleId, bundleObjectId);
                    }
                }
                // Unlike the add branch, the timestamp is taken on every tap that reaches here,
                // whether or not the one-second check accepted it.
                preventClickTime = SystemClock.elapsedRealtime();
            }
            return true;
        }

        if (id == R.id.action_remove && statusBarEnable)
        {
            if (bundleIsLoad)
            {
                // Mode Remove active
                if (isDeletedMode)
                {
                    isDeletedMode = false;
                    adapter.setDeletedMode(false);
                    setTitle(getString(R.string.your_sessions));
                    delete.setIcon(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_delete_white_24dp));

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_arrow_back_white_24dp));

                    add.setVisible(true);

                    if (ApplicationInstance.getLocalAuthToken() != null)
                        sync.setVisible(true);

                    if (adapter.getItemCount() > 0)
                        buttonPerformance.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Entering delete mode hides add, sync and the performance button. The title
                    // shows a count only if the adapter already reports selections.
                    isDeletedMode = true;
                    adapter.setDeletedMode(true);
                    delete.setIcon(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_clear_white_24dp));

                    if (adapter.getDeletedCells().size() != 0)
                        setTitle(getString(R.string.delete_number, adapter.getDeletedCells().size()));
                    else
                        setTitle(getString(R.string.your_sessions));

                    add.setVisible(false);
                    sync.setVisible(false);
                    buttonPerformance.setVisibility(View.GONE);
                }
            }
        }
        // The remove branch and any other item, such as home, end up in the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public so that code holding the activity can end a sync. It stops the pull spinner and
     * rebuilds the list with the performance button allowed.
     */
    public void synchronisationDone()
    {
        swipeRefreshSession.setRefreshing(false);
        displayLocalSessions(true);
    }

    /**
     * With an empty adapter the overlay stays up with no_questions and no spinner. Otherwise the
     * list is shown and the overlay hidden. Both paths reenable the menu, and a null adapter takes
     * the second path.
     */
    private void refreshLoading()
    {
        Log.d(TAG, "SYYNC : refreshLoading");
        if (adapter != null && adapter.getItemCount() == 0)
        {
            statusBarEnable = true;
            relativeLoading.setVisibility(View.VISIBLE);
            tvSessionLoading.setText(getString(R.string.no_questions));
            tvSessionLoading.setVisibility(View.VISIBLE);
            progressSessionLoading.setVisibility(View.GONE);
        }
        else
        {
            recyclerSession.setVisibility(View.VISIBLE);
            swipeRefreshSession.setVisibility(View.VISIBLE);
            relativeLoading.setVisibility(View.GONE);
            statusBarEnable = true;
        }
    }

    private void displayLocalSessions(boolean showPerformance)
    {
        // Resets the old adapter before it is replaced below, so the session list is read twice
        // per call.
        if (adapter != null)
            adapter.resetSessions(ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(bundleId));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        recyclerSession.setHasFixedSize(true);
        // One column per 350dp of screen width, at least one
        int columns = (int) ((displayMetrics.widthPixels / displayMetrics.density) / 350.0f);
        // Worked numbers: 1080 px at density 2.625 is about 411 dp, giving 1 column. 2560 px at
        // density 2 is 1280 dp, giving 3. Below 350 dp the result is 0 and is raised to 1.
        columns = columns > 0 ? columns : 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);

        sessionList = ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(bundleId);
        // A new adapter is built on every call, so selections and delete mode held by the previous
        // adapter are dropped.
        adapter = new RecyclerSessionAdapter(this, sessionList, bundleId, userId, columns);
        recyclerSession.setLayoutManager(gridLayoutManager);
        recyclerSession.setAdapter(adapter);

        // Marks the bundle as loaded, which unlocks the add, sync and remove actions together with
        // statusBarEnable.
        bundleIsLoad = true;
        refreshLoading();

        // With showPerformance false and a non-empty list, the button keeps whatever visibility it
        // had; an empty list hides it regardless.
        if (showPerformance && sessionList.size() >= 1)
            buttonPerformance.setVisibility(View.VISIBLE);
        else if (sessionList.size() == 0)
            buttonPerformance.setVisibility(View.INVISIBLE);
    }

    private void refreshViewWhenStructureDbIsReady()
    {
        // Shows local sessions at once, offering the performance button only when offline, before
        // any web fetch.
        displayLocalSessions(!Utilities.isNetworkAvailable());

        showSyncSessionLoading();

        // Online with a token, the sync observer later redraws the list. Otherwise
        // synchronisationDone redraws it right away with the button allowed.
        if (Utilities.isNetworkAvailable() && ApplicationInstance.getLocalAuthToken() != null)
            ApplicationInstance.getAllWebSessionsFromBundleId(bundleId, bundleObjectId);
        else
            synchronisationDone();
    }

    /**
     * Called by the adapter when a selection changes. The title counts selected sessions, and the
     * up arrow becomes a check that onSupportNavigateUp treats as confirm.
     */
    @Override
    public void checkedChanged()
    {
        if (adapter.getDeletedCells().size() != 0)
        {
            setTitle(getString(R.string.delete_number, adapter.getDeletedCells().size()));

            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_check_white_24dp));
        }
        else
        {
            setTitle(getString(R.string.your_sessions));

            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_arrow_back_white_24dp));
        }
    }

    @Override
    public void sessionIsTimeOut()
    {
        // The tag lookup shows at most one time-out dialog at a time.
        if (getSupportFragmentManager().findFragmentByTag("InformationDialogFragment") == null)
        {
            InformationDialogFragment dialogFragment = InformationDialogFragment.newInstance(getString(R.string.information),
                    getString(R.string.time_out), 2);
            dialogFragment.setCancelable(true);
            dialogFragment.show(getSupportFragmentManager(), "InformationDialogFragment");
        }
    }

    @Override
    public void startQuestionDisplay(int bundleId, String userId, int sessionId)
    {
        // The 100 ms fade of the loading overlay delays the sync or navigation until the animation
        // ends.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(100);

        showSessionLoading();

        relativeLoading.setAnimation(fadeIn);
        // Stored in fields so synchroObserver can open this session once the sync triggered below
        // reports back.
        this.userId = userId;
        this.bundleId = bundleId;
        this.sessionId = sessionId;

        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Online with a token, the session list is fetched first and synchroObserver
                // checks that the session still exists. Otherwise the question screen opens
                // directly from local data. The listener uses the method's parameters, which equal
                // the fields just stored.
                if (Utilities.isNetworkAvailable() && ApplicationInstance.getLocalAuthToken() != null)
                {
                    isSyncFromOpenSession = true;
                    ApplicationInstance.getAllWebSessionsFromBundleId(bundleId, bundleObjectId);
                }
                else
                {
                    Intent questionIntent = new Intent(SessionActivity.this, QuestionDisplayActivity.class);
                    questionIntent.putExtra("bundleId", bundleId);
                    questionIntent.putExtra("sessionId", sessionId);
                    questionIntent.putExtra("bundleObjectId", bundleObjectId);
                    questionIntent.putExtra("userId", userId);
                    startActivity(questionIntent);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * Every OK from any dialog here comes with request code 0, so the SESSION_DELETE tag tells a
     * deletion confirmation apart from error dialogs.
     */
    @Override
    public void onOkPressed(int requestCode)
    {
        if (getSupportFragmentManager().findFragmentByTag("SESSION_DELETE") != null)
        {
            // The selected cells are copied into a new list before being passed for logical
            // deletion.
            ApplicationInstance.getUserRequest().logicalDeleteSessions(new ArrayList<>(adapter.getDeletedCells()));

            isDeletedMode = false;
            adapter.setDeletedMode(false);
            setTitle(getString(R.string.your_sessions));
            delete.setIcon(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_delete_white_24dp));

            if (getSupportActionBar() != null)
                getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.ic_arrow_back_white_24dp));

            add.setVisible(true);

            if (ApplicationInstance.getLocalAuthToken() != null)
                sync.setVisible(true);

            // The existing adapter is reset in place from local data, so the deleted sessions
            // disappear before any web fetch.
            adapter.resetSessions(ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(bundleId));
            refreshLoading();
            if (adapter.getItemCount() > 0)
                buttonPerformance.setVisibility(View.VISIBLE);

            // With a token, a web fetch follows, and synchroObserver then rebuilds the list from
            // its result.
            if (ApplicationInstance.getLocalAuthToken() != null)
            {
                showSyncSessionLoading();
                ApplicationInstance.getAllWebSessionsFromBundleId(bundleId, bundleObjectId);
            }
        }
    }

    /**
     * Dialogs here are created with an empty second button label, and cancel and no need no
     * action.
     */
    @Override
    public void onCancelPressed(int requestCode)
    {

    }

    @Override
    public void onNoPressed(int requestCode)
    {

    }
}
