/*
 * Wraps a favorite question's id, taken directly or from the "id" column of the cursor's current
 * row.
 */
package com.ixrivan.qevlar.Model.User;

import android.database.Cursor;

public class FavoriteQuestion {

    private int questionId;

    public FavoriteQuestion(int questionId) {
        this.questionId = questionId;
    }

    public FavoriteQuestion(Cursor cursor) {
        questionId = cursor.getInt(cursor.getColumnIndex("id"));
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
}
