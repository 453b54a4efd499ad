/*
 * Shows the user's answer results for the current bundle as six charts and a set of percentage and
 * count labels. On creation, and again whenever a new start date is picked, an AsyncTask runs
 * updateCharts off the UI thread. updateCharts reads answers and tags through the user and
 * structure request objects, turns them into ChartParameter counts, and builds chart data, axes
 * and markers with the setup methods. The chart data travels back in a PrepareDataObject, while
 * the overall percentage and count strings travel in shared fields; onPostExecute pushes both into
 * the views and hides the loading overlay. The since field, kept in seconds, is the window start
 * shared by the over-time and category charts. It comes from the first session start, a one-year
 * default or the date dialog.
 */
package com.ixrivan.qevlar.Activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.SinceDialogFragment;
import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.StructureRequest;
import com.ixrivan.qevlar.SQLiteDB.UserRequest;
import com.ixrivan.qevlar.Utilities.ChartParameter;
import com.ixrivan.qevlar.Utilities.ChartValue;
import com.ixrivan.qevlar.Utilities.CustomAxisRenderer;
import com.ixrivan.qevlar.Utilities.CustomFillFormatter;
import com.ixrivan.qevlar.Utilities.CustomLineChartRenderer;
import com.ixrivan.qevlar.Utilities.CustomMarkerView;
import com.ixrivan.qevlar.Utilities.LineMarkerObject;
import com.ixrivan.qevlar.Utilities.TimestampAxisFormatter;

import fr.ixrivan.imaiospresenterandroid.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements SinceDialogFragment.SinceDialogListener so that the date dialog, opened from the
 * since label or the menu item, reports the chosen date back through onDatePicked.
 */
public class PerformanceActivity extends AppCompatActivity implements SinceDialogFragment.SinceDialogListener {

    /**
     * Each chart is cleared before a reload, configured during the background pass and given its
     * data only in onPostExecute; the four category charts are filled in the order
     * StructureRequest.getListTagParents returns the parents.
     */
    private HorizontalBarChart horizontalBarChartOverall;
    private LineChart lineChartOverTime;
    private HorizontalBarChart horizontalBarChartOrgan;
    private HorizontalBarChart horizontalBarChartModalitiesFundamentals;
    private HorizontalBarChart horizontalBarChartDifficulty;
    private HorizontalBarChart horizontalBarChartMilestones;

    /**
     * Container for the modalities, difficulty and milestone charts; displayCharts hides it when
     * none of those three has data.
     */
    private ConstraintLayout constraintLayoutOtherCateg;
    /**
     * Loading overlay, shown before each background reload and hidden once the charts have
     * received their data.
     */
    private RelativeLayout relativeLayoutLoading;

    private TextView textViewPercentTotal;
    private TextView textViewSince;
    private TextView textViewCountOnTotal;

    private TextView textViewPercentCorrect;
    private TextView textViewCountOnCorrect;

    private TextView textViewPercentPartially;
    private TextView textViewCountOnPartially;

    private TextView textViewPercentIncorrect;
    private TextView textViewCountOnIncorrect;

    /**
     * Titles of the four category charts, taken from the names of the first four tag parents.
     */
    private TextView textViewOrgan;
    private TextView textViewModalitiesFundamentals;
    private TextView textViewDifficulty;
    private TextView textViewMilestones;

    /**
     * Formats day labels for the over-time markers and the since label, using the default locale's
     * month names.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Start of the chart window in seconds since the epoch; -1 means unset, and updateCharts then
     * replaces it with a one-year default. onCreate and onDatePicked write it on the UI thread,
     * and updateCharts may rewrite it in the background.
     */
    private long since = 0;

