/*
 * Runs one quiz session: it loads the session's questions, splits them into recycler pages (one
 * question each, or a growing list for a non-blocking single-page group), and keeps a drawer of
 * groups and questions in step with the page shown. The int currentIndex is the shared page
 * cursor, and pageByQuestionId and questionIdByPage translate it to and from question ids. Every
 * move ends by updating the drawer and calling changeQuestion. Answers reported by the adapters
 * wait in answerReturneds until a navigation step or a not-sure tag saves them and adds them to
 * questionIdsAnswered. Setup runs initializeView, then instanciateView, then
 * instanciateDrawerListView, each reading fields the previous one filled.
 */
package com.ixrivan.qevlar.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.ixrivan.imaiosecaseviewerandroid.ECaseViewerFragment;
import com.ixrivan.imaiosecaseviewerandroid.ViewerEntry;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.List.ListGroupQuestionAdapter;
import com.ixrivan.qevlar.List.RecycleAdapter;
import com.ixrivan.qevlar.List.RecycleDrag;
import com.ixrivan.qevlar.List.RecycleSinglePageAdapter;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.Structure.QuestionSeries;
import com.ixrivan.qevlar.Model.Structure.Series;
import com.ixrivan.qevlar.Model.User.AbstractAnswerStatus;
import com.ixrivan.qevlar.Model.User.AbstractSessionStatus;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.Model.User.SessionQuestion;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.CustomLinearLayoutManager;
import com.ixrivan.qevlar.Utilities.CustomRecyclerWithoutTouch;
import com.ixrivan.imaiosecaseviewerandroid.utils.EndDrawerToggle;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the callbacks of the page adapter (answer changes and not-sure tags), the drawer list
 * (question presses), recycler scrolling, the image viewer fragment and the option dialogs, so
 * every user action on a question ends up changing this activity's fields.
 */
