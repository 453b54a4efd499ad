/*
 * Holds a questionary's settings: texts, a time window, a maximum allowed time, a tries count and
 * display switches such as shuffling, going back and showing answers, grade or statistics. It is
 * built from explicit values, a JSON object or the current row of a database cursor. The JSON and
 * cursor paths fill different subsets of fields. Flags stored as integers in the database become
 * true for any positive value, and setters write one field each and check nothing.
 */
package com.ixrivan.qevlar.Model.User;

import android.database.Cursor;

import com.ixrivan.qevlar.ApplicationInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class Questionary {

    /**
     * Holds the JSON nodeId or the database id column, depending on the constructor.
     */
    private int id;
    private String name;
    private String description;
    private String afterCompleteComment;
    private String help;
    private long start;
    private long end;
    private long maximumAllowedTime;
    private int tries;
    private boolean mandatoryTries;
    /**
     * Filled only by the cursor and full constructors; null for objects built from JSON.
     */
    private String resultsMode;
    private boolean shuffle;
    private boolean allowGoingBack;
    private boolean showAnswersAfterEachQuestion;
    private boolean showAnswers;
    private boolean showGrade;
    private boolean showStatistics;
    private int version;

    /**
     * Leaves strings null, numbers 0 and flags false, for filling through setters.
     */
    public Questionary() {
    }

    /**
     * Sets every field, including version, which the JSON constructor never fills.
     */
    public Questionary(int id, String name, String description, String afterCompleteComment, String help, long start, long end, long maximumAllowedTime, int tries, boolean mandatoryTries, String resultsMode, boolean shuffle, boolean allowGoingBack, boolean showAnswersAfterEachQuestion, boolean showAnswers, boolean showGrade, boolean showStatistics, int version) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.afterCompleteComment = afterCompleteComment;
        this.help = help;
        this.start = start;
        this.end = end;
        this.maximumAllowedTime = maximumAllowedTime;
        this.tries = tries;
        this.mandatoryTries = mandatoryTries;
        this.resultsMode = resultsMode;
        this.shuffle = shuffle;
        this.allowGoingBack = allowGoingBack;
        this.showAnswersAfterEachQuestion = showAnswersAfterEachQuestion;
        this.showAnswers = showAnswers;
        this.showGrade = showGrade;
        this.showStatistics = showStatistics;
        this.version = version;
    }

    /**
     * Reads the JSON layout: afterCompleteComment, help, resultsMode and version are not read and
     * stay null or 0.
     */
    public Questionary(JSONObject questionary) {
        try {
            // The JSON key for id is "nodeId", not "id".
            id = questionary.getInt("nodeId");
            name = questionary.getString("name");
            description = questionary.getString("description");
            // start, end and maximumAllowedTime are read as strings and parsed to long; a missing
            // or null key gives 0.
            start = questionary.isNull("start") ? 0 : Long.parseLong(questionary.getString("start"));
            end = questionary.isNull("end") ? 0 : Long.parseLong(questionary.getString("end"));
            // tries has no isNull guard: an empty string gives 0, "3" gives 3, and a missing key
            // throws JSONException, ending the parse.
            tries = questionary.getString("tries").equals("") ? 0 : Integer.parseInt(questionary.getString("tries"));
            // Each switch is false when its key is missing or null, and otherwise read with
            // getBoolean.
            mandatoryTries = questionary.isNull("mandatoryTries") ? false : questionary.getBoolean("mandatoryTries");
            shuffle = questionary.isNull("shuffle") ? false : questionary.getBoolean("shuffle");
            maximumAllowedTime = questionary.isNull("maximumAllowedTime") ? 0 : Long.parseLong(questionary.getString("maximumAllowedTime"));
            allowGoingBack = questionary.isNull("allowGoingBack") ? false : questionary.getBoolean("allowGoingBack");
            showAnswersAfterEachQuestion = questionary.isNull("showAnswersAfterEachQuestion") ? false : questionary.getBoolean("showAnswersAfterEachQuestion");
            showGrade = questionary.isNull("showGrade") ? false : questionary.getBoolean("showGrade");
            showStatistics = questionary.isNull("showStatistics") ? false : questionary.getBoolean("showStatistics");
            showAnswers = questionary.isNull("showAnswers") ? false : questionary.getBoolean("showAnswers");
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
    }

    /**
     * Reads the cursor's current row; every listed column must be present, since getColumnIndex
     * returns -1 for a missing one.
     */
    public Questionary(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        afterCompleteComment = cursor.getString(cursor.getColumnIndex("after_complete_comment"));
        help = cursor.getString(cursor.getColumnIndex("help"));
        start = cursor.getLong(cursor.getColumnIndex("start"));
        end = cursor.getLong(cursor.getColumnIndex("end"));
        maximumAllowedTime = cursor.getLong(cursor.getColumnIndex("maximum_allowed_time"));
        tries = cursor.getInt(cursor.getColumnIndex("tries"));
        // Example: a stored mandatory_tries of 1 gives true and 0 gives false; the same > 0 test
        // applies to each flag below.
        mandatoryTries = cursor.getInt(cursor.getColumnIndex("mandatory_tries")) > 0;
        resultsMode = cursor.getString(cursor.getColumnIndex("results_mode"));
        shuffle = cursor.getInt(cursor.getColumnIndex("shuffle")) > 0;
        allowGoingBack = cursor.getInt(cursor.getColumnIndex("allow_going_back")) > 0;
        showAnswersAfterEachQuestion = cursor.getInt(cursor.getColumnIndex("show_answers_after_each_question")) > 0;
        showAnswers = cursor.getInt(cursor.getColumnIndex("show_answers")) > 0;
        showGrade = cursor.getInt(cursor.getColumnIndex("show_grade")) > 0;
        showStatistics = cursor.getInt(cursor.getColumnIndex("show_statistics")) > 0;
        version = cursor.getInt(cursor.getColumnIndex("version"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAfterCompleteComment() {
        return afterCompleteComment;
    }

    public void setAfterCompleteComment(String afterCompleteComment) {
        this.afterCompleteComment = afterCompleteComment;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getMaximumAllowedTime() {
        return maximumAllowedTime;
    }

    public void setMaximumAllowedTime(long maximumAllowedTime) {
        this.maximumAllowedTime = maximumAllowedTime;
    }

    public int getTries() {
        return tries;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    public boolean isMandatoryTries() {
        return mandatoryTries;
    }

    public void setMandatoryTries(boolean mandatoryTries) {
        this.mandatoryTries = mandatoryTries;
    }

    public String getResultsMode() {
        return resultsMode;
    }

    public void setResultsMode(String resultsMode) {
        this.resultsMode = resultsMode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public boolean isAllowGoingBack() {
        return allowGoingBack;
    }

    public void setAllowGoingBack(boolean allowGoingBack) {
        this.allowGoingBack = allowGoingBack;
    }

    public boolean isShowAnswersAfterEachQuestion() {
        return showAnswersAfterEachQuestion;
    }

    public void setShowAnswersAfterEachQuestion(boolean showAnswersAfterEachQuestion) {
        this.showAnswersAfterEachQuestion = showAnswersAfterEachQuestion;
    }

    public boolean isShowAnswers() {
        return showAnswers;
    }

    public void setShowAnswers(boolean showAnswers) {
        this.showAnswers = showAnswers;
    }

    public boolean isShowGrade() {
        return showGrade;
    }

    public void setShowGrade(boolean showGrade) {
        this.showGrade = showGrade;
    }

    public boolean isShowStatistics() {
        return showStatistics;
    }

    public void setShowStatistics(boolean showStatistics) {
        this.showStatistics = showStatistics;
    }

    /**
     * Compare versions only on objects loaded from the database or built with the full
     * constructor; JSON-built ones report 0.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
