/*
 * Stroke widths in dp, each 1.5 times the previous one, from 2 for T1 up to 10.125 for T5, with
 * ids 1 to 5 for lookup.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

public enum ThicknessPaintTool {
    T1(1, 2.0d),
    T2(2, 3.0d),
    T3(3, 4.5d),
    T4(4, 6.75d),
    T5(5, 10.125d);

    /**
     * Returns null for ids outside 1 to 5, including 0.
     */
    public static ThicknessPaintTool getById(int id){
        for(ThicknessPaintTool tpt : values()){
            if(tpt.id == id) return tpt;
        }
        return null;
    }

    private int id;
    private double thickness;

    ThicknessPaintTool(int id, double thickness) {
        this.id = id;
        this.thickness = thickness;
    }

    public int getId() {
        return id;
    }

    public double getThickness() {
        return thickness;
    }
}
