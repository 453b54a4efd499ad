/*
 * Builds the session presettings page, where the user picks revision, exam or custom settings, and
 * writes each choice straight into the hosting CreateSessionActivity. That activity holds the
 * shared state: show answer, shuffle, time limit and password. On creation the widgets are filled
 * from the activity's current values, and the highlighted choice is worked out from them. A preset
 * tap sets both the widgets and the activity, while a manual change to a switch or the seek bar
 * stores only that one value and moves the highlight to custom. Listeners are attached only after
 * the initial values are set, so filling the widgets does not write back or re-highlight.
 */
package com.ixrivan.qevlar.List;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixrivan.qevlar.Activity.CreateSessionActivity;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.BuildConfig;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;
import com.ixrivan.qevlar.Utilities.Utilities;

public class TagSessionPresettings extends Fragment {

    protected static final String TAG = TagSessionPresettings.class.getSimpleName();

    private DBHelper bundleDb;

    /**
     * Packs the bundle id and tag id into the fragment arguments under "bundleId" and "tagId";
     * passing them as arguments lets Android recreate the fragment with the same values.
     */
    public static TagSessionPresettings newInstance(int bundleId, long tagId){
        TagSessionPresettings tagSessionPresettings = new TagSessionPresettings();

        Bundle args = new Bundle();
        args.putLong("tagId", tagId);
        args.putInt("bundleId", bundleId);
        tagSessionPresettings.setArguments(args);

        return tagSessionPresettings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment's container adds the returned view
        // itself.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.session_tag_presettings, container, false);
        // The cast requires the host to be CreateSessionActivity; any other host throws
        // ClassCastException here, before any widget is set.
        final CreateSessionActivity activity = (CreateSessionActivity) getActivity();

        final TextView tvViewRevision = (TextView) view.findViewById(R.id.text_view_revision);
        final TextView tvViewExam = (TextView) view.findViewById(R.id.text_view_examen);
        final TextView tvLimitTime = (TextView) view.findViewById(R.id.tv_limit_time);
        final TextView tvViewCustom = (TextView) view.findViewById(R.id.text_view_custom);
        final SeekBar seekBarTimeLimit = (SeekBar) view.findViewById(R.id.seekbar_time_limit);
        final SwitchCompat switchAnswer = (SwitchCompat)view.findViewById(R.id.switch_answer_after_question);
        final SwitchCompat switchShuffleQuestion = (SwitchCompat)view.findViewById(R.id.switch_shuffle_question);
        final View viewDivider = view.findViewById(R.id.divider_view);
        final View viewDividerSecond  = view.findViewById(R.id.divider_view_second);
        final EditText editPassword = (EditText)view.findViewById(R.id.editText_password);

        //Set check when the current activity attribute correspond to switch attributes
        switchAnswer.setChecked(activity.getShowAnswer());
        switchShuffleQuestion.setChecked(activity.getShuffleQuestion());
        // The seek bar progress and the activity's time limit are the same value, and every write
        // below keeps them in step.
        seekBarTimeLimit.setProgress(activity.getTimeLimit());

        //Hide shuffle questions for specific bundles
        if(ApplicationInstance.getBundleId() == BuildConfig.DEMO_BUNDLE_ID || ApplicationInstance.getBundleId() == BuildConfig.NEW_DEMO_BUNDLE_ID){
            // The switch is only hidden: it still carries the activity's shuffle value, so the
            // preset check below still reads it.
            switchShuffleQuestion.setVisibility(View.GONE);
        }

        //Display actual password
        if(activity.getSessionPassword()!= null)
            editPassword.setText(activity.getSessionPassword());

        //Check switch style based on attributes
        final boolean isRevisionPreset = switchAnswer.isChecked() && switchShuffleQuestion.isChecked()
                && seekBarTimeLimit.getProgress() == seekBarTimeLimit.getMax();
        // Revision means answers shown, shuffle on and the bar at its maximum; exam means both
        // switches off and a progress of exactly 60. For example, show answer on, shuffle off and
        // progress 60 match neither, so custom is highlighted.
        final boolean isExamPreset = !switchAnswer.isChecked() && !switchShuffleQuestion.isChecked()
                && seekBarTimeLimit.getProgress() == 60;
        if (!isRevisionPreset && !isExamPreset){
            // Custom is highlighted when the settings match neither preset, and exam when they
            // match the exam preset. Otherwise the selection is left as the layout defines it.
            tvViewCustom.setTextColor(getResources().getColor(android.R.color.white));
            tvViewCustom.setBackgroundResource(R.drawable.rounded_corner_blue);
            viewDividerSecond.setVisibility(View.GONE);
            tvViewExam.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            tvViewExam.setBackgroundResource(0);
            tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            tvViewRevision.setBackgroundResource(0);
            viewDivider.setVisibility(View.VISIBLE);
        }else if (isExamPreset){
            tvViewExam.setTextColor(getResources().getColor(android.R.color.white));
            tvViewExam.setBackgroundResource(R.drawable.rounded_corner_blue);
            tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            tvViewRevision.setBackgroundResource(0);
            tvViewCustom.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
            tvViewCustom.setBackgroundResource(0);
            // Exam hides both dividers, while custom shows the first divider and revision shows
            // the second.
            viewDivider.setVisibility(View.GONE);
            viewDividerSecond.setVisibility(View.GONE);
        }
        //Handle progressbar seekbar limit time
        if(seekBarTimeLimit.getProgress() == 600){
            // A progress of 600 gets a fixed unlimited label; any other value is formatted by
            // Utilities from the activity's stored time limit, prefixed by the time limit string.
            tvLimitTime.setText("Time limit : unlimited");
        }else{
            tvLimitTime.setText(new Utilities(getActivity()).minutesToHoursAndMin(activity.getString(R.string.time_limit) + " : ", activity.getTimeLimit(), false));
        }
        //Textview revision handle
        tvViewRevision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewRevision.setTextColor(getResources().getColor(android.R.color.white));
                tvViewRevision.setBackgroundResource(R.drawable.rounded_corner_blue);
                tvViewExam.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                tvViewExam.setBackgroundResource(0);
                tvViewCustom.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                tvViewCustom.setBackgroundResource(0);
                viewDivider.setVisibility(View.GONE);
                viewDividerSecond.setVisibility(View.VISIBLE);
                // These programmatic changes fire the switch and seek bar listeners, but their
                // isPressed and fromUser checks keep them from moving the highlight to custom, so
                // the activity is set directly below instead.
                switchAnswer.setChecked(true);
                switchShuffleQuestion.setChecked(true);
                // Setting the maximum makes onProgressChanged switch the label to the unlimited
                // text.
                seekBarTimeLimit.setProgress(seekBarTimeLimit.getMax());
                activity.setShowAnswer(true);
                activity.setShuffleQuestion(true);
                activity.setTimeLimit(seekBarTimeLimit.getMax());
            }
        });
        //Textview exam handle
        tvViewExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewExam.setTextColor(getResources().getColor(android.R.color.white));
                tvViewExam.setBackgroundResource(R.drawable.rounded_corner_blue);
                tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                tvViewRevision.setBackgroundResource(0);
                tvViewCustom.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                tvViewCustom.setBackgroundResource(0);
                viewDivider.setVisibility(View.GONE);
                viewDividerSecond.setVisibility(View.GONE);
                switchAnswer.setChecked(false);
                switchShuffleQuestion.setChecked(false);
                // If the bar was at its maximum, it moves to 60; onProgressChanged then runs with
                // fromUser false, so only the label changes to 60 formatted, and the activity gets
                // 60 from the call below.
                seekBarTimeLimit.setProgress(60);
                activity.setShowAnswer(false);
                activity.setShuffleQuestion(false);
                activity.setTimeLimit(60);
            }
        });
        //Switch answer after question handle
        switchAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out the setChecked calls made by the revision and exam
                // handlers; a real toggle counts as custom and stores only this one setting,
                // leaving shuffle and time limit as they are.
                if(buttonView.isPressed()){
                    tvViewCustom.setTextColor(getResources().getColor(android.R.color.white));
                    tvViewCustom.setBackgroundResource(R.drawable.rounded_corner_blue);
                    viewDividerSecond.setVisibility(View.GONE);
                    tvViewExam.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    tvViewExam.setBackgroundResource(0);
                    tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    tvViewRevision.setBackgroundResource(0);
                    viewDivider.setVisibility(View.VISIBLE);

                    activity.setShowAnswer(isChecked);
                }
            }
        });
        //Switch shuffle question handle
        switchShuffleQuestion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pressed check as the answer switch: only a user toggle marks custom and
                // stores the shuffle value.
                if(buttonView.isPressed()){
                    tvViewCustom.setTextColor(getResources().getColor(android.R.color.white));
                    tvViewCustom.setBackgroundResource(R.drawable.rounded_corner_blue);
                    viewDividerSecond.setVisibility(View.GONE);
                    tvViewExam.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    tvViewExam.setBackgroundResource(0);
                    tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    tvViewRevision.setBackgroundResource(0);
                    viewDivider.setVisibility(View.VISIBLE);

                    activity.setShuffleQuestion(isChecked);
                }
            }
        });
        //Textview custom handle
        tvViewCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom only changes the highlight; the switches and seek bar keep their values,
                // so the activity keeps whatever it already holds.
                tvViewCustom.setTextColor(getResources().getColor(android.R.color.white));
                tvViewCustom.setBackgroundResource(R.drawable.rounded_corner_blue);
                viewDividerSecond.setVisibility(View.GONE);
                tvViewExam.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                tvViewExam.setBackgroundResource(0);
                tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                tvViewRevision.setBackgroundResource(0);
                viewDivider.setVisibility(View.VISIBLE);
            }
        });
        //Seek bar limit handle
        seekBarTimeLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for setProgress calls from the presets, so only a drag marks
                // custom and stores the new limit.
                if(fromUser){
                    tvViewCustom.setTextColor(getResources().getColor(android.R.color.white));
                    tvViewCustom.setBackgroundResource(R.drawable.rounded_corner_blue);
                    viewDividerSecond.setVisibility(View.GONE);
                    tvViewExam.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    tvViewExam.setBackgroundResource(0);
                    tvViewRevision.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
                    tvViewRevision.setBackgroundResource(0);
                    viewDivider.setVisibility(View.VISIBLE);
                    activity.setTimeLimit(progress);
                }
                //Get progress bar maximum for unlimited case
                if(seekBar.getMax() == progress){
                    // This branch runs for every progress change, user or not, so the label tracks
                    // the bar; at the bar's maximum it shows the unlimited text from resources.
                    tvLimitTime.setText(getString(R.string.time_limit) + " : " + getString(R.string.unlimited));
                }else{
                    tvLimitTime.setText(new Utilities(getActivity()).minutesToHoursAndMin(getString(R.string.time_limit) + " : ", progress, false));
                }
            }

            // Nothing to do here: all work happens in onProgressChanged as the bar moves.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //Edit text password handle
        editPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including deleting characters, stores the full current text, so
                // after the first edit the activity holds exactly what the field shows.
                activity.setSessionPassword(s.toString());
            }
        });

        return view;
    }
}
