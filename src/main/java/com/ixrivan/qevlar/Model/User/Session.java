/*
 * Holds one session record: its texts, three long timestamps, counters, scores, two flags and
 * linked ids. It is built either from explicit values or from the current row of an Android
 * Cursor, then read and changed through plain getters and setters. No field is validated or
 * derived from another, and the class never writes anything back to the database, so callers must
 * persist changes themselves.
 */
package com.ixrivan.qevlar.Model.User;

import android.database.Cursor;

public class Session {

    private int id;
    private String name;
    private String summary;
    private String description;
    /**
     * start, restart and end are longs read with getLong, while elapsed and the other timing
     * fields are ints, so mixing them in arithmetic can need casts.
     */
    private long start;
    private long restart;
    private long end;
    private int elapsed;
    private String userId;
    /**
     * Filled from the column named "try", not "tries", when built from a Cursor.
     */
    private int tries;
    private int score;
    private int totalScore;
    private int scoringTime;
    private int status;
    private String tags;
    /**
     * Both flags are stored as integers in the database and turned into booleans by the Cursor
     * constructor.
     */
    private boolean shuffle;
    private boolean showAnswersAfterEachQuestion;
    private int bundleId;
    private int nbQuestions;
    private int timeLimit;

    //region Constructor
    public Session(int id, String name, String summary, String description, long start, long restart, long end, int elapsed, String userId, int tries, int score, int totalScore, int scoringTime, int status, String tags, boolean shuffle, boolean showAnswersAfterEachQuestion, int bundleId, int nbQuestions, int timeLimit) {
        // Each argument is stored exactly as given, so null strings and zero or negative numbers
        // are kept unchanged.
        this.id = id;
        this.name = name;
        this.summary = summary;
        this.description = description;
        this.start = start;
        this.restart = restart;
        this.end = end;
        this.elapsed = elapsed;
        this.userId = userId;
        this.tries = tries;
        this.score = score;
        this.totalScore = totalScore;
        this.scoringTime = scoringTime;
        this.status = status;
        this.tags = tags;
        this.shuffle = shuffle;
        this.showAnswersAfterEachQuestion = showAnswersAfterEachQuestion;
        this.bundleId = bundleId;
        this.nbQuestions = nbQuestions;
        this.timeLimit = timeLimit;
    }

    /**
     * Reads whatever row the Cursor is currently on, so the caller must move it to a valid row
     * first. getColumnIndex returns -1 for a name the result set lacks, so every column name below
     * must match the queried table.
     */
    public Session(Cursor c){
        this.id = c.getInt(c.getColumnIndex("id"));
        this.name = c.getString(c.getColumnIndex("name"));
        this.summary = c.getString(c.getColumnIndex("summary"));
        this.description = c.getString(c.getColumnIndex("description"));
        this.start = c.getLong(c.getColumnIndex("start"));
        this.restart = c.getLong(c.getColumnIndex("restart"));
        this.end = c.getLong(c.getColumnIndex("end"));
        this.elapsed = c.getInt(c.getColumnIndex("elapsed"));
        // userId is read as text from user_id, unlike the numeric id and bundleId.
        this.userId = c.getString(c.getColumnIndex("user_id"));
        this.tries = c.getInt(c.getColumnIndex("try"));
        this.score = c.getInt(c.getColumnIndex("score"));
        this.totalScore = c.getInt(c.getColumnIndex("total_score"));
        this.scoringTime = c.getInt(c.getColumnIndex("scoring_time"));
        this.status = c.getInt(c.getColumnIndex("status"));
        this.tags = c.getString(c.getColumnIndex("tags"));
        // Only values above zero become true: a stored 1 gives true, while 0 or -1 gives false.
        // The next line follows the same rule.
        this.shuffle = c.getInt(c.getColumnIndex("shuffle")) > 0;
        this.showAnswersAfterEachQuestion = c.getInt(c.getColumnIndex("show_answers_after_each_question")) > 0;
        this.bundleId = c.getInt(c.getColumnIndex("bundle_id"));
        this.nbQuestions = c.getInt(c.getColumnIndex("nb_questions"));
        this.timeLimit = c.getInt(c.getColumnIndex("time_limit"));
    }
    //endregion

    //region Getters and Setters
    public int getId() {
        return id;
    }

    /**
     * Setters overwrite the field with no checks and affect only this object, not the stored row.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public int getTries() {
        return tries;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getScoringTime() {
        return scoringTime;
    }

    public void setScoringTime(int scoringTime) {
        this.scoringTime = scoringTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Returns the flag as converted at construction or last set, not the raw stored integer.
     */
    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public boolean isShowAnswersAfterEachQuestion() {
        return showAnswersAfterEachQuestion;
    }

    public void setShowAnswersAfterEachQuestion(boolean showAnswersAfterEachQuestion) {
        this.showAnswersAfterEachQuestion = showAnswersAfterEachQuestion;
    }

    public int getBundleId() {
        return bundleId;
    }

    public void setBundleId(int bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * A stored count set independently; nothing here keeps it consistent with score, totalScore or
     * tries.
     */
    public int getNbQuestions() {
        return nbQuestions;
    }

    public void setNbQuestions(int nbQuestions) {
        this.nbQuestions = nbQuestions;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * Like every other setter, accepts any int, including zero or negative values.
     */
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }
    //endregion
}
