/*
 * Reads and writes the app's local SQLite tables for bundles, questionaries, sessions, answers,
 * session questions, favorites and feedback, all through the single SQLiteDatabase passed to the
 * constructor. Most methods build raw SQL or ContentValues, run one statement, and turn each
 * cursor row into a model object through that model's Cursor constructor. Session timing ties
 * several methods together: updateSessionAndAnswerElapsed reads an answer and its session, adds
 * the same elapsed seconds to both and writes both back. Schema checks pair with migrations: the
 * checkIf...IsInt methods tell whether user_id is still declared INTEGER, and the alter... methods
 * rebuild the table with a TEXT user_id. openTransaction, setSuccessTransaction and
 * closeTransaction expose one transaction on db for grouping several of these calls.
 */
package com.ixrivan.qevlar.SQLiteDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixrivan.qevlar.Model.User.AbstractSessionStatus;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.Model.User.FavoriteQuestion;
import com.ixrivan.qevlar.Model.User.FeedbackQuestion;
import com.ixrivan.qevlar.Model.User.Questionary;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.Model.User.SessionQuestion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no rows in memory; each call queries or writes db directly, so a read sees earlier writes
 * made through the same database.
 */
public class UserRequest {

    private static final String TAG = "UserRequest";
    /**
     * Shared by every method and set only by the one-argument constructor, so an instance made
     * with the no-argument constructor has nothing to query.
     */
    private SQLiteDatabase db;

    public UserRequest() {}

    public UserRequest(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Meant to be called as openTransaction, then setSuccessTransaction once all writes succeeded,
     * then closeTransaction in a finally block; on Android, ending a transaction that was not
     * marked successful rolls back its writes.
     */
    public void openTransaction() { db.beginTransaction(); }

    public void closeTransaction() { db.endTransaction(); }

    public void setSuccessTransaction() { db.setTransactionSuccessful(); }

    /**
     * Returns every bundle row in table order, one Bundle per row built from the cursor's current
     * position; an empty table gives an empty list, never null.
     */
    public ArrayList<Bundle> getListBundles() {
        try (Cursor c = db.rawQuery("SELECT * FROM bundle", null)) {
            ArrayList<Bundle> bundles = new ArrayList<>();
            // moveToFirst is false on an empty result, which skips the do-while so no row is read
            // from a cursor that has none.
            if (c != null && c.moveToFirst()) {
                do {
                    bundles.add(new Bundle(c));
                } while (c.moveToNext());
            }

            return bundles;
        }
    }

    /**
     * Same walk as getListBundles but keeps only the id column, found by name so the column's
     * position in the table does not matter.
     */
    public ArrayList<Integer> getListBundlesIds() {
        try (Cursor c = db.rawQuery("SELECT id FROM bundle", null)) {
            ArrayList<Integer> bundlesIds = new ArrayList<>();
            if (c != null && c.moveToFirst()) {
                do {
                    bundlesIds.add(c.getInt(c.getColumnIndex("id")));
                } while (c.moveToNext());
            }

            return bundlesIds;
        }
    }

    /**
     * Copies every questionary field into one row, including its id, so the stored row keeps the
     * id the object already carries; insert reports failure through its return value, which is not
     * checked here, rather than by throwing.
     */
    public void insertQuestionary(Questionary questionary) {
        ContentValues values = new ContentValues();
        values.put("id", questionary.getId());
        values.put("name", questionary.getName());
        values.put("description", questionary.getDescription());
        values.put("start", questionary.getStart());
        values.put("end", questionary.getEnd());
        values.put("tries", questionary.getTries());
        values.put("mandatory_tries", questionary.isMandatoryTries());
        values.put("shuffle", questionary.isShuffle());
        values.put("maximum_allowed_time", questionary.getMaximumAllowedTime());
        values.put("allow_going_back", questionary.isAllowGoingBack());
        values.put("show_answers_after_each_question", questionary.isShowAnswersAfterEachQuestion());
        values.put("show_grade", questionary.isShowGrade());
        values.put("show_answers", questionary.isShowAnswers());
        values.put("show_statistics", questionary.isShowStatistics());

        db.insert("QUESTIONARY", null, values);
    }

    /**
     * Writes all seven bundle columns with the bundle's own id, so getBundleFromId and
     * deleteBundleFromId can later address it by that id.
     */
    public void insertBundle(Bundle bundle) {
        ContentValues values = new ContentValues();
        values.put("id", bundle.getId());
        values.put("object_id", bundle.getObjectId());
        values.put("name", bundle.getName());
        values.put("size", bundle.getSize());
        values.put("nb_questions", bundle.getNbQuestions());
        values.put("questionary_id", bundle.getQuestionaryId());
        values.put("version_date", bundle.getVersionDate());
        db.insert("BUNDLE", null, values);
    }

    /**
     * Removes only the bundle row; sessions that point to this bundle through bundle_id are left
     * as they are.
     */
    public void deleteBundleFromId(int id) {
        db.delete("BUNDLE", "ID" + " = " + id, null);
    }

    /**
     * Returns null when no bundle has this id; otherwise a Bundle built from the first matching
     * row.
     */
    public Bundle getBundleFromId(int id) {

        try (Cursor c = db.rawQuery("SELECT * FROM BUNDLE WHERE ID =" + id, null)) {
            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                return new Bundle(c);
            }
        }
        return null;
    }

