package com.facebook;

/** Stand-in for the Facebook SDK's error of a Graph request. */
public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return new FacebookException(errorMessage);
    }

    /**
     * Fixed false here; the SDK decides per error.
     */
    public boolean shouldNotifyUser() {
        return false;
    }
}
