// Stand-in for the Audience Network SDK's AdError: why an ad did not load (here always "No fill").
package com.facebook.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