    /**
     * Returns null when no questionary has this id; moveToFirst runs before the count check so
     * Questionary reads from the first row.
     */
    public Questionary getQuestionaryFromId(int id) {

        try (Cursor c = db.rawQuery("SELECT * FROM QUESTIONARY WHERE ID =" + id, null)) {
            c.moveToFirst();
            if (c.getCount() <= 0) {
                return null;
            }
            return new Questionary(c);
        }
    }


    /**
     * Lists every favorite row; rows written by insertFavoriteQuestion carry only the question id.
     */
    public ArrayList<FavoriteQuestion> getListFavoriteQuestion() {
        try (Cursor c = db.rawQuery("SELECT * FROM FAVORITE_QUESTION", null)) {
            ArrayList<FavoriteQuestion> favoriteQuestions = new ArrayList<FavoriteQuestion>();
            if (c != null && c.moveToFirst()) {
                do {
                    favoriteQuestions.add(new FavoriteQuestion(c));
                } while (c.moveToNext());
            }

            return favoriteQuestions;
        }
    }

    /**
     * Returns the feedback rows for one question, newest first; created is stored as epoch
     * milliseconds by insertFeedbackQuestion, so the descending sort is chronological.
     */
    public ArrayList<FeedbackQuestion> getListCommentQuestionFromQuestionId(int questionId) {
        try (Cursor c = db.rawQuery("SELECT * FROM FEEDBACK_QUESTION WHERE QUESTION_ID = " + questionId + " ORDER BY CREATED DESC", null)) {
            ArrayList<FeedbackQuestion> feedbackQuestions = new ArrayList<FeedbackQuestion>();
            if (c != null && c.moveToFirst()) {
                do {
                    feedbackQuestions.add(new FeedbackQuestion(c));
                } while (c.moveToNext());
            }

            return feedbackQuestions;

        }
    }

    /**
     * The id is a String pasted into the SQL as is, so it has to be numeric text such as "12";
     * returns null when no row matches.
     */
    public FeedbackQuestion getFeedbackQuestionFromId(String id) {
        try (Cursor c = db.rawQuery("SELECT * FROM FEEDBACK_QUESTION WHERE ID =" + id, null)) {
            c.moveToFirst();
            if (c.getCount() <= 0) {
                return null;
            }
            return new FeedbackQuestion(c);
        }
    }

    /**
     * A null modified date writes SQL NULL to the column, otherwise its epoch milliseconds,
     * matching how insertFeedbackQuestion stores dates; only modified and text change.
     */
    public void updateFeedBackQuestion(int id, Date modified, String text) {
        ContentValues values = new ContentValues();
        values.put("modified", modified != null ? modified.getTime() : null);
        values.put("text", text);
        db.update("FEEDBACK_QUESTION", values, "ID" + " = " + id, null);
    }


    /**
     * Closes the running timing interval of one answer and adds it both to the answer and to its
     * session. The interval starts at restart when that is set, or at start for the first
     * interval, and ends now in seconds since the epoch, so start and restart must be stored in
     * seconds too. Example: start 1000, restart 0, now 1060 adds 60; a later resume with restart
     * 1100 and now 1130 adds 30, giving elapsed 90.
     */
    public void updateSessionAndAnswerElapsed(int session_id, int question_id) {

        Answer answer = getAnswerFromId(session_id, question_id);

        int answerTimeElapsed = answer.getElapsed();

        // The end is set on the answer before the interval is computed from it, and updateAnswer
        // then writes it together with the new elapsed.
        answer.setEnd(new Date().getTime() / 1000);

        int newTimeElapsed;

        if (answer.getRestart() == 0)
            newTimeElapsed = (int) (answer.getEnd() - answer.getStart());
        else
            newTimeElapsed = (int) (answer.getEnd() - answer.getRestart());

        answerTimeElapsed += newTimeElapsed;

        answer.setElapsed(answerTimeElapsed);

        updateAnswer(answer);

        // The id is passed as a String because getSessionFromId takes one; the session grows by
        // exactly the interval the answer just got.
        Session session = getSessionFromId(String.valueOf(session_id));

        int timeElapsed = session.getElapsed();
        timeElapsed += newTimeElapsed;
        session.setElapsed(timeElapsed);

        // A time limit of 0 means no limit. Example: limit 600, session elapsed 590 plus an
        // interval of 30 gives 620, which reaches the limit and marks the session timed out before
        // it is saved.
        if (session.getTimeLimit() != 0 && timeElapsed >= session.getTimeLimit()){
            // time limit reached
            session.setStatus(AbstractSessionStatus.STATUS_TIMEOUT);
        }

        // Saved last so a timeout status, if set, goes out in the same update as the new elapsed.
        updateSession(session);
    }

