/*
 * Shows a page of switches for filtering session questions plus a date field, and reports every
 * change to the host activity through TagSessionQuestionsCheckedChanged rather than keeping state
 * itself. onAttach binds the host as the listener, so the host must implement the interface. Each
 * switch reports a fixed integer code with its new checked state, and the date picker reports the
 * chosen day as a timestamp in seconds.
 */
package com.ixrivan.qevlar.List;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TagSessionQuestionsFragment extends Fragment {

    protected static final String TAG = TagSessionQuestionsFragment.class.getSimpleName();

    /**
     * Codes passed to tagSessionCheckedChanged so the host can tell which switch changed; changing
     * a value changes what the host receives.
     */
    private final int TAG_UNANSWERED = 1;
    private final int TAG_UNSEEN = 2;
    private final int TAG_INCORRECT = 3;
    private final int TAG_FAVORITE = 4;
    private final int TAG_SINCE = 5;
    private DBHelper bundleDb;
    private TagSessionQuestionsCheckedChanged tagSessionQuestionsCheckedChanged;

    /**
     * Implemented by the host activity: tagSessionCheckedChanged gets one of the codes above with
     * the new state, and sinceTagSet gets the start of the chosen day in epoch seconds.
     */
    public interface TagSessionQuestionsCheckedChanged {
        void tagSessionCheckedChanged(int tag, boolean checked);
        void sinceTagSet(long timestamp);
    }

    /**
     * Uses the same argument keys as the presettings page.
     */
    public static TagSessionQuestionsFragment newInstance(int bundleId, long tagId){
        TagSessionQuestionsFragment tagSessionQuestionsFragment = new TagSessionQuestionsFragment();

        Bundle args = new Bundle();
        args.putLong("tagId", tagId);
        args.putInt("bundleId", bundleId);
        tagSessionQuestionsFragment.setArguments(args);

        return tagSessionQuestionsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.session_tag_questions_row, container, false);
        final SwitchCompat switchUnanswered = (SwitchCompat)view.findViewById(R.id.switch_unanswered);
        final SwitchCompat switchUnseen = (SwitchCompat)view.findViewById(R.id.switch_unseen);
        final SwitchCompat switchIncorrect = (SwitchCompat)view.findViewById(R.id.switch_incorrect);
        final SwitchCompat switchFavorite = (SwitchCompat)view.findViewById(R.id.switch_favorite);
        final EditText editSince = (EditText)view.findViewById(R.id.edit_since);

        switchUnanswered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener field is set in onAttach, which runs before onCreateView, so it is
                // ready when the first change arrives.
                tagSessionQuestionsCheckedChanged.tagSessionCheckedChanged(TAG_UNANSWERED, isChecked);
            }
        });
        switchUnseen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tagSessionQuestionsCheckedChanged.tagSessionCheckedChanged(TAG_UNSEEN, isChecked);
            }
        });
        switchIncorrect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tagSessionQuestionsCheckedChanged.tagSessionCheckedChanged(TAG_INCORRECT, isChecked);
            }
        });

        // The favorite switch is hidden but keeps its listener, so any change to its checked state
        // still reaches the host with TAG_FAVORITE.
        switchFavorite.setVisibility(View.GONE);
        switchFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tagSessionQuestionsCheckedChanged.tagSessionCheckedChanged(TAG_FAVORITE, isChecked);
            }
        });

        final Calendar calendar = Calendar.getInstance();
        // The hint shows today as the day number, the abbreviated month name in the default locale
        // and the year; it remains a hint, not text, even after a date is picked.
        editSince.setHint(calendar.get(Calendar.DAY_OF_MONTH) + " " + new SimpleDateFormat("MMM").format(calendar.getTime()) + " " + calendar.get(Calendar.YEAR));
        editSince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the day captured when the view was built, not on the last
                // picked day.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar tmpCal = Calendar.getInstance();
                        // DatePicker months are zero-based like Calendar's, so the values pass
                        // straight through; the time fields are then cleared so the result is
                        // local midnight.
                        tmpCal.set(year, month, dayOfMonth);
                        tmpCal.set(Calendar.HOUR_OF_DAY, 0);
                        tmpCal.set(Calendar.MINUTE, 0);
                        tmpCal.set(Calendar.SECOND, 0);
                        tmpCal.set(Calendar.MILLISECOND, 0);

                        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM");
                        editSince.setHint(tmpCal.get(Calendar.DAY_OF_MONTH) + " " + sdfDate.format(tmpCal.getTime()) + " " + tmpCal.get(Calendar.YEAR));
                        // Dividing milliseconds by 1000 gives whole seconds: local midnight of the
                        // picked day as a Unix timestamp.
                        tagSessionQuestionsCheckedChanged.sinceTagSet(tmpCal.getTime().getTime() / 1000L);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });
        return view;
    }

    //Make sure that activity implement interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with ClassCastException, when
        // the fragment is attached rather than on the first switch change.
        tagSessionQuestionsCheckedChanged = (TagSessionQuestionsCheckedChanged)context;
    }
}