    /**
     * These eight strings are filled by setupOverallChart during doInBackground and copied into
     * the text views by onPostExecute, so they only hold meaningful text after a reload has
     * finished.
     */
    private String percentageTotal = "";
    private String countOnTotal = "";
    private String percentageCorrect = "";
    private String countOnCorrect = "";
    private String percentagePartially = "";
    private String countOnPartially = "";
    private String percentageIncorrect = "";
    private String countOnIncorrect = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance);

        initializeView();

        // The first session start becomes both the initial window start and the minTime handed to
        // the date dialog; a value of -1 here makes updateCharts fall back to one year ago.
        minTime = since = ApplicationInstance.getUserRequest().getFirstSessionStartFromBundleId(ApplicationInstance.getBundleId());
        relativeLayoutLoading.setVisibility(View.VISIBLE);
        // The overlay is made visible before execute so that it covers the charts while they are
        // empty.
        new PrepareChartDataTask().execute();
    }

    private void initializeView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Enables the up arrow, which onSupportNavigateUp turns into a back press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        textViewSince = findViewById(R.id.text_view_since);

        textViewPercentTotal = findViewById(R.id.text_view_percent_total);
        textViewCountOnTotal = findViewById(R.id.text_view_count_on_total);

        textViewPercentCorrect = findViewById(R.id.text_view_percent_correct);
        textViewCountOnCorrect = findViewById(R.id.text_view_count_on_correct);

        textViewPercentPartially = findViewById(R.id.text_view_percent_partially);
        textViewCountOnPartially = findViewById(R.id.text_view_count_on_partially);

        textViewPercentIncorrect = findViewById(R.id.text_view_percent_incorrect);
        textViewCountOnIncorrect = findViewById(R.id.text_view_count_on_incorrect);

        horizontalBarChartOverall = findViewById(R.id.horizontal_bar_chart_overall);
        lineChartOverTime = findViewById(R.id.line_chart_over_time);

        horizontalBarChartOrgan = findViewById(R.id.bar_chart_organ);
        horizontalBarChartModalitiesFundamentals = findViewById(R.id.bar_chart_modalities_fundamentals);
        horizontalBarChartDifficulty = findViewById(R.id.bar_chart_difficulty);
        horizontalBarChartMilestones = findViewById(R.id.bar_chart_milestones);

        textViewOrgan = findViewById(R.id.text_view_organ);
        textViewModalitiesFundamentals = findViewById(R.id.text_view_modalities_fundamentals);
        textViewDifficulty = findViewById(R.id.text_view_difficulty);
        textViewMilestones = findViewById(R.id.text_view_milestones);

        relativeLayoutLoading = findViewById(R.id.relative_performance_loading);
        constraintLayoutOtherCateg = findViewById(R.id.constraint_layout_other_categ);

        // Tapping the since label opens the same date dialog as the menu item, seeded with the
        // current window start and minTime; the chosen date arrives in onDatePicked.
        textViewSince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SinceDialogFragment.newInstance(since, minTime).show(getSupportFragmentManager(), "SINCE");
            }
        });
    }

    /**
     * Lower bound passed to the date dialog; it stays -1 only until onCreate overwrites it with
     * the first session start.
     */
    private long minTime = -1;

    /**
     * Builds the single stacked bar of the overall chart and, as a side effect, fills the eight
     * strings that onPostExecute reads later. The answered share divides by totalScore, the
     * question group count, while the correct, partial and incorrect shares divide by the answered
     * count; the bar segments divide by totalScore again. Example: 30 answers with 18 correct over
     * 120 groups give 25% and 30/120, then 60% and 18/30, and bar segments of 15, 0 and 10.
     */
    private BarData setupOverallChart(ChartParameter chartParameter, int totalScore) {
        BarData resultBarData = null;

        // With no answers, the per-kind shares become 0/0, which is NaN in double arithmetic;
        // Math.round(NaN) returns 0, so those texts read 0% with counts of 0/0.
        double percentTotal = ((double) chartParameter.getTotalScore() / (double) totalScore) * 100d;
        percentageTotal = String.format("%d%%", (int) Math.round(percentTotal));
        countOnTotal = String.format("%d/%d", chartParameter.getTotalScore(), totalScore);

        double percentCorrect = ((double) chartParameter.getCorrectValue().score / (double) chartParameter.getTotalScore()) * 100d;
        percentageCorrect = String.format("%d%%", (int) Math.round(percentCorrect));
        countOnCorrect = String.format("%d/%d", chartParameter.getCorrectValue().score, chartParameter.getTotalScore());

        double percentPartially = ((double) chartParameter.getPartiallyCorrectValue().score / (double) chartParameter.getTotalScore()) * 100d;
        percentagePartially = String.format("%d%%", (int) Math.round(percentPartially));
        countOnPartially = String.format("%d/%d", chartParameter.getPartiallyCorrectValue().score, chartParameter.getTotalScore());

        double percentIncorrect = ((double) chartParameter.getIncorrectValue().score / (double) chartParameter.getTotalScore()) * 100d;
        percentageIncorrect = String.format("%d%%", (int) Math.round(percentIncorrect));
        countOnIncorrect = String.format("%d/%d", chartParameter.getIncorrectValue().score, chartParameter.getTotalScore());

        // Each segment is rounded on its own, so the three segments can sum to a point more or
        // less than the rounded total; the axis is fixed at 100, so the bar never rescales.
        int normValueCorrect = (int)Math.round(((double) chartParameter.getCorrectValue().score / (double) totalScore) * 100d);
        int normValuePartiallyCorrect = (int)Math.round(((double) chartParameter.getPartiallyCorrectValue().score / (double) totalScore) * 100d);
        int normValueUncorrected = (int)Math.round(((double) chartParameter.getIncorrectValue().score / (double) totalScore) * 100d);

        // The unrounded shares ride along as the entry's data object, next to the rounded stack
        // values used for drawing.
        double[] rawValues = new double[] {
                ((double) chartParameter.getCorrectValue().score / (double) totalScore) * 100d,
                ((double) chartParameter.getPartiallyCorrectValue().score / (double) totalScore) * 100d,
                ((double) chartParameter.getIncorrectValue().score / (double) totalScore) * 100d};

        ArrayList<BarEntry> values = new ArrayList<>();
        values.add(new BarEntry(0, new float[]{normValueCorrect, normValuePartiallyCorrect, normValueUncorrected}, rawValues));

        BarDataSet barDataSet = new BarDataSet(values, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setDrawValues(false);
        // Colors and stack labels follow the stack order correct, partial, incorrect, so these
        // arrays must stay aligned with the float array above.
        barDataSet.setColors(ContextCompat.getColor(this, chartParameter.getCorrectValue().type.idColor),
                ContextCompat.getColor(this, chartParameter.getPartiallyCorrectValue().type.idColor),
                ContextCompat.getColor(this, chartParameter.getIncorrectValue().type.idColor));

        String[] entryNames = new String[]{
                getResources().getString(chartParameter.getCorrectValue().type.idLabel),
                getResources().getString(chartParameter.getPartiallyCorrectValue().type.idLabel),
                getResources().getString(chartParameter.getIncorrectValue().type.idLabel)};

        barDataSet.setStackLabels(entryNames);

        ArrayList<IBarDataSet> iBarDataSetArrayList = new ArrayList<>();
        iBarDataSetArrayList.add(barDataSet);
        resultBarData = new BarData(iBarDataSetArrayList);

        // Only the left axis shows labels, and setLabelCount with force set to true pins its three
        // labels at 0, 50 and 100.
        YAxis axisRight = horizontalBarChartOverall.getAxisRight();
        axisRight.setDrawLabels(false);
        axisRight.setDrawGridLines(false);

        YAxis yAxis = horizontalBarChartOverall.getAxisLeft();
        yAxis.setAxisMaximum(100f);
        yAxis.setDrawGridLines(false);
        yAxis.setAxisMinimum(0f);
        yAxis.setLabelCount(3, true);

        XAxis xAxis = horizontalBarChartOverall.getXAxis();
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);

        CustomMarkerView markerView = new CustomMarkerView(this, R.layout.custom_marker, true);
        horizontalBarChartOverall.setMarker(markerView);

        horizontalBarChartOverall.getLegend().setEnabled(false);
        horizontalBarChartOverall.setDescription(null);
        // fitBars pads the x range so the single bar is drawn whole, and scaling is turned off so
        // the user cannot zoom it.
        horizontalBarChartOverall.setFitBars(true);
        horizontalBarChartOverall.setScaleEnabled(false);

        return resultBarData;
    }

    /**
     * Maps each answer's end time, stored in seconds, to the last millisecond of that day in the
     * device time zone, keeping one timestamp per day in first-seen order. Example: answers ending
     * at 09:00 and 17:30 on the same day both map to that day's 23:59:59.999 and add a single
     * entry. An empty answer list gives an empty result, and so a chart with no points.
     */
    private List<Long> initializeOverTimeValues(List<Answer> answers) {
        List<Long> listEnds = new ArrayList<>();

        for (Answer answer : answers) {
            Calendar cal = Calendar.getInstance();
            // The seconds are multiplied by a long literal, which widens them to milliseconds
            // before Calendar reads them.
            cal.setTimeInMillis(answer.getEnd() * 1000L);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Long timestamp = cal.getTimeInMillis();

            // List.contains scans the whole list for each answer; setupOverTimeChart sorts and
            // removes duplicates again anyway.
            if (!listEnds.contains(timestamp)) {
                listEnds.add(timestamp);
            }
        }

        return listEnds;
    }

    /**
     * For each distinct day, fetches answers through getAllMostRecentAnswersFromBundleToDate up to
     * that day's end. It plots the correct share and the combined answered share of totalScore,
     * computed from what the query returns rather than from that day's answers alone. The x values
     * are list indexes, not timestamps, and TimestampAxisFormatter receives the sorted day list to
     * label them. One database query runs per day, so the cost grows with the number of days
     * answered.
     */
    private LineData setupOverTimeChart(List<Long> startFrom, int totalScore) {
        LineData resultLineData = null;

        // Remove duplicates and sort
        Set<Long> hs = new TreeSet<>(startFrom);
        List<Long> workList = new ArrayList<>(hs);

        ArrayList<Entry> correctValues = new ArrayList<>();
        ArrayList<Entry> uncorrectedValues = new ArrayList<>();

        for (int i = 0; i < workList.size(); i++) {
            Long value = workList.get(i);

            if (value == null) continue;

            int correctCount = 0;
            int uncorrectedCount = 0;

            List<Answer> answers = ApplicationInstance.getUserRequest().getAllMostRecentAnswersFromBundleToDate(value / 1000, ApplicationInstance.getBundleId()); // Values are in milliseconds, the request expects seconds
            for (Answer answer : answers) {
                // Only a score of exactly 100 counts as correct; partial scores fall into the
                // incorrect count.
                if (answer.getScore() == 100) correctCount++;
                else uncorrectedCount++;
            }

            // Example: 40 correct and 20 incorrect over 120 groups give 33.3 and 16.7, so the
            // upper line sits at 50.0.
            float correctPercent = ((float) correctCount / (float) totalScore) * 100f;
            float uncorrectedPercent = ((float) uncorrectedCount / (float) totalScore) * 100f;

            String dateValue = dateFormat.format(new Date(value));

            // The marker text shows each set's own share, with one decimal such as 33.3%, while
            // the incorrect entry's y value is the stacked sum.
            LineMarkerObject correctedMarker = new LineMarkerObject(new ChartValue(ChartValue.ChartValueType.CORRECT, correctCount), String.format("%s: %3.1f%%", dateValue, correctPercent));
            LineMarkerObject uncorrectedMarker = new LineMarkerObject(new ChartValue(ChartValue.ChartValueType.INCORRECT, uncorrectedCount), String.format("%s: %3.1f%%", dateValue, uncorrectedPercent));

            // Incorrect values are stacked on top of the correct ones
            float totalCorrectUncorrected = correctPercent + uncorrectedPercent;
            // Sums of 100 or more are held at 99.9, which keeps the top line under the fixed axis
            // maximum of 100.
            totalCorrectUncorrected = (totalCorrectUncorrected < 100f) ? totalCorrectUncorrected : 99.9f;

            // Both entries share the index i, so the two lines stay aligned point for point with
            // workList and with the axis labels.
            correctValues.add(new Entry(i, correctPercent, correctedMarker));
            uncorrectedValues.add(new Entry(i, totalCorrectUncorrected, uncorrectedMarker));
        }

        LineDataSet correctDataSet = new LineDataSet(correctValues, "Correct");
        correctDataSet.setDrawIcons(false);
        correctDataSet.setDrawValues(false);
        correctDataSet.setDrawFilled(true);
        correctDataSet.setCircleRadius(Utils.dp2px(1.0, getResources()));
        correctDataSet.setCircleHoleRadius(Utils.dp2px(0.8, getResources()));
        correctDataSet.setCircleColor(Color.LTGRAY);
        correctDataSet.setCircleHoleColor(ContextCompat.getColor(this, ChartValue.ChartValueType.CORRECT.idColor));
        correctDataSet.setColor(Color.LTGRAY);
        correctDataSet.setFillColor(ContextCompat.getColor(this, ChartValue.ChartValueType.CORRECT.idColor));
        correctDataSet.setFillAlpha(204); // 80%
        correctDataSet.setHighLightColor(Color.DKGRAY);

        LineDataSet uncorrectedDataSet = new LineDataSet(uncorrectedValues, "Incorrect");
        uncorrectedDataSet.setDrawIcons(false);
        uncorrectedDataSet.setDrawValues(false);
        uncorrectedDataSet.setDrawFilled(true);
        uncorrectedDataSet.setCircleRadius(Utils.dp2px(1.0, getResources()));
        uncorrectedDataSet.setCircleHoleRadius(Utils.dp2px(0.8, getResources()));
        uncorrectedDataSet.setCircleColor(Color.LTGRAY);
        uncorrectedDataSet.setCircleHoleColor(ContextCompat.getColor(this, ChartValue.ChartValueType.INCORRECT.idColor));
        uncorrectedDataSet.setColor(Color.LTGRAY);
        uncorrectedDataSet.setFillColor(ContextCompat.getColor(this, ChartValue.ChartValueType.INCORRECT.idColor));
        uncorrectedDataSet.setFillAlpha(204); // 80%
        uncorrectedDataSet.setHighLightColor(Color.DKGRAY);
        // The incorrect set's fill is handed to a CustomFillFormatter built on the correct data
        // set, which matches the stacked layout of the two lines.
        uncorrectedDataSet.setFillFormatter(new CustomFillFormatter(correctDataSet));

        // Every reload installs a new CustomLineChartRenderer, built from the chart's own animator
        // and viewport handler.
        lineChartOverTime.setRenderer(new CustomLineChartRenderer(lineChartOverTime, lineChartOverTime.getAnimator(), lineChartOverTime.getViewPortHandler()));

        resultLineData = new LineData(uncorrectedDataSet, correctDataSet);

        YAxis axisRight = lineChartOverTime.getAxisRight();
        axisRight.setDrawLabels(false);
        axisRight.setDrawGridLines(false);

        YAxis yAxis = lineChartOverTime.getAxisLeft();
        yAxis.setAxisMaximum(100f);
        yAxis.setAxisMinimum(0f);
        // Five forced labels put the ticks at 0, 25, 50, 75 and 100.
        yAxis.setLabelCount(5, true);

        XAxis xAxis = lineChartOverTime.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Labels are turned 270 degrees, and granularity 1 keeps one label per index so that no
        // label falls between two days.
        xAxis.setLabelRotationAngle(270f);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new TimestampAxisFormatter(workList));

        CustomMarkerView markerView = new CustomMarkerView(this, R.layout.custom_marker, false);
        lineChartOverTime.setMarker(markerView);

        lineChartOverTime.getLegend().setEnabled(false);
        lineChartOverTime.setDescription(null);
        lineChartOverTime.setScaleEnabled(false);

        return resultLineData;
    }

    /**
     * Turns one tag parent's tags into one ChartParameter per distinct tag id, labelled with the
     * tag name. mapFromGroupId gives the tags of each question group, and mapAnswersFromGroupId
     * gives the answers of each group. A tag's total is the number of distinct groups carrying it,
     * answered or not. For each group only the answer with the latest end counts: a score of 100
     * is correct, anything else is incorrect. Example: a tag on five groups, three answered and
     * two of them fully, gives 2 correct, 1 incorrect and a total of 5.
     */
    private List<ChartParameter> initializeCategoryValues(Map<Integer, List<Tag>> mapFromGroupId, Map<Integer, List<Answer>> mapAnswersFromGroupId) {
        Map<Integer, ChartParameter> tagIdToChartParameter = new HashMap<>();

        // First pass: a duplicate tag id keeps the ChartParameter made when the id was first seen.
        for (Integer groupId : mapFromGroupId.keySet()) {
            List<Tag> listTags = mapFromGroupId.get(groupId);

            for (Tag tag : listTags) {
                if (!tagIdToChartParameter.containsKey(tag.getId())) {
                    tagIdToChartParameter.put(tag.getId(), new ChartParameter(tag.getName()));
                }
            }
        }

        // Second pass: collects each tag's distinct group ids; a new list is stored in the map
        // only once its first id has been added.
        Map<Integer, List<Integer>> tagToQuestionGroupIds = new HashMap<>();
        for (Integer groupId : mapFromGroupId.keySet()) {
            for (Tag tag : mapFromGroupId.get(groupId)) {

                List<Integer> listGroupId;
                if (!tagToQuestionGroupIds.containsKey(tag.getId())) {
                    listGroupId = new ArrayList<>();
                } else {
                    listGroupId = tagToQuestionGroupIds.get(tag.getId());
                }

                if (listGroupId == null) continue;

                if (!listGroupId.contains(groupId)) {
                    listGroupId.add(groupId);
                    tagToQuestionGroupIds.put(tag.getId(), listGroupId);
                }
            }
        }

        for (Integer tagId : tagToQuestionGroupIds.keySet()) {
            List<Integer> questionGroupIds = tagToQuestionGroupIds.get(tagId);

            if (questionGroupIds == null) continue;

            int correctCount = 0;
            int uncorrectedCount = 0;

            for (Integer questionGroupId : questionGroupIds) {
                List<Answer> answers = mapAnswersFromGroupId.get(questionGroupId);

                if (answers == null) continue;

                // Picks the answer with the greatest end time; when end times are equal, the
                // earlier one in the list wins because the comparison is strict.
                Answer lastAnswerDone = null;
                for (Answer answer : answers) {
                    if (answer == null) continue;

                    if (lastAnswerDone == null || lastAnswerDone.getEnd() < answer.getEnd()) {
                        lastAnswerDone = answer;
                    }
                }

                // A group whose answers are all null adds to neither count here, but it is still
                // counted in the total below.
                if (lastAnswerDone == null) continue;

                if (lastAnswerDone.getScore() == 100) correctCount++;
                else uncorrectedCount++;
            }

            ChartParameter chartParameter = tagIdToChartParameter.get(tagId);
            if (chartParameter == null) continue;

            chartParameter.setCorrectValue(new ChartValue(ChartValue.ChartValueType.CORRECT, correctCount));
            chartParameter.setPartiallyCorrectValue(new ChartValue(ChartValue.ChartValueType.PARTIALLY, 0));
            chartParameter.setIncorrectValue(new ChartValue(ChartValue.ChartValueType.INCORRECT, uncorrectedCount));
            // Unanswered groups raise the total without adding to either count, so the bar can
            // stop short of 100%.
            chartParameter.setTotalScore(questionGroupIds.size());

            tagIdToChartParameter.put(tagId, chartParameter);
        }

        // The order comes from HashMap iteration, which the Map contract leaves unspecified, and
        // this order becomes the bar order and the label order in setupCategoryChart.
        return new ArrayList<>(tagIdToChartParameter.values());
    }

    /**
     * Counts each non-null answer once: 100 is correct, anything else is incorrect. partiallyCorrectCount stays
     * 0, so the total equals the number of answers counted.
     */
    private ChartParameter initializeOverallValues(List<Answer> answers) {
        int correctCount = 0;
        int partiallyCorrectCount = 0; // partially correct answers are not counted
        int uncorrectedCount = 0;

        for (Answer answer : answers) {
            if (answer == null) continue;

            if (answer.getScore() == 100) correctCount++;
            else uncorrectedCount++;
        }

        int totalScore = correctCount + partiallyCorrectCount + uncorrectedCount;

        ChartValue correctValue = new ChartValue(ChartValue.ChartValueType.CORRECT, correctCount);
        ChartValue partiallyCorrectValue = new ChartValue(ChartValue.ChartValueType.PARTIALLY, partiallyCorrectCount);
        ChartValue uncorrectedValue = new ChartValue(ChartValue.ChartValueType.INCORRECT, uncorrectedCount);

        // Built with the four-argument constructor, whereas category parameters start from a label
        // and are filled through setters.
        ChartParameter resultParameter = new ChartParameter(correctValue, partiallyCorrectValue, uncorrectedValue, totalScore);

        return resultParameter;
    }

    /**
     * Builds one data set per category, each holding a single stacked bar at x = i, so every bar
     * carries its own colors and stack labels. Shares here divide by the category's own total, not
     * by the overall group count. Example: 2 correct, 0 partial and 1 incorrect out of 5 give
     * segments of 40, 0 and 20.
     */
    private BarData setupCategoryChart(final HorizontalBarChart chart, final List<ChartParameter> listChartParameter, final int basicScore) {
        BarData resultBarData = null;

        ArrayList<IBarDataSet> iBarDataSetArrayList = new ArrayList<>();

        int i = 0;
        for (ChartParameter chartParameter : listChartParameter) {
            if (chartParameter.getCorrectValue() == null) continue;

            ArrayList<BarEntry> values = new ArrayList<>();

            float correct = (float)(((double)chartParameter.getCorrectValue().score / (double)chartParameter.getTotalScore()))*100;
            float partially = (float)(((double)chartParameter.getPartiallyCorrectValue().score / (double)chartParameter.getTotalScore()))*100;
            float uncorrected = (float)(((double)chartParameter.getIncorrectValue().score / (double)chartParameter.getTotalScore()))*100;

            // The same three shares are passed as floats for drawing and as doubles in the entry's
            // data object.
            values.add(new BarEntry(i, new float[]{correct, partially, uncorrected}, new double[] {correct, partially, uncorrected}));
            i++;
            BarDataSet barDataSet = new BarDataSet(values, "");
            barDataSet.setDrawIcons(false);
            barDataSet.setDrawValues(false);
            barDataSet.setColors(ContextCompat.getColor(this, chartParameter.getCorrectValue().type.idColor),
                    ContextCompat.getColor(this, chartParameter.getPartiallyCorrectValue().type.idColor),
                    ContextCompat.getColor(this, chartParameter.getIncorrectValue().type.idColor));

            String[] entryNames = new String[]{
                    getResources().getString(chartParameter.getCorrectValue().type.idLabel),
                    getResources().getString(chartParameter.getPartiallyCorrectValue().type.idLabel),
                    getResources().getString(chartParameter.getIncorrectValue().type.idLabel)};

            barDataSet.setStackLabels(entryNames);

            iBarDataSetArrayList.add(barDataSet);
        }

        resultBarData = new BarData(iBarDataSetArrayList);

        YAxis axisRight = chart.getAxisRight();
        // The right axis carries the visible 0 to 100 scale with grid lines and up to ten labels,
        // while the left axis is fixed to the same range but hidden.
        axisRight.setAxisMaximum(100f);
        axisRight.setDrawGridLines(true);
        axisRight.setAxisMinimum(0f);
        axisRight.setLabelCount(10);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        yAxis.setDrawLabels(false);
        yAxis.setDrawGridLines(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Asks for as many x labels as bars were added.
        xAxis.setLabelCount(i);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                String label = null;

                // The axis value is cast to an index into listChartParameter to find the category
                // name; spaces become newline characters, which CustomAxisRenderer, set as this
                // axis's renderer below, then lays out.
                ChartParameter parameter = listChartParameter.get((int)value);
                label = parameter.getLabel();

                if (label == null) label = "";

                return label.replace(" ", "\n");
            }
        });
        chart.setXAxisRenderer(new CustomAxisRenderer(chart.getViewPortHandler(), xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT), chart));

        CustomMarkerView markerView = new CustomMarkerView(this, R.layout.custom_marker, true);
        chart.setMarker(markerView);

        chart.getLegend().setEnabled(false);
        chart.setDescription(null);
        chart.setFitBars(true);
        chart.setScaleEnabled(false);

        return resultBarData;
    }

    /**
     * Carries everything updateCharts built on the background thread over to onPostExecute; the
     * category fields stay null when there are fewer tag parents than charts, and displayCharts
     * relies on that.
     */
    private class PrepareDataObject {
        public BarData overAllData;
        public LineData overTimeData;
        public BarData organData;
        public BarData modalitiesData;
        public BarData difficultyData;
        public BarData milestonesData;

        public String textOrgan;
        public String textModalities;
        public String textDifficulty;
        public String textMilestones;

        public PrepareDataObject(BarData overall, LineData overTime, BarData organData, BarData modalities, BarData difficulty, BarData milestones
                , String textOrgan, String textModalities, String textDifficulty, String textMilestones) {
            this.overAllData = overall;
            this.overTimeData = overTime;
            this.organData = organData;
            this.modalitiesData = modalities;
            this.difficultyData = difficulty;
            this.milestonesData = milestones;

            this.textOrgan = textOrgan;
            this.textModalities = textModalities;
            this.textDifficulty = textDifficulty;
            this.textMilestones = textMilestones;
        }
    }

    /**
     * Reloads all charts: onPreExecute empties them on the UI thread, doInBackground runs
     * updateCharts, and onPostExecute hands the result and the overall strings to the views. A
     * plain AsyncTask.execute call runs tasks one after another, so picking several dates queues
     * reloads rather than running them together.
     */
    private class PrepareChartDataTask extends AsyncTask<String, Void, String> {
        // The charts are cleared first, since doInBackground sets up their axes, renderers and
        // markers off the UI thread, and a chart without data draws none of them.
        protected void onPreExecute() {
            horizontalBarChartOverall.clear();
            lineChartOverTime.clear();
            horizontalBarChartOrgan.clear();
            horizontalBarChartModalitiesFundamentals.clear();
            horizontalBarChartDifficulty.clear();
            horizontalBarChartMilestones.clear();
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes field writes from
         * doInBackground visible to onPostExecute.
         */
        private PrepareDataObject prepareDataObject = null;

        protected String doInBackground(String... args) {
            prepareDataObject = updateCharts();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        protected void onPostExecute(final String s) {
            // A null result, returned when either request object is missing, leaves the charts
            // cleared and the loading overlay showing.
            if (prepareDataObject == null) return;

            displayCharts(prepareDataObject);

            // These strings were written by setupOverallChart during doInBackground.
            textViewCountOnTotal.setText(countOnTotal);
            textViewPercentTotal.setText(percentageTotal);

            textViewCountOnCorrect.setText(countOnCorrect);
            textViewPercentCorrect.setText(percentageCorrect);

            textViewCountOnPartially.setText(countOnPartially);
            textViewPercentPartially.setText(percentagePartially);

            textViewCountOnIncorrect.setText(countOnIncorrect);
            textViewPercentIncorrect.setText(percentageIncorrect);

            relativeLayoutLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Gathers all chart data on the background thread. The overall chart uses every answer up to
     * now regardless of since, while the over-time and category charts use only answers from
     * sinceTimestamp on. The size of the question group list found for all tags is the denominator
     * of the overall and over-time shares. Returns null when either request object is unavailable.
     */
    private PrepareDataObject updateCharts() {
        BarData overallData = null;
        LineData overTimeData = null;
        BarData organData = null;
        BarData modalitiesFundamentalsData = null;
        BarData difficultyData = null;
        BarData milestonesData = null;

        String textOrgan = null;
        String textModalitiesFundamentals = null;
        String textDifficulty = null;
        String textMilestones = null;

        UserRequest userRequest = ApplicationInstance.getUserRequest();
        if (userRequest == null) return null;

        StructureRequest structureRequest = ApplicationInstance.getStructureRequest();
        if (structureRequest == null) return null;

        int bundleId = ApplicationInstance.getBundleId();

        // Example: when since is -1, since becomes the same calendar day one year earlier at
        // 00:00:00 local time, expressed in seconds.
        if (since == -1) {
            // Default to one year ago, at midnight (local time)
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            cal.set(Calendar.YEAR, year - 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Writing since here also changes the date displayCharts prints and the value the
            // dialog is seeded with later.
            since = cal.getTimeInMillis() / 1000;
        }
        long sinceTimestamp = since;

        // The size of this list, the group count for the structure's tags, is passed as totalScore
        // to the overall and over-time setups.
        List<StructureRequest.QuestionWithGroup> listQuestionGroupIds = structureRequest.getListQuestionGroupIdsFromTags(ApplicationInstance.getStructureRequest().getListTags());

        {
            // The current time in seconds is the upper bound and there is no lower bound, so this
            // overall count ignores since.
            List<Answer> answerList = userRequest.getAllMostRecentAnswersFromBundleToDate(new Date().getTime() / 1000, ApplicationInstance.getBundleId());
            ChartParameter chartParameter = initializeOverallValues(answerList);
            overallData = setupOverallChart(chartParameter, listQuestionGroupIds.size());
        }

        {
            // Only answers from the window start on feed the over-time chart, so days before since
            // get no points.
            List<Answer> answerList = userRequest.getAnswerByBundleIdSince(sinceTimestamp, bundleId);

            // Convert answer end timestamps to end-of-day timestamps
            final List<Long> startFrom = initializeOverTimeValues(answerList);
            overTimeData = setupOverTimeChart(startFrom, listQuestionGroupIds.size());
        }

        {
            List<Tag> listTagParents = structureRequest.getListTagParents();

            // Every tag parent is queried, but only indexes 0 to 3 fill a chart; further parents
            // are read and discarded, and missing ones leave their chart data and title null.
            for (int i = 0; i < listTagParents.size(); i++) {
                Map<Integer, List<Tag>> mapFromGroupId = structureRequest.getTagsFromParentWithQuestionId(listTagParents.get(i).getId());
                // Answers are looked up by the parent's group ids, the bundle and the window
                // start.
                Map<Integer, List<Answer>> mapAnswersFromGroupId = userRequest.getAnswersByQuestionIdsAndBundleId(new ArrayList<>(mapFromGroupId.keySet()), bundleId, sinceTimestamp);

                switch (i) {
                    case 0:
                        organData = setupCategoryChart(horizontalBarChartOrgan, initializeCategoryValues(mapFromGroupId, mapAnswersFromGroupId), listQuestionGroupIds.size());
                        textOrgan = listTagParents.get(i).getName();
                        break;
                    case 1:
                        modalitiesFundamentalsData = setupCategoryChart(horizontalBarChartModalitiesFundamentals, initializeCategoryValues(mapFromGroupId, mapAnswersFromGroupId), listQuestionGroupIds.size());
                        textModalitiesFundamentals = listTagParents.get(i).getName();
                        break;
                    case 2:
                        difficultyData = setupCategoryChart(horizontalBarChartDifficulty, initializeCategoryValues(mapFromGroupId, mapAnswersFromGroupId), listQuestionGroupIds.size());
                        textDifficulty = listTagParents.get(i).getName();
                        break;
                    case 3:
                        milestonesData = setupCategoryChart(horizontalBarChartMilestones, initializeCategoryValues(mapFromGroupId, mapAnswersFromGroupId), listQuestionGroupIds.size());
                        textMilestones = listTagParents.get(i).getName();
                        break;
                    default:
                        break;
                }
            }

        }

        return new PrepareDataObject(overallData, overTimeData, organData, modalitiesFundamentalsData, difficultyData, milestonesData
                , textOrgan, textModalitiesFundamentals, textDifficulty, textMilestones);
    }

    /**
     * Runs on the UI thread after a reload: it sets the data, the titles and the since label, then
     * animates every chart over one second.
     */
    private void displayCharts(PrepareDataObject prepareDataObject) {
        horizontalBarChartOverall.setData(prepareDataObject.overAllData);
        lineChartOverTime.setData(prepareDataObject.overTimeData);

        horizontalBarChartOrgan.setData(prepareDataObject.organData);

        horizontalBarChartModalitiesFundamentals.setData(prepareDataObject.modalitiesData);
        horizontalBarChartDifficulty.setData(prepareDataObject.difficultyData);
        horizontalBarChartMilestones.setData(prepareDataObject.milestonesData);

        // The other-categories block is hidden when all three of its charts lack data; nothing
        // here makes it visible again, so it stays hidden for any later reload in this activity.
        if (prepareDataObject.modalitiesData == null && prepareDataObject.difficultyData == null && prepareDataObject.milestonesData == null) {
            constraintLayoutOtherCateg.setVisibility(View.GONE);
        }

        textViewOrgan.setText(prepareDataObject.textOrgan);
        textViewModalitiesFundamentals.setText(prepareDataObject.textModalities);
        textViewDifficulty.setText(prepareDataObject.textDifficulty);
        textViewMilestones.setText(prepareDataObject.textMilestones);

        horizontalBarChartOverall.animateY(1000);
        lineChartOverTime.animateY(1000, Easing.EaseInSine);

        horizontalBarChartOrgan.animateY(1000);
        horizontalBarChartModalitiesFundamentals.animateY(1000);
        horizontalBarChartDifficulty.animateY(1000);
        horizontalBarChartMilestones.animateY(1000);

        // since is held in seconds, hence the multiply back to milliseconds for Date.
        textViewSince.setText(String.format("%s %s", "Since:", dateFormat.format(new Date(since * 1000))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.since, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The menu item opens the same dialog as tapping the since label.
        if (id == R.id.action_since) {
            SinceDialogFragment.newInstance(since, minTime).show(getSupportFragmentManager(), "SINCE");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as a back press, and returning true marks the navigation as handled.
        super.onBackPressed();
        return true;
    }

    @Override
    public void onDatePicked(long timestamp) {
        // The dialog reports milliseconds, while since is kept in seconds.
        since = timestamp / 1000;

        relativeLayoutLoading.setVisibility(View.VISIBLE);
        // Each pick starts a new task, because an AsyncTask instance can be executed only once.
        new PrepareChartDataTask().execute();
    }
}
