package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network's error: a code and its message.
 */
public class AdError {

    /** The error every ad of this stand-in reports: there is no ad network to fill it. */
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
