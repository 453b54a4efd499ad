/*
 * Builds the pages of a tag session pager from the top-level tags, those with parent id 0. With at
 * least one such tag, page 0 is the question filter page, pages 1 to n show one tag each, and the
 * last page holds the presettings. With none, the pager has a single presettings page.
 */
package com.ixrivan.qevlar.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixrivan.qevlar.Activity.TagSessionFragment;
import com.ixrivan.qevlar.Model.Structure.Tag;

import java.util.ArrayList;

public class ViewPagerTagAdapter extends FragmentPagerAdapter {

    protected static final String TAG = ViewPagerTagAdapter.class.getSimpleName();

    private final ArrayList<Tag> parentTags;
    private final int bundleId;

    public ViewPagerTagAdapter(FragmentManager fm, ArrayList<Tag> tags, int bundleId) {
        super(fm);
        this.bundleId = bundleId;

        parentTags = new ArrayList<>();

        if(tags != null && tags.size() != 0){
            //Keep only tags with parent_id == 0, each gets its own page
            for(Tag tag : tags){
                if(tag.getParentId() == 0){
                    parentTags.add(tag);
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // With 3 parent tags, getCount returns 5: position 0 gives the filter page, position 4 the
        // presettings page, and positions 1 to 3 use parentTags.get(position - 1).
        if(position == 0 && parentTags != null && parentTags.size() != 0){
            return new TagSessionQuestionsFragment();
        }else if(position == parentTags.size() + 1 || (parentTags == null || parentTags.size() == 0)){
            return new TagSessionPresettings();
        }
        if (parentTags != null && parentTags.size() != 0) {
            return TagSessionFragment.newInstance(bundleId, parentTags.get(position - 1).getId());
        }

        return new TagSessionPresettings();
    }

    @Override
    public int getCount() {
        if(parentTags != null && parentTags.size() != 0){
            return parentTags.size() + 2;
        }
        return 1;
    }
}
