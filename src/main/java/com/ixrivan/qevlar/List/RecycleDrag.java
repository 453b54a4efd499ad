/*
 * Lists propositions in a RecyclerView, each row showing a proposition's text beside the fill-in
 * value assigned to it. Tapping a row opens a shared popup listing available and already chosen
 * fill-ins. Tapping an entry rewrites the row's entry in orderProp, moves fill-ins between the two
 * lists, dismisses the popup, rebinds every row and sends the new assignment string to the
 * activity's callback. The lists and the map are the constructor's arguments, changed in place, so
 * the caller sees each change. The popup is fitted inside the recycler_view_questions view: below
 * the tapped row when that row sits near the top, above it otherwise.
 */
package com.ixrivan.qevlar.List;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.Structure.PropositionFillIn;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.LabelTooltipLinearLayout;
import com.ixrivan.qevlar.Utilities.TooltipBackgroundDrawable;

import java.util.ArrayList;
import java.util.HashMap;

public class RecycleDrag extends RecyclerView.Adapter {
    private static final String TAG = "RecycleDrag";
    private final LayoutInflater mInflater;
    private final ArrayList<PropositionFillIn> propositionsFillIn;
    private final ArrayList<Proposition> propositions;
    private final Activity activity;
    private final Question question;
    private final Answer answer;
    /**
     * One popup is reused for every row; each row tap replaces its content view and size before
     * showing it.
     */
    final PopupWindow popupWindow;
    private final ArrayList<PropositionFillIn> propositionsFillInChoosen;
    /**
     * Maps a proposition's getOrder() to the getPropositionOrder() of the fill-in assigned to it.
     * A row with no key shows an empty fill-in, and several keys may hold the same value.
     */
    private final HashMap<Integer, Integer> orderProp;
    /**
     * Receives every assignment change; it is set from the activity in the constructor and can be
     * replaced through setOnItemSelectedListerner.
     */
    OnItemSelectedListerner callback;


    /**
     * The activity must implement OnItemSelectedListerner, or the cast throws ClassCastException.
     */
    public void setOnItemSelectedListerner(Activity activity) {
        callback = (OnItemSelectedListerner) activity;
    }


    /**
     * Implemented by the hosting activity; the adapter calls it once per pick, after the rows are
     * rebound, with the question id and the full assignment string rather than only the changed
     * row.
     */
    public interface OnItemSelectedListerner {
        void questionFillInAsChanged(int questionId, String answer);

    }

