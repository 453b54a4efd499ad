/*
 * Axis constants whose id indexes per-axis arrays such as a series cube dimension, plus getAxis,
 * which tells which local axis one plane lies along relative to a reference plane.
 */
package com.ixrivan.imaiosecaseviewerandroid.mpr;

public enum AxisOrientation {
    X(0),
    Y(1),
    Z(2);

    public int id;

    AxisOrientation(int id) {
        this.id = id;
    }

    /**
     * With no reference, axial or prone gives Z, sagittal X and coronal Y. Otherwise a plane
     * matching the reference gives Z; e.g. reference SAGITTAL with CORONAL gives X and with AXIAL
     * gives Y.
     */
    public static AxisOrientation getAxis(MPRIndex orientation1, MPRIndex orientation2){
        if(orientation2 == null){
            switch (orientation1){
                case AXIAL:
                case PRONE:
                    return Z;
                case SAGITTAL:
                    return X;
                case CORONAL:
                    return Y;
            }
        }

        switch (orientation2){
            case AXIAL:
            case PRONE: {
                if (orientation1 == MPRIndex.AXIAL || orientation1 == MPRIndex.PRONE) {
                    return Z;
                } else if(orientation1 == MPRIndex.SAGITTAL){
                    return X;
                }else{
                    return Y;
                }
            }
            case SAGITTAL:{
                if(orientation1 == MPRIndex.SAGITTAL){
                    return Z;
                }else if(orientation1 == MPRIndex.CORONAL){
                    return X;
                }else{
                    return Y;
                }
            }
            case CORONAL:{
                if(orientation1 == MPRIndex.CORONAL){
                    return Z;
                }else if(orientation1 == MPRIndex.SAGITTAL){
                    return X;
                }else{
                    return Y;
                }
            }
            default:
                return null;
        }
    }
}
