package com.ixrivan.imaiosecaseviewerandroid.cell;

/**
 * layoutId (1 to 6) is an identifier, not a cell count. Both two-cell layouts have cellCount 2,
 * and both three-cell layouts have 3.
 */
public enum LayoutSelection {

    /**
     * Layout with 1 cell
     */
    LAYOUT_ONE(1, 1),
    /**
     * Layout with 2 horizontal cells
     */
    LAYOUT_TWO_H(2, 2),
    /**
     * Layout with 2 vertical cells
     */
    LAYOUT_TWO_V(3, 2),

    /**
     * Layout with 3 horizontal cells
     */
    LAYOUT_THREE_H(4, 3),

    /**
     * Layout with 3 vertical cells
     */
    LAYOUT_THREE_V(5, 3),

    /**
     * Layout with 4 cells
     */
    LAYOUT_FOUR(6, 4);

    /**
     * The id of the layout
     */
    private int layoutId;

    /**
     * The number of cells to display
     */
    private int cellCount;

    /**
     * Constructor
     *
     * @param layoutId the id of the layout
     * @param cellCount the number of cells to display
     */
    LayoutSelection(int layoutId, int cellCount) {
        this.layoutId = layoutId;
        this.cellCount = cellCount;
    }

    /**
     * Return the id of the layout
     */
    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Return the number of cells to display
     */
    public int getCellCount() {
        return cellCount;
    }

    /**
     * Return the layout according to the layoutId parameter
     *
     * @param layoutId the id of the layout
     * @return LayoutSelection
     */
    public static LayoutSelection getLayoutFromId(int layoutId) {
        // Returns null for an id no layout uses, so callers must check the result.
        for (LayoutSelection layout : LayoutSelection.values()) {
            if (layout.layoutId == layoutId) {
                return layout;
            }
        }

        return null;
    }

    /**
     * Return the corresponding layout from the number of series selected
     *
     * @param seriesSelectedCount the serie count selected
     * @param orientation selects the horizontal (1) or vertical (2) layout
     * @return corresponding layout
     */
    public static LayoutSelection getLayoutFromSeriesCount(int seriesSelectedCount, int orientation) {
        // Any count not handled below ends in LAYOUT_FOUR. For example, (2, 0), (3, 5), (0, 1) and
        // (7, 1) all give the four-cell layout.
        if (seriesSelectedCount == 1) {
            return LAYOUT_ONE;
        }

        if (seriesSelectedCount == 2) {
            if (orientation == 1) {
                return LAYOUT_TWO_H;
            } else if (orientation == 2) {
                return LAYOUT_TWO_V;
            }
        }

        if (seriesSelectedCount == 3) {
            if (orientation == 1) {
                return LAYOUT_THREE_H;
            } else if (orientation == 2) {
                return LAYOUT_THREE_V;
            }
        }

        return LAYOUT_FOUR;
    }
}