    // data is passed into the constructor
    public RecycleDrag(
            Activity activity,
            ArrayList<Proposition> propositions,
            ArrayList<PropositionFillIn> propositionsFillIn,
            ArrayList<PropositionFillIn> propositionsFillInChoosen,
            HashMap orderProp,
            Answer answer,
            Question question
    ) {
        this.activity = activity;
        this.propositionsFillIn = propositionsFillIn;
        this.propositions = propositions;
        this.mInflater = LayoutInflater.from(activity);
        this.popupWindow = new PopupWindow(activity);
        this.propositionsFillInChoosen = propositionsFillInChoosen;
        this.orderProp = orderProp;
        this.question = question;
        this.answer = answer;
        // Same cast as in setOnItemSelectedListerner, so building the adapter already requires the
        // activity to implement the interface.
        callback = (OnItemSelectedListerner) activity;
    }


    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; the
        // parent is still passed so the row's layout params are resolved.
        View view = mInflater.inflate(R.layout.list_drag_row, parent, false);
        return new DragHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DragHolder dragHolder = (DragHolder) holder;
        dragHolder.textViewNumberPrpositionFillIn.setText(propositions.get(position).getProposition());
        // Cleared first because holders are recycled; without this, a row with no assignment would
        // keep the fill-in text of the row it last showed.
        dragHolder.textViewPropositionFillIn.setText("");
        // Looks up the fill-in order assigned to this row, then scans the chosen list for a
        // fill-in with that order; if several match, the last one's value is shown.
        if (orderProp.containsKey(propositions.get(position).getOrder())) {
            for (PropositionFillIn propositionFillInChoosen : propositionsFillInChoosen) {
                if (propositionFillInChoosen.getPropositionOrder() == orderProp.get(propositions.get(position).getOrder())) {
                    dragHolder.textViewPropositionFillIn.setText(propositionFillInChoosen.getValue());
                }
            }
        }
        // A new listener is set on every bind and captures this bind's position; NotifyView
        // rebinds all rows after each pick, so the captured position is refreshed.
        dragHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup content is inflated fresh on every tap, so both lists reflect the
                // state at the moment of the tap.
                final LabelTooltipLinearLayout content = (LabelTooltipLinearLayout) mInflater.inflate(R.layout.popover_drag_view, null);
                // list holds fill-ins still available and list2 the ones already chosen; entries
                // in both use the same row layout.
                LinearLayout linearLayout = (LinearLayout) content.findViewById(R.id.list);
                LinearLayout linearLayoutAlreadyChosen = (LinearLayout) content.findViewById(R.id.list2);
                for (final PropositionFillIn propositionFillIn : propositionsFillIn) {
                    View itemView = mInflater.inflate(R.layout.list_drag_spinner_row, linearLayout, false);
                    TextView textViewPropositionFillIn = (TextView) itemView.findViewById(R.id.text_view_proposition_fill_in_spinner);
                    textViewPropositionFillIn.setText(propositionFillIn.getValue());
                    textViewPropositionFillIn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Read before the map is overwritten, because it decides afterwards
                            // whether the old fill-in becomes free. Example: the row with order 2
                            // maps to fill-in 5 and the user picks 7. The map becomes 2 to 7, and
                            // 7 moves into the chosen list. No key still holds 5, so fill-in 5
                            // goes back to the available list. If row 3 also held 5, fill-in 5
                            // would stay chosen.
                            Integer previousOrder = orderProp.get(propositions.get(position).getOrder());
                            propositionsFillInChoosen.add(propositionFillIn);
                            propositionsFillIn.remove(propositionFillIn);
                            orderProp.remove(propositions.get(position).getOrder());
                            orderProp.put(propositions.get(position).getOrder(), propositionFillIn.getPropositionOrder());
                            if (previousOrder != null && !orderProp.containsValue(previousOrder)) {
                                PropositionFillIn previousPropositionFillIn = null;
                                // If several chosen fill-ins share previousOrder, the last one
                                // found is the one moved back.
                                for (PropositionFillIn choosen : propositionsFillInChoosen) {
                                    if (choosen.getPropositionOrder() == previousOrder.intValue()) {
                                        previousPropositionFillIn = choosen;
                                    }
                                }
                                propositionsFillInChoosen.remove(previousPropositionFillIn);
                                propositionsFillIn.add(previousPropositionFillIn);
                            }
                            // Dismissed before rebinding; NotifyView then redraws every row from
                            // the updated map, so the tapped row shows its new fill-in.
                            popupWindow.dismiss();
                            NotifyView();
                            StringBuilder stringBuilder = new StringBuilder();

                            // serialized as "order,fillInOrder;" for each assigned proposition
                            for (Integer key : orderProp.keySet()) {
                                // Each key is used as a 1-based index into propositions, so keys
                                // must lie between 1 and propositions.size(). The order at that
                                // index is written and is also used to read the map. When the
                                // proposition at index key - 1 has order key, orderProp {1=3, 2=1}
                                // gives "1,3;2,1;" in the map's iteration order.
                                stringBuilder.append(propositions.get(key - 1).getOrder());
                                stringBuilder.append(",");
                                stringBuilder.append(orderProp.get(propositions.get(key - 1).getOrder()));
                                stringBuilder.append(";");
                            }

                            // Sent after the rebind, so the activity receives the state of every
                            // row, not only the tapped one.
                            callback.questionFillInAsChanged(question.getId(), stringBuilder.toString());
                        }
                    });
                    linearLayout.addView(itemView);
                }

                // Picking from this list can give this row a fill-in that another row already
                // holds, which is why both paths check containsValue before freeing the previous
                // fill-in.
                for (final PropositionFillIn propositionFillInChoosen : propositionsFillInChoosen) {
                    View itemView = mInflater.inflate(R.layout.list_drag_spinner_row, linearLayoutAlreadyChosen, false);
                    TextView textViewPropositionFillIn = (TextView) itemView.findViewById(R.id.text_view_proposition_fill_in_spinner);
                    textViewPropositionFillIn.setText(propositionFillInChoosen.getValue());
                    textViewPropositionFillIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (orderProp.containsKey(propositions.get(position).getOrder())) {
                                // When the row held a different fill-in, its mapping is replaced
                                // first. The previous fill-in goes back to the available list only
                                // if no row still points to it.
                                if (orderProp.get(propositions.get(position).getOrder()) != propositionFillInChoosen.getPropositionOrder()) {
                                    // Example: row 4 holds 5 and the user picks chosen fill-in 7,
                                    // which row 1 holds. The map becomes 4 to 7, and 7 stays
                                    // chosen. If no other row holds 5, fill-in 5 returns to the
                                    // available list.
                                    int preiviousOrder = orderProp.get(propositions.get(position).getOrder());
                                    PropositionFillIn previousPropositionFillIn = null;
                                    for (PropositionFillIn propositionFillInChoosen : propositionsFillInChoosen) {
                                        if (propositionFillInChoosen.getPropositionOrder() == preiviousOrder) {
                                            previousPropositionFillIn = propositionFillInChoosen;
                                        }
                                    }
                                    orderProp.put(propositions.get(position).getOrder(), propositionFillInChoosen.getPropositionOrder());
                                    if (!orderProp.containsValue(preiviousOrder)) {
                                        propositionsFillInChoosen.remove(previousPropositionFillIn);
                                        propositionsFillIn.add(previousPropositionFillIn);
                                    }

                                }
                            }
                            // Also reached when the row had no mapping or already held this
                            // fill-in.
                            // The row now maps to the clicked fill-in, so it stays in the chosen
                            // list.
                            orderProp.put(propositions.get(position).getOrder(), propositionFillInChoosen.getPropositionOrder());
                            // Same closing order as the other path: dismiss, rebind all rows, then
                            // report.
                            popupWindow.dismiss();
                            NotifyView();
                            // Reported as "order,fillInOrder;" like the available-list path.
                            StringBuilder stringBuilder = new StringBuilder();
                            // Unlike the available-list path, keys are written as stored with no
                            // lookup into propositions, so no key range applies here; orderProp
                            // {1=3, 2=1} still gives "1,3;2,1;".
                            for (Integer key : orderProp.keySet()) {
                                stringBuilder.append(key).append(",").append(orderProp.get(key)).append(";");
                            }
                            callback.questionFillInAsChanged(question.getId(), stringBuilder.toString());
                        }
                    });
                    linearLayoutAlreadyChosen.addView(itemView);
                }

                // The content is replaced on each tap, so the previous tap's views are dropped.
                popupWindow.setContentView(content);

                // Outside-touchable and focusable together let a tap outside the popup dismiss it
                // and give the popup key focus while shown.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),
                        ""
                ));

                // The anchor is the row's fill-in text, not the whole row. Its coordinates and
                // those of the recycler_view_questions view both come from getLocationInWindow, so
                // they share one origin.
                View input = dragHolder.textViewPropositionFillIn;
                int[] origChildDrawLocationInWindow = new int[2];

                // First, get the drawing location of the child view
                input.getLocationInWindow(origChildDrawLocationInWindow);

                int[] rootViewLocationInWindow = new int[2];
                // Next, get the position of the root container that we want to align with
                activity.getWindow().getDecorView().findViewById(R.id.recycler_view_questions).getLocationInWindow(rootViewLocationInWindow);

                // Determine the bounds of the root view inside the window. Windows can overlap parts of the screen (eg IME)
                // So the aligned layout has to handle both cases sensibly. By taking the bounds of the root view
                // ( versus the entire window )
                final int rootViewLeft = rootViewLocationInWindow[0];
                final int rootViewRight = rootViewLeft + activity.getWindow().getDecorView().findViewById(R.id.recycler_view_questions).getWidth();

                final int rootViewTop = rootViewLocationInWindow[1];
                final int rootViewBottom = rootViewTop + activity.getWindow().getDecorView().findViewById(R.id.recycler_view_questions).getHeight();

                // 400 dp converted to pixels for the current density, e.g. 800 px at density 2.0;
                // the popup starts at this size and can only shrink.
                int width = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        400,
                        activity.getResources().getDisplayMetrics()
                ));
                int height = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        400,
                        activity.getResources().getDisplayMetrics()
                ));

                // Half the popup height decides which side it opens on; half the width centers it
                // on the anchor.
                final int halfWidth = (int) Math.ceil(width * 0.5f);
                final int halfHeight = (int) Math.ceil(height * 0.5f);

                //now display it: we compute the position of the popup then.
                int finalX;
                int finalY;
                int finalWidth;
                int finalHeight;

                TooltipBackgroundDrawable.ArrowLocation arrowLocation;
                // Example with a height of 800 px: root top 100 and anchor top 300 give 200 < 400,
                // so the popup opens below; anchor top 600 gives 500, so it opens above.
                if (origChildDrawLocationInWindow[1] - rootViewTop < halfHeight) {
                    // we are too much to top -> open on bottom

                    arrowLocation = TooltipBackgroundDrawable.ArrowLocation.TOP;

                    // Centers the popup on the anchor, then clamps it inside the root; the left
                    // edge wins when the popup is wider than the root. Example: root 0 to 1080,
                    // width 800, anchor at x 600 and 200 wide gives 700 - 400 = 300, clamped to
                    // 1080 - 800 = 280.
                    finalX = Math.max(rootViewLeft, Math.min(rootViewRight - width, origChildDrawLocationInWindow[0] + Math.round(input.getWidth() * 0.5f) - halfWidth));
                    // The top normally sits just under the anchor. It is capped by the larger of
                    // rootBottom - height and rootBottom - anchorTop + half the anchor height, and
                    // never goes above the root top. Example: root 100 to 2000, anchor top 300 and
                    // 100 high, height 800 gives min(max(1200, 1750), 400) = 400.
                    finalY = Math.max(rootViewTop, Math.min(Math.max(rootViewBottom - height, rootViewBottom - origChildDrawLocationInWindow[1] + Math.round(input.getHeight() * 0.5f)), origChildDrawLocationInWindow[1] + input.getHeight()));
                    finalWidth = Math.min(width, rootViewRight - finalX);
                    // Width and height shrink so the popup ends at the root's right and bottom
                    // edges; in the example above the height stays 800, since 2000 - 400 = 1600.
                    finalHeight = Math.min(height, rootViewBottom - finalY);
                } else {
                    // open on top

                    arrowLocation = TooltipBackgroundDrawable.ArrowLocation.BOTTOM;

                    finalX = Math.max(rootViewLeft, Math.min(rootViewRight - width, origChildDrawLocationInWindow[0] + Math.round(input.getWidth() * 0.5f) - halfWidth));
                    // The popup's bottom lines up with the anchor's top, clamped inside the root,
                    // with the root top winning.
                    finalY = Math.max(rootViewTop, Math.min(rootViewBottom - height, origChildDrawLocationInWindow[1] - height));

                    finalWidth = Math.min(width, rootViewRight - finalX);
                    // The height is also capped at the distance from the root top to the anchor's
                    // middle. Example: root 100 to 2000, anchor top 600 and 100 high, height 800
                    // gives finalY = max(100, 600 - 800) = 100 and height = min(800, 1900, 650 -
                    // 100) = 550.
                    finalHeight = Math.min(height, Math.min(rootViewBottom - finalY, origChildDrawLocationInWindow[1] + Math.round(input.getHeight() * 0.5f) - rootViewTop));

                }

                // The arrow side is opposite to where the popup opens: TOP when it sits below the
                // anchor, BOTTOM when above.
                content.setTarget(input, arrowLocation);

                popupWindow.setWidth(finalWidth);
                popupWindow.setHeight(finalHeight);
                // Size is set before showing. TOP | LEFT gravity makes finalX and finalY offsets
                // from the window's top-left, which matches the getLocationInWindow coordinates
                // used above.
                popupWindow.showAtLocation(input, Gravity.TOP | Gravity.LEFT, finalX, finalY);


            }

        });
    }

    @Override
    public int getItemCount() {
        // One row per proposition; the number of fill-ins never changes the row count.
        return propositions.size();
    }

    /**
     * Rebinds every row, which also reinstalls each row's click listener with its current
     * position.
     */
    public void NotifyView() {
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public static class DragHolder extends RecyclerView.ViewHolder {
        public final View view;
        public Spinner spinner;
        public final TextView textViewNumberPrpositionFillIn;
        public final TextView textViewPropositionFillIn;

        public DragHolder(View view) {
            super(view);
            this.view = view;
            // textViewNumberPrpositionFillIn shows the proposition text, and
            // textViewPropositionFillIn shows the assigned fill-in and also anchors the popup.
            this.textViewNumberPrpositionFillIn = view.findViewById(R.id.tv_number_proposition_fill_in);
            this.textViewPropositionFillIn = view.findViewById(R.id.text_view_drag_proposition_fill_in);
        }
    }
}
