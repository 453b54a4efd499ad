/*
 * Holds one answer to one question within a session, built from explicit values or from the
 * current row of a database cursor. Its status field holds an AbstractAnswerStatus code.
 * isAnswered tests whether that code belongs to the answered family. The two getStatusForAnswer
 * methods compute the code to store after a save without changing any field. Setters write single
 * fields and check nothing.
 */
package com.ixrivan.qevlar.Model.User;

import android.database.Cursor;

public class Answer {

    private int sessionId;
    private int questionId;
    private long start;
    private long restart;
    private long end;
    private int elapsed;
    private String userId;
    private String answer;
    private int score;
    private int status;
    /**
     * Stored as a plain int; this class gives it no meaning and never tests it.
     */
    private int valid;
    private int questionVersion;

    /**
     * Takes values in the same order the cursor constructor reads its columns and stores them
     * unchecked; userId and answer may be null.
     */
    public Answer(int sessionId, int questionId, long start, long restart, long end, int elapsed, String userId, String answer, int score, int status, int valid, int questionVersion) {
        this.sessionId = sessionId;
        this.questionId = questionId;
        this.start = start;
        this.restart = restart;
        this.end = end;
        this.elapsed = elapsed;
        this.userId = userId;
        this.answer = answer;
        this.score = score;
        this.status = status;
        this.valid = valid;
        this.questionVersion = questionVersion;
    }

    /**
     * Reads the row the cursor is positioned on; getColumnIndex returns -1 for an absent column,
     * so the query must select every column named here under these exact names.
     */
    public Answer(Cursor cursor) {
        sessionId = cursor.getInt(cursor.getColumnIndex("session_id"));
        questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
        start = cursor.getLong(cursor.getColumnIndex("start"));
        restart = cursor.getLong(cursor.getColumnIndex("restart"));
        end = cursor.getLong(cursor.getColumnIndex("end"));
        elapsed = cursor.getInt(cursor.getColumnIndex("elapsed"));
        userId = cursor.getString(cursor.getColumnIndex("user_id"));
        answer = cursor.getString(cursor.getColumnIndex("answer"));
        score = cursor.getInt(cursor.getColumnIndex("score"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        valid = cursor.getInt(cursor.getColumnIndex("valid"));
        questionVersion = cursor.getInt(cursor.getColumnIndex("question_version"));
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getRestart() {
        return restart;
    }

    public void setRestart(long restart) {
        this.restart = restart;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public int getQuestionVersion() {
        return questionVersion;
    }

    public void setQuestionVersion(int questionVersion) {
        this.questionVersion = questionVersion;
    }

    /**
     * Codes 0 and 101, and any code outside the class, give false.
     */
    public boolean isAnswered() {
        // statut dont l'intÃ©rieur contient une rÃ©ponse
        return status == AbstractAnswerStatus.STATUS_ANSWERED || status == AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE || status == AbstractAnswerStatus.STATUS_REANSWERED || status == AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE;
    }

    /**
     * Gives the status to store once an answer is saved. STARTED becomes ANSWERED only when the
     * stored answer is non-null and non-empty; otherwise it stays STARTED. An answered or
     * re-answered code becomes its re-answered code and keeps the not-sure flag: 1 and 11 give
     * 11, 2 and 12 give 12. DELETED and any other code come back unchanged.
     */
    public int getStatusForAnswer() {
        // Starting from the current code lets DELETED and unknown codes fall through the switch
        // untouched.
        int statusAnswer = status;
        switch (status) {
            case AbstractAnswerStatus.STATUS_STARTED:
                // Example: status 0 with answer "b" gives 2; with null or "" it stays 0, so a
                // started answer is not promoted without content.
                if (answer != null && !answer.equals("")) statusAnswer = AbstractAnswerStatus.STATUS_ANSWERED;
                break;
            case AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE:
            case AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE:
                statusAnswer = AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE;
                break;
            case AbstractAnswerStatus.STATUS_ANSWERED:
            case AbstractAnswerStatus.STATUS_REANSWERED:
                statusAnswer = AbstractAnswerStatus.STATUS_REANSWERED;
                break;
        }
        return statusAnswer;
    }

    /**
     * Follows the same rules but tests the given ans rather than the stored answer, so a pending
     * answer can be checked without storing it. For example, status 1 with any ans gives 11, and
     * status 0 with an empty ans stays 0.
     */
    public int getStatusForAnswer(String ans) {
        // Keeps the same mapping as the no-argument overload; a change to either switch has to be
        // copied to the other to keep them consistent.
        int statusAnswer = status;
        switch (status) {
            case AbstractAnswerStatus.STATUS_STARTED:
                // Only ans is tested here; the stored answer field is ignored even when ans is
                // null.
                if (ans != null && !ans.equals("")) statusAnswer = AbstractAnswerStatus.STATUS_ANSWERED;
                break;
            case AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE:
            case AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE:
                statusAnswer = AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE;
                break;
            case AbstractAnswerStatus.STATUS_ANSWERED:
            case AbstractAnswerStatus.STATUS_REANSWERED:
                statusAnswer = AbstractAnswerStatus.STATUS_REANSWERED;
                break;
        }
        // The status field itself is left as it was; the caller has to pass this value to
        // setStatus to apply it.
        return statusAnswer;
    }
}
