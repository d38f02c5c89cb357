// Stand-in for the AdMob SDK's AdRequest: an ad request; the stand-in sends it nowhere.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
