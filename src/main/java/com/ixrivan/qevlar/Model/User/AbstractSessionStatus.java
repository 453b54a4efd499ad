/*
 * Integer codes for a session's state; the values are not contiguous, so compare them one by one
 * rather than by range.
 */
package com.ixrivan.qevlar.Model.User;

public abstract class AbstractSessionStatus {

    public static final int STATUS_STARTED = 0;
    public static final int STATUS_PAUSED = 5;
    public static final int STATUS_CLOSED = 100;
    public static final int STATUS_COMPLETED = 11;
    public static final int STATUS_TIMEOUT = 12;
    public static final int STATUS_DELETED = 101;
}
