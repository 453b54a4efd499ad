/*
 * Holds one proposition of a question: its id, owning question id, display order, text, weight,
 * comment and correctness flag. An instance can be built from explicit values, from the current
 * row of an Android database Cursor, or from a JSON object. Implementing Serializable lets the
 * whole object be passed between components.
 */
package com.ixrivan.qevlar.Model.Structure;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Proposition implements Serializable {

    private int id;
    private int questionId;
    private int order;
    private String proposition;
    private float weight;
    private String comment;
    private boolean isCorrect;

    public Proposition(int id, int questionId, int order, String proposition, float weight, String comment, boolean isCorrect) {
        this.id = id;
        this.questionId = questionId;
        this.order = order;
        this.proposition = proposition;
        this.weight = weight;
        this.comment = comment;
        this.isCorrect = isCorrect;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must already have moved the
     * cursor onto a row; isCorrect is not read and keeps Java's default of false.
     */
    public Proposition(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
        this.order = cursor.getInt(cursor.getColumnIndex("proposition_order"));
        this.proposition = cursor.getString(cursor.getColumnIndex("proposition"));
        this.comment = cursor.getString(cursor.getColumnIndex("comment"));
        this.weight = cursor.getFloat(cursor.getColumnIndex("weight"));
    }

    /**
     * A missing key or a wrong type throws JSONException to the caller; as with the Cursor path,
     * isCorrect stays false.
     */
    public Proposition(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.questionId = jsonObject.getInt("questionId");
        this.order = jsonObject.getInt("propositionOrder");
        this.proposition = jsonObject.getString("proposition");
        this.comment = jsonObject.getString("comment");
        // An empty weight string is read as "0", so "" gives 0.0f and "2.5" gives 2.5f; other
        // non-numeric text makes Float.valueOf throw NumberFormatException, which is not a
        // JSONException.
        this.weight = Float.valueOf((jsonObject.getString("weight").equals("")) ? "0" : jsonObject.getString("weight"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getProposition() {
        return proposition;
    }

    public void setProposition(String proposition) {
        this.proposition = proposition;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public void setCorrect(boolean correct) {
        this.isCorrect = correct;
    }
}
