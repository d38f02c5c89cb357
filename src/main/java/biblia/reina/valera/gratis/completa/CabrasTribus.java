/*
 * Shows one Bible verse over a background image, lets the user open its chapter, reload it or
 * share it as a picture, and fills an ad area below it. The verse comes from intent extras, else
 * from saved instance state, else from a random database row. Ads run through a fallback chain:
 * the Facebook native loader, the AdMob native loader and the AdMob banner loader hand off to one
 * another on failure. Each failure bumps a shared attempt counter, and once it passes six the
 * chain ends in a WebView banner. Sharing needs write-storage permission, which is requested
 * through EasyPermissions under codes 12 to 15 that select the share target.
 */
package biblia.reina.valera.gratis.completa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class CabrasTribus extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Shared singletons used throughout the screen; the analytics instance is null-checked in some
     * places and used directly in the permission and ad callbacks.
     */
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers helper = Helpers.hsantuarioHubieres;
    private Context context;
    private RelativeLayout verseImage;
    /**
     * shareFileName is built once in onCreate from the package name and verse coordinates, and it
     * names the image that shareVerse saves.
     */
    private String verseText, bookName, ref, shareFileName;
    private String verseRef;
    /**
     * imageBg is an index passed to helper.getBackgroundDrawable. It is carried through extras and
     * saved state so a restored screen keeps the same background.
     */
    private int verseNumber, chapterNumber, bookId, chapterCount, imageBg;
    /**
     * Counts failed or skipped ad loads across all providers. Every loader checks it against 6
     * before trying, so at most a handful of hops happen before the web banner takes over.
     */
    private int adAttempt = 1;

    /**
     * Layout resources used to inflate native ads and a base title size. They start with defaults
     * in onCreate and are replaced by layoutRunnable once the ad container has a measured height.
     */
    private int nativeAdLayoutRes, admobLayoutRes, titleTextSize;

    private LinearLayout fbAdView;
    private UnifiedNativeAdView admobNativeView;
    private MediaView admobMediaView;
    private NativeAdLayout fbAdContainer;
    private com.facebook.ads.MediaView fbIconView, fbMediaView;
    private NativeAd fbNativeAd;
    private NativeAdListener fbAdListener;
    private AdView admobBannerView;
    private LinearLayout adContainer;
    /**
     * Posted to adContainer in onCreate and removed again in onPause and onDestroy, so it never
     * runs after the screen has paused.
     */
    private Runnable layoutRunnable;
    /**
     * True only when the verse came from a random database row. afterClick reads it to decide
     * whether a reload keeps the same verse or draws a new one.
     */
    private boolean fromStorage;
    private WebView bannerWebView;

    /**
     * Builds the screen in a fixed order. It first sets up the layout and views, then starts the
     * ad chain, then resolves the verse data. The title, share name and background are computed
     * only after the verse data is resolved, so those must stay below the data block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView below, or the platform rejects the
        // window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        //Layout
        setContentView((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.supiesen_bendiciendo : R.layout.asentaron_habitaron);

        //Toolbar-titlebar
        ActionBar bar = getSupportActionBar();

        //Set status bar color
        helper.colorStatusBar(context, getWindow());

        //Initialize
        verseImage = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);
        HighlightTextView textView = findViewById(R.id.verseTitle);
        TextView verseNumberView = findViewById(R.id.verseNumber);
        TextView pkgName = findViewById(R.id.pkgName);
        pkgName.setText(context.getPackageName());

        // Defaults for ads whose load callback fires before layoutRunnable has measured the
        // container; they match the 150–190 dp band below.
        admobLayoutRes = R.layout.edificares_estatutos;
        nativeAdLayoutRes = R.layout.rameras_amraphel;
        titleTextSize = 12;

        titleTextSize = 15;

        //Hide action bar
        if (bar != null) bar.hide();

        if (analytics != null) {
            analytics.trackScreen(this, "After");
        }

        // Ads are requested only when a network is present, the user has not bought the app and
        // has not turned banners off.
        SharedPreferences prefs = helper.getPrefs(context);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        boolean noBanner = prefs.getBoolean("noBanner", false);

        //Ad stuff
        if (helper.isNetworkAvailable(context) && (!noBanner) && (!isPurchased)) {
            // The provider index picks the first loader in the chain. Cases 0 and 1 both start
            // with the Facebook native ad, and case 0 first clears anything already in the ad
            // container. Any other value loads no ad.
            switch (helper.getAdsProvider(this)) {
                case 0:
                    if (adContainer != null) adContainer.removeAllViews();
                    loadFbNativeAd();
                    break;
                case 1:
                    loadFbNativeAd();
                    break;
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 3:
                    loadWebBanner();
                    break;
            }
        }

        //Receive Direct Query values
        Bundle bundle = getIntent().getExtras();
        // Intent extras take priority over saved state. A reload that carries extras therefore
        // shows the same verse even after a configuration change.
        if (bundle != null) {
            //from Direct bible query Card
            verseText = bundle.getString("v_text");
            bookName = bundle.getString("b_name");
            verseNumber = bundle.getInt("v_number");
            chapterNumber = bundle.getInt("c_number");
            bookId = bundle.getInt("b_id");
            chapterCount = bundle.getInt("ChapQuant");
            imageBg = bundle.getInt("imgBg");
            ref = bundle.getString("ref");
            // The "from" value is read but not stored.
            bundle.getString("from");
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            imageBg = savedInstanceState.getInt("imgBg");
            ref = savedInstanceState.getString("ref");
        } else {
            // Random-verse path. getRandomVerse returns a list indexed as 0 verse number, 1 book
            // id, 2 chapter number, 3 book name and 4 verse text. If the list is empty, every
            // field keeps its default (null strings, zero ints).
            fromStorage = true;
            //From scheduler
            BibleDatabase db = new BibleDatabase(context);
            db.openDatabase();
            ArrayList<String> arrayList = db.getRandomVerse();
            if (arrayList.size() > 0) {
                verseText = arrayList.get(4);
                bookName = arrayList.get(3);
                verseNumber = Integer.parseInt(arrayList.get(0));
                chapterNumber = Integer.parseInt(arrayList.get(2));
                bookId = Integer.parseInt(arrayList.get(1));
                chapterCount = db.getChapterCount(bookId);
                // A new random verse also advances to the next background index instead of reusing
                // one.
                imageBg = helper.nextBackgroundIndex(context);
            }
            // Runs whether or not a row was found, pairing with openDatabase above.
            db.closeDatabase();
        }

        //format data
        String verseTitle = bookName + " " + chapterNumber + ":" + verseNumber + " \"" + verseText + "\"";

        // Mixing a String with ints here appends each number's digits in turn. For example, book
        // 1, chapter 12, verse 3 gives "<package>_1123".
        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        //Share-Image
        verseImage.setBackground(helper.getBackgroundDrawable(context, imageBg));
        // The fade-in starts only after the background drawable is set, so the image animates in
        // with its final look.
        verseImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

        String quotedVerse = "\"" + verseText + "\"";
        // verseRef is kept in a field because shareVerse passes it to helper.saveBitmap along with
        // the verse text.
        verseRef = bookName + " " + chapterNumber + ":" + verseNumber;

        //Get calculated font-size of title
        float textSize = helper.fitTitleSize(titleTextSize, quotedVerse);

        // The size from fitTitleSize is applied in scaled pixels, so it also follows the user's
        // system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(quotedVerse);
        verseNumberView.setText(verseRef);

        // Tapping either the verse text or its reference opens the full chapter at this verse.
        // Both listeners pass the same arguments, including the trailing 1.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        verseNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        // Runs after adContainer is laid out and converts its pixel height to dp. Bands: up to
        // 150, 151–190, 191–200, and above 200. For example, 170 dp falls in the second band and
        // selects the edificares_estatutos and rameras_amraphel layouts. Only ads inflated after
        // this runs use the chosen layouts.
        layoutRunnable = new Runnable() {
            @Override
            public void run() {
                //get the ad container's layout-height
                int adHeight = helper.pxToDp(context, adContainer.getHeight());

                // Pick ad layouts and title size by ad container height
                if (adHeight <= 150) {
                    admobLayoutRes = R.layout.dice_alrededor;
                    nativeAdLayoutRes = R.layout.absalom_pecados;
                    titleTextSize = 9;
                } else if (adHeight > 150 && adHeight <= 190) {
                    admobLayoutRes = R.layout.edificares_estatutos;
                    nativeAdLayoutRes = R.layout.rameras_amraphel;
                    titleTextSize = 12;
                } else if (adHeight > 190 && adHeight <= 200) {
                    admobLayoutRes = R.layout.respondio_puertas;
                    nativeAdLayoutRes = R.layout.llamado_contigo;
                    titleTextSize = 13;
                } else {
                    titleTextSize = 17;
                    admobLayoutRes = R.layout.nino_calles;
                    nativeAdLayoutRes = R.layout.simaath_cundido;
                }
            }
        };
        // Posting defers the runnable until after the first layout pass, when getHeight returns a
        // real value instead of 0.
        adContainer.post(layoutRunnable);
    }

    //Click functions
    public void afterClick(View view) {
        // Single click handler wired to several views by id. Every share button checks permission
        // first, and if it is missing, requests it with a code that the permission callbacks map
        // back to the same target.
        switch (view.getId()) {
            case R.id.imgVerse:
            case R.id.bibleName:
                startActivity(new Intent(this, DiciendoCastigo.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            // Restarts this activity with CLEAR_TOP and finishes the current one. When the verse
            // came from extras, the same verse is passed again with the next background. When it
            // came from the database, no extras are sent, so the new instance draws another random
            // verse. The "ref" key is never forwarded here.
            case R.id.btn_reload:
                Intent refresh = new Intent(this, CabrasTribus.class);
                refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!fromStorage) {
                    refresh.putExtra("ChapQuant", chapterCount);
                    refresh.putExtra("v_text", verseText);
                    refresh.putExtra("b_name", bookName);
                    refresh.putExtra("v_number", verseNumber);
                    refresh.putExtra("c_number", chapterNumber);
                    refresh.putExtra("b_id", bookId);
                    refresh.putExtra("imgBg", helper.nextBackgroundIndex(context));
                }
                startActivity(refresh);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Share codes: 12 for any app, 13 for Facebook, 14 for WhatsApp and 15 for Instagram.
            // onPermissionsGranted and onPermissionsDenied use the same mapping.
            case R.id.btn_share:
                //Share
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareVerse(verseImage, true, "all");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRequest(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_face:
                //Share
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareVerse(verseImage, true, "fb");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRequest(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_whats:
                //Share
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareVerse(verseImage, true, "wp");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRequest(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_ig:
                //Share
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareVerse(verseImage, true, "ig");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRequest(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
        }
    }

    /**
     * Renders the given view to a bitmap, saves it through helper.saveBitmap and sends it as an
     * image/jpeg ACTION_SEND. fromClick is true when called straight from a button and false from
     * a permission callback. If saving yields no Uri, nothing is launched.
     */
    private void shareVerse(View view, boolean fromClick, String target) {
        Bitmap bitmap = helper.viewToBitmap(view);
        Uri uri = helper.saveBitmap(context, bitmap, fromClick, verseRef, verseText, shareFileName, "", true);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // The chooser is started only inside this block, so a failed save shows nothing to the
        // user.
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            // A target only narrows the intent to one package when that app is installed.
            // Otherwise, or for "all", the chooser lists every app that accepts the image.
            switch (target) {
                case "fb":
                    if (helper.isFacebookInstalled(context)) {
                        if (analytics != null) {
                            analytics.trackEvent(context, "After", "Share image", "Facebook");
                        }
                        // Facebook packages are tried in this order, and the first one installed
                        // becomes the target. If isFacebookInstalled is true but none of these
                        // four match, the intent stays unrestricted.
                        if (helper.isPackageInstalled(context, "com.facebook.katana")) {
                            intent.setPackage("com.facebook.katana");//facebook
                        } else if (helper.isPackageInstalled(context, "com.facebook.orca")) {
                            intent.setPackage("com.facebook.orca");//messenger
                        } else if (helper.isPackageInstalled(context, "com.facebook.android")) {
                            intent.setPackage("com.facebook.android");//facebook-other
                        } else if (helper.isPackageInstalled(context, "com.facebook.lite")) {
                            intent.setPackage("com.facebook.lite");//facebook-lite
                        }
                    }
                    break;
                case "ig":
                    if (helper.isInstagramInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.trackEvent(context, "After", "Share image", "Instagram");
                            }
                            intent.setPackage("com.instagram.android");//instagram
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    break;
                case "wp":
                    if (helper.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.trackEvent(context, "After", "Share image", "Whatsapp");
                            }
                            intent.setPackage("com.whatsapp");//whatsapp
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    break;
            }
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }
    }

    /**
     * EasyPermissions calls this after a grant. It re-runs the share that triggered the request,
     * with fromClick set to false; unknown codes do nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        analytics.trackEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {
            //Verse image share permission
            case 12:
                //Share the image
                shareVerse(verseImage, false, "all");
                break;
            case 13:
                //Share the image
                shareVerse(verseImage, false, "fb");
                break;
            case 14:
                //Share the image
                shareVerse(verseImage, false, "wp");
                break;
            case 15:
                //Share the image
                shareVerse(verseImage, false, "ig");
                break;
            default:
                break;
        }
    }

    /**
     * Logs the denial, then calls shareVerse for the same code with fromClick set to false, just
     * like the granted path.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        analytics.trackEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {
            //Verse image share denied
            case 12:
                //Share the image
                shareVerse(verseImage, false, "all");
                break;
            case 13:
                //Share the image
                shareVerse(verseImage, false, "fb");
                break;
            case 14:
                //Share the image
                shareVerse(verseImage, false, "wp");
                break;
            case 15:
                //Share the image
                shareVerse(verseImage, false, "ig");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the EasyPermissions request with this activity as host, plus the rationale text, the
     * yes/no buttons and the popup theme.
     */
    private PermissionRequest buildPermissionRequest(int requestCode, String permissionName) {
        return new PermissionRequest.Builder(this, requestCode, permissionName)
                .setRationale(context.getString(R.string.no_permission))
                .setPositiveButtonText(context.getString(R.string.exit_yes))
                .setNegativeButtonText(context.getString(R.string.exit_no))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions,
                                           @NotNull int[] grantResults) {
        // Forwarding to EasyPermissions is what makes onPermissionsGranted or onPermissionsDenied
        // run; this activity is passed as the receiver.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * First link of the ad chain. It loads a Facebook native ad only while under the attempt cap,
     * when the app check passes, when the Facebook SDK is ready and when there is a container. Any
     * unmet condition bumps the counter and hands off to the AdMob native loader. Past the cap it
     * goes to the web banner.
     */
    private void loadFbNativeAd() {
        if (adAttempt <= 6) {
            if (helper.isFacebookInstalled(this) && ExtiendeHabiendo.facebookAdsReady) {
                if (adContainer != null) {
                    // The ad object is kept in a field so that onAdLoaded can read its assets and
                    // onDestroy can release it.
                    fbNativeAd = new NativeAd(this, getString(R.string.fb_native));

                    fbAdListener = new NativeAdListener() {
                        @Override
                        public void onMediaDownloaded(Ad ad) {
                            //OK
                        }

                        // A load error removes any previously inflated Facebook view, counts the
                        // attempt and moves on to AdMob native.
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            analytics.trackEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                            adContainer.removeView(fbAdView);
                            incrementAdAttempt();
                            loadAdmobNativeAd();
                        }

                        // Inflates the ad into native_banner_ad_container, which is looked up on
                        // the activity and is not adContainer. It then fills in the advertiser,
                        // body and call-to-action text from the loaded ad.
                        @Override
                        public void onAdLoaded(Ad ad) {
                            // unregisterView drops any earlier view binding before a new view is
                            // registered to the same ad object.
                            if (fbNativeAd != null) {
                                // Unregister last ad
                                fbNativeAd.unregisterView();
                                // Add the Ad view into the ad container
                                fbAdContainer = findViewById(R.id.native_banner_ad_container);
                                // The Facebook container is made visible only once an ad has
                                // actually loaded.
                                fbAdContainer.setVisibility(View.VISIBLE);
                                // Inflate the Ad view.
                                fbAdView = (LinearLayout) LayoutInflater.from(CabrasTribus.this).inflate(nativeAdLayoutRes, fbAdContainer, false);
                                // Add the Ad view into the ad container
                                if (fbAdView != null && fbAdContainer != null) {
                                    // The inflate call above passes false for attachToRoot, so
                                    // this addView is what places the ad on screen.
                                    fbAdContainer.addView(fbAdView);

                                    // Create native UI using the ad metadata.
                                    fbIconView = fbAdView.findViewById(R.id.native_ad_icon);
                                    TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                                    TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                                    fbMediaView = fbAdView.findViewById(R.id.native_ad_media);
                                    Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                    // Set the Text.
                                    nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                    nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                    nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                    //Ad choices
                                    LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                    // The ad-choices icon is cleared from its container and
                                    // re-added at index 0, so repeated loads leave only one icon.
                                    AdOptionsView adOptionsView = new AdOptionsView(CabrasTribus.this, fbNativeAd, fbAdContainer);
                                    adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                    adOptionsView.setSingleIcon(true);
                                    adOptionsView.setIconSizeDp(15);
                                    adChoicesContainer.removeAllViews();
                                    adChoicesContainer.addView(adOptionsView, 0);

                                    // Register the icon, title, body and CTA button to listen for clicks.
                                    List<View> clickableViews = new ArrayList<>();
                                    clickableViews.add(fbIconView);
                                    clickableViews.add(nativeAdTitle);
                                    clickableViews.add(nativeAdBody);
                                    clickableViews.add(nativeAdCallToAction);
                                    // Registers the inflated layout, the media and icon views, and
                                    // the four clickable views with the SDK. Only these views
                                    // report ad clicks.
                                    fbNativeAd.registerViewForInteraction(fbAdView, fbMediaView, fbIconView, clickableViews);
                                }
                            } else {
                                // This branch does not bump adAttempt before moving on to AdMob
                                // native.
                                analytics.trackEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                                adContainer.removeView(fbAdView);
                                loadAdmobNativeAd();
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            analytics.trackEvent(context, "Facebook", "Native", "Click");
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            //OK
                        }
                    };
                    // Request an ad
                    fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
                } else {
                    // No container: count the attempt and fall through to AdMob native.
                    incrementAdAttempt();
                    loadAdmobNativeAd();
                }
            } else {
                incrementAdAttempt();
                loadAdmobNativeAd();
            }
        } else {
            // Past six attempts, the chain stops requesting network ads and shows the web banner.
            loadWebBanner();
        }
    }

    /**
     * Second link of the chain. If the AdMob format setting is 1 it requests a unified native ad,
     * otherwise it goes to the adaptive banner. When AdMob is not ready or there is no container,
     * it bumps the counter and goes back to Facebook. Past the cap it goes to the web banner.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adAttempt <= 6) {
            if (ExtiendeHabiendo.admobReady && adContainer != null) {
                //1: native, otherwise adaptive banner
                if (helper.getAdmobFormat(context) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), context.getString(R.string.admob_native));
                    AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // Inflated with a null parent because the view is added to
                                    // adContainer right after it is filled. The layout in
                                    // admobLayoutRes at that moment decides its size.
                                    admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(admobLayoutRes, null);
                                    populateAdmobNativeView(unifiedNativeAd, admobNativeView);
                                    adContainer.addView(admobNativeView);
                                }
                            }
                    ).withAdListener(
                            new AdListener() {
                                // A native failure counts the attempt and then tries the AdMob
                                // banner, not Facebook.
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    adContainer.removeView(admobNativeView);
                                    analytics.trackEvent(context, "Admob", "Native", "Error: " + loadAdError.toString());
                                    incrementAdAttempt();
                                    loadAdmobBannerAd();
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.trackEvent(context, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdClicked() {
                                    analytics.trackEvent(context, "Admob", "Native", "Click");
                                }
                            }
                    ).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                            .build()).build();
                    // The last known location from ExtiendeHabiendo is added to the request only
                    // when one exists.
                    AdRequest.Builder adBuilder = new AdRequest.Builder();
                    Location location = ExtiendeHabiendo.lastLocation;
                    if (location != null) adBuilder.setLocation(ExtiendeHabiendo.lastLocation);
                    adLoader.loadAd(adBuilder.build());
                } else {
                    // Format other than 1: the banner path is used, and no attempt is counted.
                    loadAdmobBannerAd();
                }
            } else {
                incrementAdAttempt();
                loadFbNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Third link of the chain. It creates an adaptive banner sized to the screen width and adds it
     * to a centered container before loading. On failure it removes the banner, counts the attempt
     * and returns to the Facebook loader.
     */
    private void loadAdmobBannerAd() {
        if (adAttempt <= 6) {
            if (ExtiendeHabiendo.admobReady && adContainer != null) {
                // The banner is kept in a field so that onResume, onPause and onDestroy can
                // resume, pause and destroy it.
                admobBannerView = new AdView(getApplicationContext());
                admobBannerView.setAdSize(getBannerAdSize());
                admobBannerView.setAdUnitId(context.getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                Location location = ExtiendeHabiendo.lastLocation;
                if (location != null) adBuilder.setLocation(ExtiendeHabiendo.lastLocation);
                AdRequest adRequest = adBuilder.build();
                //Load on container
                adContainer.addView(admobBannerView);
                admobBannerView.loadAd(adRequest);
                // The listener is attached after loadAd starts. Its failure handler removes the
                // banner from the container before the chain moves on.
                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adContainer.removeView(admobBannerView);
                        analytics.trackEvent(context, "Admob", "Banner", "Error: " + loadAdError.toString());
                        incrementAdAttempt();
                        loadFbNativeAd();
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.trackEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.trackEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        //Nothing
                    }

                    @Override
                    public void onAdOpened() {
                        //Nothing
                    }

                    @Override
                    public void onAdLoaded() {
                        //Nothing
                    }
                });
            } else {
                // When AdMob is not ready, control goes straight back to the Facebook loader,
                // which itself bumps the counter when it cannot load.
                loadFbNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner API. For example, 1080
     * px at a density of 2.625 gives 411.43, which truncates to 411 dp.
     */
    private AdSize getBannerAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates toward zero, so the ad width never exceeds the real screen width.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Maps the ad's assets onto the views in the inflated layout. The asset views are assigned
     * before they are read, and setNativeAd is called last so the SDK sees a fully populated view.
     */
    private void populateAdmobNativeView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Set the media view.
        this.admobMediaView = adView.findViewById(R.id.admobnativead_media);
        // The media view is also kept in a field so onDestroy can clear its children.
        adView.setMediaView(admobMediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // Without an icon, use the first ad image instead.
        if (nativeAd.getIcon() == null) {
            // Icon fallback: when the ad has no icon, the first ad image is used if there is one.
            // With no images, the icon view keeps whatever the layout gave it.
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0)
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // INVISIBLE, not GONE, so a missing body or call-to-action still takes up its space and
        // the layout does not shift.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // The media content is set after every other asset, and FIT_CENTER scales images to fit
        // the media view without cropping.
        this.admobMediaView.setMediaContent(nativeAd.getMediaContent());
        this.admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        // Call the UnifiedNativeAdView's setNativeAd method to register the
        // NativeAdObject.
        adView.setNativeAd(nativeAd);

    }

    /**
     * Final fallback. It loads a package-specific HTML banner from the configured server into the
     * iframe_view WebView. If that view is missing from the layout, nothing happens.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        // Nothing is shown unless isNetworkAvailable allows it. The WebView stays hidden in that
        // case.
        if (helper.isNetworkAvailable(this)) {
            // The WebView reference is kept so the lifecycle methods can resume, pause and destroy
            // it.
            bannerWebView = findViewById(R.id.iframe_view);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(View.VISIBLE);
                // Hardware layers are used from KitKat onward and software layers on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = bannerWebView.getSettings();
                // setAcceptThirdPartyCookies exists only from Lollipop onward, which is why this
                // call is version-gated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Enable Third-party-cookie
                    CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
                }
                //Allow javascript
                webSettings.setJavaScriptEnabled(true);
                // These settings let the banner page run scripts, open windows, use DOM storage
                // and app cache, and scale to its overview width.
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                // Handles navigation from inside the banner page, such as ad click-throughs.
                bannerWebView.setWebViewClient(new WebViewClient() {
                    // http, https and market links go to helper.openLink and return
                    // true, so the WebView does not load them itself. Any other scheme, or a null
                    // target, loads inside the WebView.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String target) {
                        if (target != null && (target.startsWith("http://")
                                || target.startsWith("https://")
                                || target.startsWith("market://"))) {
                            //open in browser
                            helper.openLink(context, target);
                            return true;
                        }
                        return false;
                    }
                });
                // The URL is server_url followed by "a/", the package name and ".banner.html". For
                // example, a base ending in "/" and package p give "<base>/a/p.banner.html".
                bannerWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * The only place adAttempt changes; all three loaders compare it against 6.
     */
    private void incrementAdAttempt() {
        adAttempt++;
    }

    /**
     * When no reference was passed in, the back action opens DiciendoCastigo first. NEW_TASK and
     * CLEAR_TOP keep repeated visits from stacking copies. This screen finishes in every case.
     */
    @Override
    public void onBackPressed() {
        if (ref == null || ref.equals("")) {
            Intent intent = new Intent(this, DiciendoCastigo.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); //Stop multi-back-stack action
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        finish();
    }


    /**
     * The toolbar up arrow behaves exactly like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Saves the same keys that onCreate reads from savedInstanceState, so a rotation restores the
     * verse, its background and its reference. Values derived from these, such as the title and
     * share file name, are rebuilt in onCreate.
     */
    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", imageBg);
        outState.putString("ref", ref);
    }

    /**
     * Resumes the banner, and the WebView only while a network is available, before calling super.
     */
    @Override
    public void onResume() {
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (helper.isNetworkAvailable(this)) {
            if (bannerWebView != null) bannerWebView.onResume();
        }
        super.onResume();
    }

    /**
     * Pauses the WebView and the banner, then cancels a pending layoutRunnable so it does not run
     * on a paused screen.
     */
    @Override
    public void onPause() {
        if (helper.isNetworkAvailable(this)) {
            if (bannerWebView != null) bannerWebView.onPause();
        }
        if (admobBannerView != null) {
            admobBannerView.pause();
        }
        if (adContainer != null) adContainer.removeCallbacks(layoutRunnable);
        super.onPause();
    }

    /**
     * Releases every ad resource after super. It destroys the AdMob views and the WebView, cancels
     * the layout runnable, empties the containers, then destroys and unbinds the Facebook ad and
     * clears its fields. Each step is null-checked because only the provider that actually loaded
     * has its fields set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (admobNativeView != null) {
            admobNativeView.destroy();
        }

        if (admobBannerView != null) {
            admobBannerView.destroy();
        }

        if (bannerWebView != null) bannerWebView.destroy();


        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }

        if (adContainer != null) {
            adContainer.removeCallbacks(layoutRunnable);
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
        }

        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            // The field is set to null after destroy and unregisterView so nothing else can reuse
            // the released ad.
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }

        if (fbAdContainer != null) {
            fbAdContainer.removeAllViews();
            fbAdContainer = null;
        }

        if (fbAdListener != null) {
            fbAdListener = null;
        }

        if (fbIconView != null) {
            fbIconView.destroy();
        }

        if (fbMediaView != null) {
            fbMediaView.destroy();
        }
    }
}
