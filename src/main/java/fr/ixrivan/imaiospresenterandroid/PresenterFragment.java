/*
 * Hosts a drawing toolbar (pencil, eraser, target, color wheel, thickness icon) above a PaintView,
 * with pop-up card lists for picking a color and a thickness. The current tool, color and
 * thickness live in three fields. manageButtons pushes all three into the PaintView and retints
 * the buttons to match, and the button handlers and public setters update these fields before
 * reporting each change to the host. The host context must implement PresenterListener, which
 * onAttach enforces. Values come from saved state first, then fragment arguments, then built-in
 * defaults.
 */
package fr.ixrivan.imaiospresenterandroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.ixrivan.imaiospresenterandroid.paint.ColorPaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.ColorSelectionAdapter;
import fr.ixrivan.imaiospresenterandroid.paint.ColorWheelView;
import fr.ixrivan.imaiospresenterandroid.paint.PaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.PaintView;
import fr.ixrivan.imaiospresenterandroid.paint.ThicknessPaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.ThicknessSelectionAdapter;

public class PresenterFragment extends Fragment {

    private View view;

    /**
     * -1 means no height was given; onCreateView replaces it with 56dp, so a caller can also pass
     * -1 explicitly to get that default.
     */
    private int barHeight = -1;
    private int backgroundColor = Color.BLACK;
    /**
     * Screen point where the target marker is drawn whenever the TARGET tool is active.
     */
    private Float centerX = 0f;
    private Float centerY = 0f;

    // Presenter Listener for callback
    private PresenterListener callback;
    public interface PresenterListener {
        void onPaintToolSelected(PaintTool paintTool);
        void onPaintToolColorSelected(ColorPaintTool colorPaintTool);
        void onPaintToolThickness(ThicknessPaintTool thicknessPaintTool);
        void onExit();
    }

    // Views declaration
    private Button buttonClose;
    private ColorWheelView colorWheelView;
    private ImageView buttonTarget, buttonEraser, buttonPencil, imageViewThickness, imageViewThicknessBorder;
    private RecyclerView recyclerViewColor, recyclerViewThickness;
    private CardView cardViewThickness, cardViewColor;
    private PaintView paintView;
    private RelativeLayout relativeLayoutBar;

    // Toolbox settings
    private ColorPaintTool selectedColor = null;
    private ThicknessPaintTool selectedThickness = null;
    private PaintTool selectedPaintTool = null;

    // Adapter
    private ThicknessSelectionAdapter thicknessSelectionAdapter;

    /**
     * Without tool ids in the arguments, onCreateView falls back to PENCIL, RED and T2. The
     * backgroundColor string must be accepted by Color.parseColor, or view creation throws
     * IllegalArgumentException.
     */
    public static PresenterFragment newInstance(String backgroundColor, int barHeight, float centerX, float centerY) {
        PresenterFragment presenterFragment = new PresenterFragment();
        Bundle args = new Bundle();
        args.putString("backgroundColor", backgroundColor);
        args.putInt("barHeight", barHeight);
        args.putFloat("centerX", centerX);
        args.putFloat("centerY", centerY);
        presenterFragment.setArguments(args);
        return presenterFragment;
    }

    /**
     * Stores only the ids of the three selections, so none of them may be null here.
     */
    public static PresenterFragment newInstance(String backgroundColor, int barHeight, float centerX, float centerY, PaintTool paintTool, ColorPaintTool colorPaintTool, ThicknessPaintTool thicknessPaintTool) {
        PresenterFragment presenterFragment = new PresenterFragment();
        Bundle args = new Bundle();
        args.putString("backgroundColor", backgroundColor);
        args.putInt("barHeight", barHeight);
        args.putFloat("centerX", centerX);
        args.putFloat("centerY", centerY);
        args.putInt("paintTool", paintTool.getId());
        args.putInt("colorPaintTool", colorPaintTool.getId());
        args.putInt("thicknessPaintTool", thicknessPaintTool.getId());
        presenterFragment.setArguments(args);
        return presenterFragment;
    }

