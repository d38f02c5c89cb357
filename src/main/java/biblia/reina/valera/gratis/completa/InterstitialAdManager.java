/*
 * Keeps one interstitial ad for the app, loads it with the last known device location when there
 * is one, and shows it on request. Load state is shared through static fields on ExtiendeHabiendo:
 * the listener sets interstitialLoaded and counts failures, and showAd reads that flag together
 * with splashStopped. Closing an ad at once loads the next one from a second ad unit id, so loadAd
 * has to run once before showAd can show anything.
 */
package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

/**
 * A single-element enum, so INSTANCE is the one manager shared by the process.
 */
public enum InterstitialAdManager {

    INSTANCE;

    public InterstitialAd interstitialAd;
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers helper = Helpers.hsantuarioHubieres;

    private boolean loaded;

    public void loadAd(final String adUnitId, final Context context){
        interstitialAd = null;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        buildAndLoadAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ExtiendeHabiendo.interstitialLoaded = true;
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                ExtiendeHabiendo.interstitialLoaded = false;
                ExtiendeHabiendo.interstitialFailCount++;
                // Retries with the same unit id while fewer than three failures have been counted;
                // if the counter starts at 0, the first and second failures reload and the third
                // stops retrying.
                if (ExtiendeHabiendo.interstitialFailCount < 3) {
                    loadAd(adUnitId, context);
                }
                analytics.trackEvent(context, "Admob", "Interstitial", "Failed: " + loadAdError.toString());
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdClosed() {
                analytics.trackEvent(context, "Admob", "Interstitial", "Closed");
                // Load new ad on close
                loadAd(context.getResources().getString(R.string.admob_inter_next), context);
            }
            @Override
            public void onAdClicked() {
                analytics.trackEvent(context, "Admob", "Interstitial", "Click");
            }
        });
    }

    private void buildAndLoadAd() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        Location location = ExtiendeHabiendo.lastLocation;

        if (location != null) {
            adRequestBuilder.setLocation(location);
        }

        interstitialAd.loadAd(adRequestBuilder.build());
    }

    public synchronized boolean showAd(final Context context) {

        // When this helper check passes, the helper's other routine runs and no ad is shown.
        if (helper.otocadoAcontecioApp(context)) {
            helper.uparedExtranjeros(context, "");
        } else {
            if (interstitialAd != null) {
                if (ExtiendeHabiendo.interstitialLoaded) {
                    // loaded is only ever set to true, so after one ad has been reported loaded,
                    // every later call returns true even if nothing is shown.
                    loaded = true;
                    // With splashStopped equal to 1, the ad is shown without the isLoaded check;
                    // otherwise the ad object must also report itself loaded.
                    if (ExtiendeHabiendo.splashStopped == 1) {
                        interstitialAd.show();
                    } else {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                }
            }
        }
        return loaded;
    }
}
