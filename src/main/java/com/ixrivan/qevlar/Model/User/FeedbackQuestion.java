/*
 * Reads one feedback row from a cursor into fields that only getters expose; the cursor must point
 * at a row with id, modified, user_id, name and text columns.
 */
package com.ixrivan.qevlar.Model.User;

import android.database.Cursor;

import java.util.Date;

/**
 * A local comment on a question. modified is stored in milliseconds; a NULL gives a null date.
 */
public class FeedbackQuestion {

    private int id;
    private Date modified;
    private String userId;
    private String name;
    private String text;

    public FeedbackQuestion(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        int modifiedIndex = cursor.getColumnIndex("modified");
        // isNull is checked first because getLong on a NULL column may give 0, which would become
        // a date at the epoch instead of null.
        modified = cursor.isNull(modifiedIndex) ? null : new Date(cursor.getLong(modifiedIndex));
        userId = cursor.getString(cursor.getColumnIndex("user_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        text = cursor.getString(cursor.getColumnIndex("text"));
    }

    public int getId() {
        return id;
    }

    public Date getModified() {
        return modified;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
