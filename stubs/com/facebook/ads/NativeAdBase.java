// Stand-in for the Audience Network SDK's native ads (common part of NativeAd and NativeBannerAd):
// loads nothing; every load reports no fill to the listener of its load config.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private boolean destroyed;

    NativeAdBase(Context context, String placementId) {}

    public LoadConfig.Builder buildLoadAdConfig() {
        return new LoadConfig.Builder();
    }

    // The answer comes later on the main thread, like a real network answer.
    public void loadAd(LoadConfig config) {
        final NativeAdListener listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onError(this, new AdError("No fill"));
        });
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void unregisterView() {}

    public void destroy() {
        destroyed = true;
    }

    public static class LoadConfig {
        private final NativeAdListener listener;

        private LoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }

        public static class Builder {
            private NativeAdListener listener;

            public Builder withAdListener(NativeAdListener listener) {
                this.listener = listener;
                return this;
            }

            public LoadConfig build() {
                return new LoadConfig(listener);
            }
        }
    }
}
