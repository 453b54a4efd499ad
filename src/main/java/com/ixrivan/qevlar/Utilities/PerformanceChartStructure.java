/*
 * Six performance chart kinds as constants.
 */
package com.ixrivan.qevlar.Utilities;

public enum PerformanceChartStructure {

    OVERALL_PROGRESS,
    PROGRESS_OVER_TIME,
    ORGAN_SYSTEM,
    MODALITIES_FUNDAMENTALS,
    DIFFICULTY,
    MILESTONES;
}
