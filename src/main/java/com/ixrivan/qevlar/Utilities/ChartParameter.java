/*
 * Holds the data of one chart bar: the label constructor starts a bar whose three counts are set
 * later through the setters, and the other constructor takes the counts and total at once.
 */
package com.ixrivan.qevlar.Utilities;

/**
 * One bar: its label, its correct, partially correct and incorrect counts, and the total they are
 * a share of. The values stay null until set.
 */
public class ChartParameter {

    private String label;
    private ChartValue correctValue;
    private ChartValue partiallyCorrectValue;
    private ChartValue incorrectValue;
    private int totalScore;

    /**
     * Here the three values stay null and totalScore stays 0 until the setters run, so readers
     * must handle null before then.
     */
    public ChartParameter(String label) {
        this.label = label;
    }

    /**
     * This form leaves the label null.
     */
    public ChartParameter(ChartValue correctValue, ChartValue partiallyCorrectValue, ChartValue incorrectValue, int totalScore) {
        this.correctValue = correctValue;
        this.partiallyCorrectValue = partiallyCorrectValue;
        this.incorrectValue = incorrectValue;
        this.totalScore = totalScore;
    }

    public String getLabel() {
        return label;
    }

    public ChartValue getCorrectValue() {
        return correctValue;
    }

    public void setCorrectValue(ChartValue correctValue) {
        this.correctValue = correctValue;
    }

    public ChartValue getPartiallyCorrectValue() {
        return partiallyCorrectValue;
    }

    public void setPartiallyCorrectValue(ChartValue partiallyCorrectValue) {
        this.partiallyCorrectValue = partiallyCorrectValue;
    }

    public ChartValue getIncorrectValue() {
        return incorrectValue;
    }

    public void setIncorrectValue(ChartValue incorrectValue) {
        this.incorrectValue = incorrectValue;
    }

    public int getTotalScore() {
        return totalScore;
    }

    /**
     * totalScore is stored as given; nothing here checks it against the sum of the three counts.
     */
    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }
}
