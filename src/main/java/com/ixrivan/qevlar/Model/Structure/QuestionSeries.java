/*
 * Links a question id to a series id, keeping the series id as a String. When read from JSON or a
 * Cursor, ApplicationInstance.isDxpMode decides whether the id is read as text or as an integer
 * turned into text.
 */
package com.ixrivan.qevlar.Model.Structure;

import android.database.Cursor;

import com.ixrivan.qevlar.ApplicationInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSeries {

    private int questionId;
    private String seriesId;

    public QuestionSeries() {}

    public QuestionSeries(int questionId, String seriesId) {
        this.questionId = questionId;
        this.seriesId = seriesId;
    }

    public QuestionSeries(JSONObject jsonObject) {
        try {
            this.questionId = jsonObject.getInt("questionId");
            if (ApplicationInstance.isDxpMode()) {
                this.seriesId = jsonObject.getString("seriesId");
            }
            else {
                // When isDxpMode is false the value is read as an int, so 42 becomes "42"; any
                // JSONException is reported rather than thrown, leaving unset fields at their
                // defaults.
                this.seriesId = String.valueOf(jsonObject.getInt("seriesId"));
            }
        }
        catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
    }

    public QuestionSeries(Cursor cursor) {
        this.questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
        if (ApplicationInstance.isDxpMode()) {
            this.seriesId = cursor.getString(cursor.getColumnIndex("series_id"));
        }
        else {
            this.seriesId = String.valueOf(cursor.getInt(cursor.getColumnIndex("series_id")));
        }
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

}
