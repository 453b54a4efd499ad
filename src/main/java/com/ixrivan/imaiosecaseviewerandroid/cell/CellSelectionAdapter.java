package com.ixrivan.imaiosecaseviewerandroid.cell;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMPreview;
import com.ixrivan.imaiosecaseviewerandroid.utils.DragShadowBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds series previews to the cell list. An active preview gets a colored circle whose corner
 * reflects its index in the activated list, and touching a cell can start a drag.
 */
public class CellSelectionAdapter extends RecyclerView.Adapter<CellSelectionAdapter.CellSelectionViewHolder> {

    /**
     * The data set to use
     */
    private List<DICOMPreview> dataSet;

    /**
     * The id of the layout
     */
    private int idLayout;

    /**
     * The current activity
     */
    private Activity activity;

    /**
     * The cell position activated corresponding to the selected series
     */
    private List<Integer> cellPositionActivated = new ArrayList<>();

    /**
     * The position of the item drag dropped
     */
    private int positionItemDropped;

    /**
     * Constructor
     *
     * @param dataSet the data set
     * @param idLayout the id of the layout
     * @param activity the activity
     */
    public CellSelectionAdapter(List<DICOMPreview> dataSet, int idLayout, Activity activity) {
        this.dataSet = dataSet;
        this.idLayout = idLayout;
        this.activity = activity;
    }


    /**
     * Update the idLayout
     *
     * @param idLayout the new layout id
     */
    public void setIdLayout(int idLayout) {
        this.idLayout = idLayout;
    }

