// Stand-in for the AdMob SDK's LoadAdError: the reason a load failed (here always code 3, "No fill").
package com.google.android.gms.ads;

public class LoadAdError {
    static final int NO_FILL = 3;

    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No fill");
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
