/*
 * Builds a read-only question group either from a database row, with snake_case columns, or from a
 * JSON object, with camelCase keys; both constructors fill the same seven fields and the getters
 * only return them.
 */
package com.ixrivan.qevlar.Model.Structure;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of questions, placed by order. Group 0 holds the questions that belong to no group.
 */
public class QuestionGroup {

    private int id;
    private String name;
    private String statement;
    private int order;
    private String comment;
    private boolean singlePage;
    private boolean blocking;

    public QuestionGroup(Cursor cursor) {
        // Columns are looked up by name, so the cursor must already point at a row; the group's
        // order comes from the question_group_order column.
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.statement = cursor.getString(cursor.getColumnIndex("statement"));
        this.order = cursor.getInt(cursor.getColumnIndex("question_group_order"));
        this.comment = cursor.getString(cursor.getColumnIndex("comment"));
        // single_page and blocking are stored as integers; any positive value reads as true, and 0
        // or a negative value as false.
        this.singlePage = cursor.getInt(cursor.getColumnIndex("single_page")) > 0;
        this.blocking = cursor.getInt(cursor.getColumnIndex("blocking")) > 0;
    }

    /**
     * The "questions" array of the same object is read by the caller, not here.
     */
    public QuestionGroup(JSONObject jsonObject) throws JSONException {
        // Each JSONObject getter throws JSONException when its key is missing, so all seven keys
        // are required.
        this.id = jsonObject.getInt("id");
        this.name = jsonObject.getString("name");
        this.statement = jsonObject.getString("statement");
        this.order = jsonObject.getInt("questionGroupOrder");
        this.comment = jsonObject.getString("comment");
        this.singlePage = jsonObject.getBoolean("singlePage");
        this.blocking = jsonObject.getBoolean("blocking");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatement() {
        return statement;
    }

    public int getOrder() {
        return order;
    }

    public String getComment() {
        return comment;
    }

    public boolean isSinglePage() {
        return singlePage;
    }

    public boolean isBlocking() {
        return blocking;
    }
}
