// Stand-in for the Audience Network SDK's AudienceNetworkAds: start-up does nothing but let the code run.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    public static void initialize(Context context) {}
}