    // Add the callback interface
    @Override
    public void onAttach(Context context) {
        // Rethrows the cast failure with a message naming the offending context, so a host that
        // forgets the interface fails as soon as the fragment is attached.
        super.onAttach(context);
        try {
            callback = (PresenterListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PresenterFragment.PresenterListener");
        }
    }

    /**
     * Each selection is resolved in priority order: saved state, then arguments, then defaults. A
     * field already set by saved state skips the argument lookup. For example, if the user chose
     * ERASER before a rotation, the saved ERASER id wins over the paintTool argument. The fields
     * also survive a view rebuild on the same instance, since only null fields are refilled.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        if (savedInstance != null) {
            selectedPaintTool = PaintTool.getById(savedInstance.getInt("selectedPaintTool", PaintTool.PENCIL.getId()));
            selectedColor = ColorPaintTool.getById(savedInstance.getInt("selectedColor", ColorPaintTool.RED.getId()));
            selectedThickness = ThicknessPaintTool.getById(savedInstance.getInt("selectedThickness", ThicknessPaintTool.T2.getId()));
        }

        view = inflater.inflate(R.layout.presenter_fragment, null);

        // Read arguments
        Bundle args = getArguments();
        if (args != null) {
            centerX = args.getFloat("centerX");
            centerY = args.getFloat("centerY");
            barHeight = args.getInt("barHeight");
            // Throws IllegalArgumentException on a null or unrecognised color string.
            backgroundColor = Color.parseColor(args.getString("backgroundColor"));
        }

        // Default values or saved values
        if (selectedColor == null) {
            selectedColor = ColorPaintTool.RED;
            if (args != null) {
                selectedColor = ColorPaintTool.getById(args.getInt("colorPaintTool", ColorPaintTool.RED.getId()));
            }
        }

        if (selectedThickness == null) {
            selectedThickness = ThicknessPaintTool.T2;
            if (args != null) {
                selectedThickness = ThicknessPaintTool.getById(args.getInt("thicknessPaintTool", ThicknessPaintTool.T2.getId()));
            }
        }

        if (selectedPaintTool == null) {
            selectedPaintTool = PaintTool.PENCIL;
            if (args != null) {
                selectedPaintTool = PaintTool.getById(args.getInt("paintTool", PaintTool.PENCIL.getId()));
            }
        }

        buttonClose = (Button) view.findViewById(R.id.buttonClose);
        buttonTarget = (ImageView) view.findViewById(R.id.buttonTarget);
        buttonEraser = (ImageView) view.findViewById(R.id.buttonEraser);
        buttonPencil = (ImageView) view.findViewById(R.id.buttonPencil);
        imageViewThickness = (ImageView) view.findViewById(R.id.imageViewThickness);
        imageViewThicknessBorder = (ImageView) view.findViewById(R.id.imageViewThicknessBorder);
        recyclerViewColor = (RecyclerView) view.findViewById(R.id.recyclerViewColor);
        recyclerViewThickness = (RecyclerView) view.findViewById(R.id.recyclerViewThickness);
        colorWheelView = (ColorWheelView) view.findViewById(R.id.colorWheelView);
        cardViewColor = (CardView) view.findViewById(R.id.cardViewColor);
        cardViewThickness = (CardView) view.findViewById(R.id.cardViewThickness);
        paintView = (PaintView) view.findViewById(R.id.paintView);
        relativeLayoutBar = (RelativeLayout) view.findViewById(R.id.relativeLayoutBar);

        // Example: at density 2.0, 56dp gives 56 * 2.0 + 0.5 = 112.5, truncated to 112 px.
        if (barHeight == -1) {
            barHeight = Utils.dp2px(56, getResources());
        }
        // Must run after relativeLayoutBar is looked up, because it changes that view's layout
        // params.
        applyBarParams();

        LinearLayoutManager layoutManager;
        ColorSelectionAdapter colorSelectionAdapter;

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewColor.setLayoutManager(layoutManager);
        recyclerViewColor.setHasFixedSize(true);
        colorSelectionAdapter = new ColorSelectionAdapter(this);
        recyclerViewColor.setAdapter(colorSelectionAdapter);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewThickness.setLayoutManager(layoutManager);
        recyclerViewThickness.setHasFixedSize(true);
        // The thickness adapter is kept in a field because setSelectedThickness must later update
        // and refresh it; the color adapter needs no later access.
        thicknessSelectionAdapter = new ThicknessSelectionAdapter(this, selectedThickness);
        recyclerViewThickness.setAdapter(thicknessSelectionAdapter);

        // ColorWheelView
        colorWheelView.setColorPaintTool(selectedColor);
        colorWheelView.setOnClickListener(new ColorClickListener());

        // Thickness click listener
        imageViewThickness.setOnClickListener(new ThicknessClickListener());

        // Listener on Target button
        buttonTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // manageButtons also draws the target in its TARGET branch, so the selection must
                // be stored before it runs.
                selectedPaintTool = PaintTool.TARGET;
                cardViewThickness.setVisibility(View.GONE);
                cardViewColor.setVisibility(View.GONE);
                manageButtons();
                paintView.drawTarget(centerX, centerY);
                callback.onPaintToolSelected(PaintTool.TARGET);
            }
        });

        // Listener on Pencil button
        buttonPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPaintTool = PaintTool.PENCIL;
                cardViewThickness.setVisibility(View.GONE);
                cardViewColor.setVisibility(View.GONE);
                // Clears any target marker left by the TARGET tool before the new tool is applied.
                paintView.removeTarget();
                manageButtons();
                callback.onPaintToolSelected(PaintTool.PENCIL);
            }
        });

        // Listener on Eraser button
        buttonEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPaintTool = PaintTool.ERASER;
                cardViewThickness.setVisibility(View.GONE);
                cardViewColor.setVisibility(View.GONE);
                // Same order as the pencil handler: remove the target, then retint, then notify
                // the host.
                paintView.removeTarget();
                manageButtons();
                callback.onPaintToolSelected(PaintTool.ERASER);
            }
        });

        // Listener on Close,exit of Fragment
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment does not remove itself; closing is left entirely to the host.
                callback.onExit();
            }
        });

        // Listener on RelativeLayout , to block any touch except the color or thickness cardviews
        relativeLayoutBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cardViewThickness.setVisibility(View.GONE);
                cardViewColor.setVisibility(View.GONE);
                return true;
            }
        });

        //Listener on paintView for hidding cardviews
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cardViewThickness.setVisibility(View.GONE);
                cardViewColor.setVisibility(View.GONE);
                return false;
            }
        });
        // Runs last so the PaintView and button tints reflect the resolved selections, and only
        // after every view field above is assigned.
        manageButtons();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These ids are what onCreateView reads back; the three fields are non-null once the view
        // has been created.
        savedInstanceState.putInt("selectedPaintTool", selectedPaintTool.getId());
        savedInstanceState.putInt("selectedColor", selectedColor.getId());
        savedInstanceState.putInt("selectedThickness", selectedThickness.getId());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reapplies both height and background color; it is used both at creation and when
     * setParametersPaintView changes them later.
     */
    private void applyBarParams() {
        ViewGroup.LayoutParams rparams = relativeLayoutBar.getLayoutParams();
        rparams.height = barHeight;
        relativeLayoutBar.setLayoutParams(rparams);
        relativeLayoutBar.setBackgroundColor(backgroundColor);
    }

    /**
     * Brings the whole UI in line with the three selection fields. The thickness icon turns dark
     * grey when the tool has no thickness, and otherwise takes the selected color. The wheel shows
     * no color when the tool takes none. The PaintView gets all three values, and the active tool
     * button gets colorPrimary while the others turn dark grey.
     */
    private void manageButtons() {
        if (!selectedPaintTool.isThicknessSelect()) {
            imageViewThickness.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        } else {
            imageViewThickness.setColorFilter(getResources().getColor(selectedColor.getColorResourceId()), PorterDuff.Mode.SRC_IN);
            // A white fill would vanish against a light background, so its border is tinted dark
            // grey to keep the icon outline visible.
            if (getResources().getColor(selectedColor.getColorResourceId()) == Color.WHITE ) {
                imageViewThicknessBorder.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            }
        }

        if (!selectedPaintTool.isColorSelect()) {
            // Passing null to the wheel shows that the current tool ignores color, while
            // selectedColor itself keeps the last choice.
            colorWheelView.setColorPaintTool(null);
        } else {
            colorWheelView.setColorPaintTool(selectedColor);
        }

        paintView.setColorPaintTool(selectedColor);
        paintView.setPaintTool(selectedPaintTool);
        paintView.setThicknessPaintTool(selectedThickness);

        switch (selectedPaintTool) {
            case PENCIL:
                buttonPencil.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                buttonTarget.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                buttonEraser.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                break;

            case TARGET:
                buttonTarget.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                buttonPencil.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                buttonEraser.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                // Redraws the marker here too, so restored state and setParametersPaintView show
                // the target without a button click.
                paintView.drawTarget(centerX, centerY);
                break;

            case ERASER:
                buttonEraser.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                buttonTarget.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                buttonPencil.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                break;

            default:
                break;
        }
    }

    /**
     * Opens the color card only for tools that accept a color, and closes the thickness card so at
     * most one card is visible.
     */
    private class ColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!selectedPaintTool.isColorSelect()) {
                return;
            }
            cardViewThickness.setVisibility(View.GONE);
            cardViewColor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of ColorClickListener for the thickness card, with the same rule that only one card
     * is open at a time.
     */
    private class ThicknessClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!selectedPaintTool.isThicknessSelect()) {
                return;
            }
            cardViewThickness.setVisibility(View.VISIBLE);
            cardViewColor.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the view to exist, because it writes straight to view fields. The thickness icon is
     * retinted only when the current tool uses thickness, matching manageButtons. It always
     * reports the choice to the host.
     */
    public void setSelectedColor(ColorPaintTool colorPaintTool) {
        selectedColor = colorPaintTool;
        colorWheelView.setColorPaintTool(colorPaintTool);
        cardViewColor.setVisibility(View.GONE);
        if (selectedPaintTool.isThicknessSelect()) {
            imageViewThickness.setColorFilter(getResources().getColor(selectedColor.getColorResourceId()), PorterDuff.Mode.SRC_IN);
            if (getResources().getColor(selectedColor.getColorResourceId()) == Color.WHITE ) {
                imageViewThicknessBorder.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            }
        }
        paintView.setColorPaintTool(selectedColor);
        callback.onPaintToolColorSelected(colorPaintTool);
    }

    /**
     * Marks the new thickness in the adapter and refreshes the whole list so the previous
     * highlight is cleared, then informs the host.
     */
    public void setSelectedThickness(ThicknessPaintTool thicknessPaintTool) {
        selectedThickness = thicknessPaintTool;
        cardViewThickness.setVisibility(View.GONE);
        paintView.setThicknessPaintTool(selectedThickness);
        thicknessSelectionAdapter.setThicknessSelected(thicknessPaintTool);
        thicknessSelectionAdapter.notifyDataSetChanged();
        callback.onPaintToolThickness(thicknessPaintTool);
    }

    /**
     * Reconfigures a fragment whose view already exists. The tool must be set before
     * setSelectedColor, because that call checks the tool's thickness flag. Both setters also fire
     * the host's color and thickness callbacks, but onPaintToolSelected is not called. The final
     * manageButtons retints the tool buttons and draws the target if needed.
     */
    public void setParametersPaintView(String backgroundColor, float centerX, float centerY, int barHeight, PaintTool paintTool, ColorPaintTool colorPaintTool, ThicknessPaintTool thicknessPaintTool){
        this.centerX = centerX;
        this.centerY = centerY;
        this.barHeight = barHeight;
        this.backgroundColor = Color.parseColor(backgroundColor);
        applyBarParams();
        selectedPaintTool = paintTool;
        setSelectedColor(colorPaintTool);
        setSelectedThickness(thicknessPaintTool);
        manageButtons();
    }
}
