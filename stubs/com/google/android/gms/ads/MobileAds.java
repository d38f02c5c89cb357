// Stand-in for the AdMob SDK's MobileAds: start-up does nothing but let the code run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
}
