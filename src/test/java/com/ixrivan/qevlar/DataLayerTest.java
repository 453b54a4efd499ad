/*
 * Calls ApplicationInstance's static setup and the UserRequest and StructureRequest query objects
 * directly, with no screens. openDemo opens a user database for user "10" and copies in the demo
 * structure database. It then opens that database for the demo bundle and only afterwards takes
 * the two request objects, so both act on the databases just opened. The other tests build the
 * state they need by hand, such as a legacy table layout, an auth token or a dxp mode flag.
 */
package com.ixrivan.qevlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.Model.User.AuthToken;
import com.ixrivan.qevlar.Model.User.FeedbackQuestion;
import com.ixrivan.qevlar.Model.User.SessionQuestion;
import com.ixrivan.qevlar.SQLiteDB.StructureRequest;
import com.ixrivan.qevlar.SQLiteDB.UserRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

/** The data layer's jobs against the shipped templates and demo bundles; every test starts as a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Set by openDemo; it stays null in tests that do not call it.
     */
    private UserRequest user;
    private StructureRequest structure;

    private void openDemo() {
        ApplicationInstance.createUserDB("10");
        ApplicationInstance.copyDemoStructureDBToAppDatabase();
        ApplicationInstance.openStructureDB(230166, 230167);
        user = ApplicationInstance.getUserRequest();
        structure = ApplicationInstance.getStructureRequest();
    }

    @Test
    public void dxpDemoBundleFindsItsTextIdSeries() {
        // The dxp flag is inserted before the anonymous bundles are fetched, so the list and the
        // copied structure database are the dxp ones.
        ApplicationInstance.insertIsDxpMode();
        ApplicationInstance.createUserDB("10");
        ApplicationInstance.getBundlesForAnonymous();
        // Lets the fetched bundle list that was posted to the main thread reach getBundleWS.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20718, (int) ApplicationInstance.getBundleWS().getValue().bundlesWS.get(0).getId());

        ApplicationInstance.copyDemoStructureDBToAppDatabase();
        ApplicationInstance.openStructureDB(20718, 20719);
        StructureRequest dxp = ApplicationInstance.getStructureRequest();
        // Series ids are text here; the series found through question 1021 is stored under a
        // filename that begins with the bundle id.
        String seriesId = dxp.getQuestionSeriesFromQuestionId(1021).get(0).getSeriesId();
        assertEquals("20718_ax.zip", dxp.getSeriesFromSeriesId(seriesId).getFilename());
    }

    @Test
    public void restartReopensTheLoggedInUsersDbAndMigratesIntUserIds() {
        ApplicationInstance.createUserDB("10");
        SQLiteDatabase db = ApplicationInstance.getSqlUser();
        // SQLite cannot change a column's type in place, so the session table is rebuilt. It is
        // renamed, recreated from its stored CREATE statement with user_id as INTEGER, and the old
        // copy is dropped.
        db.execSQL("ALTER TABLE session RENAME TO session_text");
        try (Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = 'session_text'", null)) {
            c.moveToFirst();
            db.execSQL(c.getString(0).replace("session_text", "session").replace("\"user_id\" TEXT", "\"user_id\" INTEGER"));
        }
        db.execSQL("DROP TABLE session_text");
        ContentValues row = new ContentValues();
        row.put("id", -1);
        row.put("bundle_id", 230166);
        row.put("user_id", 10);
        db.insert("session", null, row);
        // A second user database and an auth token for user "12" make that user the logged-in one.
        ApplicationInstance.createUserDB("12");
        AuthToken token = new AuthToken();
        token.setToken("t"); token.setCookieName("c"); token.setCookie("c=1"); token.setSessionId("s");
        token.setUserId("12"); token.setMail("a@example.com");
        ApplicationInstance.insertAuthToken(token);

        // Calling onCreate again stands for a restart of the process.
        ApplicationInstance.getContext().onCreate();

        assertTrue(ApplicationInstance.getSqlUser().getPath().endsWith("/12_user.sqlite"));
        ApplicationInstance.createUserDB("10");
        // Reopening user 10's database migrates the INTEGER user_id column, so the row inserted
        // with 10 reads back as the text "10".
        assertFalse(ApplicationInstance.getUserRequest().checkIfSessionUserIdIsInt());
        assertEquals("10", ApplicationInstance.getUserRequest().getSessionFromId("-1").getUserId());
    }

    @Test
    public void sessionIsCreatedAnsweredAndSummarisedByGroup() {
        openDemo();
        ArrayList<Integer> questionIds = new ArrayList<>();
        for (StructureRequest.QuestionWithGroup q : structure.getListQuestionGroupIdsFromTags(structure.getListTags())) {
            questionIds.add(q.questionId);
        }
        assertEquals(9, questionIds.size());

        // The first session inserted locally gets id -1, which the answers and groups below use.
        long id = user.insertSession("s", "Summary", "Description", 1000, 0, 0, 0, "10", 0, 0, 900, 0, 0, "{}", false, true, 230166, 9, 0);
        user.insertSessionQuestions(questionIds, id);
        ArrayList<SessionQuestion> sessionQuestions = user.getSessionQuestionFromSessionId((int) id);
        assertEquals(-1, id);
        // Question order is 1-based, so the ninth session question has order 9.
        assertEquals(9, sessionQuestions.get(8).getQuestionOrder());

        int first = sessionQuestions.get(0).getQuestionId();
        user.insertOrUpdateAnswer(-1, first, 1001, 0, 1002, 0, "10", "\"1\"", 100, 2, 1, 0);
        assertTrue(user.getAnswerFromSessionIdAndQuestionId(-1, first).isAnswered());
        // Status 1 puts the answered question in the not-sure list.
        user.updateAnswerStatus(-1, first, 1);
        assertEquals(1, user.getAnswersNotSureForSessionId(-1).size());

        // The 9 questions fall into 4 groups, and the first group's id is 0.
        ArrayList<QuestionGroup> groups = structure.getListQuestionGroupsFromQuestionIds(questionIds, -1);
        assertEquals(4, groups.size());
        assertEquals(0, groups.get(0).getId());
    }

    @Test
    public void tagFilterKeepsQuestionsOfTheSelectedChildren() {
        openDemo();
        ArrayList<Tag> selected = new ArrayList<>();
        selected.add(structure.getTagFromId(1));
        selected.add(structure.getTagFromId(11));
        selected.add(structure.getTagFromId(2));
        // Selecting tags 1, 11 and 2 keeps 3 of the demo's questions.
        assertEquals(3, structure.getListQuestionGroupIdsFromTags(selected).size());
    }

    @Test
    public void feedbackIsAddedEditedAndDeleted() {
        openDemo();
        // The comment is created at 5000 ms and modified at 6000 ms, and the list reports the
        // modified time.
        user.insertFeedbackQuestion(1, new Date(5000), new Date(6000), "10", 0, "ip", 0, "Ann", "", "", "First", 0, "", 0, 1001);
        FeedbackQuestion comment = user.getListCommentQuestionFromQuestionId(1001).get(0);
        assertEquals(6000, comment.getModified().getTime());

        // Editing with a null date replaces the text and leaves the modified time null.
        user.updateFeedBackQuestion(comment.getId(), null, "Second");
        FeedbackQuestion edited = user.getFeedbackQuestionFromId(String.valueOf(comment.getId()));
        assertEquals("Second", edited.getText());
        assertNull(edited.getModified());

        user.deleteFeedbackQuestionFromId(comment.getId());
        assertTrue(user.getListCommentQuestionFromQuestionId(1001).isEmpty());
    }

    @Test
    public void favouriteIsToggled() {
        openDemo();
        user.insertFavoriteQuestion(1001);
        assertTrue(user.isQuestionFavorite(1001));
        user.deleteFavoriteQuestionFromId(1001);
        assertFalse(user.isQuestionFavorite(1001));
    }
}
