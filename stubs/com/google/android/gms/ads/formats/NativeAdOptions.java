// Stand-in for the AdMob SDK's formats.NativeAdOptions: options of a native ad request; the stand-in ignores them.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static final int ORIENTATION_PORTRAIT = 1;

    private NativeAdOptions() {}

    public static class Builder {
        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
