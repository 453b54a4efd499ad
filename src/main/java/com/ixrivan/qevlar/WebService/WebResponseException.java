package com.ixrivan.qevlar.WebService;

/**
 * A web call that failed: responseCode is the HTTP code, or -1 when no response was read.
 */
public class WebResponseException extends Exception {
    private final int responseCode;

    public WebResponseException(int responseCode, String message, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
