/*
 * Summarises a quiz session before it is closed. It counts unanswered and not-sure questions,
 * shows a matching message and lists the session's question groups with their questions. The
 * extras sessionId, userId, bundleId, bundleObjectId, sessionQuestionIds and questionIdsAnswered
 * are read once in onCreate; the first four are forwarded to QuestionDisplayActivity whenever the
 * user reviews or taps a question. Finishing goes through OptionDialogFragment, and onOkPressed
 * then marks the session completed with an end time and returns to SessionActivity. The navigation
 * drawer and its toggle are set up only when the layout has a toolbar, and both onPostCreate
 * overloads check the same condition.
 */
package com.ixrivan.qevlar.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.List.ListGroupQuestionAdapter;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.User.AbstractAnswerStatus;
import com.ixrivan.qevlar.Model.User.AbstractSessionStatus;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.Model.User.SessionQuestion;
import com.ixrivan.qevlar.R;
import com.ixrivan.imaiosecaseviewerandroid.utils.EndDrawerToggle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class FinishSessionActivity extends AppCompatActivity
      implements NavigationView.OnNavigationItemSelectedListener,
      ListGroupQuestionAdapter.DrawerItemPressed, OptionDialogFragment.DialogFragmentButtonPressed{

   private static final String TAG = "FinishSessionActivity";

   private Button buttonReview;
   private Button buttonFinishSession;

   private DrawerLayout drawer;              //allows access to mobile drawer layout
   private Toolbar toolbar;                  // allows access to mobile toolbar
   private EndDrawerToggle endDrawerToggle;  //allows access to toggle on the menu

   private ListView lvQuestionGroupFinishSession;

   private TextView textReview;

   private int sessionId;
   private String userId;
   private int bundleId;
   private int bundleObjectId;

   /**
    * Question ids of the session as passed in the intent, used to look up the groups shown in the
    * list.
    */
   private ArrayList sessionQuestionIds;
   private ArrayList<SessionQuestion> sessionQuestions;

   /**
    * Mixed list of QuestionGroup and Question objects in display order, each group followed by its
    * questions.
    */
   private ArrayList listGroupAndQuestionForAdapter;

   /**
    * Ids of answered questions, passed straight to the list adapter.
    */
   private HashSet<Integer> questionIdsAnswered;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The theme is set before setContentView so that the views inflated from the layout pick it
      // up.
      if (isTablet()) {
         setTheme(R.style.AppTheme);
      }

      setContentView(R.layout.activity_finish_session);

      this.toolbar = (Toolbar) findViewById(R.id.toolbar);
      // Drawer setup depends on the layout containing a toolbar; without one, drawer and
      // endDrawerToggle stay null.
      if (this.toolbar != null) {
         setSupportActionBar(this.toolbar);
         this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

         NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
         navigationView.setNavigationItemSelectedListener(this);

         endDrawerToggle = new EndDrawerToggle(FinishSessionActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
         endDrawerToggle.syncState();
         drawer.addDrawerListener(endDrawerToggle);
      }

      Bundle extras = getIntent().getExtras();
      // The launching intent must carry these extras; questionIdsAnswered arrives as a serialized
      // HashSet.
      this.questionIdsAnswered = (HashSet<Integer>) extras.getSerializable("questionIdsAnswered");
      this.sessionId = extras.getInt("sessionId");
      this.userId = extras.getString("userId");
      this.bundleId = extras.getInt("bundleId");
      this.bundleObjectId = extras.getInt("bundleObjectId");
      this.sessionQuestionIds = extras.getIntegerArrayList("sessionQuestionIds");

      this.buttonReview = (Button) findViewById(R.id.button_review);

      Session session = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(sessionId));

      this.buttonFinishSession = (Button) findViewById(R.id.button_finish_quiz);
      // A session that already timed out or was completed cannot be finished again, so only review
      // stays available.
      if (session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT || session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED){
         this.buttonFinishSession.setVisibility(View.GONE);
      }

      this.lvQuestionGroupFinishSession = (ListView) findViewById(R.id.list_group_finish);

      this.textReview = (TextView) findViewById(R.id.text_review);



      this.sessionQuestions = ApplicationInstance.getUserRequest().getSessionQuestionFromSessionId(sessionId);

      // Declared final so the review listener below can read them; they are filled once here and
      // not recomputed while this screen stays open.
      final ArrayList unasweredQuestion = new ArrayList();
      final ArrayList notSureQuestion = new ArrayList();
      Answer answer;
      // Each session question is checked against its stored answer. No answer, or one not marked
      // answered, counts as unanswered; an answer with either not-sure status counts as not sure.
      // The two checks are independent, so one question may be counted in both lists.
      for (SessionQuestion sessionQuestion : sessionQuestions) {
         answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionQuestion.getSessionId(), sessionQuestion.getQuestionId());
         if (answer == null){
            unasweredQuestion.add(Integer.toString(sessionQuestion.getQuestionId()));
         } else{
            if (!answer.isAnswered()) {
               unasweredQuestion.add(Integer.toString(sessionQuestion.getQuestionId()));
            }
         }

         if (answer != null){
            if (answer.getStatus() == AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE || answer.getStatus() == AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE){
               notSureQuestion.add(Integer.toString(sessionQuestion.getQuestionId()));
            }
         }

      }

      //set the message accordingly
      if (unasweredQuestion.size() > 0){
         textReview.setText(getString(R.string.nb_unanswered_questions, unasweredQuestion.size()));
      } else {
         if (notSureQuestion.size() > 0) {
            textReview.setText(getString(R.string.message_review_not_sure,  notSureQuestion.size()));
         } else {
            textReview.setText(getString(R.string.finish_message));
         }
      }

      buttonFinishSession.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            // The dialog is shown under the tag FINISH_SESSION, which onOkPressed looks up before
            // closing the session.
            OptionDialogFragment optionDialogFragment = OptionDialogFragment.newInstance(getString(R.string.finish_questionary), getString(R.string.no_change_answer), getString(android.R.string.ok), getString(android.R.string.cancel), 0, "FINISH_SESSION");
            optionDialogFragment.show(getSupportFragmentManager(), "FINISH_SESSION");

         }
      });

      buttonReview.setOnClickListener(new View.OnClickListener() {
         // Go back into the session to review  question in a special review mode which it is saved
         @Override
         public void onClick(View v) {
            // 2 if there are some we go back with a dialog question
            if (unasweredQuestion.size() > 0) {
               AlertDialog.Builder builder;
               // Lollipop and later get the device default light dialog theme; older versions use
               // the builder's default.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  builder = new AlertDialog.Builder(FinishSessionActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog);
               } else {
                  builder = new AlertDialog.Builder(FinishSessionActivity.this);
               }
               builder.setTitle(getString(R.string.title_dialog_review_mode))
                     .setMessage(getString(R.string.message_dialog_review_mode))
                     .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           // Reopens the questions with the showUnanswered flag; with CLEAR_TOP,
                           // an existing QuestionDisplayActivity in the task is brought forward
                           // and the activities above it, this one included, are removed.
                           Intent intent = new Intent(FinishSessionActivity.this, QuestionDisplayActivity.class);

                           intent.putExtra("sessionId", sessionId);
                           intent.putExtra("userId", userId);

                           // Set depending on what it is selected
                           intent.putExtra("showUnanswered", true);
                           intent.putExtra("bundleId", bundleId);
                           intent.putExtra("bundleObjectId", bundleObjectId);

                           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                           startActivity(intent);
                        }
                     })
                     .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog and keeps this screen.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                     })
                     .setIcon(android.R.drawable.ic_dialog_alert)
                     .show();

            } else if (notSureQuestion.size() > 0){
               AlertDialog.Builder builder;
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  builder = new AlertDialog.Builder(FinishSessionActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog);
               } else {
                  builder = new AlertDialog.Builder(FinishSessionActivity.this);
               }
               builder.setTitle(getString(R.string.title_dialog_review_mode))
                     .setMessage(getString(R.string.message_dialog_review_not_sure_mode))
                     .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           Intent intent = new Intent(FinishSessionActivity.this, QuestionDisplayActivity.class);

                           intent.putExtra("sessionId", sessionId);
                           intent.putExtra("userId", userId);

                           // Set depending on what it is selected
                           intent.putExtra("notSure", true);
                           intent.putExtra("bundleId", bundleId);
                           intent.putExtra("bundleObjectId", bundleObjectId);

                           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                           startActivity(intent);
                        }
                     })
                     .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                     })
                     .setIcon(android.R.drawable.ic_dialog_alert)
                     .show();
            }else {
               // 4 - otherwise go straight back to the session
               Intent intent = new Intent(FinishSessionActivity.this, QuestionDisplayActivity.class);

               // With nothing to review, the question screen opens straight away with neither flag
               // set.
               intent.putExtra("sessionId", sessionId);
               intent.putExtra("userId", userId);
               intent.putExtra("bundleId", bundleId);
               intent.putExtra("bundleObjectId", bundleObjectId);

               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

               startActivity(intent);
            }
         }
      });

      /**
       * Setup the listview showing group and questions
       */
      listGroupAndQuestionForAdapter = new ArrayList();

      // Groups are looked up from the session's question ids together with the session id.
      ArrayList<QuestionGroup> questionGroups = ApplicationInstance.getStructureRequest().getListQuestionGroupsFromQuestionIds(sessionQuestionIds, this.sessionId);
      for (QuestionGroup questionGroup : questionGroups) {
         //CASE IF THE GROUP IS 0 which is for singlequestion
         listGroupAndQuestionForAdapter.add(questionGroup);
         // The group is added before its questions. For group 0, the questions come from this
         // session, keeping those whose question has group id 0, in session order. For any other
         // group, every question returned by getQuestionsFromGroupId is added without being
         // checked against the session.
         if (questionGroup.getId() == 0) {
            //Add the session questions that have no group
            for (SessionQuestion sessionQuestion : sessionQuestions) {
               Question question = ApplicationInstance.getStructureRequest().getQuestionById(sessionQuestion.getQuestionId());
               if (question.getQuestionGroupId() == 0) {
                  listGroupAndQuestionForAdapter.add(question);
               }
            }
            //CASE where the question has a group
         } else {
            ArrayList<Question> questions = ApplicationInstance.getStructureRequest().getQuestionsFromGroupId(questionGroup.getId());
            for (Question question : questions) {
               listGroupAndQuestionForAdapter.add(question);
            }
         }
      }

      // questionIdsAnswered and sessionId go to the adapter, and updateCurrentQuestionId(0) sets
      // the current question id to 0; taps on questions come back through questionPressed.
      ListGroupQuestionAdapter listGroupQuestionAdapter = new ListGroupQuestionAdapter(this, listGroupAndQuestionForAdapter, questionIdsAnswered, sessionId, false);
      lvQuestionGroupFinishSession.setAdapter(listGroupQuestionAdapter);
      listGroupQuestionAdapter.updateCurrentQuestionId(0);

   }

   /**
    * Check if the device has at least the screen estate cf values/dimens.xml in width and
    * height. If both values are at least the value defined in the dimen.xml it
    * returns true meaning it is probably a tablet otherwise false meaning it is a smartphone
    *
    * @return a boolean based on the screen estate of the device
    */
   private boolean isTablet() {
      DisplayMetrics metrics = getResources().getDisplayMetrics();

      // getDimension returns pixels, so both sides are compared in pixels. If screentablet
      // resolved to 1200px, a 1600x2560 screen would count as a tablet, while 1080x2340 would not
      // because its width is below 1200. A side exactly equal to the value passes.
      return !(metrics.widthPixels < getResources().getDimension(R.dimen.screentablet)) && !(metrics.heightPixels < getResources().getDimension(R.dimen.screentablet));

   }

   /**
    * Called after {@link #onCreate(Bundle, PersistableBundle)} or {@link #onRestoreInstanceState(Bundle, PersistableBundle)}
    *
    * @param savedInstanceState       state of the instance
    * @param persistentState persistent state
    */
   @Override
   public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
      super.onPostCreate(savedInstanceState, persistentState);
      // Syncs the toggle's indicator with the drawer's current state; skipped when no toolbar led
      // to creating endDrawerToggle.
      if (this.toolbar != null) {
         endDrawerToggle.syncState();
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Same toolbar guard as the other overload, since endDrawerToggle exists only when a toolbar
      // was found.
      if (this.toolbar != null) {
         endDrawerToggle.syncState();
      }
   }

   /**
    * Called when the current questions displayed has changed
    * @param questionId the new questionId set to be displayed from the questionnaire
    * @param position the position in the listview to highlight the current question
    */
   @Override
   public void questionPressed(int questionId, int position) {
      // Opens the question screen on the tapped question; position is not used here, and CLEAR_TOP
      // returns to an existing QuestionDisplayActivity rather than stacking another.
      Intent intent = new Intent(FinishSessionActivity.this, QuestionDisplayActivity.class);
      intent.putExtra("sessionId", sessionId);
      intent.putExtra("userId", userId);

      // Only set so that it goes to the question clicked
      intent.putExtra("questionId", questionId);
      intent.putExtra("bundleId", bundleId);
      intent.putExtra("bundleObjectId", bundleObjectId);

      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      startActivity(intent);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Returning true without inflating anything leaves the options menu empty.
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
         // The settings item is consumed with no further action.
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @SuppressWarnings("StatementWithEmptyBody")
   @Override
   public boolean onNavigationItemSelected(MenuItem item) {
      // Handle navigation view item clicks here.

      DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
      // Any drawer item just closes the right-hand drawer, and the selected item is not otherwise
      // used; the drawer is looked up again here rather than read from the field.
      drawer.closeDrawer(Gravity.RIGHT);
      return true;
   }

   @Override
   public void onOkPressed(int requestCode) {

      // The tag check ties this callback to the finish dialog opened by buttonFinishSession;
      // requestCode is not read.
      if (getSupportFragmentManager().findFragmentByTag("FINISH_SESSION") != null) {

         // The session is reloaded from the store before being changed, so the update writes on
         // top of its latest stored state.
         Session session = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(sessionId));
         // The end time is stored in whole seconds: 1,234,567 ms becomes 1234 s, with the
         // remainder dropped by integer division.
         session.setEnd(new Date().getTime() / 1000);
         session.setStatus(AbstractSessionStatus.STATUS_COMPLETED);
         ApplicationInstance.getUserRequest().updateSession(session);

         Intent intent = new Intent(getApplicationContext(), SessionActivity.class);

         // Pass the bundle on to SessionActivity
         intent.putExtra("bundleId", bundleId);
         intent.putExtra("bundleObjectId", bundleObjectId);
         // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing SessionActivity and
         // removes the screens above it, this one included, instead of creating a new instance.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivity(intent);

      }
   }

   /**
    * Declining or cancelling the finish dialog leaves the session open and this screen unchanged.
    */
   @Override
   public void onNoPressed(int requestCode) {

   }

   @Override
   public void onCancelPressed(int requestCode) {

   }
}
