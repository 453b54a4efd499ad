/*
 * Drawing tools, each with an id and two flags telling whether a color choice and a thickness
 * choice apply. TARGET uses color only, PENCIL uses both, and ERASER uses neither.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

public enum PaintTool {

    TARGET(1, true, false),
    PENCIL(2, true, true),
    ERASER(3, false, false);

    private int id;
    private boolean isColorSelect;
    private boolean isThicknessSelect;

    PaintTool(int id, boolean isColorSelect, boolean isThicknessSelect) {
        this.id = id;
        this.isColorSelect = isColorSelect;
        this.isThicknessSelect = isThicknessSelect;
    }

    /**
     * Returns null when no tool has the given id.
     */
    public static PaintTool getById(int id){
        for (PaintTool pt : values()){
            if(pt.id == id) return pt;
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public boolean isColorSelect() {
        return isColorSelect;
    }

    public boolean isThicknessSelect() {
        return isThicknessSelect;
    }
}
