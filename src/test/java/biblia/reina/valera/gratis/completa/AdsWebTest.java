/*
 * Robolectric tests that drive the app's activities and the shared Helpers. They check the
 * purchase screen, the video and store pages served from server_url, and the web banner in the
 * reading and picture screens. They also cover interstitial pacing, the location kept for ad
 * requests and the one-time home-screen shortcut. Tests that start a local AppServer on port 8089
 * also read the same pages back over HTTP, so the app's assertions are checked against real page
 * content. Static fields of ExtiendeHabiendo and InterstitialAdManager are set and cleared by hand
 * around the tests that use them.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AdsWebTest {
    /**
     * Each field is read from the Robolectric application for this test, so prefs and server match
     * the app the test drives.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Helpers helper = Helpers.hsantuarioHubieres;
    private final SharedPreferences prefs = helper.getPrefs(app);
    private final String server = app.getString(R.string.server_url);
    /**
     * Set only by tests that start the server; it stays null otherwise, which stopServer checks
     * before stopping it.
     */
    private AppServer appServer;

    /**
     * Runs after each test, even one that fails, so port 8089 is free before the next test starts
     * its own server.
     */
    @After
    public void stopServer() {
        if (appServer != null) appServer.stop();
    }

    /**
     * Fails the test unless the status is 200, then returns the whole body decoded as UTF-8;
     * try-with-resources closes the stream.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Gives the reading screen the same five extras VerseLinkMovementMethod sends: book 43,
     * chapter 3, verse 16, 21 chapters and the title.
     */
    private static CielosVaras openChapter() {
        Intent intent = new Intent().putExtra("Book", 43).putExtra("Chap", 3).putExtra("Ver", 16)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan");
        return Robolectric.buildActivity(CielosVaras.class, intent).setup().get();
    }

    /**
     * Reaches the purchase screen three ways: the home menu, the reading menu and the
     * pref_subscribe preference. Buying ends in the subscribe error toast and leaves isPurchased
     * false, while the second button opens the subscriptions page built from product_id and the
     * package name.
     */
    @Test
    public void removeAdsBuysNothingFromTheStandIn() {
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        MurosJediael screen = TestUtil.startNext(home, MurosJediael.class);
        TestUtil.idle();
        screen.findViewById(R.id.buy).performClick();
        TestUtil.idle();
        assertEquals(app.getString(R.string.subscribe_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isPurchased", false));
        screen.findViewById(R.id.gplay).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + app.getString(R.string.product_id)
                + "&package=" + app.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        // from the reading screen's menu and from settings
        CielosVaras reading = openChapter();
        shadowOf(reading).clickMenuItem(R.id.menu_ads);
        TestUtil.startNext(reading, MurosJediael.class);
        PasemosAsento settings = Robolectric.buildActivity(PasemosAsento.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_subscribe").performClick();
        TestUtil.startNext(settings, MurosJediael.class);
    }

    /**
     * The video and store menu items must load server_url plus vid/ or str/. Each link on the
     * served store page must be taken over by the app, and nothing may load without a network.
     */
    @Test
    public void storeAndVideoPagesLoadFromServerAndOpenLinks() throws Exception {
        appServer = AppServer.start(8089);
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_video);
        NacionesSenor video = TestUtil.startNext(home, NacionesSenor.class);
        String videoUrl = shadowOf((WebView) video.findViewById(R.id.browser_view)).getLastLoadedUrl();
        assertEquals(server + "vid/", videoUrl);
        assertTrue(fetch(videoUrl).contains("Video"));

        shadowOf(home).clickMenuItem(R.id.menu_store);
        NacionesSenor store = TestUtil.startNext(home, NacionesSenor.class);
        WebView web = store.findViewById(R.id.browser_view);
        assertEquals(server + "str/", shadowOf(web).getLastLoadedUrl());
        // every link of the page opens its app: e-mail chooser, dialer, messages, maps
        WebViewClient client = shadowOf(web).getWebViewClient();
        StringBuilder opened = new StringBuilder();
        // Links are taken from the served page in document order, which is the order the expected
        // string lists them.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(server + "str/"));
        while (href.find()) {
            // The page escapes & as &amp;, so it is restored before the URL reaches the client;
            // true means the app handled the link instead of the WebView.
            assertTrue(client.shouldOverrideUrlLoading(web, href.group(1).replace("&amp;", "&")));
            Intent sent = shadowOf(store).getNextStartedActivity();
            // An e-mail link arrives as a chooser whose inner intent holds the address list and
            // subject, recorded as action, first address and subject; other links have no inner
            // intent and are recorded as action and data.
            Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            opened.append(inner != null ? inner.getAction() + " " + inner.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                    + " " + inner.getStringExtra(Intent.EXTRA_SUBJECT) : sent.getAction() + " " + sent.getDataString()).append('\n');
        }
        assertEquals(Intent.ACTION_SEND + " info@example.com Biblia\n" + Intent.ACTION_DIAL + " tel:+10000000000\n"
                + Intent.ACTION_VIEW + " sms:+10000000000\n" + Intent.ACTION_VIEW + " http://maps.google.com/maps?q=Jerusalem\n",
                opened.toString());

        // offline: nothing is loaded and the no-internet message shows
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network cleared, the screen is built directly with whoUrl "str"; it must
        // load nothing and show the no-internet toast instead.
        NacionesSenor offline = Robolectric.buildActivity(NacionesSenor.class, new Intent().putExtra("whoUrl", "str")).setup().get();
        assertNull(shadowOf((WebView) offline.findViewById(R.id.browser_view)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsFallBackToWebBannerAndPurchaseHidesFooter() throws Exception {
        appServer = AppServer.start(8089);
        helper.initFacebookAds(app);   // as the splash starts the ad SDKs
        helper.initAdmob(app);
        String banner = server + "a/" + app.getPackageName() + ".banner.html";
        WebView readingBanner = openChapter().findViewById(R.id.iframe_banner);
        // The banner is not set during activity setup, so the test waits for a URL instead of
        // asserting at once.
        TestUtil.waitFor(() -> shadowOf(readingBanner).getLastLoadedUrl() != null);
        assertEquals(banner, shadowOf(readingBanner).getLastLoadedUrl());
        assertTrue(fetch(banner).contains("play.google.com"));
        WebView pictureBanner = Robolectric.buildActivity(CabrasTribus.class).setup().get().findViewById(R.id.iframe_view);
        TestUtil.waitFor(() -> shadowOf(pictureBanner).getLastLoadedUrl() != null);
        assertEquals(banner, shadowOf(pictureBanner).getLastLoadedUrl());

        for (String key : new String[]{"isPurchased", "noBanner"}) {
            // clear() drops the previous pass's key, so each pass tests one flag alone; after the
            // loop only noBanner is true.
            prefs.edit().clear().putBoolean(key, true).apply();
            CielosVaras reading = openChapter();
            TestUtil.idle();
            assertEquals(View.GONE, reading.findViewById(R.id.footer).getVisibility());
            assertNull(shadowOf((WebView) reading.findViewById(R.id.iframe_banner)).getLastLoadedUrl());
        }
    }

    @Test
    public void interstitialLoadsAndShowsOnItsCounts() {
        helper.initAdmob(app);
        helper.loadInterstitial(app);   // the splash's load; the stand-in answers no fill
        // The ad object exists right after the call, but interstitialLoaded reads false once the
        // queued load result has run.
        assertTrue(InterstitialAdManager.INSTANCE.interstitialAd != null);
        TestUtil.idle();
        assertFalse(ExtiendeHabiendo.interstitialLoaded);

        // a loaded ad (in place of the SDK's) is shown every "inters" reading screens and on exit
        int[] shown = {0};
        // shown is a one-element array so the anonymous subclass can change it; isLoaded reports
        // true and show only counts calls.
        InterstitialAdManager.INSTANCE.interstitialAd = new InterstitialAd(app) {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                shown[0]++;
            }
        };
        ExtiendeHabiendo.interstitialLoaded = true;
        // The counter is zeroed so the five calls below start a fresh cycle whatever earlier tests
        // left.
        ExtiendeHabiendo.interstitialScreenCount = 0;
        prefs.edit().putInt("inters", 2).apply();
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        for (int i = 0; i < 5; i++) helper.countScreenForInterstitial(home);
        assertEquals(2, shown[0]);
        helper.exitWithInterstitial(1, home);
        assertEquals(3, shown[0]);
        assertTrue(home.isFinishing());
        InterstitialAdManager.INSTANCE.interstitialAd = null;   // statics outlive the test
        ExtiendeHabiendo.interstitialLoaded = false;
    }

    @Test
    public void locationUpdateIsKeptForAdRequests() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Cleared so the assertSame below can only pass if this update stored the location.
        ExtiendeHabiendo.lastLocation = null;
        LocationTracker requester = LocationTracker.getInstance();
        Location[] handed = {null};
        requester.start(app, result -> handed[0] = result.getLastLocation());
        TestUtil.idle();
        // Robolectric has no Play services to deliver a fix: hand one to the app's callback as they would
        Location here = new Location("fused");
        here.setLatitude(31.77);
        here.setLongitude(35.21);
        // LocationResult.create with a one-item list makes getLastLocation return that item, so
        // handed[0] gets the same object.
        new LocationCallbackForwarder(requester).onLocationResult(LocationResult.create(Collections.singletonList(here)));
        assertSame(here, ExtiendeHabiendo.lastLocation);
        assertSame(here, handed[0]);
        requester.stop();
        // let the location client's own thread finish before the next test's app replaces this one
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    @Test
    public void shortcutOfferedOnSecondReadingScreenOncePerVersion() {
        prefs.edit().putInt("shortcut", 1).apply();   // as the splash stores the config
        // chapterScreenCount is static, so it is zeroed to make the first openChapter the first
        // counted screen.
        ExtiendeHabiendo.chapterScreenCount = 0;
        // Earlier log lines are dropped so the Analytics count only sees entries from this test.
        ShadowLog.clear();
        ShortcutManager shortcuts = (ShortcutManager) app.getSystemService(Context.SHORTCUT_SERVICE);
        openChapter();
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
        openChapter();
        openChapter();
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").stream()
                .filter(l -> l.msg.contains("Shortcut / Add")).count());
        assertEquals(helper.getVersionCode(app), prefs.getInt("ShorcutInstalled", 0));
        assertEquals("bible", shortcuts.getPinnedShortcuts().get(0).getId());
    }
}
