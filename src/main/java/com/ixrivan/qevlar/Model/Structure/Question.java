/*
 * Models a question with its group, clinical case, order, name, statement, numeric type, text,
 * comment and integer weight. Instances come from explicit values, the current row of a database
 * Cursor, or a JSON object; the last two never fill the clinical case id, which stays 0 until
 * setClinicalCaseId is called. Equality and hashing depend on the id alone.
 */
package com.ixrivan.qevlar.Model.Structure;

import android.database.Cursor;

import com.ixrivan.qevlar.ApplicationInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    private int id;
    private int questionGroupId;
    private int clinicalCaseId;
    private int questionOrder;
    private String name;
    private String statement;
    /**
     * Numeric type code; the constants in AbstractQuestionType are ints of this kind, though
     * nothing in this class checks the value against them.
     */
    private int type;
    private String question;
    private String comment;
    private int weight;


    public Question(int id, int questionGroupId, int clinicalCaseId, int questionOrder, String name, String statement, int type, String question, String comment, int weight) {
        this.id = id;
        this.questionGroupId = questionGroupId;
        this.clinicalCaseId = clinicalCaseId;
        this.questionOrder = questionOrder;
        this.name = name;
        this.statement = statement;
        this.type = type;
        this.question = question;
        this.comment = comment;
        this.weight = weight;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must already be positioned on a
     * row; clinicalCaseId is not among the columns read.
     */
    public Question(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.questionGroupId = cursor.getInt(cursor.getColumnIndex("question_group_id"));
        this.questionOrder = cursor.getInt(cursor.getColumnIndex("question_order"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.statement = cursor.getString(cursor.getColumnIndex("statement"));
        this.type = cursor.getInt(cursor.getColumnIndex("type"));
        this.question = cursor.getString(cursor.getColumnIndex("question"));
        this.comment = cursor.getString(cursor.getColumnIndex("comment"));
        this.weight = cursor.getInt(cursor.getColumnIndex("weight"));
    }

    /**
     * Unlike Proposition, a JSONException is caught here rather than thrown: it is reported
     * through ApplicationInstance and construction still succeeds, leaving the failing key and
     * every later one at their defaults, so a missing "name" leaves name, statement, question and
     * comment null and type and weight 0.
     */
    public Question(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getInt("id");
            this.questionGroupId = jsonObject.getInt("questionGroupId");
            this.questionOrder = jsonObject.getInt("questionOrder");
            this.name = jsonObject.getString("name");
            this.statement = jsonObject.getString("statement");
            this.type = jsonObject.getInt("type");
            this.question = jsonObject.getString("question");
            this.comment = jsonObject.getString("comment");
            this.weight = jsonObject.getInt("weight");
        }
        catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestionGroupId() {
        return questionGroupId;
    }

    public void setQuestionGroupId(int questionGroupId) {
        this.questionGroupId = questionGroupId;
    }

    public int getClinicalCaseId() {
        return clinicalCaseId;
    }

    public void setClinicalCaseId(int clinicalCaseId) {
        this.clinicalCaseId = clinicalCaseId;
    }

    public int getQuestionOrder() {
        return questionOrder;
    }

    public void setQuestionOrder(int questionOrder) {
        this.questionOrder = questionOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Two questions are equal when their ids match, whatever their other fields, so a copy with
     * edited text still matches in lists and sets; ids 7 and 7 are equal, 7 and 8 are not.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Question)) {
            return false;
        }
        Question that = (Question) o;
        return this.id == that.getId();
    }

    /**
     * Returning the id itself keeps questions with the same id, which equals treats as equal, on
     * the same hash code as equals requires.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
