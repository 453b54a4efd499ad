/*
 * Negative integer codes, -1 to -3, that report a web service, JSON or no-internet failure.
 */
package com.ixrivan.qevlar.Model.User;

public abstract class AbstractObserverStatusError {
    public static final int STATUS_WS_ERROR = -1;
    public static final int STATUS_JSON_ERROR = -2;
    public static final int STATUS_NO_INTERNET = -3;
}
