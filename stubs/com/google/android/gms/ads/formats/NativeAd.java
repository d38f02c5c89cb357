// Stand-in for the AdMob SDK's formats.NativeAd: base of native ads, with the Image type of their assets.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
