/*
 * Integer codes 1 to 6 for product categories, held as constants in an abstract class that is
 * never instantiated directly.
 */
package com.ixrivan.qevlar.Model.Structure;

public abstract class AbstractProductCateg {

    public static final int CATEG_EANATOMY = 1;

    public static final int CATEG_VETANATOMY = 2;

    public static final int CATEG_RADCORE = 3;

    public static final int CATEG_NUCCORE = 4;

    public static final int CATEG_NMESSENTIAL = 5;

    public static final int CATEG_MSK = 6;

}
