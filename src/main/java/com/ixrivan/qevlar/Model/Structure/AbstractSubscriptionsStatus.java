/*
 * Integer codes for subscription states, held as constants in an abstract class: 1 to 6 for the
 * listed states, 0 for expired and 99 for error.
 */
package com.ixrivan.qevlar.Model.Structure;

public abstract class AbstractSubscriptionsStatus {

    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_CANCELLED = 2;
    public static final int STATUS_CANCELATEND = 3;
    public static final int STATUS_PENDINGRENEWAL = 4;
    public static final int STATUS_PASTDUE = 5;
    public static final int STATUS_TRIALING = 6;
    public static final int STATUS_EXPIRED = 0;
    public static final int STATUS_ERROR = 99;

}
