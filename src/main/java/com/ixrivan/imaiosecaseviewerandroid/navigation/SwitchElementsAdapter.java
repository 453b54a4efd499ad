/*
 * Shows a row of icon switches, one per SwitchElements entry, and tracks which one is selected by
 * its id. Binding draws the selected entry with its normal drawable on a blue shape. Every other
 * entry gets a white shape and a tint that depends on whether it is active. Tapping an active
 * entry stores its id, redraws all rows and reports the id, together with the adapter's
 * identifier, to the owning ViewerNavigationFragment. Rounded end shapes are picked by comparing
 * ids with 1 and with the array length, so ids are expected to run 1..n in array order.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

public class SwitchElementsAdapter extends RecyclerView.Adapter<SwitchElementsAdapter.SwitchViewHolder> {

    private SwitchElements[] dataSet;
    private int selectedId;
    /**
     * Holds the selection given at construction; modifyElementState falls back to it when the
     * selected element is disabled.
     */
    private int defaultId;
    private ViewerNavigationFragment fragment;
    /**
     * Handed unchanged to setSelectedUtil so the fragment can tell which switch bar reported a
     * choice.
     */
    private String identifier;

    public SwitchElementsAdapter(SwitchElements[] dataSet, int selectedId, ViewerNavigationFragment fragment, String identifier) {
        this.dataSet = dataSet;
        this.selectedId = selectedId;
        this.defaultId = selectedId;
        this.fragment = fragment;
        this.identifier = identifier;
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passes attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.switch_element, parent, false);

        SwitchViewHolder vh = new SwitchViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchViewHolder holder, int position) {

        Utils.dp2px(3, fragment.getResources());

        boolean active = dataSet[position].isActive();
        int drawableID = dataSet[position].getDrawableID();

        // Selection is matched by element id, not by position, so it stays valid after setDataSet
        // as long as the ids match.
        if (dataSet[position].getId() == selectedId) {
            // On Lollipop and later the drawable resource is used directly; older versions decode
            // it into a bitmap.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.imageView.setImageDrawable(fragment.getActivity().getResources().getDrawable(drawableID));
            }
            else{
                Bitmap icon = BitmapFactory.decodeResource(fragment.getActivity().getResources(),
                        drawableID);
                holder.imageView.setImageBitmap(icon);
            }
            // For example, with three entries and ids 1, 2 and 3, id 1 gets the left-rounded
            // shape, id 3 equals the length and gets the right-rounded shape, and id 2 gets the
            // plain shape.
            if(selectedId == 1){
                holder.rootView.setBackground(fragment.getResources().getDrawable(R.drawable.left_rounded_blue_shape));
            }
            else if(selectedId == dataSet.length){
                holder.rootView.setBackground(fragment.getResources().getDrawable(R.drawable.right_rounded_blue_shape));
            }
            else{
                holder.rootView.setBackground(fragment.getResources().getDrawable(R.drawable.blue_shape));
            }

            // Every row has a fixed height of 37dp, converted to pixels for the current screen
            // density.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(37, fragment.getResources()));
            layoutParams.setMargins(0,0,0,0);
            holder.rootView.setLayoutParams(layoutParams);
            // Clears any tint left from an earlier unselected bind of this recycled holder, so the
            // selected icon shows its own colors.
            ImageViewCompat.setImageTintList(holder.imageView, null);
        }
        else {
            // Inactive entries swap in their inactive drawable and get a light gray tint; active
            // ones keep the normal drawable and use the primary color.
            if(!active){
                drawableID = dataSet[position].getDrawableInactiveID();
            }
            holder.imageView.setImageDrawable(fragment.getActivity().getResources().getDrawable(drawableID));
            if(active){
                ImageViewCompat.setImageTintList(holder.imageView, ColorStateList.valueOf(fragment.getResources().getColor(R.color.colorPrimary)));
            }
            else{
                ImageViewCompat.setImageTintList(holder.imageView, ColorStateList.valueOf(fragment.getResources().getColor(R.color.colorLightGray)));
            }

            holder.rootView.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(37, fragment.getResources()));

            // Uses the same rule as the selected branch, but tests this element's id instead of
            // selectedId.
            if(dataSet[position].getId() == 1){
                holder.rootView.setBackground(fragment.getResources().getDrawable(R.drawable.left_rounded_white_shape));
            }
            else if(dataSet[position].getId() == dataSet.length) {
                holder.rootView.setBackground(fragment.getResources().getDrawable(R.drawable.right_rounded_white_shape));
            }
            else{
                holder.rootView.setBackground(fragment.getResources().getDrawable(R.drawable.white_shape));
            }

            holder.rootView.setLayoutParams(layoutParams);
        }
        // Only active entries respond to taps; inactive rows are made unclickable.
        if (dataSet[position].isActive()) {
            holder.rootView.setClickable(true);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyDataSetChanged();
                    // The listener keeps the position from this bind and reads that entry's id,
                    // then passes it to the fragment with true as the last argument.
                    selectedId = dataSet[position].getId();
                    fragment.setSelectedUtil(selectedId, identifier, true);
                }
            });
        }
        else {
            holder.rootView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.length;
    }

    /**
     * Redraws every row without telling the fragment, unlike a tap or modifyElementState.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public void setDataSet(SwitchElements[] dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    /**
     * The position must be a valid index into dataSet. If the selected entry is disabled,
     * selection returns to defaultId and the fragment is told, passing its userChangeLayout. For
     * example, disabling the entry with id 3 while id 3 is selected and defaultId is 1 selects id
     * 1.
     */
    public void modifyElementState(int position, boolean active) {
        SwitchElements element = dataSet[position];
        element.setActive(active);
        if (!active && selectedId == element.getId()) {
            setSelectedId(defaultId);
            fragment.setSelectedUtil(selectedId, identifier, fragment.userChangeLayout);
        }
        else {
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the icon view and the root view of one row, so binding does not look them up again.
     */
    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View rootView;

        public SwitchViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.imageViewSwitchIcon);
            rootView = v.findViewById(R.id.relativeView);
        }
    }
}
