/*
 * A date-picker dialog that lets the user choose a "since" day and hands it back to the host
 * activity. `newInstance` turns the incoming second values into milliseconds in the argument
 * bundle, and `onCreate` reads them back into fields. `onCreateView` sets the picker to the given
 * day, caps it at now and, unless the minimum is -1, at that minimum. OK reports midnight of the
 * chosen day in milliseconds through `SinceDialogListener` and closes the dialog. The host must
 * implement that listener, which `onAttach` checks.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.ixrivan.qevlar.R;

import java.util.Calendar;

public class SinceDialogFragment extends DialogFragment {

    private long timeSet;

    private long timeMin;

    public interface SinceDialogListener {

        /**
         * Receives the picked day as milliseconds since the epoch, not seconds as `newInstance`
         * takes.
         */
        void onDatePicked(long timeSet);
    }

    private SinceDialogListener callback;

    // Times are given in seconds and stored in milliseconds
    public static SinceDialogFragment newInstance(long timeSet, long timemin) {
        SinceDialogFragment frag = new SinceDialogFragment();
        Bundle args = new Bundle();
        // Seconds become milliseconds for the picker, e.g. 86400 is stored as 86400000.
        args.putLong("time_set", timeSet * 1000);
        // The -1 "no minimum" marker is kept as is, since scaling it would give -1000 and lose its
        // meaning.
        args.putLong("time_min", timemin == -1 ? -1 : timemin * 1000);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here, at attach time, with a
            // message naming the host, rather than later on OK.
            callback = (SinceDialogListener)context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement SinceDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The 0 defaults are used only if the keys are absent; `newInstance` always sets both.
        this.timeSet = getArguments().getLong("time_set", 0);
        this.timeMin = getArguments().getLong("time_min", 0);
    }

    // Inflate the layout for this fragment and define the configuration
    // for the Fragment's UI.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.since_dialog_fragment, container, false);

        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker_since);
        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);
        Button btnOk = (Button) view.findViewById(R.id.button_ok);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.timeSet);
        // `Calendar.MONTH` is zero-based, which is what `DatePicker.updateDate` expects, so no
        // adjustment is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        try {
            // Any exception from setting the bounds is only logged, so the dialog still opens,
            // possibly without that bound.
            datePicker.setMaxDate(System.currentTimeMillis());

            // -1 means no minimum date
            if (timeMin != -1)
                datePicker.setMinDate(timeMin);
        } catch (Exception e) {
            Log.e("SinceDialogFragment", e.getMessage());
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // The time fields are cleared first because `set(year, month, day)` leaves hour,
                // minute, second and millisecond as they were, so the result is the start of the
                // chosen day in the default time zone.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                calendar.set(year, month, day);
                // The stored value is in milliseconds, unlike the seconds given to `newInstance`.
                timeSet = calendar.getTimeInMillis();
                callback.onDatePicked(timeSet);
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

}
