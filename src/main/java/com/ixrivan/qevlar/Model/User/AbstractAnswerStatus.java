/*
 * Integer codes for an answer's state: each re-answered code is its answered code plus 10, and
 * deleted stands apart at 101.
 */
package com.ixrivan.qevlar.Model.User;

public abstract class AbstractAnswerStatus {


    public static final int STATUS_STARTED = 0;
    public static final int STATUS_ANSWERED_NOTSURE = 1;
    public static final int STATUS_ANSWERED = 2;
    public static final int STATUS_REANSWERED_NOTSURE = 11;
    public static final int STATUS_REANSWERED = 12;
    public static final int STATUS_DELETED = 101;
}