public class QuestionDisplayActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        RecycleSinglePageAdapter.AnswerCallbacks,
        ListGroupQuestionAdapter.DrawerItemPressed,
        RecycleAdapter.AdapterScrollRecycler,
        RecycleDrag.OnItemSelectedListerner,
        ECaseViewerFragment.ECaseViewerListener,
        OptionDialogFragment.DialogFragmentButtonPressed {
    /**
     * Question container for Recyler
     */
    private ArrayList listForRecycler;
    /**
     * List of questionGroup and question for drawerList
     */
    private ArrayList listGroupAndQuestionForAdapter;

    /**
     * current index
     * if index = 0 and listForRecycler.size() == 0  ==> error
     * if index = 0 and listForRecycler.size() == 10  ==> first question
     * if index = 1 and listForRecycler.size() == 10 ==> second question
     */
    private int currentIndex = -1;
    /**
     * Set in handleNextCase for a non-blocking question page: true when the page's question
     * already has a saved answer. Together with show-answers-after-each-question it decides
     * whether buffered answers are saved and revealed in place, or whether insertAnswerAndNext
     * handles the step.
     */
    private boolean showAns;
    /**
     * Log tag, used by onError.
     */
    protected static final String TAG = "QuestionDisplayActivity";
    /**
     * Session id.
     */
    private int sessionId;
    /**
     * Bundle id.
     */
    private int bundleId;
    /**
     * Bundle object id.
     */
    private int bundleObjectId;
    /**
     * If end session request comes from a refresh of question. If set
     * we have a questionId to look for
     */
    private int questionIdByFinish = -1;
    /**
     * User id.
     */
    private String userId = null;
    /**
     * QuestionGroupIds list. Used to loop all QuestionGroup
     */
    private ArrayList<Integer> questionGroupIds = new ArrayList<>();


    /**
     * Question ids compared with the answered ones; left empty here
     */
    private final ArrayList<Integer> questionIds = new ArrayList<>();

    /**
     * Session rows loaded in instanciateView; each carries a question id and its order, and that
     * order becomes the key of mapQuestion, which fixes the page order.
     */
    private ArrayList<SessionQuestion> sessionQuestions;

    /**
     * Ids of all session questions, rebuilt in instanciateView and handed to the finish screen by
     * loadFinishSession.
     */
    private ArrayList<Integer> sessionQuestionIds = new ArrayList<>();

    /**
     * Containt answer only for display time.
     */
    private final ArrayList<Integer> questionIdsShowAnswer = new ArrayList<>();

    /**
     * User answer
     */
    private final ArrayList<AnswerReturned> answerReturneds = new ArrayList<>();
    /**
     * Qevlar drawerList
     */
    private ListView lvQuestionGroup;

    /**
     * Recycler view with all question
     */
    private CustomRecyclerWithoutTouch recyclerViewQuestions;

    /**
     * Button next and previous for navigation
     */
    private Button buttonNext;
    private Button buttonPrevious;
    /**
     * Visible only in the confirm state that handleNextCase enters for a blocking question with a
     * buffered answer; refreshViewToNext hides it again.
     */
    private Button buttonConfirm;
    /**
     * Shown and hidden together with buttonConfirm, as part of the confirm state.
     */
    private TextView tvCantAnswer;

    /**
     * Constiner to disable showUnanswere mode
     **/
    private RelativeLayout relativeUnansweredMode;
    /**
     * Text of the mode banner, chosen in initializeView; when both modes are on, the unanswered
     * text is used.
     */
    private TextView textUnansweredNotSure;
    /**
     * Tapping it hides the banner only; showUnanswered and notSure stay active until a confirmed
     * drawer jump turns them off.
     */
    private RelativeLayout relativeCloseMode;

    /**
     * Opens the finish screen at any time through loadFinishSession, which does not save the
     * buffered answers first.
     */
    private Button buttonConfirmSession;

    /**
     * List<>Adapter used to display question in drawerList
     */
    private ListGroupQuestionAdapter listGroupQuestionAdapter;

    /**
     * Recycle adapter use to display questions
     */
    private RecycleAdapter adapter;
    /**
     * Horizontal CustomLinearLayoutManager set in instanciateDrawerListView; changeQuestion
     * scrolls it to currentIndex after each move.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Contain HasHMap to indicate count of question dependinf on coordonate on recycler
     * key = id , value = position
     */
    private HashMap<Integer, Integer> pageByQuestionId;
    /**
     * Reverse of pageByQuestionId, from page index to question id.
     */
    private HashMap<Integer, Integer> questionIdByPage;
    /**
     * when test on showUnanswered mode, contain questionId answered
     */
    private HashSet<Integer> questionIdsAnswered;

    /**
     * Reloaded from the user request in onPause, onResume, startCountdownTimer and onBackPressed,
     * so the status checks there use the stored session rather than the copy read at creation.
     */
    private Session session;

    /**
     * Last visibility reported by scrollChanged; it lets scrollChanged animate only when the
     * reported value flips.
     */
    private boolean openButton = true;
    /**
     * Both modes come from the intent extras; questionPressed turns both off when the user
     * confirms a drawer jump.
     */
    private boolean showUnanswered = false;
    /**
     * In not-sure mode Next and Previous jump between pages of answers tagged not sure, in the
     * page order returned by notSureProcess.
     */
    private boolean notSure = false;

    /**
     * If viewer Is Loading is true, le viewrFagment est entrain de charger
     */
    private boolean viewerIsLoading = false;
    /**
     * Cleared when a Next, Previous or Confirm click starts its fade-in and set again at the end
     * of the animation, so a second tap during the animation does nothing.
     */
    private boolean enableButtonClick = true;

    /**
     * Used when the session has a time limit; onPause and onBackPressed cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Used instead when the time limit is 0; it ticks on a background thread and posts to handler
     * each second.
     */
    private Timer timer;
    /**
     * Seconds left of the time limit, computed as getTimeLimit() minus getElapsed() at start and
     * again on each tick.
     */
    private int remainingSeconds;
    /**
     * Seconds counted by the Timer since the latest startCountdownTimer; handler adds them to the
     * stored elapsed time.
     */
    private int timerSecond = 0;

    /**
     * Bundle loading views of the shared layout; instanciateView hides both.
     */
    private ProgressBar pbBundle;
    private TextView tvBundleLoad;
    /**
     * Built with this activity as context; it provides the alert dialog and the time formatting
     * used for the timer label.
     */
    private final Utilities utilities = new Utilities(this);

    /**
     * Created by instanciateViewer the first time the current question has series files;
     * afterwards updateViewer only swaps its entries.
     */
    private ECaseViewerFragment eCaseViewerFragment;
    /**
     * Keeps the toolbar icon in step with the drawer, which this class opens and closes at
     * Gravity.RIGHT.
     */
    private EndDrawerToggle endDrawerToggle;

    /**
     * Time information
     **/
    private ProgressBar progressTimeSession;
    /**
     * Toolbar block: progressTimeSession shows the answered percentage from updateToolBar,
     * textViewElapsedSession shows time, and the pause image leaves through onBackPressed.
     */
    private LinearLayout linearTimeProgressSession;
    private TextView textViewElapsedSession;
    private ImageView imagePauseSession;

    /**
     * Containt loading screen when charging or refresh
     **/
    private View loadingScreen;

    /**
     * Looked up again with findViewById in several handlers; questionPressed reassigns this same
     * field.
     */
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_display);

        // A restored index other than -1 makes instanciateView keep it instead of choosing a start
        // page.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex");
        }


        // Every later step reads sessions and answers through getUserRequest(), so without it the
        // screen cannot be built; the case is reported and the user returns to MainActivity, which
        // CLEAR_TOP with SINGLE_TOP reuses if it is already in the task.
        if (ApplicationInstance.getUserRequest() == null) {
            ApplicationInstance.reportCrashlyticsMessage("User Request is NULL");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
            startActivity(intent);
        } else {
            initializeView();
            instanciateView();
        }
    }

    /**
     * Binds views and listeners, then reads the session from the intent extras; it must run before
     * instanciateView, which relies on sessionId, the mode flags and questionIdByFinish set here.
     */
    private void initializeView() {
        //Obtenir toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        linearTimeProgressSession = (LinearLayout) findViewById(R.id.time_progress_session);
        imagePauseSession = linearTimeProgressSession.findViewById(R.id.pause_image_session);
        // The pause image does what the back key does: save buffered answers, pause a started
        // session and leave.
        imagePauseSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionDisplayActivity.this.onBackPressed();
            }
        });
        progressTimeSession = (ProgressBar) linearTimeProgressSession.findViewById(R.id.progressTimeSession);
        textViewElapsedSession = (TextView) linearTimeProgressSession.findViewById(R.id.textViewElapsedSession);

        pbBundle = findViewById(R.id.pb_bundle);
        tvBundleLoad = findViewById(R.id.tv_bundle_load);
        tvCantAnswer = findViewById(R.id.tv_cant_answer);

        relativeUnansweredMode = (RelativeLayout) findViewById(R.id.relative_unanswered_mode);
        textUnansweredNotSure = (TextView) findViewById(R.id.text_unanswered_not_sure);
        relativeCloseMode = (RelativeLayout) findViewById(R.id.relative_close_mode);

        lvQuestionGroup = (ListView) findViewById(R.id.list_group);
        buttonConfirmSession = (Button) findViewById(R.id.button_confirm_session);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        loadingScreen = findViewById(R.id.loading_screen);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // The toggle sits at the end side of the toolbar; syncState sets its icon to the drawer's
        // current state, and registering it as a drawer listener keeps the icon in step as the
        // drawer opens and closes.
        endDrawerToggle = new EndDrawerToggle(
                this,                  /* host Activity */
                drawer,         /* DrawerLayout object */
                toolbar,  /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description */
                R.string.navigation_drawer_close  /* "close drawer" description */
        );
        endDrawerToggle.syncState();
        drawer.addDrawerListener(endDrawerToggle);


        // A missing questionId key leaves questionIdByFinish at -1, so instanciateView chooses the
        // start page on its own.
        Bundle extras = getIntent().getExtras();
        showUnanswered = extras.getBoolean("showUnanswered", false);
        notSure = extras.getBoolean("notSure", false);
        bundleId = extras.getInt("bundleId");
        bundleObjectId = extras.getInt("bundleObjectId");
        userId = extras.getString("userId");
        sessionId = extras.getInt("sessionId");
        // The session for this id must exist; its status decides below whether it gets a new
        // restart time or a dialog.
        session = ApplicationInstance.getUserRequest().getSessionFromId(Integer.toString(sessionId));

        //Status 11: session completed, 12: session timed out
        if(session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED){
            OptionDialogFragment.newInstance(
                    getString(R.string.information),
                    getString(R.string.session_completed),
                    getString(android.R.string.ok), "", 0, "SESSION_COMPLETED"
            ).show(getSupportFragmentManager(),"SESSION_COMPLETED");
        }else if (session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT){
            OptionDialogFragment.newInstance(
                    getString(R.string.information),
                    getString(R.string.time_out),
                    getString(android.R.string.ok), "", 0, "SESSION_TIMEOUT"
            ).show(getSupportFragmentManager(),"SESSION_TIMEOUT");
        }else{
            // Only an open session gets a new restart time, in seconds since the epoch; a
            // completed or timed-out session is shown with its dialog and left unchanged.
            session.setRestart(new Date().getTime() / 1000);
            ApplicationInstance.getUserRequest().updateSession(session);

        }

        if (extras.containsKey("questionId")) {
            questionIdByFinish = extras.getInt("questionId");
        }

        // The banner is shown only when a mode is on; with both flags set, the unanswered text
        // wins.
        if (!showUnanswered && !notSure) {
            relativeUnansweredMode.setVisibility(View.GONE);
        } else {
            relativeUnansweredMode.setVisibility(View.VISIBLE);
            if (showUnanswered) {
                textUnansweredNotSure.setText(getString(R.string.unanswered_help));
            } else {
                textUnansweredNotSure.setText(getString(R.string.message_information_not_sure_mode));
            }
        }

        relativeCloseMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeUnansweredMode.setVisibility(View.GONE);
            }
        });

        buttonConfirmSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFinishSession();
            }
        });

        buttonNext = (Button) findViewById(R.id.button_next);
        buttonPrevious = (Button) findViewById(R.id.button_previous);
        buttonConfirm = (Button) findViewById(R.id.button_confirm);


        recyclerViewQuestions = (CustomRecyclerWithoutTouch) findViewById(R.id.recycler_view_questions);
    }
    /**
     * Both onPostCreate forms sync the toggle so its icon matches a drawer state restored after
     * recreation.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        endDrawerToggle.syncState();
    }
    /**
     * The null check covers creation without a user request, where initializeView never ran and no
     * toggle exists.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (endDrawerToggle != null)
            endDrawerToggle.syncState();
    }
    /**
     * Do all instanciation to show view.
     */
    private void instanciateView() {
        // The bundle loading views are hidden before the pages are built.
        pbBundle.setVisibility(View.INVISIBLE);
        tvBundleLoad.setVisibility(View.INVISIBLE);


        //Get elements for display. ( list of QuestionGroup and Question)
        listGroupAndQuestionForAdapter = new ArrayList<>();
        listForRecycler = new ArrayList();

        //Get all question for session
        sessionQuestions = ApplicationInstance.getUserRequest().getSessionQuestionFromSessionId(sessionId);
        sessionQuestionIds = new ArrayList<>();
        for (SessionQuestion sessionQuestion : sessionQuestions) {
            sessionQuestionIds.add(sessionQuestion.getQuestionId());
        }


        //Initialize variable
        questionGroupIds = new ArrayList<>();
        ArrayList<QuestionGroup> questionGroups = new ArrayList<>();
        pageByQuestionId = new HashMap<>();
        questionIdByPage = new HashMap<>();
        int pageCount = 0;//Length of questionGroup
        // groupList collects the questions of the current non-blocking single-page group; it
        // becomes one list page when the next group starts or after the last question.
        ArrayList groupList = new ArrayList();

        //Get details on single page
        boolean currentSinglePage = false; //To be sure to create only one
        boolean currentBlocking = false; // To be sure to create only one
        // Counts processed questions so the last one can flush a pending groupList.
        int loopCount = 0;

        //Get all question of the session
        ArrayList<Question> questions = ApplicationInstance.getStructureRequest().getQuestionsById(sessionQuestionIds);
        // Keyed by question order, and the loop below reads orders 1 to size(), so the session
        // orders must run from 1 without gaps.
        HashMap<Integer, Question> mapQuestion = new HashMap<>();
        for (SessionQuestion sq : sessionQuestions) {
            for (Question question : questions) {
                if (sq.getQuestionId() == question.getId()) {
                    mapQuestion.put(sq.getQuestionOrder(), question);
                }
            }
        }

        //Get data for drawerList (questionGroup and question)
        for (int i = 1; i <= mapQuestion.size(); i++) {

            // Example: groups A (normal: q1, q2), B (single page, not blocking: q3, q4) and C
            // (normal: q5) give listForRecycler [q1, q2, [q3, q4], q5], pageByQuestionId q1→0,
            // q2→1, q3→2, q4→2, q5→3, and questionIdByPage 2→q4.
            Question currentQuestion = mapQuestion.get(i);

            //If group is first or != previous group
            if (!questionGroupIds.contains(mapQuestion.get(i).getQuestionGroupId())) {
                // A group is entered the first time one of its questions appears; its single-page
                // and blocking flags then apply to each following question until a new group
                // starts.
                QuestionGroup questionGroup = ApplicationInstance.getStructureRequest()
                        .getQuestionGroupFromId(currentQuestion.getQuestionGroupId());

                currentSinglePage = questionGroup.isSinglePage();
                currentBlocking = questionGroup.isBlocking();

                listGroupAndQuestionForAdapter.add(questionGroup);

                //Save id of current QuestionGroup and current position
                questionGroupIds.add(mapQuestion.get(i).getQuestionGroupId());

                //If is not first to add create arrayList.
                if (groupList.size() != 0) {
                    // The flushed page lands at index pageCount, which did not advance while it
                    // was being collected; pageCount++ then moves past it.
                    listForRecycler.add(groupList);
                    groupList = new ArrayList();
                    pageCount++;
                }
            }
            listGroupAndQuestionForAdapter.add(mapQuestion.get(i));

            // Non-blocking single-page questions do not advance pageCount, so every
            // question of such a group maps to the same page index. The index-to-id map keeps only the last id
            // put for that index.
            if (currentSinglePage) {
                pageByQuestionId.put(currentQuestion.getId(), pageCount);
                questionIdByPage.put(pageCount, currentQuestion.getId());
                //Create same
                if (currentBlocking) {
                    // A blocking single-page group puts each question on its own page, just as a
                    // normal group does.
                    listForRecycler.add(currentQuestion);
                    pageCount++;
                } else {
                    // Only non-blocking single-page groups reach groupList, so every list page
                    // holds such a group.
                    groupList.add(currentQuestion);
                }
            } else {
                listForRecycler.add(currentQuestion);
                pageByQuestionId.put(currentQuestion.getId(), pageCount);
                questionIdByPage.put(pageCount, currentQuestion.getId());
                // Each non-single-page question takes its own page, so its index equals its
                // position in listForRecycler; a flushed page list takes one index too.
                pageCount++;
            }

            //If is last create group
            loopCount++;
            // The last question flushes a pending list without advancing pageCount, because no
            // page follows it.
            if (loopCount == sessionQuestions.size()) {
                if (groupList.size() != 0) {
                    listForRecycler.add(groupList);
                }
            }
        }

        for (Integer questionGroupId : questionGroupIds) {
            questionGroups.add(ApplicationInstance.getStructureRequest().getQuestionGroupFromId(questionGroupId));
        }


        //Add answers to view
        questionIdsAnswered = new HashSet<>();
        // A stored answer row counts as answered only when isAnswered() is true.
        for (SessionQuestion sessionQuestion : sessionQuestions) {
            Answer answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, sessionQuestion.getQuestionId());
            if (answer != null) {
                if (answer.isAnswered()) {
                    questionIdsAnswered.add(sessionQuestion.getQuestionId());
                }
            }
        }

        //If first view, change to start question
        if (currentIndex == -1) {
            //Set index to next without response
            for (SessionQuestion sessionQuestion : sessionQuestions) {

                // The start page is the page of the first session question, in the order the
                // session rows were returned, that has no row or an unanswered row.
                Answer answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, sessionQuestion.getQuestionId());
                if (answer == null || !answer.isAnswered()) {
                    currentIndex = pageByQuestionId.get(sessionQuestion.getQuestionId());
                    break;
                }
            }
            //If every question is answered start at 0
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            //If a question id was given, go to it
            if (questionIdByFinish > 0) {
                //Change
                currentIndex = pageByQuestionId.get(questionIdByFinish);
            } else if (questionIdByFinish == 0) {
                // A questionId extra of 0 opens the first page; the default -1 keeps the choice
                // made above.
                currentIndex = 0;
            }

            //Change button layout
            if (currentIndex == 0) {
                // Previous is disabled on the first page; refreshVisibilityForShowUnanswered
                // applies the same rule after each later move.
                buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
                buttonPrevious.setEnabled(false);
            } else {
                buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
                buttonPrevious.setEnabled(true);
            }
            buttonPrevious.setVisibility(View.VISIBLE);


            // Not-sure mode overrides every choice above and opens the first not-sure question,
            // if one is left.
            if (notSure) {
                ArrayList<Integer> notSureQuestion = notSureProcess();
                if (!notSureQuestion.isEmpty()) currentIndex = pageByQuestionId.get(notSureQuestion.get(0));
            }
        }//endCurrentIndex


        // A completed session always opens on the first page, over a restored index or a
        // questionId extra, so it is browsed from the start.
        if (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED) {
            currentIndex = 0;
        }

        // Progress is drawn first; instanciateDrawerListView then needs listForRecycler and both
        // page maps filled above.
        updateToolBar();
        instanciateDrawerListView();
    }

    /**
     * Mode Not sure process
     *
     * @return ids of the questions tagged not sure, in page order
     */
    private ArrayList<Integer> notSureProcess() {
        // Returns the ids of questions with a not-sure answer, so callers can take the first
        // tagged page after currentIndex or, after reversing, the nearest one before it.
        ArrayList<Answer> answers = ApplicationInstance.getUserRequest().getAnswersNotSureForSessionId(sessionId);

        ArrayList<Integer> notSureQuestion = new ArrayList<>();
        for (Answer answer : answers) {
            notSureQuestion.add(answer.getQuestionId());
        }
        // Sorted by page index; questions sharing a list page compare equal and keep their
        // relative order, because Collections.sort is stable.
        Collections.sort(notSureQuestion, (a, b) -> pageByQuestionId.get(a) - pageByQuestionId.get(b));
        return notSureQuestion;
    }

    /**
     * Update toolbar with a new progression.
     */
    private void updateToolBar() {
        //Update progress bar
        double progression = 0;
        int numberQuestionComplete = 0;

        // Counts answered rows among all answer rows of the session.
        ArrayList<Answer> answers = ApplicationInstance.getUserRequest().getAnswersForSessionId(sessionId);
        for (Answer answer : answers) {
            if (answer.isAnswered()) {
                numberQuestionComplete++;
            }
        }
        // The first check avoids dividing by zero; the second uses integer division, so more
        // answered rows than getNbQuestions() gives 0 and the bar stays at 0. Example: 20
        // questions and 5 answered give 20 / 5 = 4 and 100 / 4.0 = 25; 3 and 2 give 3 / 2 = 1 and
        // 100 / 1.5 = 66.67, shown as 66.
        if (numberQuestionComplete != 0) {
            if (session.getNbQuestions() / numberQuestionComplete != 0) {
                progression = 100 / ((double) session.getNbQuestions() / numberQuestionComplete);
            }
        }

        progressTimeSession.setProgress((int) progression);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session is reread so a status stored since the last read is seen; only for an open
        // session is the elapsed time of the current page's question stored.
        session = ApplicationInstance.getUserRequest().getSessionFromId(Integer.toString(sessionId));
        if (session.getStatus() != AbstractSessionStatus.STATUS_TIMEOUT && session.getStatus() != AbstractSessionStatus.STATUS_COMPLETED){
            ApplicationInstance.getUserRequest().updateSessionAndAnswerElapsed(sessionId, questionIdByPage.get(currentIndex));
        }
        // Both timers are cancelled because onResume starts a new one; the Timer thread would
        // otherwise keep posting to handler.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as in onCreate, since the user request can be gone when the activity comes
        // back.
        if (ApplicationInstance.getUserRequest() == null) {
            //Should not happen
            ApplicationInstance.reportCrashlyticsMessage("User Request is NULL");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
            startActivity(intent);

        } else {
            // For an open session the current question's answer and the session get now as restart
            // time, the session end moves to now and its status becomes started before a new timer
            // begins; a finished session only shows the finished label.
            session = ApplicationInstance.getUserRequest().getSessionFromId(Integer.toString(sessionId));
            if (session.getStatus() != AbstractSessionStatus.STATUS_TIMEOUT && session.getStatus() != AbstractSessionStatus.STATUS_COMPLETED){
                long now = new Date().getTime() / 1000;
                // questionIdByPage gives one id per page, so on a list page it is the question
                // mapped last for that page that receives the restart time.
                Answer answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, questionIdByPage.get(currentIndex));
                answer.setRestart(now);
                session.setRestart(now);
                session.setEnd(now);
                session.setStatus(AbstractSessionStatus.STATUS_STARTED);

                ApplicationInstance.getUserRequest().updateAnswer(answer);
                ApplicationInstance.getUserRequest().updateSession(session);
                startCountdownTimer();
            }else{
                textViewElapsedSession.setText("Quiz finished");
            }

            // Progress is recomputed because answers may have changed while the activity was
            // paused.
            updateToolBar();
        }

    }

    private void startCountdownTimer() {
        // The timer type follows getTimeLimit(): 0 counts up from the stored elapsed time, any
        // other value counts down what is left of the limit.
        session = ApplicationInstance.getUserRequest().getSessionFromId(Integer.toString(sessionId));
        if (session.getStatus() != AbstractSessionStatus.STATUS_COMPLETED && session.getStatus() != AbstractSessionStatus.STATUS_TIMEOUT){
            //No time limit: count elapsed seconds
            if (session.getTimeLimit() == 0) {
                // timerSecond restarts at 0 because handler shows getElapsed() plus timerSecond,
                // so each run only counts its own seconds.
                timerSecond = 0;
                timer = new Timer();
                // Runs on the Timer's thread: the counter increments there, and the label is
                // updated through handler on the main thread, since views may only be touched from
                // that thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerSecond++;
                        handler.obtainMessage(1).sendToTarget();

                    }
                }, 0, 1000);
            }else{
                // Example: a limit of 3600 s with 600 s elapsed gives 3000 s left, a countdown of
                // 3,000,000 ms ticking every 1000 ms.
                remainingSeconds = session.getTimeLimit() - session.getElapsed();
                countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        remainingSeconds = session.getTimeLimit() - session.getElapsed();
                        if (remainingSeconds <= 0){

                            textViewElapsedSession.setText("Quiz finished");

                        }else{
                            textViewElapsedSession.setText(""+utilities.minutesToHoursAndMin("", remainingSeconds / 60, true));
                        }
                        // Set last, so each tick shows the countdown's own time left,
                        // millisUntilFinished / 1000: 2,999,400 ms shows as 2999 s formatted by
                        // secondsToHoursAndMinAndSec.
                        textViewElapsedSession.setText(utilities.secondsToHoursAndMinAndSec((int)millisUntilFinished/1000));

                    }

                    @Override
                    public void onFinish() {
                        // When the countdown ends, a dialog tagged SESSION_TIMEOUT is shown and
                        // the label reads finished; the session status itself is not changed here.
                        OptionDialogFragment.newInstance(
                                getString(R.string.information),
                                getString(R.string.session_timeout_last_answered),
                                getString(android.R.string.ok), "", 0, "SESSION_TIMEOUT"
                        ).show(getSupportFragmentManager(),"SESSION_TIMEOUT");

                        textViewElapsedSession.setText("Quiz finished");
                    }
                }.start();
            }

        }else{
            textViewElapsedSession.setText("Quiz finished");
        }

    }

    /**
     * Created together with the activity on the main thread, so handleMessage runs there; each
     * message from the Timer redraws the label as stored elapsed seconds plus timerSecond.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            textViewElapsedSession.setText(utilities.secondsToHoursAndMinAndSec(session.getElapsed() + timerSecond));
        }
    };

    /**
     * Set up drawer list, question recycler and navigation buttons.
     */
    private void instanciateDrawerListView() {
        // The drawer adapter gets the group-and-question list and the answered set so it can mark
        // answered questions and the current one.
        listGroupQuestionAdapter = new ListGroupQuestionAdapter(this,
                listGroupAndQuestionForAdapter, questionIdsAnswered, sessionId, true);

        lvQuestionGroup.setAdapter(listGroupQuestionAdapter);
        layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewQuestions.setHasFixedSize(true);
        recyclerViewQuestions.setLayoutManager(layoutManager);
        // The page adapter gets the pages, the question count (pageByQuestionId.size(), not the
        // page count), the answered set and the reveal list that handleNextCase and
        // insertAnswerAndNext fill.
        adapter = new RecycleAdapter(this, listForRecycler, sessionId, pageByQuestionId.size(),
                listGroupAndQuestionForAdapter, questionIdsAnswered, questionIdsShowAnswer, userId);
        recyclerViewQuestions.setAdapter(adapter);

        initializeButtonPreviousClicked();
        initializeButtonNextClicked();
        initializeButtonConfirmClicked();

        // The drawer is told the current question before the first changeQuestion so both start on
        // the same page.
        listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
        changeQuestion(false);
    }

    /**
     * Change Question mode for recyler and drawerList
     *
     */
    private void changeQuestion(boolean smooth) {
        //Chnage recyclerView position
        if (smooth) {
            // Both values of smooth lead to the same immediate scrollToPosition.
            layoutManager.scrollToPosition(currentIndex);
        } else {
            layoutManager.scrollToPosition(currentIndex);
        }

        //If is final set text to finish
        if (listForRecycler.size() == currentIndex + 1) {
            // On the last page Next reads End while the session is open and Close once it is
            // finished; the click handler then goes through handleNextCase or leaves.
            if ((session.getStatus() != AbstractSessionStatus.STATUS_COMPLETED && session.getStatus() != AbstractSessionStatus.STATUS_TIMEOUT))
                buttonNext.setText(getString(R.string.end));
            else
                buttonNext.setText(getString(R.string.close));
        } else {
            buttonNext.setText(getString(R.string.next));
        }

        //change visibilty
        refreshVisibilityForShowUnanswered();

        //Update toolbar progression
        updateToolBar();
        // The viewer is refreshed after every move because series belong to the question shown;
        // the loading screen shown by a button click is hidden last.
        updateViewer();

        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Handle the change of question inside one single page
     *
     */
    private void handleConfirmSinglePage() {

        // A list page is revealed one question at a time: while it holds fewer questions than its
        // group, Confirm saves the first buffered answer and appends the next group question; once
        // the whole group is shown it saves and moves on, or finishes on the last page.
        QuestionGroup questionGroup = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(
                ((Question) ((ArrayList) listForRecycler.get(currentIndex)).get(0)).getQuestionGroupId());

        //Calculate if all question are in the array.
        //If not add next and put view to next
        ArrayList<Question> questions = ApplicationInstance.getStructureRequest().getQuestionsFromGroupId(questionGroup.getId());
        // Example: a group of 5 with 2 on the page appends questions.get(2), its third question,
        // because the page size is the index of the next question.
        if (((ArrayList) listForRecycler.get(currentIndex)).size() < questions.size()) {

            //If session is ShowAnswerAfterEachQuestion an answer is displayed if user
            //go next and display answer is not already did
            if (session.isShowAnswersAfterEachQuestion()) {

                // With show-answers-after-each-question, the last question shown is marked so the
                // adapter reveals its answer as the next one appears.
                if (!questionIdsShowAnswer.contains(((Question) ((ArrayList) listForRecycler.get(currentIndex)).get(
                        ((ArrayList) listForRecycler.get(currentIndex)).size() - 1)).getId())) {
                    questionIdsShowAnswer.add(((Question) ((ArrayList) listForRecycler.get(currentIndex)).get(
                            ((ArrayList) listForRecycler.get(currentIndex)).size() - 1)).getId());
                }
            }

            //Add question for Display
            ((ArrayList) listForRecycler.get(currentIndex)).add(questions.get(((ArrayList) listForRecycler.get(currentIndex)).size()));

            adapter.notifyDataSetChanged();

            // Leaves the confirm state before the button colours are reset below.
            refreshViewToNext();

            buttonNext.setBackgroundResource(R.drawable.rounded_corner_blue);
            if (currentIndex == 0) {
                buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
                buttonPrevious.setEnabled(false);
            } else {
                buttonPrevious.setAlpha(1);
            }
            buttonPrevious.setVisibility(View.VISIBLE);

            // In unanswered mode Previous is disabled when every earlier page is answered, using
            // the same backward search as refreshVisibilityForShowUnanswered.
            int questionIndex = currentIndex;
            if (showUnanswered) {
                //Currentindex change
                if (currentIndex != 0) {
                    questionIndex--;
                    while (questionIdsAnswered.contains(questionIdByPage.get(questionIndex))) {
                        questionIndex--;
                        if (questionIndex == -1) {
                            break;
                        }
                    }

                    if (questionIndex == -1) {
                        buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
                        buttonPrevious.setEnabled(false);
                    } else {
                        buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
                        buttonPrevious.setEnabled(true);
                    }
                    buttonPrevious.setVisibility(View.VISIBLE);
                }
            }


            // In not-sure mode currentIndex moves to the first tagged page after this one, while
            // the appended question stays on this list page.
            if (notSure) {
                ArrayList<Integer> notSureQuestion = notSureProcess();
                for (Integer notSureQuestionId : notSureQuestion) {
                    if (currentIndex < pageByQuestionId.get(notSureQuestionId)) {
                        currentIndex = pageByQuestionId.get(notSureQuestionId);
                        break;
                    }
                }
            }

            // Only the first buffered answer is saved, so the list must hold at least one entry
            // here; the remaining entries are dropped by clear().
            Answer currentAnswer = ApplicationInstance.getUserRequest()
                    .getAnswerFromSessionIdAndQuestionId(sessionId, answerReturneds.get(0).questionId);
            Long now = new Date().getTime() / 1000;
            // Start, restart and end all get now, and the weight is stored scaled by 100 and
            // truncated to int: 0.5 becomes 50 and 0.333 becomes 33.
            ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, answerReturneds.get(0).questionId, now, now, now, 0,
                    userId, answerReturneds.get(0).proposition, (int) (answerReturneds.get(0).weigth * 100), currentAnswer.getStatusForAnswer(answerReturneds.get(0).proposition), 1, 0);

            //Add question in list of answered
            questionIdsAnswered.add(answerReturneds.get(0).questionId);

            answerReturneds.clear();
            //updare drawerList
            listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);
            listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));

            updateToolBar();

        } else {
            // The whole group is shown: on a page before the last one, insertAnswerAndNext saves
            // every buffered answer and moves; on the last page only the first buffered answer is
            // saved before the finish screen opens.
            refreshViewToNext();
            refreshVisibilityForShowUnanswered();

            if (listForRecycler.size() > currentIndex + 1) {
                //Save and move to next position
                insertAnswerAndNext();
            } else {
                Answer currentAnswer = ApplicationInstance.getUserRequest()
                        .getAnswerFromSessionIdAndQuestionId(sessionId, answerReturneds.get(0).questionId);

                long now = new Date().getTime() / 1000;
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, answerReturneds.get(0).questionId, now, now, now, 0,
                        userId, answerReturneds.get(0).proposition, (int) (answerReturneds.get(0).weigth * 100),
                        currentAnswer.getStatusForAnswer(answerReturneds.get(0).proposition), 1, 0);

                //Add question in list of answered
                questionIdsAnswered.add(answerReturneds.get(0).questionId);

                answerReturneds.clear();
                //update drawerList
                listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);
                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));

                loadFinishSession();
            }
        }
    }

    /**
     * We make next
     *
     */
    private void handleConfirmNonSinglePage() {
        //Change button layout
        refreshViewToNext();
        insertAnswerAndNext();
        // Runs after the move so the Previous button reflects the new currentIndex.
        refreshVisibilityForShowUnanswered();
    }

    /**
     * Initialize button confirm on Click.
     * Click is different for single page questions
     */
    private void initializeButtonConfirmClicked() {
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fade-in of the loading screen acts as a short delay: the work runs in
                // onAnimationEnd, and enableButtonClick blocks further taps until it is done.
                if (enableButtonClick) {
                    enableButtonClick = false;


                    AlphaAnimation fadInAnimation = new AlphaAnimation(0.0f, 1f);
                    fadInAnimation.setDuration(100);
                    loadingScreen.setAnimation(fadInAnimation);
                    loadingScreen.setVisibility(View.VISIBLE);
                    fadInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //If question is single page question
                            if (listForRecycler.get(currentIndex) instanceof ArrayList) {
                                // A page stored as an ArrayList is a single-page group; any other
                                // page holds one Question.
                                handleConfirmSinglePage();
                            } else {
                                handleConfirmNonSinglePage();
                            }
                            enableButtonClick = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }
            }
        });
    }

    /**
     * Handle the case where previous is clicked
     * when recycler contain single page question
     *
     */
    private void handlePreviousSinglePage() {
        //If view is blocking select target
        QuestionGroup questionGroup = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(
                ((Question) ((ArrayList) listForRecycler.get(currentIndex)).get(0)).getQuestionGroupId());


        // For a blocking group the buffered answers are cleared without saving and only the index
        // moves; a non-blocking group saves them through insertAnswerAndPrevious.
        if (questionGroup.isBlocking()) {
            if (currentIndex > 0) {
                int questionIndex = currentIndex;

                if (showUnanswered) {
                    //Currentindex change
                    questionIndex--;
                    // Walks back over answered pages; if it runs past page 0 it stays on the
                    // current page. Example: on page 4 with pages 3 and 2 answered and page 1 not,
                    // it lands on page 1.
                    while (questionIdsAnswered.contains(questionIdByPage.get(questionIndex))) {
                        questionIndex--;
                        if (questionIndex == -1) {
                            questionIndex = currentIndex;
                            break;
                        }
                    }

                    currentIndex = questionIndex;
                } else if (notSure) {
                    ArrayList<Integer> notSureQuestion = notSureProcess();
                    // Reversed so pages run from high to low; the first one below currentIndex is
                    // the nearest earlier not-sure page, and with none the index stays.
                    Collections.reverse(notSureQuestion);
                    for (Integer notSureQuestionId : notSureQuestion) {
                        if (currentIndex > pageByQuestionId.get(notSureQuestionId)) {
                            currentIndex = pageByQuestionId.get(notSureQuestionId);
                            break;
                        }
                    }
                } else {
                    questionIndex--;
                    currentIndex = questionIndex;
                }

                answerReturneds.clear();
                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                changeQuestion(true);
            }
        } else {
            insertAnswerAndPrevious();
        }
    }

    /**
     * Handle the case where previous is clicked
     * when on Recycler contain NONE single page question
     *
     */
    private void handlePreviousNonSinglePage() {
        //Get current resultPage.
        QuestionGroup questionGroup = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(
                ((Question) listForRecycler.get(currentIndex)).getQuestionGroupId());
        //If view is blocking select target

        if (questionGroup.isBlocking()) {
            // On page 0 of a blocking group nothing happens, because no earlier page exists.
            if (currentIndex > 0) {
                int questionIndex = currentIndex;
                if (showUnanswered) {
                    //Currentindex change
                    questionIndex--;
                    while (questionIdsAnswered.contains(questionIdByPage.get(questionIndex))) {
                        questionIndex--;
                        if (questionIndex == -1) {
                            questionIndex = currentIndex;
                            break;
                        }
                    }

                    currentIndex = questionIndex;
                } else if (notSure) {
                    ArrayList<Integer> notSureQuestion = notSureProcess();
                    Collections.reverse(notSureQuestion);
                    for (Integer notSureQuestionId : notSureQuestion) {
                        if (currentIndex > pageByQuestionId.get(notSureQuestionId)) {
                            currentIndex = pageByQuestionId.get(notSureQuestionId);
                            break;
                        }
                    }
                } else {
                    // In plain mode, when the previous page holds one question from another
                    // blocking group, the index steps back one page per unanswered question of
                    // that group, from its highest order down, stopping at an answered one or
                    // after order 1. Example: from page 5 with orders 3 and 2 unanswered and order
                    // 1 answered, it goes 5 → 4 → 3.
                    if (listForRecycler.get(currentIndex - 1) instanceof Question && ((Question) listForRecycler.get(currentIndex - 1)).getQuestionGroupId() != questionGroup.getId()) {
                        //We verifie that resultPage.
                        QuestionGroup targetQuestionGroup = ApplicationInstance.getStructureRequest()
                                .getQuestionGroupFromId(((Question) listForRecycler.get(currentIndex - 1)).getQuestionGroupId());

                        if (targetQuestionGroup.isBlocking()) {
                            ArrayList<Question> questionDesc = ApplicationInstance.getStructureRequest()
                                    .getQuestionsFromGroupIdDesc(targetQuestionGroup.getId());

                            for (Question question : questionDesc) {
                                if (!questionIdsAnswered.contains(question.getId())) {
                                    currentIndex--;
                                } else {
                                    break;
                                }
                                if (question.getQuestionOrder() == 1) {
                                    break;
                                }
                            }
                        } else {
                            //Change to previous
                            currentIndex--;
                        }
                    } else {
                        currentIndex--;
                    }
                }

                answerReturneds.clear();
                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                changeQuestion(true);
                adapter.notifyDataSetChanged();
            }


        } else {
            // A non-blocking question on page 0 does nothing here.
            if (currentIndex > 0) {
                insertAnswerAndPrevious();
            }
        }
    }

    /**
     * Initialize buttonPrevious
     */
    private void initializeButtonPreviousClicked() {
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (enableButtonClick) {
                    //Display loadingscreen
                    enableButtonClick = false;

                    AlphaAnimation fadInAnimation = new AlphaAnimation(0.0f, 1f);
                    fadInAnimation.setDuration(100);
                    loadingScreen.setAnimation(fadInAnimation);
                    loadingScreen.setVisibility(View.VISIBLE);
                    fadInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //Keep index inside the recycler bounds
                            if (currentIndex >= listForRecycler.size()) {
                                currentIndex = listForRecycler.size() - 1;
                            }

                            //If question is single page question
                            if (listForRecycler.get(currentIndex) instanceof ArrayList) {
                                handlePreviousSinglePage();
                            } else {
                                handlePreviousNonSinglePage();
                            }
                            enableButtonClick = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Init button next
     */
    private void initializeButtonNextClicked() {
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (enableButtonClick) {
                    //Display loadingscreen
                    enableButtonClick = false;

                    AlphaAnimation fadInAnimation = new AlphaAnimation(0.0f, 1f);
                    // Unlike Previous and Confirm, this fade lasts 1 ms, so the step runs almost
                    // at once.
                    fadInAnimation.setDuration(1);
                    loadingScreen.setAnimation(fadInAnimation);
                    loadingScreen.setVisibility(View.VISIBLE);
                    fadInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A completed or timed-out session is only browsed: Next steps forward
                            // and leaves through onBackPressed after the last page.
                            if ((session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT)) {
                                //Is session completed bouton next
                                currentIndex++;
                                // questionIdByPage holds one entry per page, so its size equals
                                // listForRecycler.size().
                                if (currentIndex >= questionIdByPage.size()) {
                                    onBackPressed();
                                } else {
                                    listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                                    changeQuestion(true);
                                }
                            } else {
                                //Button shows Cancel: leave the confirm state
                                if (buttonNext.getText() == getString(android.R.string.cancel)) {
                                    //Refresh to view with next
                                    refreshViewToNext();

                                    buttonNext.setBackgroundResource(R.drawable.rounded_corner_blue);
                                    if (currentIndex == 0) {
                                        buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
                                        buttonPrevious.setEnabled(false);
                                    } else {
                                        buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
                                        buttonPrevious.setEnabled(true);
                                    }
                                    buttonPrevious.setVisibility(View.VISIBLE);

                                    refreshVisibilityForShowUnanswered();

                                    loadingScreen.setVisibility(View.GONE);

                                } else {
                                    // The End label on an open session also goes through
                                    // handleNextCase, which opens the finish screen from the last
                                    // page.
                                    if (buttonNext.getText() == getString(R.string.next)) {
                                        handleNextCase();

                                    } else if ((session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT || session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED)) {
                                        onBackPressed();
                                    } else {
                                        handleNextCase();
                                    }
                                }
                            }

                            enableButtonClick = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }
            }
        });
    }

    /**
     * Process to go next case
     */
    private void handleNextCase() {

        //If recycler is contain multiple question
        if (listForRecycler.get(currentIndex) instanceof ArrayList) {

            //CHeck if questionGroup is blocking
            QuestionGroup questionGroup = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(
                    ((Question) ((ArrayList) listForRecycler.get(currentIndex)).get(0)).getQuestionGroupId());

            // A blocking list page moves only when every question of its group is answered;
            // otherwise one buffered answer leads to the confirm state, and none leads to an error
            // dialog.
            ArrayList<Question> questionFromGroup = ApplicationInstance.getStructureRequest().getQuestionsFromGroupId(questionGroup.getId());

            if (questionGroup.isBlocking()) {
                boolean answered = true;
                for (Question question : questionFromGroup) {
                    if (!questionIdsAnswered.contains(question.getId())) {
                        answered = false;
                        break;
                    }
                }

                if (answered) {
                    if (questionIds.size() == questionIdsAnswered.size() && showUnanswered) {
                        loadFinishSession();
                        return;
                    } else {
                        // The elapsed time of the current page's question is stored before leaving
                        // it.
                        ApplicationInstance.getUserRequest().updateSessionAndAnswerElapsed(sessionId, questionIdByPage.get(currentIndex));

                        currentIndex++;
                        if (showUnanswered) {

                            //Search next index
                            while (true) {

                                //Skip all question where already answered
                                if (!questionIdsAnswered.contains(questionIdByPage.get(currentIndex))) {
                                    listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));

                                    changeQuestion(true);
                                    return;
                                }
                                currentIndex++;
                                // The search stops at the highest page index in pageByQuestionId,
                                // the last page, and opens the finish screen there.
                                if (currentIndex == Collections.max(pageByQuestionId.values())) {
                                    loadFinishSession();
                                    break;
                                }
                            }
                        } else if (notSure) {
                            // The ++ above is undone, then the next not-sure page after this one
                            // is searched; if none is found, pastIndex still equals currentIndex
                            // and the finish screen opens.
                            currentIndex--;
                            int pastIndex = currentIndex;
                            ArrayList<Integer> notSureQuestion = notSureProcess();
                            for (Integer notSureQuestionId : notSureQuestion) {
                                if (currentIndex < pageByQuestionId.get(notSureQuestionId)) {
                                    currentIndex = pageByQuestionId.get(notSureQuestionId);
                                    break;
                                }
                            }


                            if (currentIndex == pastIndex) {
                                loadFinishSession();
                            }
                        }
                    }
                    listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                    changeQuestion(true);
                } else if (answerReturneds.size() == 0) {
                    utilities.showAlertDialog(getString(R.string.error), getString(R.string.message_select_answer));
                    loadingScreen.setVisibility(View.GONE);
                } else {
                    // Confirm state: Previous hidden, Confirm and tvCantAnswer shown, banner
                    // faded, and Next turned red with the Cancel label that the Next handler and
                    // the answer callbacks test for.
                    buttonPrevious.setVisibility(View.GONE);
                    buttonConfirm.setVisibility(View.VISIBLE);
                    tvCantAnswer.setVisibility(View.VISIBLE);

                    relativeUnansweredMode.setAlpha(0);

                    buttonNext.setBackgroundResource(R.drawable.rounded_corner_red);
                    buttonNext.setText(getString(android.R.string.cancel));

                    loadingScreen.setVisibility(View.GONE);
                }

            } else {
                // Non-blocking list page: the first Next after any group question is answered
                // reveals the group's answers, and later presses save and move.
                boolean hasAnswer = false;
                //Check if atleast one question is answered.
                for (Question question : questionFromGroup) {
                    if (questionIdsAnswered.contains(question.getId())) {
                        hasAnswer = true;
                        break;
                    }
                }

                //Show the group's answers once if one question is answered
                if (hasAnswer && session.isShowAnswersAfterEachQuestion() && questionIdsShowAnswer.size() == 0) {

                    //add to anwser after each question
                    for (Question question : questionFromGroup) {
                        // An empty reveal list means nothing is revealed yet; the whole group is
                        // added at once and the page stays, so the next press reaches
                        // insertAnswerAndNext.
                        questionIdsShowAnswer.add(question.getId());
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    insertAnswerAndNext();
                }
            }
        } else {
            //Check for blocking question
            boolean blocking = ApplicationInstance.getStructureRequest()
                    .getQuestionGroupFromId(((Question) listForRecycler.get(currentIndex)).getQuestionGroupId()).isBlocking();

            if (blocking) {

                // For a blocking question that is already answered, a new buffered answer is saved
                // and the page moves; without one the page only moves or finishes.
                if (questionIdsAnswered.contains(((Question) listForRecycler.get(currentIndex)).getId())) {
                    if (answerReturneds.size() != 0) {
                        insertAnswerAndNext();
                    } else {
                        // In unanswered mode, with every question answered, the finish screen
                        // opens at once.
                        if ((pageByQuestionId.size() == questionIdsAnswered.size() && showUnanswered)) {
                            loadFinishSession();
                        } else {
                            //If is last position load a finish session
                            if (currentIndex == Collections.max(pageByQuestionId.values())) {
                                // On the last page index the finish screen opens instead of moving
                                // past the end.
                                loadFinishSession();
                            } else {
                                ApplicationInstance.getUserRequest().updateSessionAndAnswerElapsed(sessionId, questionIdByPage.get(currentIndex));
                                currentIndex++;
                                if (showUnanswered) {
                                    //Search next index
                                    while (true) {

                                        //Skip all question where already answered
                                        if (!questionIdsAnswered.contains(questionIdByPage.get(currentIndex))) {
                                            break;
                                        }
                                        currentIndex++;
                                        // Reaching the last page index while skipping opens the
                                        // finish screen; currentIndex then stays on that page for
                                        // the update below.
                                        if (currentIndex == Collections.max(pageByQuestionId.values())) {
                                            loadFinishSession();
                                            break;
                                        }
                                    }
                                } else if (notSure) {
                                    currentIndex--;
                                    int pastIndex = currentIndex;
                                    ArrayList<Integer> notSureQuestion = notSureProcess();
                                    for (Integer notSureQuestionId : notSureQuestion) {
                                        if (currentIndex < pageByQuestionId.get(notSureQuestionId)) {
                                            currentIndex = pageByQuestionId.get(notSureQuestionId);
                                            break;
                                        }
                                    }


                                    if (currentIndex == pastIndex) {
                                        loadFinishSession();
                                    }
                                }
                                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                                changeQuestion(true);
                            }

                        }

                    }
                } else if (answerReturneds.size() == 0) {
                    utilities.showAlertDialog(getString(R.string.error), getString(R.string.message_select_answer));
                    loadingScreen.setVisibility(View.GONE);
                } else {
                    //Hide previous
                    buttonPrevious.setVisibility(View.GONE);
                    buttonConfirm.setVisibility(View.VISIBLE);
                    tvCantAnswer.setVisibility(View.VISIBLE);

                    relativeUnansweredMode.setAlpha(0);

                    buttonNext.setBackgroundResource(R.drawable.rounded_corner_red);
                    buttonNext.setText(getString(android.R.string.cancel));

                    loadingScreen.setVisibility(View.GONE);
                }

            } else {

                // With show-answers-after-each-question, the first Next on an unanswered question
                // goes through insertAnswerAndNext, which marks it revealed and stays; the second
                // Next finds it in questionIdsShowAnswer and moves on.
                showAns = questionIdsAnswered.contains(questionIdByPage.get(currentIndex));
                if (!questionIdsShowAnswer.contains(questionIdByPage.get(currentIndex))) {
                    //Show the answer before moving on

                    if (showAns && session.isShowAnswersAfterEachQuestion()) {
                        // For a question answered before and answered again, buffered answers are
                        // saved with their stored start and restart times, the answer is revealed
                        // and the page stays.
                        for (AnswerReturned returned : answerReturneds) {
                            Answer answer = ApplicationInstance.getUserRequest()
                                    .getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                            long now = new Date().getTime() / 1000;
                            ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId, answer.getStart(),
                                    answer.getRestart(), now, 0, userId,
                                    returned.proposition, (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);
                        }

                        questionIdsShowAnswer.add(questionIdByPage.get(currentIndex));

                        //Notify data changed
                        adapter.notifyDataSetChanged();

                        //Clear answer
                        answerReturneds.clear();


                        loadingScreen.setVisibility(View.GONE);
                    } else {
                        insertAnswerAndNext();
                    }

                } else {
                    //Already add goNext
                    insertAnswerAndNext();
                }

            }//endIsBlocking
        }//endIsSingle
    }

    /**
     * When changed depending on view save answers and continue view
     */
    private void refreshViewToNext() {
        // Leaves the confirm state: Confirm and tvCantAnswer hidden, banner restored, and Next
        // labelled Next, or End on the last page; button colours and Previous are set by the
        // callers.
        buttonConfirm.setVisibility(View.GONE);
        tvCantAnswer.setVisibility(View.GONE);

        relativeUnansweredMode.setAlpha(1);

        buttonNext.setText(getString(R.string.next));
        if (listForRecycler.size() == currentIndex + 1) {
            buttonNext.setText(getString(R.string.end));
        }
    }

    /**
     * Change content of view when Show unanswered is enable
     */
    private void refreshVisibilityForShowUnanswered() {
        // Resets the buttons after a move: Previous is disabled on page 0 and, in unanswered mode,
        // also when every earlier page is answered. Example: on page 3 with pages 2, 1 and 0
        // answered, the search reaches -1 and Previous turns gray.
        buttonNext.setBackgroundResource(R.drawable.rounded_corner_blue);
        if (currentIndex == 0) {
            buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
            buttonPrevious.setEnabled(false);
        } else {
            buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonPrevious.setEnabled(true);
        }
        buttonPrevious.setVisibility(View.VISIBLE);

        int questionIndex = currentIndex;
        if (showUnanswered) {
            //Currentindex change
            if (currentIndex != 0) {
                questionIndex--;
                while (questionIdsAnswered.contains(questionIdByPage.get(questionIndex))) {
                    questionIndex--;
                    if (questionIndex == -1) {
                        break;
                    }
                }

                if (questionIndex == -1) {
                    buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
                    buttonPrevious.setEnabled(false);
                } else {
                    buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
                    buttonPrevious.setEnabled(true);
                }
                buttonPrevious.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The question where performe the previous option
     *
     * @return index of the target question
     */
    private int getLastIndex() {

        //If currentIndex == 0
        if (currentIndex == 0) {
            return 0;
        }

        // The page before the current one decides the target, through the question mapped to it.
        int lastQuestionId = questionIdByPage.get(currentIndex - 1);
        Question question = ApplicationInstance.getStructureRequest()
                .getQuestionById(lastQuestionId);

        //Get all question from group
        QuestionGroup questionGroup = ApplicationInstance.getStructureRequest()
                .getQuestionGroupFromId(question.getQuestionGroupId());
        ArrayList<Question> questions = ApplicationInstance.getStructureRequest()
                .getQuestionsFromGroupId(questionGroup.getId());

        // For a blocking group split over several pages, the target is the page of its first
        // unanswered question in group order, or of its first question if all are answered; a
        // single-page blocking group or any non-blocking group gives the previous page.
        if (questionGroup.isBlocking()) {

            //Si is single, go to last position
            if (questionGroup.isSinglePage()) {
                return currentIndex - 1;
            } else {
                //Search first value where question is NOT answered
                Question questionTarget = questions.get(0);
                for (Question q : questions) {
                    if (!questionIdsAnswered.contains(q.getId())) {
                        questionTarget = q;
                        break;
                    }
                }
                return pageByQuestionId.get(questionTarget.getId());
            }
        } else {
            //Taget is last
            return currentIndex - 1;
        }
    }


    /**
     * Load finish session.
     */
    private void loadFinishSession() {
        // Passes the session, bundle and user ids, the session question ids and the answered set;
        // buffered answers are not saved here. CLEAR_TOP removes the activities above an existing
        // FinishSessionActivity in the task.
        Intent intent = new Intent(this, FinishSessionActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("sessionQuestionIds", sessionQuestionIds);
        intent.putExtra("questionIdsAnswered", questionIdsAnswered);
        intent.putExtra("bundleId", bundleId);
        intent.putExtra("bundleObjectId", bundleObjectId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Insert answer and go to previous
     */
    private void insertAnswerAndPrevious() {
        // On page 0 this only saves; elsewhere it saves, then picks the target by mode: unanswered
        // mode walks back over answered pages, not-sure mode takes the nearest earlier tagged
        // page, and plain mode uses getLastIndex.
        if (currentIndex > 0) {
            //If the answer is exists we redraw finaly arrayInfo
            boolean redraw = false;
            if (answerReturneds.size() != 0) {
                redraw = true;
            }

            // Each buffered answer is stored with start, restart and end set to now and marked
            // answered for the drawer.
            for (AnswerReturned returned : answerReturneds) {

                Answer answer = ApplicationInstance.getUserRequest()
                        .getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                Long now = new Date().getTime() / 1000;
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId,
                        now, now, now, 0, userId, returned.proposition,
                        (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);

                //Add already add for drawerList
                questionIdsAnswered.add(returned.questionId);
            }

            //updare drawerList
            listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);

            int questionIndex = currentIndex;

            if (showUnanswered) {

                questionIndex--;
                // If the walk runs past page 0, the index falls back to the current page and the
                // view is refreshed there.
                while (questionIdsAnswered.contains(questionIdByPage.get(questionIndex))) {
                    questionIndex--;
                    if (questionIndex == -1) {
                        questionIndex = currentIndex;
                        changeQuestion(true);
                        break;
                    }
                }
                currentIndex = questionIndex;
                changeQuestion(true);
            } else if (notSure) {
                ArrayList<Integer> notSureQuestion = notSureProcess();
                Collections.reverse(notSureQuestion);
                for (Integer notSureQuestionId : notSureQuestion) {
                    if (currentIndex > pageByQuestionId.get(notSureQuestionId)) {
                        currentIndex = pageByQuestionId.get(notSureQuestionId);
                        changeQuestion(true);
                        break;
                    }
                }
            } else {
                int lastIndex = getLastIndex();
                // A step of more than one page comes from getLastIndex jumping to the first
                // unanswered question of a blocking group.
                if (currentIndex - lastIndex == 1) {
                    currentIndex = lastIndex;
                    changeQuestion(true);
                } else {
                    currentIndex = lastIndex;
                    changeQuestion(false);
                }

            }

            // Each step back empties the reveal list and the buffer and points the drawer at the
            // new page.
            questionIdsShowAnswer.clear();
            answerReturneds.clear();
            listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));

            // The adapter is redrawn only when something was saved.
            if (redraw) {
                //Notify data changed
                adapter.notifyDataSetChanged();
            }
        } else {
            for (AnswerReturned returned : answerReturneds) {

                Answer answer = ApplicationInstance.getUserRequest()
                        .getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                long now = new Date().getTime() / 1000;
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId,
                        now, now, now, 0, userId, returned.proposition,
                        (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);

                //Add already add for drawerList
                questionIdsAnswered.add(returned.questionId);
            }

            //Clear answer
            answerReturneds.clear();

            //updare drawerList
            listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);
        }
    }

    /**
     * Save current answer and go next.
     */
    private void insertAnswerAndNext() {

        // Before the last page, buffered answers are saved keeping their stored start and restart
        // times with end set to now, marked answered and, with show-answers-after-each-question,
        // added to the reveal list.
        if (listForRecycler.size() > currentIndex + 1) {
            for (AnswerReturned returned : answerReturneds) {

                Answer answer = ApplicationInstance.getUserRequest().
                        getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                Long now = new Date().getTime() / 1000;
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId,
                        answer.getStart(), answer.getRestart(), now, 0, userId, returned.proposition,
                        (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);

                //Add already add for drawerList
                questionIdsAnswered.add(returned.questionId);

                if (session.isShowAnswersAfterEachQuestion()) {
                    questionIdsShowAnswer.add(returned.questionId);
                }
            }

            //updare drawerList
            listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);

            //if need to show answer. We don't load new question. We display answer
            if (!session.isShowAnswersAfterEachQuestion() || answerReturneds.size() == 0) {
                // Moving on empties the reveal list. Unanswered mode finishes when every question
                // is answered, else advances past answered pages; not-sure mode jumps to the next
                // tagged page or finishes; plain mode steps one page.
                questionIdsShowAnswer.clear();
                if (showUnanswered) {
                    //If session is complet ==> close session
                    if (questionIdsAnswered.size() == pageByQuestionId.size()) {
                        loadFinishSession();
                    } else {
                        //Found next index to display
                        ApplicationInstance.getUserRequest().updateSessionAndAnswerElapsed(sessionId, questionIdByPage.get(currentIndex));
                        currentIndex++;
                        // Example: from page 2 with pages 3 and 4 answered and page 5 not, the
                        // index stops at 5; an answered last page opens the finish screen instead.
                        while (questionIdsAnswered.contains(questionIdByPage.get(currentIndex))) {
                            if (currentIndex == listForRecycler.size() - 1) {
                                loadFinishSession();
                                break;
                            }
                            currentIndex++;
                        }
                    }
                } else if (notSure) {
                    int pastIndex = currentIndex;
                    ArrayList<Integer> notSureQuestion = notSureProcess();
                    for (Integer notSureQuestionId : notSureQuestion) {
                        if (currentIndex < pageByQuestionId.get(notSureQuestionId)) {
                            currentIndex = pageByQuestionId.get(notSureQuestionId);
                            break;
                        }
                    }


                    if (currentIndex == pastIndex) {
                        loadFinishSession();
                    }
                } else {
                    ApplicationInstance.getUserRequest().updateSessionAndAnswerElapsed(sessionId, questionIdByPage.get(currentIndex));
                    currentIndex++;
                }
                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                changeQuestion(true);
            }

            answerReturneds.clear();
            //Notify data changed
            adapter.notifyDataSetChanged();
        } else {
            // On the last page answers are saved with now for all three times; with reveal on and
            // something saved the answer is shown first, and otherwise the finish screen opens.
            for (AnswerReturned returned : answerReturneds) {

                Answer answer = ApplicationInstance.getUserRequest()
                        .getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                long now = new Date().getTime() / 1000;
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId, now, now, now, 0,
                        userId, returned.proposition, (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);

                //Add already add for drawerList
                questionIdsAnswered.add(returned.questionId);

                if (session.isShowAnswersAfterEachQuestion()) {
                    questionIdsShowAnswer.add(returned.questionId);
                }
            }

            //updare drawerList
            listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);
            if (session.isShowAnswersAfterEachQuestion()) {
                if (answerReturneds.size() != 0) {
                    //Clear answer
                    answerReturneds.clear();
                    //Notify data changed
                    adapter.notifyDataSetChanged();
                } else {
                    loadFinishSession();
                }
            } else {
                loadFinishSession();
            }
        }
        loadingScreen.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only a second back press leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            session = ApplicationInstance.getUserRequest().getSessionFromId(Integer.toString(sessionId));

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            if (timer != null) {
                timer.cancel();
            }


            // currentIndex equal to the page count points past the last page; a started session is
            // paused with end set to now and the screen closes.
            if (currentIndex == listForRecycler.size()) {
                if (session.getStatus() == AbstractSessionStatus.STATUS_STARTED) {
                    session.setStatus(AbstractSessionStatus.STATUS_PAUSED);
                    session.setEnd(new Date().getTime() / 1000);

                    ApplicationInstance.getUserRequest().updateSession(session);
                }
                finish();
            } else {
                Question question = ApplicationInstance.getStructureRequest().getQuestionById(questionIdByPage.get(currentIndex));
                //On a blocking question, unsaved answers are lost: ask before quitting
                if (ApplicationInstance.getStructureRequest().getQuestionGroupFromId(question.getQuestionGroupId()).isBlocking()
                        && answerReturneds.size() != 0) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setTitle(getString(R.string.warning))
                            .setMessage(getString(R.string.message_answer_not_saved))
                            .setPositiveButton(getString(R.string.continuee), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue leaves without saving the buffered answers and
                                    // without pausing the session; cancel keeps the user on the
                                    // page.
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            })
                            .show();
                } else {
                    // Otherwise buffered answers are saved with now for all times, a started
                    // session becomes paused with end now, and the screen closes.
                    for (AnswerReturned returned : answerReturneds) {

                        Answer answer = ApplicationInstance.getUserRequest().
                                getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                        long now = new Date().getTime() / 1000;
                        ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId,
                                now, now, now, 0, userId, returned.proposition,
                                (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);

                        //Add already add for drawerList
                        questionIdsAnswered.add(returned.questionId);
                    }

                    if (session.getStatus() == AbstractSessionStatus.STATUS_STARTED) {
                        session.setStatus(AbstractSessionStatus.STATUS_PAUSED);
                        session.setEnd(new Date().getTime() / 1000);
                        ApplicationInstance.getUserRequest().updateSession(session);
                    }
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Navigation items only close the drawer.
        drawer.closeDrawer(Gravity.RIGHT);
        return true;
    }

    /**
     * Change the toolbar when select ca radioButton
     **/
    @Override
    public void questionSingleAsChanged(int questionId, String proposition, float weight) {
        // A new choice while in the confirm state cancels it and restores the normal buttons, so
        // Next must be pressed again to reach the confirm state.
        if (buttonNext.getText() == getString(android.R.string.cancel)) {

            buttonNext.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonNext.setText(getString(R.string.next));
            if (listForRecycler.size() == currentIndex + 1) {
                buttonNext.setText(getString(R.string.end));
            }

            buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonPrevious.setText(getString(R.string.previous));
            buttonPrevious.setVisibility(View.VISIBLE);
            buttonConfirm.setVisibility(View.GONE);
            tvCantAnswer.setVisibility(View.GONE);

            relativeUnansweredMode.setAlpha(1);
        }
        // Appended without removing earlier entries for the same question; the save loops write
        // every entry in list order.
        answerReturneds.add(new AnswerReturned(questionId, proposition, weight));
    }


    /**
     * Only currentIndex survives recreation; the modes come back from the intent extras, and
     * buffered answers are not kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save index

        super.onSaveInstanceState(outState);
        outState.putInt("currentIndex", currentIndex);
    }

    /**
     * Return the change if QuestionAsMultiple
     *
     **/
    @Override
    public void questionMultipleAsChanged(int questionId, ArrayList<String> proposition, int weight) {

        if (buttonNext.getText() == getString(android.R.string.cancel)) {


            buttonNext.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonNext.setText(getString(R.string.next));
            if (listForRecycler.size() == currentIndex + 1) {
                buttonNext.setText(getString(R.string.end));
            }

            buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonPrevious.setText(getString(R.string.previous));

            tvCantAnswer.setVisibility(View.GONE);


            relativeUnansweredMode.setAlpha(1);
        }

        // Earlier buffered entries for this question are removed before the new selection is
        // added.
        for (int j = 0; j < answerReturneds.size(); j++) {
            if (answerReturneds.get(j).questionId == questionId) {
                answerReturneds.remove(j);
            }
        }

        // Builds a JSON-like object from the chosen values, each mapped to "1": values a and c
        // give {"a":"1","c":"1"}; an empty selection gives an empty string.
        StringBuilder proposString = new StringBuilder();
        if (proposition.size() != 0) {

            proposString = new StringBuilder("{");
            int j = 0;
            for (String value : proposition) {

                if (j == 0) {
                    proposString.append("\"");
                    proposString.append(value);
                    proposString.append("\"");
                    proposString
                            .append(":\"1\"");
                } else {
                    proposString.append(",\"");
                    proposString.append(value);
                    proposString.append("\"");
                    proposString
                            .append(":\"1\"");
                }
                j++;
            }
            proposString.append("}");
        }
        // The int weight widens to float; saving scales it by 100 like the other answer types.
        answerReturneds.add(new AnswerReturned(questionId, proposString.toString(), weight));
    }

    @Override
    public void questionFreeTextAsChanged(int questionId, String textInput) {


        if (buttonNext.getText() == getString(android.R.string.cancel)) {


            buttonNext.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonNext.setText(getString(R.string.next));
            if (listForRecycler.size() == currentIndex + 1) {
                buttonNext.setText(getString(R.string.end));
            }

            buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_blue);
            buttonPrevious.setText(getString(R.string.previous));
            tvCantAnswer.setVisibility(View.GONE);


            relativeUnansweredMode.setAlpha(1);
        }
        for (int j = 0; j < answerReturneds.size(); j++) {
            if (answerReturneds.get(j).questionId == questionId) {
                answerReturneds.remove(j);
            }
        }

        // Clearing the text removes the buffered answer instead of storing an empty one.
        if (!textInput.equals("")) {
            answerReturneds.add(new AnswerReturned(questionId, textInput, 0));
        }
    }

    /**
     * Signale que la question TCS a été répondu/modifiée.
     *
     * @param questionId Identifiant de la Question qui a été répondu/modifiée.
     * @param answer     Réponse choisie par l'utilisateur.
     */
    public void questionTCSAsChanged(int questionId, String answer) {
        // Replaces any buffered entry for this question with the new answer and weight 0; unlike
        // the other callbacks it leaves the confirm state as it is.
        for (int j = 0; j < answerReturneds.size(); j++) {
            if (answerReturneds.get(j).questionId == questionId) {
                answerReturneds.remove(j);
            }
        }
        answerReturneds.add(new AnswerReturned(questionId, answer, 0));
    }

    @Override
    public void questionTagNotSureAsChanged(int questionId, boolean tagNotSure) {
        // The snackbar confirms the change for 3000 ms; its OK action only dismisses it.
        Snackbar.make(findViewById(android.R.id.content),
                tagNotSure ? getString(R.string.question_marked_not_sure) : getString(R.string.question_unmarked_not_sure),
                3000).setAction(getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();

        //Get current answer for sessonId question
        //Check if answer exists for question
        Answer answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, questionId);

        //An answer picked but not saved yet is saved first, as Next would save it, so that the tag stays on it
        for (AnswerReturned returned : answerReturneds) {
            if (tagNotSure && answer != null && returned.questionId == questionId) {
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, questionId, answer.getStart(), answer.getRestart(), new Date().getTime() / 1000, 0,
                        userId, returned.proposition, (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);
                questionIdsAnswered.add(questionId);
                // The row is reread after saving so the status logic below sees the stored answer.
                answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, questionId);
            }
        }

        if (answer == null) {
            //Create answer with not sure tag updated
            long now = new Date().getTime() / 1000;
            ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, questionId, now, now, now, 0, userId,
                    "", 0, tagNotSure ? 1 : 0, 1, 0);
        } else {
            //Update tag not sure: only an answered question takes 1; untagging gives back 2 or 12
            int status = answer.getStatus() == AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE ? AbstractAnswerStatus.STATUS_REANSWERED : answer.getStatus() == AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE ? AbstractAnswerStatus.STATUS_ANSWERED : answer.getStatus();
            // Example: untagging a row in STATUS_REANSWERED_NOTSURE stores STATUS_REANSWERED;
            // tagging an answered row stores STATUS_ANSWERED_NOTSURE; tagging a row that
            // isAnswered() rejects keeps its status with any not-sure variant removed.
            ApplicationInstance.getUserRequest().updateAnswerStatus(sessionId, questionId, tagNotSure && answer.isAnswered() ? AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE : status);
        }
    }

    @Override
    public void questionFillInAsChanged(int questionId, String answer) {
        // Replaces any buffered entry for this question; unlike free text, an empty string is kept
        // as an answer.
        for (int j = 0; j < answerReturneds.size(); j++) {
            if (answerReturneds.get(j).questionId == questionId) {
                answerReturneds.remove(j);
            }
        }
        answerReturneds.add(new AnswerReturned(questionId, answer, 0));
    }

    @Override
    public void questionPressed(final int questionId, final int position) {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        }

        // Outside the modes a drawer jump saves the buffered answers first, except on a blocking
        // question, where a warning lets the user discard them and jump, or stay.
        if (!showUnanswered && !notSure) {
            Question question = ApplicationInstance.getStructureRequest().getQuestionById(questionIdByPage.get(currentIndex));
            //On a blocking question, unsaved answers are lost: ask before leaving
            if (ApplicationInstance.getStructureRequest().getQuestionGroupFromId(question.getQuestionGroupId()).isBlocking()
                    && answerReturneds.size() != 0) {
                drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                }
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.message_answer_not_saved))
                        .setPositiveButton(getString(R.string.continuee), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Continue drops the buffered answers, then moves to the pressed
                                // question's page.
                                currentIndex = pageByQuestionId.get(questionId);
                                answerReturneds.clear();
                                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                                changeQuestion(false);

                                //Notify data changed
                                adapter.notifyDataSetChanged();
                                drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                                    drawer.closeDrawer(Gravity.RIGHT);
                                }
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .show();
            } else {


                // Saved with now as start, restart and end, as in the other direct saves.
                for (AnswerReturned returned : answerReturneds) {

                    Answer answer = ApplicationInstance.getUserRequest().
                            getAnswerFromSessionIdAndQuestionId(sessionId, returned.questionId);

                    long now = new Date().getTime() / 1000;
                    ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, returned.questionId,
                            now, now, now, 0, userId, returned.proposition,
                            (int) (returned.weigth * 100), answer.getStatusForAnswer(returned.proposition), 1, 0);

                    //Add already add for drawerList
                    questionIdsAnswered.add(returned.questionId);
                }

                //updare drawerList
                listGroupQuestionAdapter.updateAnsweredQuestionIds(questionIdsAnswered);

                // pageByQuestionId gives the page; a question of a list page opens the whole group
                // page.
                currentIndex = pageByQuestionId.get(questionId);
                answerReturneds.clear();
                listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                changeQuestion(false);

                //Notify data changed
                adapter.notifyDataSetChanged();
                drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                }
            }
        } else {
            // In either mode a jump asks first: continuing drops buffered answers, jumps and turns
            // both modes off with the banner hidden, while cancelling redraws the current page.
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getString(R.string.warning))
                    .setMessage(getString(showUnanswered ? R.string.exit_unanswered : R.string.message_disabled_not_sure_mode))
                    .setPositiveButton(getString(R.string.continuee), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentIndex = pageByQuestionId.get(questionId);
                            answerReturneds.clear();
                            listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                            changeQuestion(false);

                            //Notify data changed
                            adapter.notifyDataSetChanged();

                            //Deactivate unanswered / not sure mode
                            relativeUnansweredMode.setVisibility(View.GONE);

                            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                            showUnanswered = false;
                            notSure = false;
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            listGroupQuestionAdapter.updateCurrentQuestionId(questionIdByPage.get(currentIndex));
                            changeQuestion(false);

                            //Notify data changed
                            adapter.notifyDataSetChanged();
                            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        }
                    })
                    .show();
        }
    }


    @Override
    public void scrollChanged(boolean visible) {

        // Animates only when the reported visibility flips: false fades the buttons and banner
        // out, true fades them back in, with Previous turned gray again on page 0.
        if (openButton != visible) {
            openButton = visible;
            if (visible) {
                if (currentIndex == 0) {
                    buttonPrevious.setBackgroundResource(R.drawable.rounded_corner_gray);
                }
                buttonPrevious.animate().alpha(1.0f);

                buttonNext.animate().alpha(1.0f);
                relativeUnansweredMode.animate().alpha(1.0f);
            } else {
                buttonNext.animate().alpha(0.0f);
                buttonPrevious.animate().alpha(0.0f);
                relativeUnansweredMode.animate().alpha(0.0f);
            }
        }
    }

    /**
     * Save questionId and answer for current session
     */
    public class AnswerReturned {
        /**
         * Holds one buffered answer: the question id, the proposition text as the callback built
         * it, and the weight that every save multiplies by 100.
         */
        public AnswerReturned(int qID, String prop, float weight) {
            this.questionId = qID;
            this.proposition = prop;
            this.weigth = weight;
        }

        public final int questionId;
        public final String proposition;
        public final float weigth;
    }

    @Override
    public void onPresentationToolSelected(String tool) {
    }

    private void instanciateViewer() {
        // Collects the files for the current question's series: every entry in the app's files
        // directory whose name starts with the bundle id plus an underscore and ends with
        // _series.zip is treated as a directory, and the series file inside it is kept if it
        // exists.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ArrayList<QuestionSeries> seriesOfQuestion = ApplicationInstance.getStructureRequest()
                .getQuestionSeriesFromQuestionId(questionIdByPage.get(currentIndex));
        List<String> listPath = new ArrayList<>();
        for (QuestionSeries questionSeries : seriesOfQuestion) {
            Series series = ApplicationInstance.getStructureRequest().getSeriesFromSeriesId(questionSeries.getSeriesId());

            File source = new File(getFilesDir() + "/");
            // A series present under several matching entries is added once per entry.
            for (File bundleFile : source.listFiles()) {
                if (bundleFile.getName().startsWith(ApplicationInstance.getBundleId() + "_") && bundleFile.getName().endsWith("_series.zip")) {
                    File serie = new File(bundleFile.getAbsolutePath() + "/" + series.getFilename());

                    if (serie.exists()) {
                        listPath.add(serie.getAbsolutePath());
                    }
                }
            }
        }

        if (listPath.size() > 0) {
            List<ViewerEntry> viewerEntries = new ArrayList<>();

            for (String path : listPath) {
                viewerEntries.add(new ViewerEntry(path));
            }
            // The fragment replaces the container content under the tag TAG; with no files the
            // container is hidden and no fragment is created, so the next updateViewer tries
            // again.
            eCaseViewerFragment = ECaseViewerFragment.newInstance(viewerEntries, true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.viewerContainer, eCaseViewerFragment, "TAG");
            fragmentTransaction.commit();
            FrameLayout container = (FrameLayout) findViewById(R.id.viewerContainer);
            container.setVisibility(View.VISIBLE);


        } else {
            FrameLayout container = (FrameLayout) findViewById(R.id.viewerContainer);
            container.setVisibility(View.GONE);
        }
        loadingScreen.setVisibility(View.GONE);

    }

    private void updateViewer() {

        // Once the fragment exists it is reused: new entries go to setSeriesDisplay, and a
        // question without series only hides the container.
        if (eCaseViewerFragment != null) {
            ArrayList<QuestionSeries> seriesOfQuestion = ApplicationInstance.getStructureRequest()
                    .getQuestionSeriesFromQuestionId(questionIdByPage.get(currentIndex));
            List<String> listPath = new ArrayList<>();
            for (QuestionSeries questionSeries : seriesOfQuestion) {
                Series series = ApplicationInstance.getStructureRequest().getSeriesFromSeriesId(questionSeries.getSeriesId());

                File source = new File(getFilesDir() + "/");
                for (File bundleFile : source.listFiles()) {
                    if (bundleFile.getName().startsWith(ApplicationInstance.getBundleId() + "_") && bundleFile.getName().endsWith("_series.zip")) {
                        File serie = new File(bundleFile.getAbsolutePath() + "/" + series.getFilename());
                        if (serie.exists()) {
                            listPath.add(serie.getAbsolutePath());
                        }
                    }
                }
            }

            if (listPath.size() > 0) {

                List<ViewerEntry> viewerEntries = new ArrayList<>();

                for (String path : listPath) {
                    viewerEntries.add(new ViewerEntry(path));
                }
                eCaseViewerFragment.setSeriesDisplay(viewerEntries, null);
            } else {
                // The container is not made visible again here; onViewerEndLoading does that when
                // the viewer reports a finished load.
                FrameLayout container = (FrameLayout) findViewById(R.id.viewerContainer);
                container.setVisibility(View.GONE);
            }
        } else {
            instanciateViewer();
        }
        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Viewer callbacks other than the end of a load and errors take no action on this screen.
     */
    @Override
    public void onViewerStartLoading() {

    }

    @Override
    public void onPreLoad() {

    }

    @Override
    public void onViewerEndLoading() {
        // Shows the container again when updateViewer had hidden it for an earlier question
        // without series.
        FrameLayout container = (FrameLayout) findViewById(R.id.viewerContainer);
        if (container.getVisibility() == View.GONE) {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(ViewerException e) {
        // Viewer errors are only logged under TAG.
        Log.e(TAG, e.getMessage());
    }

    @Override
    public void onBackArrow() {

    }

    @Override
    public void onToolSelected(SwitchUtilsElements tool, String name) {

    }

    @Override
    public void onPresentationModeActivated() {

    }

    @Override
    public void onMPREndLoading() {

    }

    @Override
    public void onMPRLoading(int i) {

    }

    @Override
    public void onMPRModeActivated() {

    }

    @Override
    public void onViewerDoubleTapEvent() {

    }

    @Override
    public void onExamOpened(String s, int i) {

    }

    /**
     * Dialog button callbacks take no action, so the completed and timeout dialogs only inform the
     * user.
     */
    @Override
    public void onOkPressed(int i) {

    }

    @Override
    public void onCancelPressed(int i) {

    }

    @Override
    public void onNoPressed(int i) {

    }
}