    /**
     * created and modified are stored as epoch milliseconds; no id column is written here, while
     * server_id and question_id keep the ids the caller passes.
     */
    public void insertFeedbackQuestion(int langage, Date created, Date modified, String userid, int sessionKey, String IP, int parentCommentId, String name, String mail, String url, String text, int status, String title, int serverId, int questionId) {
        ContentValues values = new ContentValues();
        values.put("langage", langage);
        values.put("created", created.getTime());
        values.put("modified", modified.getTime());
        values.put("user_id", userid);
        values.put("session_key", sessionKey);
        values.put("ip", IP);
        values.put("parent_comment_id", parentCommentId);
        values.put("name", name);
        values.put("email", mail);
        values.put("url", url);
        values.put("text", text);
        values.put("status", status);
        values.put("title", title);
        values.put("server_id", serverId);
        values.put("question_id", questionId);
        db.insert("FEEDBACK_QUESTION", null, values);
    }

    /**
     * Deletes by the local row id, the same id getFeedbackQuestionFromId looks up.
     */
    public void deleteFeedbackQuestionFromId(int id) {
        db.execSQL("DELETE FROM FEEDBACK_QUESTION WHERE ID = " + id);
    }

    /**
     * Returns the ids of all sessions of a bundle with no status filter, so it includes the status
     * 101 rows that getListSessionsFromBundleIdOrderByStart skips.
     */
    public ArrayList<Integer> getListSessionsIdsFromBundleId(int bundleId) {
        try (Cursor c = db.rawQuery("SELECT id FROM SESSION WHERE BUNDLE_ID"
                + " = " + bundleId, null)) {
            ArrayList<Integer> sessionsIds = new ArrayList<>();
            if (c != null && c.moveToFirst()) {
                do {
                    sessionsIds.add(c.getInt(c.getColumnIndex("id")));
                } while (c.moveToNext());
            }
            return sessionsIds;
        }
    }

    /**
     * Takes the id as text pasted into the SQL and returns null when no session has it;
     * updateSessionAndAnswerElapsed calls it with String.valueOf of an int id.
     */
    public Session getSessionFromId(String id) {

        try (Cursor c = db.rawQuery("SELECT * FROM SESSION WHERE ID =" + id, null)) {
            c.moveToFirst();
            if (c.getCount() <= 0) {
                return null;
            }
            return new Session(c);
        }
    }

    /**
     * An answer is keyed by the pair of session and question ids, matching the primary key of the
     * ANSWER table built in alterAnswerUserIdFromIntToString; returns null when the pair has no
     * row.
     */
    public Answer getAnswerFromId(int session_id, int question_id) {

        try (Cursor c = db.rawQuery("SELECT * FROM ANSWER WHERE session_id = " + session_id + " AND question_id = " + question_id, null)) {
            c.moveToFirst();
            if (c.getCount() <= 0) {
                return null;
            }
            return new Answer(c);
        }
    }

