/*
 * Builds one tag's row on the session-creation screen: a title taken from the structure request
 * and one switch for each child tag of that tag. The bundle and tag ids come from the fragment
 * arguments. Switches go into one column, or alternate between two columns on large screens when
 * there are more than ten children. A switch for a tag missing from the host
 * CreateSessionActivity's selection is set unchecked. A user toggle reports that tag's id to the
 * attached TagCheckedChanged host.
 */
package com.ixrivan.qevlar.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;

import java.util.ArrayList;

public class TagSessionFragment extends Fragment {

    protected static final String TAG = "TagSessionFragment";
    /**
     * Set in onAttach from the host context, so it is available before onCreateView builds the
     * switches that call it.
     */
    private TagCheckedChanged tagCheckedChanged;
    private int bundleId;
    private int tagId;

    /**
     * Both ids are stored under keys that onCreateView reads back. Passing them through arguments
     * lets them survive fragment re-creation.
     */
    public static TagSessionFragment newInstance(int bundleId, int tagId) {
        TagSessionFragment f = new TagSessionFragment();
        Bundle args = new Bundle();
        args.putInt("tagId", tagId);
        args.putInt("bundleId", bundleId);
        f.setArguments(args);
        return f;
    }



    /**
     * Callback the host must implement; it receives the id of the child tag whose switch the user
     * toggled.
     */
    public interface TagCheckedChanged {
        public void checkedChanged(long id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.session_tag_row, container, false);
        final Bundle bundle = getArguments();
        bundleId = bundle.getInt("bundleId");
        tagId = bundle.getInt("tagId");
        // The database file name joins the bundle id, the structure timestamp and a suffix; for
        // bundle id 7 it is "7_" + timestamp + "_structure.sqlite".
        final DBHelper myDBHelper = new DBHelper(bundleId + "_" + ApplicationInstance.getDatabaseStructureTimestamp(bundleId) + "_structure.sqlite", true);
        // The title text is only set when checkDataBase succeeds; otherwise the layout's own title
        // text stays.
        if (myDBHelper.checkDataBase()) {
            myDBHelper.getReadableDatabase();
            ((TextView) rootView.findViewById(R.id.text_view_title_tag)).setText(ApplicationInstance.getStructureRequest().getTagFromId(tagId).getName());
            myDBHelper.close();
        }


        final LinearLayout first_linear_layout = (LinearLayout) rootView.findViewById(R.id.linear_child_tag_row_first);
        final LinearLayout second_linear_layout = (LinearLayout) rootView.findViewById(R.id.linear_child_tag_row_second);
        final ArrayList<Tag> tagList = ApplicationInstance.getStructureRequest().getChildListTagsFromTagId(tagId);
        int i = 0;
        for (final Tag tag : tagList) {

            SwitchCompat switchCompat;

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Two columns need both screen sides to be at least the screentablet dimension and
            // more than ten children; with exactly ten, or a single short side, everything goes in
            // the first column.
            if (!(displayMetrics.widthPixels < getResources().getDimension(R.dimen.screentablet) || displayMetrics.heightPixels < getResources().getDimension(R.dimen.screentablet)) && tagList.size() > 10) {
                second_linear_layout.setVisibility(LinearLayout.VISIBLE);
                // Even indices go to the first column and odd ones to the second, so 12 tags give
                // six per column in the order 0,2,…,10 and 1,3,…,11.
                if (i % 2 == 0) {
                    switchCompat = (SwitchCompat) getLayoutInflater().inflate(R.layout.switch_row, first_linear_layout, false);
                    switchCompat.setText(tag.getName());
                    first_linear_layout.addView(switchCompat);

                } else {
                    switchCompat = (SwitchCompat) getLayoutInflater().inflate(R.layout.switch_row, second_linear_layout, false);
                    switchCompat.setText(tag.getName());
                    second_linear_layout.addView(switchCompat);
                }
                if(!((CreateSessionActivity)getActivity()).getTags().contains(tag)){
                    switchCompat.setChecked(false);
                }
            } else {
                switchCompat = (SwitchCompat) getLayoutInflater().inflate(R.layout.switch_row, first_linear_layout, false);
                switchCompat.setText(tag.getName());
                first_linear_layout.addView(switchCompat);
                // Both layouts uncheck tags missing from the activity's
                // selection. The cast requires the host to be CreateSessionActivity.
                if(!((CreateSessionActivity)getActivity()).getTags().contains(tag)){
                    switchCompat.setChecked(false);
                }

            }

            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The isPressed check limits reports to user touches; a checked state changed
                    // from code while the switch is not pressed fires this listener but sends
                    // nothing.
                    if (buttonView.isPressed()) {
                        tagCheckedChanged.checkedChanged(tag.getId());
                    }

                }
            });
            i++;
        }


        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement TagCheckedChanged.
        tagCheckedChanged = (TagCheckedChanged) context;
    }
}
