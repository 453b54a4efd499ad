/*
 * Lists the four displayable planes, each with an id, label, color resource and default
 * orientation given as row and column direction vectors. Series store these ids as ints and
 * convert them back with getById.
 */
package com.ixrivan.imaiosecaseviewerandroid.mpr;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.ImageOrientationPatient;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector3;

public enum MPRIndex {
    AXIAL(
            0,
            "Axial",
            R.color.colorAxial,
            new ImageOrientationPatient(
                    new Vector3(1f, 0, 0),
                    new Vector3(0, 1f, 0)
            )
    ),
    SAGITTAL(
            1,
            "Sagittal",
            R.color.colorSagittal,
            new ImageOrientationPatient(
                    new Vector3(0, 1f, 0),
                    new Vector3(0, 0, -1f)
            )
    ),
    CORONAL(
            2,
            "Coronal",
            R.color.colorCoronal,
            new ImageOrientationPatient(
                    new Vector3(1f, 0, 0),
                    new Vector3(0, 0, -1f)
            )
    ),
    /**
     * Same row direction and color as AXIAL but with the column direction reversed;
     * AxisOrientation.getAxis treats it like AXIAL.
     */
    PRONE(
            3,
            "Prone",
            R.color.colorAxial,
            new ImageOrientationPatient(
                    new Vector3(1f, 0, 0),
                    new Vector3(0, -1f, 0)
            )
    );

    /**
     * The ids match declaration order, 0 to 3.
     */
    private int id;
    private String label;
    private ImageOrientationPatient iop;
    private int colorId;

    MPRIndex(int id, String label, int colorId, ImageOrientationPatient iop) {
        this.id = id;
        this.label = label;
        this.iop = iop;
        this.colorId = colorId;
    }

    /**
     * Linear search over all constants; an id outside 0 to 3 returns null, which callers such as
     * getMprCrossRefData check.
     */
    public static MPRIndex getById(int id){
        for(MPRIndex idx : MPRIndex.values()){
            if(id == idx.id) return idx;
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public ImageOrientationPatient getIop() {
        return iop;
    }

    public String getLabel() {
        return label;
    }

    public int getColorId() {
        return colorId;
    }
}