    public boolean checkIfAnswerUserIdIsInt() {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(ANSWER)", null)) {
            Map<String, String> fields = new HashMap<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    fields.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")));
                } while (cursor.moveToNext());
            }

            // The match is case sensitive on the declared type text, so a column declared as
            // integer in lower case would give false.
            if (fields.get("user_id") == null) return false;
            else return fields.get("user_id").equals("INTEGER");
        }
    }

    /**
     * Same check as checkIfAnswerUserIdIsInt, on the SESSION table, paired with
     * alterSessionUserIdFromIntToString.
     */
    public boolean checkIfSessionUserIdIsInt() {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(SESSION)", null)) {
            Map<String, String> fields = new HashMap<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    fields.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")));
                } while (cursor.moveToNext());
            }

            if (fields.get("user_id") == null) return false;
            else return fields.get("user_id").equals("INTEGER");
        }
    }

    /**
     * SQLite's ALTER TABLE cannot change a column's type, so the table is rebuilt: create
     * answer_temp with user_id as TEXT, copy all rows, drop answer, and rename the copy. The steps
     * must run in this order; if one fails between the drop and the rename only answer_temp
     * remains, so callers can wrap all four in openTransaction and closeTransaction to undo them
     * together.
     */
    public void alterAnswerUserIdFromIntToString() {
        db.execSQL("CREATE TABLE \"answer_temp\" (\n" +
                "\"session_id\"\tINTEGER NOT NULL,\n" +
                "\"question_id\"\tINTEGER NOT NULL,\n" +
                "\"question_version\"\tINTEGER NOT NULL,\n" +
                "\"start\"\tDATETIME NOT NULL,\n" +
                "\"restart\"\tDATETIME,\n" +
                "\"end\"\tDATETIME,\n" +
                "\"user_id\"\tTEXT,\n" +
                "\"elapsed\"\tINTEGER,\n" +
                "\"answer\"\tVARCHAR(45),\n" +
                "\"score\"\tDECIMAL,\n" +
                "\"status\"\tINTEGER,\n" +
                "\"valid\"\tINTEGER,\n" +
                "CONSTRAINT \"fk_answer_session1\" FOREIGN KEY(\"session_id\") REFERENCES \"session\"(\"id\"),\n" +
                "PRIMARY KEY(\"session_id\",\"question_id\")\n" +
                ")");

        // SELECT * copies by position, so answer must have the same columns in the same order as
        // answer_temp above; existing integer user_id values are stored as text through the new
        // column's TEXT affinity.
        db.execSQL("INSERT INTO " + "answer_temp" + " SELECT * FROM " + "answer");

        db.execSQL("DROP TABLE " + "answer");

        // The rename gives the rebuilt table the old name, so every query in this class keeps
        // working against it.
        db.execSQL("ALTER TABLE " + "answer_temp" + " RENAME TO " + "answer");
    }

    /**
     * Same rebuild as alterAnswerUserIdFromIntToString for SESSION: create session_temp with
     * user_id as TEXT, copy, drop and rename, relying on the same matching column order.
     */
    public void alterSessionUserIdFromIntToString() {
        db.execSQL("CREATE TABLE \"session_temp\" (\n" +
                "\"id\"\tINTEGER NOT NULL,\n" +
                "\"bundle_id\"\tINTEGER NOT NULL,\n" +
                "\"name\"\tVARCHAR(45),\n" +
                "\"summary\"\tBLOB,\n" +
                "\"description\"\tBLOB,\n" +
                "\"start\"\tDATETIME,\n" +
                "\"restart\"\tDATETIME,\n" +
                "\"end\"\tDATETIME,\n" +
                "\"elapsed\"\tINTEGER,\n" +
                "\"user_id\"\tTEXT,\n" +
                "\"try\"\tINTEGER,\n" +
                "\"score\"\tINTEGER,\n" +
                "\"total_score\"\tINTEGER,\n" +
                "\"scoring_time\"\tINTEGER,\n" +
                "\"status\"\tINTEGER,\n" +
                "\"tags\"\tVARCHAR(45),\n" +
                "\"shuffle\"\tBOOL,\n" +
                "\"show_answers_after_each_question\"\tBOOL,\n" +
                "\"nb_questions\"\tINTEGER,\n" +
                "\"time_limit\"\tINTEGER,\n" +
                "CONSTRAINT \"fk_session_bundle1\" FOREIGN KEY(\"bundle_id\") REFERENCES \"bundle\"(\"id\"),\n" +
                "PRIMARY KEY(\"id\")\n" +
                ")");

        db.execSQL("INSERT INTO " + "session_temp" + " SELECT * FROM " + "session");

        db.execSQL("DROP TABLE " + "session");

        db.execSQL("ALTER TABLE " + "session_temp" + " RENAME TO " + "session");
    }

    public ArrayList<Session> getListSessionsFromBundleIdOrderByStart(int bundleId) {
        // status 101 marks a logically deleted session
        try (Cursor c = db.rawQuery("SELECT * FROM SESSION WHERE BUNDLE_ID" +
                " =" + bundleId + " AND STATUS != 101 ORDER BY SESSION.START DESC", null)) {
            // Sorted newest first by start, so the first element is the session that began last;
            // an unknown bundle gives an empty list.
            ArrayList<Session> sessions = new ArrayList<>();
            if (c != null && c.moveToFirst()) {
                do {
                    sessions.add(new Session(c));
                } while (c.moveToNext());
            }

            return sessions;
        }
    }

    /**
     * The id is chosen locally by getNextIdForLocalSession, and the bundle_id column is filled
     * from bundleId. Returns the row id reported by insert, or -1 if the insert fails.
     */
    public long insertSession(String name, String summary, String description, long start, long restart, long end, int elapsed, String userId, int tries, int score, int totalscore, int ScoringTime, int status, String tags, boolean shuffle, boolean showAnswerAfterEachQuestion, int bundleId, int nbQuestions, int timeLimit) {
        ContentValues values = new ContentValues();
        // Example: if the smallest stored id is -4 the new session gets -5;
        // getNextIdForLocalSession covers the case where no negative id exists yet.
        values.put("id", getNextIdForLocalSession());
        values.put("name", name);
        values.put("summary", summary);
        values.put("description", description);
        values.put("start", start);
        values.put("restart", restart);
        values.put("end", end);
        values.put("elapsed", elapsed);
        values.put("user_id", userId);
        values.put("try", tries);
        values.put("score", score);
        values.put("total_score", totalscore);
        values.put("scoring_time", ScoringTime);
        values.put("status", status);
        values.put("tags", tags);
        values.put("shuffle", shuffle);
        values.put("show_answers_after_each_question", showAnswerAfterEachQuestion);
        values.put("bundle_id", bundleId);
        values.put("nb_questions", nbQuestions);
        values.put("time_limit", timeLimit);

        return db.insert("SESSION", null, values);
    }

    /**
     * Re-keys one session from oldsessionId to sessiontId. updateAnswerSessionId and
     * updateSessionQuestionSessionId move the child rows with the same pair of ids; all three need
     * to run so answers and session questions still join to the session.
     */
    public void updateSessionId(int sessiontId, int oldsessionId) {
        ContentValues values = new ContentValues();
        values.put("id", sessiontId);
        db.update("SESSION", values, "id" + " = " + oldsessionId, null);
    }

    public void updateAnswerSessionId(int sessionId, int oldSessionId) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        db.update("ANSWER", values, "session_id" + " = " + oldSessionId, null);
    }

    public void updateSessionQuestionSessionId(int sessionId, int oldSessionId) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        db.update("SESSION_QUESTION", values, "session_id" + " = " + oldSessionId, null);
    }

    // Local sessions get negative ids, one below the smallest id already stored
    public long getNextIdForLocalSession() {
        try (Cursor cursor = db.rawQuery("SELECT MIN(ID) FROM SESSION", null)) {
            long res = -1;
            cursor.moveToFirst();
            if (cursor.getCount() <= 0) {
                return -1;
            }
            // The smallest id decides the result: when it is 0 or below the new id is one less, so
            // -2 gives -3 and 0 gives -1; when it is positive, res stays -1.
            int id = cursor.getInt(0);
            if (id <= 0) {
                res = --id;
            }
            return res;
        }
    }

    /**
     * Generic writers for any table name; the caller supplies column names that exist in that
     * table.
     */
    public void insertTableValues(String tableName, ContentValues values) {
        db.insert(tableName, null, values);
    }

    /**
     * Builds the clause as field = value with the value pasted verbatim, so a text value must
     * already carry its SQL quotes, such as 'abc'.
     */
    public void deleteTableValues(String tableName, String fieldName, String whereClause) {
        db.delete(tableName, fieldName + " = " + whereClause, null);
    }

    /**
     * Takes a complete WHERE clause; a null clause makes SQLiteDatabase.delete remove every row of
     * the table.
     */
    public void deleteTableValues(String tableName, String whereClause) {
        db.delete(tableName, whereClause, null);
    }

    /**
     * Writes every column except id from the session and matches the row by session.getId(); the
     * id itself changes only through updateSessionId.
     */
    public void updateSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("name", session.getName());
        values.put("summary", session.getSummary());
        values.put("description", session.getDescription());
        values.put("start", session.getStart());
        values.put("restart", session.getRestart());
        values.put("end", session.getEnd());
        values.put("elapsed", session.getElapsed());
        values.put("user_id", session.getUserId());
        values.put("try", session.getTries());
        values.put("score", session.getScore());
        values.put("total_score", session.getTotalScore());
        values.put("scoring_time", session.getScoringTime());
        values.put("status", session.getStatus());
        values.put("tags", session.getTags());
        values.put("shuffle", session.isShuffle());
        values.put("show_answers_after_each_question", session.isShowAnswersAfterEachQuestion());
        values.put("bundle_id", session.getBundleId());
        values.put("nb_questions", session.getNbQuestions());
        values.put("time_limit", session.getTimeLimit());

        db.update("SESSION", values, "ID" + " = " + session.getId(), null);

    }


    /**
     * Matches the row by the answer's own session_id and question_id, which are also written back
     * unchanged, so this cannot move an answer to another session or question; an answer with no
     * stored row updates nothing.
     */
    public void updateAnswer(Answer answer) {
        ContentValues values = new ContentValues();
        values.put("session_id", answer.getSessionId());
        values.put("question_id", answer.getQuestionId());
        values.put("start", answer.getStart());
        values.put("restart", answer.getRestart());
        values.put("end", answer.getEnd());
        values.put("elapsed", answer.getElapsed());
        values.put("user_id", answer.getUserId());
        values.put("answer", answer.getAnswer());
        values.put("score", answer.getScore());
        values.put("status", answer.getStatus());
        values.put("valid", answer.getValid());
        values.put("question_version", answer.getQuestionVersion());

        db.update("ANSWER", values, "session_id" + " = " + answer.getSessionId() + " AND " + "question_id" + " = " + answer.getQuestionId(), null);
    }

    /**
     * Inserts one SESSION_QUESTION row per id, with question_order counting from 1 in list order.
     * Example: ids [42, 7, 19] for session 5 give (5, 42, 1), (5, 7, 2), (5, 19, 3). The statement
     * is compiled once and rebound for each row, and the batch commits or rolls back as one
     * transaction.
     */
    public void insertSessionQuestions(ArrayList<Integer> sessionQuestions, long sessionId) throws SQLException {

        try {
            db.beginTransaction();
            try (SQLiteStatement stmt = db.compileStatement("INSERT INTO SESSION_QUESTION" +
                    " (session_id,question_id," +
                    "question_order) VALUES (?,?,?)")) {

                for (int i = 0; i < sessionQuestions.size(); i++) {
                    stmt.bindLong(1, sessionId);
                    stmt.bindLong(2, sessionQuestions.get(i));
                    stmt.bindLong(3, (i + 1));
                    stmt.execute();
                    // Clears the three bindings before the next row so no value from the previous
                    // row carries over.
                    stmt.clearBindings();
                }
            }
            // Reached only if every execute succeeded; an exception skips it, and endTransaction
            // in finally then rolls back all rows inserted so far.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the session's questions sorted by question_order, which is the list order given to
     * insertSessionQuestions.
     */
    public ArrayList<SessionQuestion> getSessionQuestionFromSessionId(int sessionId) {
        try (Cursor cursor = db.rawQuery("SELECT * FROM SESSION_QUESTION WHERE " +
                "SESSION_ID =" + sessionId + " ORDER BY question_order ASC", null)) {
            ArrayList<SessionQuestion> sessionQuestions = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    sessionQuestions.add(new SessionQuestion(cursor));
                } while (cursor.moveToNext());
            }

            return sessionQuestions;
        }
    }

    /**
     * Returns an empty SessionQuestion, not null, when nothing matches; if several rows match, the
     * loop keeps the last one.
     */
    public SessionQuestion getSessionQuestionFromSessionIdAndQuestionId(int sessionId, int questionId) {
        try (Cursor sq = db.rawQuery("SELECT * FROM SESSION_QUESTION WHERE SESSION_ID" +
                " =" + sessionId + " AND QUESTION_ID = " + questionId, null)) {

            SessionQuestion session_question = new SessionQuestion();
            if (sq != null && sq.moveToFirst()) {
                do {
                    session_question = new SessionQuestion(sq);
                } while (sq.moveToNext());
            }

            return session_question;
        }
    }

    /**
     * Marks the session deleted through its status instead of removing rows, so its answers and
     * session questions stay stored.
     */
    public void logicalDeleteSession(int sessionId) {
        ContentValues values = new ContentValues();
        values.put("status", AbstractSessionStatus.STATUS_DELETED);
        db.update("SESSION", values, "id" + " = " + sessionId, null);
    }

    /**
     * Issues one update per id; an empty list changes nothing.
     */
    public void logicalDeleteSessions(ArrayList<Integer> listIds) {
        for (Integer id : listIds) {
            logicalDeleteSession(id);
        }
    }

    /**
     * Deletes the children first, answers then session questions, and the session row last, so no
     * answer or session question is left pointing at a missing session, which matters where
     * foreign keys such as fk_answer_session1 are enforced.
     */
    public void deleteSessionFromSessionId(Integer id) {
        //first delete in the answer table
        Log.d(TAG, "DELETE SESSION,ANSWER,SESSION_QUESTION WITH ID : " + id);
        db.delete("ANSWER", "SESSION_ID" + " = " + id, null);

        //then delete in the session_question table
        db.delete("SESSION_QUESTION", "SESSION_ID" + " = " + id, null);

        //finally delete in session table
        db.delete("SESSION", "ID" + " = " + id, null);

    }

    public void deleteSessionsFromSessionIds(ArrayList<Integer> ids) {

        // Builds one IN list for the last two deletes while answers are deleted one id at a time.
        // Example: ids [3, 8, 12] give " in (3,8,12)", so the clauses read SESSION_ID in (3,8,12)
        // and ID in (3,8,12).
        StringBuilder sessionsIdsStringBuilder = new StringBuilder(" in (");
        boolean isFirstLookRound = true;

        for (int id : ids) {

            //first delete in the answer table
            db.delete("ANSWER", "SESSION_ID" + " = " + id, null);

            // The flag puts a comma before every id except the first.
            if (isFirstLookRound) {
                isFirstLookRound = false;
                sessionsIdsStringBuilder.append(id);
            } else {
                sessionsIdsStringBuilder.append(",").append(id);
            }
        }
        sessionsIdsStringBuilder.append(")");

        //then delete in the session_question table
        db.delete("SESSION_QUESTION", "SESSION_ID" + sessionsIdsStringBuilder, null);

        //finally delete in session table
        db.delete("SESSION", "ID" + sessionsIdsStringBuilder, null);

    }

    /**
     * All answers of one session, in the order SQLite returns them, with no status filter.
     */
    public ArrayList<Answer> getAnswersForSessionId(int sessionId) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.* FROM ANSWER WHERE SESSION_ID = " + sessionId, null)) {
            ArrayList<Answer> answersList = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    answersList.add(new Answer(answers));
                } while (answers.moveToNext());
            }

            return answersList;
        }
    }

    /**
     * Takes the smallest start among the bundle's sessions, status 101 ones included, read back
     * through the firstSession alias.
     */
    public long getFirstSessionStartFromBundleId(int bundleId) {

        try (Cursor cursor = db.rawQuery("SELECT MIN(SESSION.start" +
                ") as firstSession FROM SESSION" +
                " WHERE SESSION.BUNDLE_ID = " + bundleId, null)) {
            cursor.moveToFirst();
            if (cursor.getCount() <= 0) {
                return -1;
            }
            return cursor.getLong(cursor.getColumnIndex("firstSession"));
        }
    }

    /**
     * Returns one id per matching answer row with a nonzero status, across all bundles and without
     * grouping, so a question answered in two sessions appears twice; an answer counts when its
     * start or restart is at or after day.
     */
    public ArrayList<Integer> getAnsweredQuestionIdsSince(long day) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.QUESTION_ID" +
                " FROM ANSWER" +
                " WHERE STATUS != 0" +
                " AND (START >= " + day +
                " OR RESTART >= " + day +
                " OR START >= " + day + ")", null)) {

            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * Lists each question that appears in any session of the bundle once, because GROUP BY merges
     * repeated question ids.
     */
    public ArrayList<Integer> getQuestionIdsFromBundle(int bundleId) {
        try (Cursor answers = db.rawQuery("SELECT SESSION_QUESTION.QUESTION_ID" +
                " FROM SESSION_QUESTION INNER JOIN SESSION on SESSION.ID = SESSION_QUESTION.SESSION_ID" +
                " WHERE SESSION.BUNDLE_ID = " + bundleId + " GROUP BY SESSION_QUESTION.QUESTION_ID", null)) {
            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * Like getAnsweredQuestionIdsSince, but limited to sessions of one bundle and grouped, so each
     * question id appears at most once.
     */
    public ArrayList<Integer> getAllUniqueAnsweredQuestionIdsSince(long day, int bundleId) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.QUESTION_ID" +
                " FROM ANSWER INNER JOIN SESSION on SESSION.ID = ANSWER.SESSION_ID" +
                " WHERE ANSWER.STATUS != 0" +
                " AND (ANSWER.START >= " + day +
                " OR ANSWER.RESTART >= " + day +
                ") AND SESSION.BUNDLE_ID = " + bundleId + " GROUP BY ANSWER.QUESTION_ID", null)) {

            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * For each question in the bundle with a nonzero-status answer ended at or before latestDate,
     * returns the answer with the latest end. SQLite fills the bare answer.* columns of a max()
     * aggregate from the row holding the maximum, and the loop keeps a row only when its end
     * equals max_end. Example: question 5 ended at 200 in one session and at 350 in another, with
     * latestDate 400, gives the answer ended at 350.
     */
    public List<Answer> getAllMostRecentAnswersFromBundleToDate(long latestDate, int bundleId) {
        try (Cursor answers = db.rawQuery("SELECT max(Answer.'END') as max_end, answer.* FROM ANSWER INNER JOIN SESSION on SESSION.ID = ANSWER."
                + "SESSION_ID" +
                " WHERE ANSWER.STATUS != 0 AND SESSION.BUNDLE_ID = " +
                bundleId + " AND ANSWER.'END' <= " + latestDate +
                " GROUP BY ANSWER.question_id", null)) {

            List<Answer> answerList = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    int maxDate = answers.getInt(answers.getColumnIndex("max_end"));
                    Answer newMostRecentAnswer = new Answer(answers);

                    if (newMostRecentAnswer.getEnd() == maxDate) {
                        answerList.add(newMostRecentAnswer);
                    }
                } while (answers.moveToNext());
            }

            return answerList;
        }
    }

    /**
     * Like getAnsweredQuestionIdsSince without the status filter, so answers with status 0 count
     * as seen too.
     */
    public ArrayList<Integer> getSeenQuestionIdsSince(long day) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.QUESTION_ID" +
                " FROM ANSWER" +
                " WHERE (START >= " + day +
                " OR RESTART >= " + day +
                " OR START >= " + day + ")", null)) {

            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * Example: [3, 8] becomes "(3, 8)", and an empty list "()". The result maps each question id to
     * all its matching answers in this bundle since the given time.
     */
    public HashMap<Integer, List<Answer>> getAnswersByQuestionIdsAndBundleId(List<Integer> questions_ids, int bundleId, long since) {

        String questionIds = questions_ids.isEmpty() ? "()" : "(";
        int count = 0;
        // count tracks the position so only the last id is followed by the closing parenthesis;
        // every other id is followed by a comma and a space.
        for (Integer question_id : questions_ids) {
            if (count == questions_ids.size()-1) questionIds += question_id+")";
            else questionIds += question_id + ", ";
            count ++;
        }

        try (Cursor answers = db.rawQuery("SELECT ANSWER.question_id, ANSWER.* FROM ANSWER INNER JOIN SESSION on SESSION.ID = ANSWER."
                + "SESSION_ID" +
                " WHERE ANSWER.STATUS != 0 AND (ANSWER.START >= " +
                since + " OR ANSWER.RESTART >= " +
                since + ") AND SESSION.BUNDLE_ID = " +
                bundleId +" AND ANSWER.question_id IN "+ questionIds, null)) {

            HashMap<Integer, List<Answer>> answerHashMap = new HashMap<>();

            List<Answer> answerList;

            // Groups rows by question id: the first row for an id creates its list and later rows
            // append to it, in cursor order; question ids with no matching answer get no key.
            if (answers != null && answers.moveToFirst()) {
                do {
                    int questionId = answers.getInt(answers.getColumnIndex("question_id"));

                    answerList = answerHashMap.get(questionId);

                    if(answerList == null){
                        answerList = new ArrayList<>();
                    }

                    answerList.add(new Answer(answers));

                    answerHashMap.put(questionId, answerList);

                } while (answers.moveToNext());
            }

            return answerHashMap;
        }
    }

    /**
     * Returns one id per answer with score 100 started or restarted at or after day, across all
     * bundles, with no status filter and duplicates kept.
     */
    public ArrayList<Integer> getCorrectQuestionIdsSince(long day) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.QUESTION_ID" +
                " FROM ANSWER" +
                " WHERE SCORE = 100" +
                " AND (START >= " + day +
                " OR RESTART >= " + day +
                " OR START >= " + day + ")", null)) {

            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * Bundle-limited form of getCorrectQuestionIdsSince that also needs a nonzero status and
     * groups by question, so each fully scored question appears once.
     */
    public ArrayList<Integer> getUniqueCorrectQuestionIdsSince(long day, int bundleId) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.QUESTION_ID" +
                " FROM ANSWER INNER JOIN SESSION on SESSION.ID = ANSWER."
                + "SESSION_ID" +
                " WHERE ANSWER.STATUS != 0 AND ANSWER.SCORE = 100 AND (ANSWER.START >= " +
                day + " OR ANSWER.RESTART >= " +
                day + ") AND SESSION.BUNDLE_ID = " +
                bundleId + " GROUP BY ANSWER.QUESTION_ID", null)) {

            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * Returns the full answers behind getAllUniqueAnsweredQuestionIdsSince: the same status, time
     * and bundle filters, without grouping.
     */
    public ArrayList<Answer> getAnswerByBundleIdSince(long day, int bundleId) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.* FROM ANSWER INNER JOIN SESSION on SESSION.ID = ANSWER."
                + "SESSION_ID" +
                " WHERE ANSWER.STATUS != 0 AND (ANSWER.START >= " +
                day + " OR ANSWER.RESTART >= " +
                day + ") AND SESSION.BUNDLE_ID = " +
                bundleId, null)) {

            ArrayList<Answer> answerList = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    answerList.add(new Answer(answers));
                } while (answers.moveToNext());
            }

            return answerList;
        }
    }

    public ArrayList<Integer> getIncorrectQuestionIdsSince(long day) {
        // For each answer row, the subquery picks the session of that question's answer with the
        // latest end at or after day, and the outer query keeps the row from that session only
        // when it scored 0 with a nonzero status, so a question counts only when its most recent
        // answer failed. Example: with day 300, question 9 scored 100 in session 4 ending at 500
        // and 0 in session 6 ending at 800; sel is 6 and 9 is returned.
        String request = "Select question_id, (Select answer.session_id " +
                "from ANSWER where answer.question_id = question_parent.question_id " +
                "and answer.end >= "+day+
                " order by end desc limit 1) as sel " +
                "From ANSWER as question_parent " +
                "where session_id = sel and score = 0 and status != 0 ";
        try (Cursor answers = db.rawQuery(request, null)) {

            ArrayList<Integer> questionIds = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    questionIds.add(answers.getInt(answers.getColumnIndex("question_id")));
                } while (answers.moveToNext());
            }

            return questionIds;
        }
    }

    /**
     * Returns the answers of one session whose status is 1 or 11.
     */
    public ArrayList<Answer> getAnswersNotSureForSessionId(int id) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.* FROM ANSWER WHERE SESSION_ID = " + id + " AND (ANSWER.STATUS = 1 OR ANSWER.STATUS = 11)", null)) {
            ArrayList<Answer> answerList = new ArrayList<>();

            if (answers != null && answers.moveToFirst()) {
                do {
                    answerList.add(new Answer(answers));
                } while (answers.moveToNext());
            }
            return answerList;
        }
    }

    /**
     * Returns the first answer for the pair, or null; insertOrUpdateAnswer uses this to choose
     * between insert and update.
     */
    public Answer getAnswerFromSessionIdAndQuestionId(int sessionId, int questionId) {
        try (Cursor answers = db.rawQuery("SELECT ANSWER.* FROM ANSWER WHERE SESSION_ID = " + sessionId + " AND QUESTION_ID = " + questionId, null)) {

            if (answers != null && answers.moveToFirst()) {
                return new Answer(answers);
            }
            return null;
        }
    }

    /**
     * True when a favorite row with this id exists, false for an empty result.
     */
    public boolean isQuestionFavorite(int id) {
        try (Cursor cursor = db.rawQuery("SELECT * FROM FAVORITE_QUESTION WHERE ID = " + id, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * Writes only the id column, the value isQuestionFavorite and deleteFavoriteQuestionFromId
     * look up.
     */
    public void insertFavoriteQuestion(int id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        db.insert("FAVORITE_QUESTION", null, values);
    }

    public void deleteFavoriteQuestionFromId(int id) {
        db.execSQL("DELETE FROM FAVORITE_QUESTION WHERE ID = " + id);
    }

    /**
     * Changes only the status of the answer keyed by session and question; no row changes if the
     * pair is missing.
     */
    public void updateAnswerStatus(int sessionId, int questionId, int status) {

        ContentValues values = new ContentValues();

        values.put("STATUS", status);

        db.update("ANSWER", values, "SESSION_ID = " + sessionId + " AND QUESTION_ID = " + questionId, null);
    }

    /**
     * Looks the answer up first, inserts a new row when none exists, and otherwise updates the
     * stored row in place by its session and question ids.
     */
    public void insertOrUpdateAnswer(int sessionId, int questionId, long start, long restart, long end, int elapsed, String userId, String answerString, int score, int status, int valid, int questionVersion) {

        Answer answer = getAnswerFromSessionIdAndQuestionId(sessionId, questionId);

        ContentValues values = new ContentValues();

        values.put("session_id", sessionId);
        values.put("question_id", questionId);
        // A start or restart of 0 is left out of the values, so an update keeps the stored time
        // instead of overwriting it with 0; end and every other field are always written.
        if (start != 0 ) {
            values.put("start", start);
        }
        if (restart != 0) {
            values.put("restart", restart);
        }
        values.put("end", end);
        values.put("elapsed", elapsed);
        values.put("user_id", userId);
        values.put("answer", answerString);
        values.put("score", score);
        values.put("status", status);
        values.put("valid", valid);
        values.put("question_version", questionVersion);

        if (answer == null) {
            db.insert("ANSWER", null, values);
        } else {
            db.update("ANSWER", values, "SESSION_ID = " + answer.getSessionId() + " AND QUESTION_ID = " + answer.getQuestionId(), null);

        }
    }

}
