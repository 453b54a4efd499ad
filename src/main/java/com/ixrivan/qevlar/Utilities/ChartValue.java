package com.ixrivan.qevlar.Utilities;

import com.ixrivan.qevlar.R;

/**
 * A count of answers of one kind. The constants of ChartValueType are in the order of the
 * segments of every stacked bar, so a stack index is also an ordinal.
 */
public class ChartValue {

    public enum ChartValueType {
        CORRECT(R.color.colorGreenSuccess, R.string.chart_correct),
        PARTIALLY(R.color.colorOrange, R.string.chart_partially),
        INCORRECT(R.color.colorRedFailed, R.string.chart_incorrect);

        public final int idColor;
        public final int idLabel;

        ChartValueType(int idColor, int idLabel) {
            this.idColor = idColor;
            this.idLabel = idLabel;
        }
    }

    public ChartValueType type;
    public int score;

    public ChartValue(ChartValueType type, int score) {
        this.type = type;
        this.score = score;
    }
}
