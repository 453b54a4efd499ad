/*
 * Reads a question-tag link from a JSON object with integer "tagId" and "questionId"; a missing
 * key makes the constructor throw JSONException.
 */
package com.ixrivan.qevlar.Model.Structure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a question to a tag.
 */
public class QuestionTag {

    private int tagId;
    private int questionId;

    public QuestionTag(JSONObject jsonObject) throws JSONException {
        this.tagId = jsonObject.getInt("tagId");
        this.questionId = jsonObject.getInt("questionId");
    }

    public int getTagId() {
        return tagId;
    }

    public int getQuestionId() {
        return questionId;
    }
}
