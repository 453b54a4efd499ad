/*
 * Robolectric tests for the performance screen on the demo bundle for user "10". Before each test
 * the user database is created, the demo structure is copied and opened, and two sessions are
 * written straight through UserRequest at fixed times ten and two days back, so every expected
 * figure follows from those five answers. Each test builds PerformanceActivity, waits with loaded
 * until its loading overlay is gone, then reads labels, chart data, or the chart marker after a
 * simulated tap. The since test also drives the date dialog and waits again, because choosing a
 * date reloads the screen.
 */
package com.ixrivan.qevlar.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.UserRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** Performance charts on the demo bundle, with sessions answered on two days. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceActivityTest {

    /**
     * The same pattern the since label and the over-time marker show, so expected strings can be
     * built from day0 and day1; it uses the default locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Answer time of the first session in seconds since the epoch, multiplied by 1000 wherever a
     * Date or Calendar needs it.
     */
    private long day0;
    private long day1;

    @Before
    public void answerTwoSessions() throws Exception {
        // Order matters: the user database must exist and the bundle must be open before answer
        // writes sessions and answers for bundle 230166.
        ApplicationInstance.createUserDB("10");
        ApplicationInstance.copyDemoStructureDBToAppDatabase();
        ApplicationInstance.openStructureDB(230166, 230167);

        day0 = daysAgoAtNoon(10);
        day1 = daysAgoAtNoon(2);
        // day 0: 1001 right, 1002 wrong, 1003 right; day 1: 1001 wrong, 1011 right
        answer(day0, new int[]{1001, 1002, 1003}, new int[]{100, 0, 100});
        answer(day1, new int[]{1001, 1011}, new int[]{0, 100});
    }

    /**
     * Noon keeps each timestamp well inside its calendar day, so the day set in the date picker
     * and the formatted date agree; minutes and seconds stay those of the current time. The result
     * is in seconds, the unit answer stores.
     */
    private static long daysAgoAtNoon(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return cal.getTimeInMillis() / 1000;
    }

    private static void answer(long time, int[] questionIds, int[] scores) {
        UserRequest user = ApplicationInstance.getUserRequest();
        // The session ends 60 seconds after time and records how many questions it holds; the cast
        // takes the returned row id as an int.
        int sessionId = (int) user.insertSession("s", "", "", time, 0, time + 60, 60, "10", 0, 0, 0, 0, 1, "{}", false, true, 230166, questionIds.length, 0);
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < questionIds.length; i++) {
            ids.add(questionIds[i]);
            // Each answer spans 30 seconds from the session start and gets the score passed for
            // it, 100 for right and 0 for wrong.
            user.insertOrUpdateAnswer(sessionId, questionIds[i], time, 0, time + 30, 30, "10", "\"1\"", scores[i], 2, 1, 0);
        }
        // Links the questions to the session in the order given, after their answers are written.
        user.insertSessionQuestions(ids, sessionId);
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms and running pending main-looper work each round,
     * about 10 seconds in all; the assert then fails if the overlay is still shown, instead of
     * letting the test read half-loaded charts.
     */
    private static PerformanceActivity loaded(PerformanceActivity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.relative_performance_loading);
        for (int i = 0; i < 1000 && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the chart at a value and returns the marker's text. */
    private static String tap(BarLineChartBase<?> chart, float x, float y) {
        // pointValuesToPixel rewrites p in place, turning chart values (x index, y percent) into
        // screen pixels through the left axis transformer.
        float[] p = {x, y};
        chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(p);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which highlights the entry there
        // and fills the marker read below.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[0], p[1], 0));
        return text((View) chart.getMarker(), R.id.text_view_marker);
    }

    /**
     * The organ chart holds one data set per organ, at index x, each with a single stacked entry;
     * getYVals returns its stack, where the asserts below find the correct share at index 0 and
     * the incorrect share at index 2.
     */
    private static float[] organBar(PerformanceActivity activity, int x) {
        HorizontalBarChart organ = activity.findViewById(R.id.bar_chart_organ);
        return ((BarEntry) organ.getData().getDataSetByIndex(x).getEntryForIndex(0)).getYVals();
    }

    @Test
    public void performanceButtonOpensTheChartsOfTheAnsweredSessions() throws Exception {
        Intent open = new Intent().putExtra("bundleId", 230166).putExtra("bundleObjectId", 230167).putExtra("userId", "10");
        // Setup plus an idle of the main looper lets the session list finish before the
        // performance button is clicked.
        SessionActivity sessions = Robolectric.buildActivity(SessionActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sessions.findViewById(R.id.floating_action_button_performance).performClick();
        // The intent the button started, carrying the bundle and user extras, builds the
        // performance screen.
        Intent started = shadowOf(sessions).getNextStartedActivity();
        PerformanceActivity activity = loaded(Robolectric.buildActivity(PerformanceActivity.class, started).setup().get());
        View screen = activity.getWindow().getDecorView();

        // Latest answer per question: 2 right and 2 wrong out of the 9 questions
        assertEquals(Arrays.asList("44%", "4/9", "50%", "2/4", "0%", "0/4", "50%", "2/4"), Arrays.asList(
                text(screen, R.id.text_view_percent_total), text(screen, R.id.text_view_count_on_total),
                text(screen, R.id.text_view_percent_correct), text(screen, R.id.text_view_count_on_correct),
                text(screen, R.id.text_view_percent_partially), text(screen, R.id.text_view_count_on_partially),
                text(screen, R.id.text_view_percent_incorrect), text(screen, R.id.text_view_count_on_incorrect)));
        // Day 1's wrong answer to 1001 replaces its right one from day 0, which is why correct is
        // 2 of 4 and not 3. Tapping x 0 at y 10 hits the correct segment of the overall bar, 2 of
        // 9 questions = 22.2%, while the headline 44% counts all 4 answered.
        assertEquals("Correct: 22.2%", tap(activity.findViewById(R.id.horizontal_bar_chart_overall), 0, 10));

        // One point per day; incorrect stacked on correct: day 0 = 2 + 1 of 9, day 1 = 2 + 2 of 9
        LineChart overTime = activity.findViewById(R.id.line_chart_over_time);
        // Data set 1 holds one entry per answer day, here two.
        assertEquals(2, overTime.getData().getDataSetByIndex(1).getEntryCount());
        // Entry 1 is day 1's stacked total, (2 correct + 2 incorrect) / 9 = 44.4%, which still
        // counts 1002 from day 0 as the latest answer up to then.
        assertEquals(44.4f, overTime.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0.1f);
        // Tapping day 1 at the top of its stack shows the date and the correct share alone, 2 / 9
        // = 22.2%.
        assertEquals(format.format(new Date(day1 * 1000)) + ": 22.2%", tap(overTime, 1, 44.4f));

        // Organ children in tag order: Lung (1011 right, 1001 wrong), Liver (1002 wrong), Kidney (1003 right), 3 questions each
        assertEquals("Organ", text(screen, R.id.text_view_organ));
        // The x axis formatter gives the name of the first organ bar.
        assertEquals("Lung", ((HorizontalBarChart) activity.findViewById(R.id.bar_chart_organ)).getXAxis().getValueFormatter().getFormattedValue(0));
        // Lung has 1 correct (1011) of its 3 questions, 33.3%, since the latest answer to 1001 is
        // wrong.
        assertEquals(33.3f, organBar(activity, 0)[0], 0.1f);
        // Liver's incorrect share: 1002 wrong, 1 of 3.
        assertEquals(33.3f, organBar(activity, 1)[2], 0.1f);
        assertEquals("Milestone", text(screen, R.id.text_view_milestones));
        // With no date chosen, the since label shows the earliest answer day, day 0.
        assertEquals("Since: " + format.format(new Date(day0 * 1000)), text(screen, R.id.text_view_since));
    }

    @Test
    public void sinceDateLimitsOverTimeAndCategoriesButNotOverall() throws Exception {
        PerformanceActivity activity = loaded(Robolectric.buildActivity(PerformanceActivity.class).setup().get());
        View screen = activity.getWindow().getDecorView();
        activity.findViewById(R.id.text_view_since).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The since dialog is a fragment tagged SINCE, looked up after idling the looper so that
        // its view exists.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SINCE")).getView();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day1 * 1000);
        ((DatePicker) dialog.findViewById(R.id.date_picker_since)).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.button_ok).performClick();
        // OK starts a reload, so the overlay has to disappear again before anything is read.
        loaded(activity);

        assertEquals("Since: " + format.format(new Date(day1 * 1000)), text(screen, R.id.text_view_since));
        // The overall count still covers both days, 4 of 9, unchanged by the since date.
        assertEquals("4/9", text(screen, R.id.text_view_count_on_total));
        // Only day 1 is left in the over-time chart.
        assertEquals(1, ((LineChart) activity.findViewById(R.id.line_chart_over_time)).getData().getDataSetByIndex(1).getEntryCount());
        // Liver's only answer (1002) was on day 0
        assertEquals(0f, organBar(activity, 1)[2], 0f);
    }

    @Test
    public void rootTagWithNoTaggedQuestionGetsAnEmptyChart() throws Exception {
        // The question_tag rows go first, while the child tags still exist for the subquery to
        // find; in the other order the subquery would match nothing and those rows would stay.
        ApplicationInstance.getSqlStructure().execSQL("DELETE FROM question_tag WHERE tag_id IN (SELECT id FROM tag WHERE parent_id = ?)", new Object[]{4});
        ApplicationInstance.getSqlStructure().execSQL("DELETE FROM tag WHERE parent_id = ?", new Object[]{4});
        PerformanceActivity activity = loaded(Robolectric.buildActivity(PerformanceActivity.class).setup().get());
        View screen = activity.getWindow().getDecorView();

        HorizontalBarChart milestones = activity.findViewById(R.id.bar_chart_milestones);
        // The milestone chart still gets data, with no data sets in it, and keeps its title.
        assertEquals(0, milestones.getData().getDataSetCount());
        assertEquals("Milestone", text(screen, R.id.text_view_milestones));
        // The other-categories block stays visible and the overall count is unchanged at 4/9.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.constraint_layout_other_categ).getVisibility());
        assertEquals("4/9", text(screen, R.id.text_view_count_on_total));
    }
}
