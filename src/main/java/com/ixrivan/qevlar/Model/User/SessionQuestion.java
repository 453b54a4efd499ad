/*
 * Reads the link between a session and one of its questions from a cursor row, with fields that
 * only getters expose.
 */
package com.ixrivan.qevlar.Model.User;

import android.database.Cursor;

/**
 * A question of a session, placed by its 1-based questionOrder.
 */
public class SessionQuestion {

    private int sessionId;
    private int questionId;
    private int questionOrder;

    /**
     * Leaves all three fields at 0; an order of 0 lies outside the 1-based range of questionOrder.
     */
    public SessionQuestion() {}

    public SessionQuestion(Cursor cursor) {
        sessionId = cursor.getInt(cursor.getColumnIndex("session_id"));
        questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
        questionOrder = cursor.getInt(cursor.getColumnIndex("question_order"));
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public int getQuestionOrder() {
        return questionOrder;
    }
}
