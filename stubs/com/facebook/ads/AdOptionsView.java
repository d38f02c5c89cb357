// Stand-in for the Audience Network SDK's AdOptionsView: the ad-choices icon of a native ad; shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context) {
        super(context);
    }

    public AdOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
    }

    public void setIconColor(int color) {}

    public void setSingleIcon(boolean single) {}

    public void setIconSizeDp(int sizeDp) {}
}
