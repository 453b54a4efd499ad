/*
 * Lets the user build a quiz session in steps: a name page first, then tag and filter pages in a
 * ViewPager, then a start action that saves the session and opens the question screen. Each change
 * to the selected tags, the answered, seen or incorrect filters, or the "since" time calls
 * refreshView, which rebuilds the candidate question list and resets the question-count controls.
 * The step handlers share the index field for both visibility and ConstraintSet layout changes.
 * The start handler turns the candidates into a fixed list of question ids, stores the session and
 * its questions, and hands the stored ids to QuestionDisplayActivity.
 */
package com.ixrivan.qevlar.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.ViewPager;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.BuildConfig;
import com.ixrivan.qevlar.List.TagSessionQuestionsFragment;
import com.ixrivan.qevlar.List.ViewPagerTagAdapter;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.Model.User.SessionQuestion;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.StructureRequest;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSessionActivity extends AppCompatActivity implements TagSessionFragment.TagCheckedChanged, TagSessionQuestionsFragment.TagSessionQuestionsCheckedChanged {

    protected static final String TAG = "CreateSessionActivity";

    private final Utilities utilities = new Utilities(this);

    /**
     * Read from the launching intent's extras and passed unchanged into the saved session and the
     * next activity's intent.
     */
    private int bundleId;
    private String userId;
    private int bundleObjectId;
    private TextView tvAddSessionInfo;
    private TextView tvNbQuestionsSession;
    private TextView tvMaxQuestions;
    private ImageView drawableNbQuestions;
    private EditText editTextNameSession;
    private EditText editTextNbQuestions;
    private SeekBar seekBarNbQuestions;
    private Button buttonPreviousSession;
    private Button buttonNextSession;
    private Button buttonStartSession;
    private ViewPager viewPagerTag;
    private LinearLayout linearDotPager;
    private AlphaAnimation alphaAnimation;
    private ConstraintLayout constraint;
    /**
     * Candidate questions for the current tag and filter choices, rebuilt by each refreshView
     * call. It is read by the start handler and by the count listeners, so its size is the upper
     * bound for the question count.
     */
    private ArrayList<StructureRequest.QuestionWithGroup> questionIdWithQuestionGroupId;
    private ArrayList<Tag> tagsAll;
    /**
     * Working copy of tagsAll that checkedChanged adds to and removes from. tagsAll itself is
     * never changed here.
     */
    private ArrayList<Tag> tags;
    /**
     * Step position: -1 is the name page, and 0 up to the adapter count minus one are the
     * ViewPager pages. The Next, Previous and back handlers read and change it, and changeDotPager
     * uses it to pick the highlighted dot.
     */
    private int index = -1;
    private boolean showAnswer = true;
    private boolean shuffleQuestion = true;
    /**
     * The default equals maxTimeLimit, and the start handler turns that value into 0 before
     * saving.
     */
    private int timeLimit = 600;
    private final int maxTimeLimit = 600;
    private String sessionPassword = null;

    /**
     * Filter ids that the tag session fragment passes to tagSessionCheckedChanged.
     */
    private final int TAG_UNANSWERED = 1;
    private final int TAG_UNSEEN = 2;
    private final int TAG_INCORRECT = 3;
    private final int TAG_FAVORITE = 4;
    private final int TAG_SINCE = 5;

    private boolean unansweredChecked = false, unseenChecked = false, incorrectChecked = false, favoriteChecked = false;
    /**
     * Lower time bound, in epoch seconds, for the answered, seen and incorrect lookups in
     * refreshView.
     */
    private long sinceValue = 0;

    private View loadingScreen;
    /**
     * Kept so refreshView can detach the previous watcher before adding a new one; otherwise each
     * refresh would stack one more listener on the field.
     */
    private TextWatcher nbQuestionsWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_session);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A screen counts as a phone when either side is smaller than the screentablet dimension.
        // The same test chooses between the phone and tablet layout changes in the step handlers
        // below.
        if(metrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || metrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) {
            //phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Every later step reads questions and tags through the structure request, so without it
        // the activity goes back to MainActivity and returns before any view is set up.
        if(ApplicationInstance.getStructureRequest() == null) {
            ApplicationInstance.reportCrashlyticsMessage("User Request is NULL");

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
            startActivity(intent);
            return;
        }

        // Views must be found before getInfoFromBundle, which sets the pager adapter, adds the
        // dots and calls refreshView on those views.
        initializeView();
        getInfoFromBundle();

    }

    private void initializeView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if(getIntent().getExtras() != null)
        {
            Bundle bundle = getIntent().getExtras();
            bundleId = bundle.getInt("bundleId");
            userId = bundle.getString("userId");
            bundleObjectId = bundle.getInt("bundleObjectId");
        }

        constraint = findViewById(R.id.constraint);
        editTextNameSession = findViewById(R.id.edit_text_name_session);
        tvNbQuestionsSession = findViewById(R.id.text_view_nb_questions_session);
        drawableNbQuestions = findViewById(R.id.drawable_info_nb_questions);
        seekBarNbQuestions = findViewById(R.id.seek_bar_nb_questions);
        tvAddSessionInfo = findViewById(R.id.text_view_info_add_session);
        buttonPreviousSession = findViewById(R.id.button_previous_session);
        buttonNextSession = findViewById(R.id.button_next_session);
        buttonStartSession = findViewById(R.id.button_start_session);
        viewPagerTag = findViewById(R.id.view_pager_tag);
        linearDotPager = findViewById(R.id.linear_dot_pager);
        tvMaxQuestions = findViewById(R.id.text_view_max_questions);
        editTextNbQuestions = findViewById(R.id.edit_text_nb_questions);
        loadingScreen = findViewById(R.id.loading_screen);

        instantiateClickNext();
        instanciateClickPrevious();
        instantiateDrawableNbQuestions();
        instantiateClickStart();

        // The filter bound starts at midnight of the current day until sinceTagSet replaces it.
        Calendar myDate = Calendar.getInstance();
        myDate.set(Calendar.HOUR_OF_DAY, 0);
        myDate.set(Calendar.MINUTE, 0);
        myDate.set(Calendar.SECOND, 0);
        myDate.set(Calendar.MILLISECOND, 0);
        // The time of day is reset to midnight, so this gives the start of today, in seconds
        // since the epoch.
        sinceValue = myDate.getTime().getTime()/1000;
    }

    /**
     * Wires the start button. A session is only built when there is at least one candidate and the
     * chosen count is not zero; otherwise an error dialog is shown.
     */
    private void instantiateClickStart() {
        buttonStartSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(questionIdWithQuestionGroupId.size() > 0 && seekBarNbQuestions.getProgress() != 0) {
                    // The loading screen fades in over 200 ms, and the session is built only in
                    // onAnimationEnd.
                    alphaAnimation = new AlphaAnimation(0f, 1f);
                    alphaAnimation.setDuration(200);
                    loadingScreen.setAnimation(alphaAnimation);
                    loadingScreen.setVisibility(View.VISIBLE);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            //UNUSED
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Builds a JSON map from each selected root tag (parent id 0) to the
                            // ids of its selected children, all as strings. For example, root 1
                            // with selected children 5 and 6 gives {"1":["5","6"]}. A root with no
                            // selected children is left out.
                            JSONObject structureTagQuestion = new JSONObject();
                            JSONArray childTagIds = new JSONArray();
                            ArrayList<Tag> tagWithChildren = new ArrayList<>();
                            for (Tag t : tags) {
                                if(t.getParentId() == 0) {
                                    tagWithChildren.add(t);
                                }
                            }
                            for (Tag t : tagWithChildren) {
                                for (Tag t2 : tags) {
                                    if(t2.getParentId() == t.getId()) {
                                        childTagIds.put(String.valueOf(t2.getId()));
                                    }
                                }
                                try {
                                    if(childTagIds.length() > 0)
                                        structureTagQuestion.put(String.valueOf(t.getId()), childTagIds );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A new array for each root keeps one root's children from being
                                // added to the next one's entry.
                                childTagIds = new JSONArray();
                            }

                            // The maximum value is saved as 0. Any other limit is multiplied by 60
                            // when the session is inserted, so 10 is saved as 600.
                            if(timeLimit == maxTimeLimit) {
                                timeLimit = 0;
                            }

                            // The shuffle works on a copy, so the shared candidate list keeps its
                            // order for later refreshes and count checks.
                            ArrayList<StructureRequest.QuestionWithGroup> copyQuestionGroupIds = new ArrayList<>(questionIdWithQuestionGroupId);
                            if(shuffleQuestion)
                                Collections.shuffle(copyQuestionGroupIds);

                            // Grouped candidates bring in every question of their group, once per
                            // group. Ungrouped candidates bring in one question. The loop stops as
                            // soon as the total reaches the chosen count, so a group can push it
                            // past the count: with a count of 5, three single questions followed
                            // by a group of four give 7.
                            ArrayList<Integer> questions = new ArrayList<>();
                            HashSet<Integer> usedGroupIds = new HashSet<>();
                            for(StructureRequest.QuestionWithGroup questionWithGroup : copyQuestionGroupIds) {
                                if(questionWithGroup.groupId != 0) {
                                    if(!usedGroupIds.contains(questionWithGroup.groupId)) {
                                        usedGroupIds.add(questionWithGroup.groupId);
                                        //On ajoute les questions du groupe
                                        for(Question q : ApplicationInstance.getStructureRequest().getQuestionsFromGroupId(questionWithGroup.groupId)) {
                                            questions.add(q.getId());
                                        }
                                    }
                                } else {
                                    questions.add(questionWithGroup.questionId);
                                }
                                if(questions.size() >= seekBarNbQuestions.getProgress())
                                    break;
                            }

                            // Reorders the picked ids: grouped questions keep their places, and
                            // all ungrouped ones are placed together where the first ungrouped one
                            // appeared. For example, [u1, gA1, gA2, u2] becomes [u1, u2, gA1,
                            // gA2], which keeps each group's questions contiguous.
                            ArrayList<Integer> cleanQuestions = new ArrayList<>();
                            boolean ungroupedQuestionsAdded = false;
                            for(Integer questionId : questions) {
                                if(ApplicationInstance.getStructureRequest().getQuestionById(questionId).getQuestionGroupId() != 0) {
                                    //La question fait partie d'un groupe
                                    cleanQuestions.add(questionId);
                                } else {
                                    if(!ungroupedQuestionsAdded) {
                                        ungroupedQuestionsAdded = true;
                                        for (Integer q : questions) {
                                            if(ApplicationInstance.getStructureRequest().getQuestionById(q).getQuestionGroupId() == 0)
                                                cleanQuestions.add(q);
                                        }
                                    }
                                }
                            }

                            // Creation time in epoch seconds, the same unit as sinceValue.
                            long timeCreated = new Date().getTime()/1000;

                            // Used when the name field is left empty.
                            String name = "New Quiz Session";
                            if(!TextUtils.isEmpty(editTextNameSession.getText())) {
                                name = editTextNameSession.getText().toString();
                            }

                            // The size of the final list is passed both times 100 and as is,
                            // together with the tag map, shuffle and show-answer flags, bundle id
                            // and the time limit in the unit described above. The returned row id
                            // identifies the session from here on.
                            long id = ApplicationInstance.getUserRequest().insertSession(name, "Summary", "Description", timeCreated, 0, 0, 0, userId, 0, 0, cleanQuestions.size() * 100, 0, 0, structureTagQuestion.toString(), shuffleQuestion, showAnswer, bundleId, cleanQuestions.size(), (timeLimit*60));
                            // When inserting the questions fails, the error is reported and the
                            // flow still goes on to read back and open the session.
                            try {
                                ApplicationInstance.getUserRequest().insertSessionQuestions(cleanQuestions, id);
                            } catch (SQLException exception) {
                                ApplicationInstance.reportCrashlyticsEvent(exception);
                            }

                            // Ids are read back from storage, so the next screen gets the
                            // questions that were actually saved for this session.
                            ArrayList<SessionQuestion> sessionQuestions = ApplicationInstance.getUserRequest().getSessionQuestionFromSessionId((int)id);
                            ArrayList<Integer> questionIds = new ArrayList<>();
                            for(SessionQuestion sessionQuestion : sessionQuestions) {
                                questionIds.add(sessionQuestion.getQuestionId());
                            }

                            Intent intent = new Intent(CreateSessionActivity.this, QuestionDisplayActivity.class);
                            // No-history on the question screen and finish() on this one mean
                            // neither creation nor the question screen stays on the back stack
                            // after the session starts.
                            intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("bundleId", bundleId);
                            intent.putExtra("bundleObjectId", bundleObjectId);
                            intent.putExtra("sessionId", (int)id);
                            intent.putIntegerArrayListExtra("questionIds", questionIds);
                            intent.putExtra("userId", userId);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            //Unused
                        }
                    });
                } else {
                    utilities.showAlertDialog(getString(R.string.error), getString(R.string.empty_session));
                }
            }
        });
    }

    /**
     * The info icon next to the count only opens a help dialog.
     */
    private void instantiateDrawableNbQuestions() {
        drawableNbQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utilities.showAlertDialog(getString(R.string.information), getString(R.string.nb_questions_help));
            }
        });
    }

    /**
     * Next advances one step. From the name page it reveals the pager and dots without moving the
     * pager; from a pager page it moves to the next page. The button is hidden whenever the page
     * reached is the last one.
     */
    private void instantiateClickNext() {
        buttonNextSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First step from the name page: the name widgets are hidden and the pager
                // controls are shown. On a single-page adapter the Next button goes away at once,
                // because page 0 is already the last page.
                if(index == -1) {
                    editTextNameSession.setVisibility(View.GONE);
                    tvAddSessionInfo.setVisibility(View.GONE);
                    buttonPreviousSession.setVisibility(View.VISIBLE);
                    viewPagerTag.setVisibility(View.VISIBLE);

                    linearDotPager.setVisibility(View.VISIBLE);

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    if(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) {
                        //phone
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraint);
                        constraintSet.connect(R.id.button_next_session, ConstraintSet.BOTTOM, R.id.button_previous_session, ConstraintSet.BOTTOM, 0);
                        constraintSet.constrainPercentWidth(R.id.button_start_session, 1);
                        constraintSet.applyTo(constraint);

                        if(viewPagerTag.getAdapter().getCount() == 1)
                            buttonNextSession.setVisibility(View.GONE);

                    } else {
                        //tablet
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraint);
                        constraintSet.connect(R.id.button_previous_session, ConstraintSet.BOTTOM, R.id.button_previous_session, ConstraintSet.BOTTOM, 0);
                        constraintSet.constrainPercentWidth(R.id.button_previous_session, 0.2f);
                        constraintSet.constrainPercentWidth(R.id.button_start_session, 0.2f);
                        constraintSet.applyTo(constraint);

                        if(viewPagerTag.getAdapter().getCount() == 1)
                            buttonNextSession.setVisibility(View.GONE);
                    }

                    // The index goes from -1 to 0. No setCurrentItem is needed, because the pager
                    // is already on page 0 on the first visit and after every return to the name
                    // page.
                    index++;
                    changeDotPager();

                } else {
                    // Does nothing on the last page. When the target is the last page (index is
                    // count minus 2), Next is hidden, and on phones Previous and Start are put
                    // side by side at 45% width each.
                    if(index < viewPagerTag.getAdapter().getCount()-1) {
                        if(index == viewPagerTag.getAdapter().getCount()-2) {
                            buttonNextSession.setVisibility(View.GONE);
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            if(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) {
                                //phone
                                ConstraintSet constraintSet = new ConstraintSet();
                                constraintSet.clone(constraint);
                                constraintSet.constrainPercentWidth(R.id.button_previous_session, 0.45f);
                                constraintSet.constrainPercentWidth(R.id.button_start_session, 0.45f);
                                constraintSet.clear(R.id.button_start_session, ConstraintSet.START);
                                constraintSet.connect(R.id.button_start_session, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                                constraintSet.connect(R.id.button_previous_session, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                                constraintSet.applyTo(constraint);
                            }
                        }

                        index++;
                        viewPagerTag.setCurrentItem(index, true);
                        changeDotPager();
                    }
                }
            }
        });
    }

    /**
     * Highlights the dot whose position equals index and greys the rest. It needs linearDotPager
     * to hold one ImageView child for each adapter page, which getInfoFromBundle sets up.
     */
    private void changeDotPager() {
        for(int i = 0 ; i < viewPagerTag.getAdapter().getCount() ; i++) {
            ImageView imageView = (ImageView) linearDotPager.getChildAt(i);
            if(i == index) {
                imageView.setBackgroundResource(R.drawable.rounded_corner_blue);
            } else {
                imageView.setBackgroundResource(R.drawable.rounded_corner_gray);
            }
        }
    }

    /**
     * Previous undoes Next. From page 0 it returns to the name page and sets index to -1; from a
     * later page it moves the pager back one page and shows Next again.
     */
    private void instanciateClickPrevious() {
        buttonPreviousSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(index == 0) {
                    buttonNextSession.setVisibility(View.VISIBLE);
                    editTextNameSession.setVisibility(View.VISIBLE);
                    tvAddSessionInfo.setVisibility(View.VISIBLE);
                    viewPagerTag.setVisibility(View.GONE);
                    buttonPreviousSession.setVisibility(View.GONE);
                    linearDotPager.setVisibility(View.GONE);

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    if(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) {
                        //phone
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraint);
                        constraintSet.connect(R.id.button_next_session, ConstraintSet.BOTTOM, R.id.button_start_session, ConstraintSet.BOTTOM, 0);
                        constraintSet.constrainPercentWidth(R.id.button_start_session, 0.45f);
                        constraintSet.applyTo(constraint);
                    } else {
                        //tablet
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraint);
                        constraintSet.connect(R.id.button_previous_session, ConstraintSet.BOTTOM, R.id.button_previous_session, ConstraintSet.BOTTOM, 0);
                        constraintSet.constrainPercentWidth(R.id.button_previous_session, 0.2f);
                        constraintSet.applyTo(constraint);
                    }

                    // Back to -1, so the next Next click again runs the name-page branch.
                    index--;
                } else {
                    buttonNextSession.setVisibility(View.VISIBLE);

                    // When leaving the last page on a phone, this restores the stacked layout that
                    // Next replaced, with Start at full width below Previous.
                    if(index >= viewPagerTag.getAdapter().getCount()-1) {
                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                        if(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) {
                            //phone
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(constraint);
                            constraintSet.connect(R.id.button_previous_session, ConstraintSet.BOTTOM, R.id.button_start_session, ConstraintSet.TOP, 8);
                            constraintSet.connect(R.id.button_next_session, ConstraintSet.BOTTOM, R.id.button_previous_session, ConstraintSet.BOTTOM, 0);
                            constraintSet.connect(R.id.button_start_session, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                            constraintSet.constrainPercentWidth(R.id.button_start_session, 1);
                            constraintSet.applyTo(constraint);
                        }
                    }

                    index--;
                    viewPagerTag.setCurrentItem(index, true);
                    changeDotPager();
                }

            }
        });
    }

    /**
     * Calls the superclass back handling directly, so the toolbar up arrow leaves the activity
     * from any step instead of stepping back like onBackPressed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

    /**
     * The system back key steps back through the pages the same way Previous does, and only leaves
     * the activity from the name page.
     */
    @Override
    public void onBackPressed() {
        if(index == 0) {
            buttonNextSession.setVisibility(View.VISIBLE);
            editTextNameSession.setVisibility(View.VISIBLE);
            tvAddSessionInfo.setVisibility(View.VISIBLE);
            viewPagerTag.setVisibility(View.GONE);
            buttonPreviousSession.setVisibility(View.GONE);
            linearDotPager.setVisibility(View.GONE);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            if(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) {
                //phone
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraint);
                constraintSet.connect(R.id.button_next_session, ConstraintSet.BOTTOM, R.id.button_start_session, ConstraintSet.BOTTOM, 0);
                constraintSet.constrainPercentWidth(R.id.button_start_session, 0.45f);
                constraintSet.applyTo(constraint);
            } else {
                //tablet
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraint);
                constraintSet.connect(R.id.button_previous_session, ConstraintSet.BOTTOM, R.id.button_previous_session, ConstraintSet.BOTTOM, 0);
                constraintSet.constrainPercentWidth(R.id.button_previous_session, 0.2f);
                constraintSet.applyTo(constraint);
            }

            index--;
        } else if(index == -1) {
            super.onBackPressed();
        } else {
            buttonNextSession.setVisibility(View.VISIBLE);

            index--;
            viewPagerTag.setCurrentItem(index, true);
            changeDotPager();
        }
    }

    /**
     * Sets up the tag pager and the page dots, then loads the first candidate list.
     */
    private void getInfoFromBundle() {
        tagsAll = ApplicationInstance.getStructureRequest().getListTags();
        tags = new ArrayList<>(tagsAll);

        ViewPagerTagAdapter viewPagerTagAdapter;
        // For both demo bundle ids the adapter gets null instead of the tag list.
        if(ApplicationInstance.getBundleId() == BuildConfig.DEMO_BUNDLE_ID || ApplicationInstance.getBundleId() == BuildConfig.NEW_DEMO_BUNDLE_ID) {
            viewPagerTagAdapter = new ViewPagerTagAdapter(getSupportFragmentManager(), null, bundleId);
        } else {
            viewPagerTagAdapter = new ViewPagerTagAdapter(getSupportFragmentManager(), tags, bundleId);
        }
        viewPagerTag.setAdapter(viewPagerTagAdapter);

        // One dot is inflated for each adapter page, after any old dots are removed, so the dot
        // count always matches the page count that changeDotPager walks through.
        linearDotPager.removeAllViews();

        for(int i = 0 ; i < viewPagerTag.getAdapter().getCount() ; i++) {
            View dot = getLayoutInflater().inflate(R.layout.dot_pager_row, linearDotPager, false);
            linearDotPager.addView(dot);
        }

        refreshView();
    }

    /**
     * Rebuilds the candidate list from the selected tags, applies the checked filters, then resets
     * the count text field, its watcher and the seek bar to the new size.
     */
    private void refreshView() {
        questionIdWithQuestionGroupId = ApplicationInstance.getStructureRequest().getListQuestionGroupIdsFromTags(tags);

        // With no filter checked, every candidate from the tags is kept. With one or more checked,
        // the result is the union of the candidates each filter keeps. The shared listFiltered and
        // its contains checks stop an entry from being added twice when it matches more than one
        // filter.
        if(unansweredChecked || unseenChecked || incorrectChecked) {
            ArrayList<StructureRequest.QuestionWithGroup> listFiltered = new ArrayList<>();
            // A question with no answer since sinceValue is kept. When that question belongs to a
            // group, every candidate in the group is kept. For example, if group 7 holds questions
            // 10 and 11 and only 10 is unanswered, both are kept, so groups are never split.
            if(unansweredChecked) {
                ArrayList<Integer> questionIdAnswered = ApplicationInstance.getUserRequest().getAnsweredQuestionIdsSince(sinceValue);
                ArrayList<Integer> groupsToCheck = new ArrayList<>();
                for(StructureRequest.QuestionWithGroup questionWithGroup : questionIdWithQuestionGroupId) {
                    if(!questionIdAnswered.contains(questionWithGroup.questionId)) {
                        if(questionWithGroup.groupId != 0) {
                            groupsToCheck.add(questionWithGroup.groupId);
                        } else {
                            if(!listFiltered.contains(questionWithGroup))
                                listFiltered.add(questionWithGroup);
                        }
                    }
                }

                for(StructureRequest.QuestionWithGroup questionWithGroup : questionIdWithQuestionGroupId) {
                    if(groupsToCheck.contains(questionWithGroup.groupId)) {
                        if(!listFiltered.contains(questionWithGroup))
                            listFiltered.add(questionWithGroup);
                    }
                }
            }
            // Same rule as above, for questions not seen since sinceValue.
            if(unseenChecked) {
                ArrayList<Integer> questionIdSeen = ApplicationInstance.getUserRequest().getSeenQuestionIdsSince(sinceValue);
                ArrayList<Integer> groupsToCheck = new ArrayList<>();
                for(StructureRequest.QuestionWithGroup questionWithGroup : questionIdWithQuestionGroupId) {
                    if(!questionIdSeen.contains(questionWithGroup.questionId)) {
                        if(questionWithGroup.groupId != 0) {
                            groupsToCheck.add(questionWithGroup.groupId);
                        } else {
                            if(!listFiltered.contains(questionWithGroup))
                                listFiltered.add(questionWithGroup);
                        }
                    }
                }

                for(StructureRequest.QuestionWithGroup questionWithGroup : questionIdWithQuestionGroupId) {
                    if(groupsToCheck.contains(questionWithGroup.groupId)) {
                        if(!listFiltered.contains(questionWithGroup))
                            listFiltered.add(questionWithGroup);
                    }
                }
            }
            // Unlike the two blocks above, this one keeps questions that do appear in the
            // incorrect list since sinceValue, again widened to their whole group.
            if(incorrectChecked) {
                ArrayList<Integer> questionIdIncorrect = ApplicationInstance.getUserRequest().getIncorrectQuestionIdsSince(sinceValue);
                ArrayList<Integer> groupsToCheck = new ArrayList<>();
                for(StructureRequest.QuestionWithGroup questionWithGroup : questionIdWithQuestionGroupId) {
                    if(questionIdIncorrect.contains(questionWithGroup.questionId)) {
                        if(questionWithGroup.groupId != 0) {
                            groupsToCheck.add(questionWithGroup.groupId);
                        } else {
                            if(!listFiltered.contains(questionWithGroup))
                                listFiltered.add(questionWithGroup);
                        }
                    }
                }

                for(StructureRequest.QuestionWithGroup questionWithGroup : questionIdWithQuestionGroupId) {
                    if(groupsToCheck.contains(questionWithGroup.groupId)) {
                        if(!listFiltered.contains(questionWithGroup))
                            listFiltered.add(questionWithGroup);
                    }
                }
            }
            questionIdWithQuestionGroupId = listFiltered;
        }

        int nbQuestionsAvailables = questionIdWithQuestionGroupId.size();
        Log.e(TAG, "TEST : " + nbQuestionsAvailables + " ==========================================");
        tvNbQuestionsSession.setText(getString(R.string.number_of_questions) + " ");
        editTextNbQuestions.setVisibility(View.VISIBLE);
        // The field starts at the smaller of the candidate count and 100. The text is set while
        // the previous watcher is still attached; that watcher reads the shared list, so it checks
        // against the new size.
        editTextNbQuestions.setText(((nbQuestionsAvailables > 100) ? 100 : nbQuestionsAvailables + "")+"");
        if(nbQuestionsWatcher != null)
            editTextNbQuestions.removeTextChangedListener(nbQuestionsWatcher);
        nbQuestionsWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //UNUSED
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //UNUSED
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int nbQuestionsAvailables = questionIdWithQuestionGroupId.size();
                if(editTextNbQuestions.getText() != null && !editTextNbQuestions.getText().toString().equals("")) {
                    if(Integer.parseInt(editTextNbQuestions.getText().toString()) > nbQuestionsAvailables) {
                        editTextNbQuestions.setText(String.valueOf(nbQuestionsAvailables));
                        editTextNbQuestions.setSelection(editTextNbQuestions.getText().toString().length());
                    }
                    seekBarNbQuestions.setProgress(Integer.parseInt(editTextNbQuestions.getText().toString()));
                } else {
                    seekBarNbQuestions.setProgress(1);
                }
            }
        };
        editTextNbQuestions.addTextChangedListener(nbQuestionsWatcher);
        tvMaxQuestions.setVisibility(View.VISIBLE);
        tvMaxQuestions.setText("/"+nbQuestionsAvailables+" ");
        // The bar's range is 0 to the candidate count. Its start value uses the same cap of 100 as
        // the text field.
        seekBarNbQuestions.setMax(nbQuestionsAvailables);
        seekBarNbQuestions.setProgress((nbQuestionsAvailables > 100) ? 100 : nbQuestionsAvailables);
        seekBarNbQuestions.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int nbQuestionsAvailables = questionIdWithQuestionGroupId.size();
                if(fromUser) {
                    tvNbQuestionsSession.setText(getString(R.string.number_of_questions) + " ");
                    editTextNbQuestions.setText(progress+"");
                    tvMaxQuestions.setText("/"+nbQuestionsAvailables+" ");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //UNUSED
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //UNUSED
            }
        });

        // Enables the start button after each refresh; the start handler still checks for an empty
        // list or a zero count.
        buttonStartSession.setBackgroundResource(R.drawable.rounded_corner_empty_blue);
        buttonStartSession.setEnabled(true);
    }

    /**
     * Toggles a tag in the working selection: removed when it is already there and added
     * otherwise. Membership uses the list's equality check on the Tag returned for the id. The
     * candidates are then rebuilt.
     */
    @Override
    public void checkedChanged(long tagId) {
        Tag tag = ApplicationInstance.getStructureRequest().getTagFromId(tagId);
        if(tags.contains(tag)) {
            tags.remove(tag);
        } else {
            tags.add(tag);
        }
        refreshView();
    }

    /**
     * Reads and writes of these settings go straight to the fields. The start handler reads
     * showAnswer, shuffleQuestion and timeLimit at the moment the session is built.
     */
    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    public void setShuffleQuestion(boolean shuffleQuestion) {
        this.shuffleQuestion = shuffleQuestion;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setSessionPassword(String sessionPassword) {
        this.sessionPassword = sessionPassword;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public boolean getShuffleQuestion(){
        return shuffleQuestion;
    }

    public boolean getShowAnswer(){
        return showAnswer;
    }

    public int getTimeLimit(){
        return timeLimit;
    }

    public String getSessionPassword() {
        return sessionPassword;
    }

    /**
     * Maps the filter ids 1 to 4 to their flags and refreshes. Any other id, TAG_SINCE included,
     * is ignored; the since value arrives through sinceTagSet instead.
     */
    @Override
    public void tagSessionCheckedChanged(int tagId, boolean isChecked) {
        switch(tagId) {
            case TAG_UNANSWERED:
                unansweredChecked = isChecked;
                refreshView();
                break;
            case TAG_UNSEEN:
                unseenChecked = isChecked;
                refreshView();
                break;
            case TAG_INCORRECT:
                incorrectChecked = isChecked;
                refreshView();
                break;
            // The favorite flag is stored and the view refreshed like the others.
            case TAG_FAVORITE:
                favoriteChecked = isChecked;
                refreshView();
                break;
        }
    }

    /**
     * Replaces the lower time bound used by the answered, seen and incorrect filters and rebuilds
     * the candidates with it.
     */
    @Override
    public void sinceTagSet(long timestamp) {
        sinceValue = timestamp;
        refreshView();
    }
}