    @Override
    public CellSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_element, parent, false);


        return new CellSelectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CellSelectionViewHolder holder, final int position) {
        // A new detector is built on every bind and captured by that bind's touch listener, so it
        // always belongs to the current position.
        GestureDetectorCompat moveDetector = new GestureDetectorCompat(activity, new CellSelectionMoveGestureListener());
        ColorBorderCell colorBorderCell = dataSet.get(position).colorBorderCell;
        // The circle is hidden first because holders are recycled. Without this, a row could keep
        // the circle of the item it showed before.
        holder.colorCircle.setVisibility(View.GONE);
        // NONE carries -1 as its circle drawable, so no background is set for it.
        if (colorBorderCell != ColorBorderCell.NONE) {
            holder.colorCircle.setBackgroundResource(colorBorderCell.getCircleDrawableId());
        }

        colorBorderCell.getPosition();

        // Only active previews whose serieId is in cellPositionActivated get a circle. That list's
        // order decides the corner, and the layout id decides which corners exist.
        if (dataSet.get(position).active) {
            if (idLayout == LayoutSelection.LAYOUT_ONE.getLayoutId()) {
                if (cellPositionActivated.contains(dataSet.get(position).serieId)) {
                    setCircleTopLeft(holder);
                }
            } else if (idLayout == LayoutSelection.LAYOUT_TWO_H.getLayoutId()) {
                if (cellPositionActivated.contains(dataSet.get(position).serieId)) {
                    holder.colorCircle.setVisibility(View.VISIBLE);
                    // The index in the activated list picks the corner. For example, in this
                    // two-cell layout the second selected series (index 1) goes bottom left.
                    int posPreview = getPositionActivatedPreview(dataSet.get(position).serieId);

                    if (posPreview == 0) {
                        setCircleTopLeft(holder);
                    }

                    if (posPreview == 1) {
                        setCircleBottomLeft(holder);
                    }
                }
            } else if (idLayout == LayoutSelection.LAYOUT_TWO_V.getLayoutId()) {
                if (cellPositionActivated.contains(dataSet.get(position).serieId)) {
                    holder.colorCircle.setVisibility(View.VISIBLE);
                    int posPreview = getPositionActivatedPreview(dataSet.get(position).serieId);

                    if (posPreview == 0) {
                        setCircleTopLeft(holder);
                    }

                    if (posPreview == 1) {
                        setCircleRightTop(holder);
                    }
                }
            } else if (idLayout == LayoutSelection.LAYOUT_THREE_H.getLayoutId()) {
                // Three stacked positions: index 0 top left, 1 middle left, 2 bottom left. Any
                // other index leaves the circle centred by nothing but visible.
                if (cellPositionActivated.contains(dataSet.get(position).serieId)) {
                    holder.colorCircle.setVisibility(View.VISIBLE);
                    int posPreview = getPositionActivatedPreview(dataSet.get(position).serieId);

                    if (posPreview == 0) {
                        setCircleTopLeft(holder);
                    }

                    if (posPreview == 1) {
                        setCircleMiddleLeft(holder);
                    }

                    if (posPreview == 2) {
                        setCircleBottomLeft(holder);
                    }
                }
            } else if (idLayout == LayoutSelection.LAYOUT_THREE_V.getLayoutId()) {
                if (cellPositionActivated.contains(dataSet.get(position).serieId)) {
                    holder.colorCircle.setVisibility(View.VISIBLE);
                    int posPreview = getPositionActivatedPreview(dataSet.get(position).serieId);

                    if (posPreview == 0) {
                        setCircleTopLeft(holder);
                    }

                    if (posPreview == 1) {
                        setCircleMiddleTop(holder);
                    }

                    if (posPreview == 2) {
                        setCircleRightTop(holder);
                    }
                }
            } else if (idLayout == LayoutSelection.LAYOUT_FOUR.getLayoutId()) {
                // Four cells in reading order: 0 top left, 1 top right, 2 bottom left, 3 bottom
                // right.
                if (cellPositionActivated.contains(dataSet.get(position).serieId)) {
                    holder.colorCircle.setVisibility(View.VISIBLE);
                    int posPreview = getPositionActivatedPreview(dataSet.get(position).serieId);

                    if (posPreview == 0) {
                        setCircleTopLeft(holder);
                    }

                    if (posPreview == 1) {
                        setCircleRightTop(holder);
                    }

                    if (posPreview == 2) {
                        setCircleBottomLeft(holder);
                    }

                    if (posPreview == 3) {
                        setCircleRightBottom(holder);
                    }
                }
            }
        }

        // The series icon only appears when the preview has more than one file.
        if (dataSet.get(position).fileCount > 1) {
            holder.iconSeriesView.setVisibility(View.VISIBLE);
        } else {
            holder.iconSeriesView.setVisibility(View.GONE);
        }

        Bitmap bitmap = dataSet.get(position).bitmap;

        holder.cellView.setImageBitmap(bitmap);

        holder.constraintLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // A drag starts only when the detector reports a scroll it accepts. Otherwise
                // false is returned and the touch is not consumed.
                if (moveDetector.onTouchEvent(motionEvent)) {
                    // Kept so a drop target can read the dragged row through
                    // getPositionItemDragDropped. The same position also travels as the drag's
                    // local state.
                    positionItemDropped = position;
                    // The view's tag must be a CharSequence or null, else this cast throws
                    // ClassCastException.
                    ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData((CharSequence) v.getTag(), clipDescription, item);

                    // Instantiates the drag shadow builder.
                    DragShadowBuilder myShadow = new DragShadowBuilder(v, dataSet.get(position).bitmap);

                    // Starts the drag

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        v.startDragAndDrop(dragData,  // the data to be dragged
                                myShadow,  // the drag shadow builder
                                position,      // the dragged position as local state
                                View.DRAG_FLAG_GLOBAL        // flags
                        );
                    } else {
                        v.startDrag(dragData,  // the data to be dragged
                                myShadow,  // the drag shadow builder
                                position,      // the dragged position as local state
                                View.DRAG_FLAG_GLOBAL        // flags
                        );
                    }

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Get the position of the activated preview
     *
     * @param serieDisplayPosition the position to used as search key
     * @return the position of the activated preview
     */
    private int getPositionActivatedPreview(int serieDisplayPosition) {
        for (int i = 0; i < cellPositionActivated.size(); i++) {
            if (cellPositionActivated.get(i) == serieDisplayPosition) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Set the circle for the top left corner
     *
     * @param holder the view holder
     */
    private void setCircleTopLeft(CellSelectionViewHolder holder) {
        holder.colorCircle.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        // Each helper builds a fresh ConstraintSet, so only the anchors listed here apply and
        // those of a previous corner are dropped. dp2px rounds to nearest: at density 1.5, 8dp
        // gives 12.5 → 12px and 3dp gives 5px.
        constraintSet.constrainHeight(holder.colorCircle.getId(), dp2px(8));
        constraintSet.constrainWidth(holder.colorCircle.getId(), dp2px(8));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.LEFT, holder.constraintLayout.getId(), ConstraintSet.LEFT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.TOP, holder.constraintLayout.getId(), ConstraintSet.TOP, dp2px(3));
        constraintSet.applyTo(holder.constraintLayout);
    }

    /**
     * Set the circle for the bottom left corner
     *
     * @param holder the view holder
     */
    private void setCircleBottomLeft(CellSelectionViewHolder holder) {
        holder.colorCircle.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.constrainHeight(holder.colorCircle.getId(), dp2px(8));
        constraintSet.constrainWidth(holder.colorCircle.getId(), dp2px(8));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.LEFT, holder.constraintLayout.getId(), ConstraintSet.LEFT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.BOTTOM, holder.constraintLayout.getId(), ConstraintSet.BOTTOM, dp2px(3));
        constraintSet.applyTo(holder.constraintLayout);
    }

    /**
     * Set the circle for the middle left corner
     *
     * @param holder the view holder
     */
    private void setCircleMiddleLeft(CellSelectionViewHolder holder) {
        holder.colorCircle.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.constrainHeight(holder.colorCircle.getId(), dp2px(8));
        constraintSet.constrainWidth(holder.colorCircle.getId(), dp2px(8));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.LEFT, holder.constraintLayout.getId(), ConstraintSet.LEFT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.TOP, holder.constraintLayout.getId(), ConstraintSet.TOP, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.BOTTOM, holder.constraintLayout.getId(), ConstraintSet.BOTTOM, dp2px(3));
        constraintSet.applyTo(holder.constraintLayout);
    }

    /**
     * Set the circle for the bottom right corner
     *
     * @param holder the view holder
     */
    private void setCircleRightBottom(CellSelectionViewHolder holder) {
        holder.colorCircle.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.constrainHeight(holder.colorCircle.getId(), dp2px(8));
        constraintSet.constrainWidth(holder.colorCircle.getId(), dp2px(8));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.RIGHT, holder.constraintLayout.getId(), ConstraintSet.RIGHT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.BOTTOM, holder.constraintLayout.getId(), ConstraintSet.BOTTOM, dp2px(3));
        constraintSet.applyTo(holder.constraintLayout);
    }

    /**
     * Set the circle for the top right corner
     *
     * @param holder the view holder
     */
    private void setCircleRightTop(CellSelectionViewHolder holder) {
        holder.colorCircle.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.constrainHeight(holder.colorCircle.getId(), dp2px(8));
        constraintSet.constrainWidth(holder.colorCircle.getId(), dp2px(8));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.RIGHT, holder.constraintLayout.getId(), ConstraintSet.RIGHT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.TOP, holder.constraintLayout.getId(), ConstraintSet.TOP, dp2px(3));
        constraintSet.applyTo(holder.constraintLayout);
    }

    /**
     * Set the circle for the middle top corner
     *
     * @param holder the view holder
     */
    private void setCircleMiddleTop(CellSelectionViewHolder holder) {
        holder.colorCircle.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.constrainHeight(holder.colorCircle.getId(), dp2px(8));
        constraintSet.constrainWidth(holder.colorCircle.getId(), dp2px(8));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.LEFT, holder.constraintLayout.getId(), ConstraintSet.LEFT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.RIGHT, holder.constraintLayout.getId(), ConstraintSet.RIGHT, dp2px(3));
        constraintSet.connect(holder.colorCircle.getId(), ConstraintSet.TOP, holder.constraintLayout.getId(), ConstraintSet.TOP, dp2px(3));
        constraintSet.applyTo(holder.constraintLayout);
    }

    /**
     * Convert dp to px according to the current resource
     *
     * @param dp the value in dp
     * @return the value in px
     */
    private int dp2px(int dp) {
        // Get the screen's density scale
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Holds the position of the last drag started, or 0 before any drag.
     */
    public int getPositionItemDragDropped() {
        return positionItemDropped;
    }

    /**
     * set the cell position activated corresponding to the selected series
     *
     * @param positionActivated the position activated corresponding to the selected series
     */
    public void setCellPositionActivated(List<Integer> positionActivated) {
        // A null list becomes an empty one, so contains and size never see null. A non-null list
        // is kept by reference, so the caller's later changes show on the next bind.
        this.cellPositionActivated = positionActivated == null ? new ArrayList<Integer>() : positionActivated;
    }

    /**
     * set the data set
     *
     * @param dataSet the data set
     */
    public void setDataSet(List<DICOMPreview> dataSet) {
        // Only swaps the reference; the caller has to notify the adapter for rows to refresh.
        this.dataSet = dataSet;
    }

    /**
     * Child views are looked up once per holder and reused on every bind.
     */
    public static class CellSelectionViewHolder extends RecyclerView.ViewHolder {

        public ImageView cellView;
        public View colorCircle;
        public ImageView iconSeriesView;
        public ConstraintLayout constraintLayout;


        public CellSelectionViewHolder(View itemView) {
            super(itemView);

            cellView = itemView.findViewById(R.id.imageViewIconCell);
            colorCircle = itemView.findViewById(R.id.viewCircle);
            iconSeriesView = itemView.findViewById(R.id.imageViewIconSerie);
            constraintLayout = itemView.findViewById(R.id.constraintLayoutCellElement);
        }


    }

    public class CellSelectionMoveGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * distanceX/Y are the previous minus the current position. Only a move more upward than
         * sideways starts a drag, as the cells lie above the strip: up 10px and right 2px gives
         * 10 > 2, so true. Moving down 10px gives -10 > 0 and a horizontal swipe 0 > |dx|, so false.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (distanceY > Math.abs(distanceX)) {
                return true;
            }

            return false;
        }

    }


}
