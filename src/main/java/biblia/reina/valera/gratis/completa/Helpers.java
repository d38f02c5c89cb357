package biblia.reina.valera.gratis.completa;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * Enum singleton with the helpers every screen shares: preferences, device state, text and view
 * helpers, navigation, the stored config, ads, permissions, the daily verse and sharing.
 */
public enum Helpers {

    hsantuarioHubieres;

    private static final String PREFS = "BiblePreferences";
    // The Java package the app was built in; a copy running under another package is not the original.
    private static final String APP_PACKAGE = Helpers.class.getName()
            .substring(0, Helpers.class.getName().lastIndexOf('.'));
    private static final Locale SPANISH = new Locale("es");

    /**
     * Makers' autostart settings screens. None resolves on a device without them.
     */
    public static final List<Intent> AUTOSTART_INTENTS = Arrays.asList(
            autostart("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            autostart("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            autostart("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            autostart("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            autostart("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            autostart("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            autostart("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            autostart("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            autostart("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            autostart("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            autostart("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
                    .setData(Uri.parse("mobilemanager://function/entry/AutoStart")),
            autostart("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            autostart("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"));

    private RequestQueue requestQueue;

    private static Intent autostart(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    // ---- Preferences and device ----

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SharedPreferences defaults(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True when a network connection is up.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Encodes a value for the server and for storage (Base64 of its UTF-8 bytes).
     */
    public String encode(String s) {
        if (s == null) return "";
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Today's date, kept under "pazMundial" once encoded.
     */
    public String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public String encodeDate(String s) {
        return encode(s);
    }

    /**
     * The app's Volley queue, one for the process.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // ---- Text and view helpers ----

    public int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public void colorStatusBar(Context context, Window window) {
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Fades a row's background from one colour to another over ms milliseconds.
     */
    public void animateBackground(Context context, final View view, int from, int to, int ms, Integer daily) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(ms);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Shows a short message; length is "SHORT" or "LONG".
     */
    public void showToast(Context context, View view, String text, String length) {
        Toast.makeText(context, text, "LONG".equals(length) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void fadeIn(View view, int ms) {
        if (view == null) return;
        AlphaAnimation fade = new AlphaAnimation(0.2f, 1f);
        fade.setDuration(ms);
        view.startAnimation(fade);
    }

    /**
     * The row view at a list position (positions count header rows).
     */
    public View getViewAtPosition(int position, AbsListView list) {
        int first = list.getFirstVisiblePosition();
        int last = first + list.getChildCount() - 1;
        if (position < first || position > last) {
            return list.getAdapter().getView(position, null, list);
        }
        return list.getChildAt(position - first);
    }

    /**
     * "3:" gives "3".
     */
    public String stripColon(String s) {
        return s.replace(":", "").trim();
    }

    /**
     * The text with every occurrence of part shown in the given colour.
     */
    public SpannableString highlightText(String text, String part, int color) {
        SpannableString span = new SpannableString(text);
        if (part == null || part.isEmpty()) return span;
        int i = text.indexOf(part);
        while (i >= 0) {
            span.setSpan(new ForegroundColorSpan(color), i, i + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = text.indexOf(part, i + part.length());
        }
        return span;
    }

    /**
     * Capitalises each word: "estados unidos" gives "Estados Unidos".
     */
    public String capitalizeWords(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (String word : s.split(" ")) {
            if (out.length() > 0) out.append(' ');
            if (!word.isEmpty()) {
                out.append(word.substring(0, 1).toUpperCase(SPANISH)).append(word.substring(1).toLowerCase(SPANISH));
            }
        }
        return out.toString();
    }

    /**
     * Title size for the verse picture: short texts larger, long texts smaller.
     */
    public float fitTitleSize(int size, String text) {
        int length = text == null ? 0 : text.length();
        if (length < 50) return size + 8;
        if (length < 100) return size + 5;
        if (length < 200) return size + 2;
        if (length < 300) return size;
        return Math.max(size - 3, 8);
    }

    /**
     * A stored note date shown as "5 mar 2021"; text that is not a known date comes back unchanged.
     */
    public String formatNoteDate(String date) {
        if (date == null) return "";
        String d = date.trim();
        SimpleDateFormat show = new SimpleDateFormat("d MMM yyyy", SPANISH);
        if (d.matches("\\d{9,}")) return show.format(new Date(Long.parseLong(d)));
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                return show.format(new SimpleDateFormat(pattern, Locale.US).parse(d));
            } catch (ParseException ignored) {
            }
        }
        return date;
    }

    /**
     * Default time of the daily verse notification.
     */
    public String getDefaultVerseTime() {
        return "8:00";
    }

    // ---- Text from the database ----

    public String getTranslation(Context context) {
        return getPrefs(context).getString("translation", "");
    }

    /**
     * The database text is stored plain: it is handed back as stored.
     */
    public String getDisplayText(String text, String key) {
        return text;
    }

    // ---- Navigation ----

    private void open(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the chapter screen at a verse; daily 1 marks a daily-verse opening.
     */
    public void openChapter(Context context, String bookName, int chapter, int book, int verse, int chapterCount, int daily) {
        open(context, chapterIntent(context, bookName, chapter, book, verse, chapterCount, daily));
    }

    /**
     * The chapter screen with its extras, for openChapter and the daily-verse
     * notification's PendingIntent.
     */
    Intent chapterIntent(Context context, String bookName, int chapter, int book, int verse, int chapterCount, int daily) {
        Intent intent = new Intent(context, CielosVaras.class);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        return intent;
    }

    /**
     * Opens the home screen, telling it where the user came from; the calling screen (splash,
     * intro) is done.
     */
    public void openHome(Context context, String ref) {
        Intent intent = new Intent(context, DiciendoCastigo.class);
        intent.putExtra("Ref", ref);
        open(context, intent);
        if (context instanceof Activity) ((Activity) context).finish();
    }

    /**
     * Opens the web page screen: "str" the store, "vid" the videos.
     */
    public void openWebPage(Context context, String page) {
        Intent intent = new Intent(context, NacionesSenor.class);
        intent.putExtra("whoUrl", page);
        open(context, intent);
    }

    public void abrirElPlayPaquete(Context context) {
        openStore(context, context.getPackageName());
    }

    private void openStore(Context context, String pkg) {
        try {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Opens a link: store links in the store app, web links in a Custom Tab.
     */
    public void openLink(Context context, String url) {
        Uri uri = Uri.parse(url);
        try {
            if (url.startsWith("market://")) {
                open(context, new Intent(Intent.ACTION_VIEW, uri));
            } else {
                CustomTabsIntent tab = new CustomTabsIntent.Builder(CustomTabsSessionHolder.getCurrentSession()).build();
                if (!(context instanceof Activity)) tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tab.launchUrl(context, uri);
            }
        } catch (ActivityNotFoundException e) {
            try {
                open(context, new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Shown instead of ads when this copy is not the original app: says so and opens the
     * original's store page (pkg, or the app's own package when empty).
     */
    public void uparedExtranjeros(Context context, String pkg) {
        Toast.makeText(context, "Esta copia de la aplicación no es la original. Descárguela de la tienda oficial.",
                Toast.LENGTH_LONG).show();
        try {
            openStore(context, pkg == null || pkg.isEmpty() ? APP_PACKAGE : pkg);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * True when the app runs under a package other than the one it was built in (a repackaged copy).
     */
    public boolean otocadoAcontecioApp(Context context) {
        return !APP_PACKAGE.equals(context.getPackageName());
    }

    // ---- Config stored by the splash ----

    /**
     * Store ("str") or video ("vid") page enabled.
     */
    public boolean isPageEnabled(Context context, String item) {
        return getPrefs(context).getInt("vid".equals(item) ? "video" : "store", 0) == 1;
    }

    /**
     * Ad provider: 0 and 1 Facebook native (0 without footer), 2 AdMob native, 3 web banner.
     */
    public int getAdsProvider(Context context) {
        return getPrefs(context).getInt("natives", 1);
    }

    /**
     * 1 AdMob native, otherwise banner.
     */
    public int getAdmobFormat(Context context) {
        return getPrefs(context).getInt("nat", 1);
    }

    public boolean isShortcutOffered(Context context) {
        return getPrefs(context).getInt("shortcut", 0) == 1
                && ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /**
     * The app version; the shortcut is stored for it.
     */
    public int getVersionCode(Context context) {
        try {
            return (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void addShortcut(Context context, Analytics tracker) {
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : R.drawable.ic_notification;
        Intent launch = new Intent(context, LevantaLlevadlo.class).setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "bible")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, icon))
                .setIntent(launch)
                .build();
        boolean added = ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        getPrefs(context).edit().putInt("ShorcutInstalled", getVersionCode(context)).apply();
        if (tracker != null) tracker.trackEvent(context, "Shortcut", "Add", String.valueOf(added));
    }

    /**
     * Once, when the config asks for it: offers to turn on the toolbar ("tool") or the verse
     * after calls ("dial").
     */
    public void offerToTurnOn(final Context context, final Analytics tracker, final String kind) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        final Activity activity = (Activity) context;
        final boolean tool = "tool".equals(kind);
        final SharedPreferences prefs = getPrefs(context);
        if (prefs.getInt(tool ? "tool_prompt" : "call_prompt", 0) != 1 || prefs.getBoolean(kind + "Asked", false)) return;
        final String pref = tool ? "pref_toolbar" : "pref_caller";
        boolean allowed = tool
                ? prefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 1
                : prefs.getInt("state", Integer.parseInt(context.getString(R.string.state))) == 1;
        if (!allowed || defaults(context).getBoolean(pref, !tool)) return;
        prefs.edit().putBoolean(kind + "Asked", true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(tool ? "¿Desea mostrar la barra de accesos rápidos en las notificaciones?"
                        : "¿Desea ver un versículo al terminar cada llamada?")
                .setPositiveButton("Sí", (dialog, which) -> {
                    defaults(context).edit().putBoolean(pref, true).apply();
                    if (tool) {
                        startToolbarService(context);
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 35);
                    }
                    if (tracker != null) tracker.trackEvent(context, "Prompt", kind, "Yes");
                })
                .setNegativeButton("No", (dialog, which) -> {
                    if (tracker != null) tracker.trackEvent(context, "Prompt", kind, "No");
                })
                .show();
    }

    /**
     * Rate-us prompt.
     */
    public void showRatePrompt(final Analytics tracker, final Context context, Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Califícanos")
                .setMessage("Si te gusta esta Biblia, ayúdanos con tu calificación en la tienda.")
                .setPositiveButton("Calificar", (dialog, which) -> {
                    if (tracker != null) tracker.trackEvent(context, "Rate", "Prompt", "Yes");
                    abrirElPlayPaquete(context);
                })
                .setNegativeButton("Más tarde", (dialog, which) -> {
                    if (tracker != null) tracker.trackEvent(context, "Rate", "Prompt", "Later");
                })
                .show();
    }

    // ---- Ads ----

    /**
     * Starts the Facebook ad SDK.
     */
    public void initFacebookAds(Context context) {
        AudienceNetworkAds.initialize(context.getApplicationContext());
        ExtiendeHabiendo.facebookAdsReady = true;
    }

    /**
     * Starts the AdMob SDK.
     */
    public void initAdmob(Context context) {
        MobileAds.initialize(context.getApplicationContext());
        ExtiendeHabiendo.admobReady = true;
    }

    private boolean adsAllowed(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return !prefs.getBoolean("isPurchased", false) && isNetworkAvailable(context);
    }

    /**
     * Loads the interstitial.
     */
    public void loadInterstitial(Context context) {
        if (ExtiendeHabiendo.admobReady && adsAllowed(context)) {
            InterstitialAdManager.INSTANCE.loadAd(context.getString(R.string.admob_inter), context);
        }
    }

    /**
     * Counts reading screens and shows the interstitial every "inters" of them.
     */
    public void countScreenForInterstitial(Activity activity) {
        ExtiendeHabiendo.interstitialScreenCount++;
        int every = getPrefs(activity).getInt("inters", 3);
        if (every > 0 && ExtiendeHabiendo.interstitialScreenCount % every == 0 && adsAllowed(activity)) {
            InterstitialAdManager.INSTANCE.showAd(activity);
        }
    }

    /**
     * On exit: shows the interstitial when "exits" is on, then leaves.
     */
    public void exitWithInterstitial(int exits, Context context) {
        if (exits > 0 && adsAllowed(context)) {
            InterstitialAdManager.INSTANCE.showAd(context);
        }
        setAppOpen(context, false);
        if (context instanceof Activity) ((Activity) context).finishAffinity();
    }

    public boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A Facebook app is installed.
     */
    public boolean isFacebookInstalled(Context context) {
        return isPackageInstalled(context, "com.facebook.katana") || isPackageInstalled(context, "com.facebook.orca")
                || isPackageInstalled(context, "com.facebook.android") || isPackageInstalled(context, "com.facebook.lite");
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    // ---- Permissions ----

    /**
     * True once the maker's autostart screen has been opened.
     */
    public boolean isAutostartGranted(Context context) {
        return getPrefs(context).getInt("chinesePermission", 0) == 1;
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment host, int requestCode, String permission) {
        return new PermissionRequest.Builder(host, requestCode, permission)
                .setRationale(context.getString(R.string.no_permission))
                .setPositiveButtonText(context.getString(R.string.exit_yes))
                .setNegativeButtonText(context.getString(R.string.exit_no))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /**
     * True when drawing over other apps is allowed; otherwise opens its settings screen, whose
     * result comes back to the fragment.
     */
    public boolean checkOverlayPermission(Context context, Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        try {
            fragment.startActivityForResult(intent, 45);
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }

    // ---- Toolbar, phone and state ----

    /**
     * The toolbar notification is on: allowed by the config and switched on in the settings (on until
     * switched off, as pref.xml shows it).
     */
    public boolean isToolbarEnabled(Context context) {
        int allowed = getPrefs(context).getInt("toolbar",
                Integer.parseInt(context.getString(R.string.toolbar_notification)));
        return allowed == 1 && defaults(context).getBoolean("pref_toolbar", true);
    }

    /**
     * Starts the toolbar service.
     */
    public void startToolbarService(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, PorticoProfeta.class));
        } catch (IllegalStateException ignored) {
            // Not allowed to start from the background at this moment.
        }
    }

    /**
     * The verse after calls is on: allowed by the config and switched on in the settings.
     */
    public boolean isCallerEnabled(Context context) {
        int allowed = getPrefs(context).getInt("state",
                Integer.parseInt(context.getString(R.string.state)));
        return allowed == 1 && defaults(context).getBoolean("pref_caller", true);
    }

    public void setServiceRunning(Context context, boolean running) {
        getPrefs(context).edit().putBoolean("serviceRunning", running).apply();
    }

    public void setAppOpen(Context context, boolean open) {
        getPrefs(context).edit().putBoolean("appOpen", open).apply();
    }

    public boolean isAppOpen(Context context) {
        return getPrefs(context).getBoolean("appOpen", false);
    }

    public void setAppOpenFromActivity(boolean open, Activity activity) {
        setAppOpen(activity.getApplicationContext(), open);
    }

    /**
     * A call is in progress: the given call state is ringing or off-hook, or (for idle) the audio
     * mode shows a call.
     */
    public boolean isCallInProgress(int state) {
        if (state != TelephonyManager.CALL_STATE_IDLE) return true;
        Context context = ExtiendeHabiendo.getAppContext();
        if (context == null) return false;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return false;
        int mode = audio.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Audio status: "none", "music" or "phone".
     */
    public void setAudioStatus(Context context, String status) {
        getPrefs(context).edit().putString("audioStatus", status).apply();
    }

    public String getAudioStatus(Context context) {
        return getPrefs(context).getString("audioStatus", "none");
    }

    /**
     * After a call: shows a verse picture when the verse after calls is on and the app may draw
     * over other apps.
     */
    public void showVerseAfterCall(Context context) {
        if (!isCallerEnabled(context)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return;
        Intent intent = new Intent(context, CabrasTribus.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Volume muted.
     */
    public boolean isVolumeMuted(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * The install referrer has not been read yet.
     */
    public boolean isInstallReferrerUnread(Context context) {
        return !getPrefs(context).contains("installReferer");
    }

    // ---- Daily verse ----

    /**
     * Stores the time "H:M" under key, then sets a daily or weekly alarm at the next H:M that fires
     * the named receiver, or cancels it for "never".
     */
    public void scheduleAlarm(int id, String time, Context context, String repeat, String receiver, int code, String key) {
        defaults(context).edit().putString(key, time).apply();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), APP_PACKAGE + "." + receiver));
        intent.putExtra("id", id);
        PendingIntent pending = PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        if ("never".equals(repeat)) {
            alarms.cancel(pending);
            pending.cancel();
            return;
        }
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1);
        long interval = "week".equals(repeat) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), interval, pending);
    }

    /**
     * The verse of the day kept by BethelLevadura: chapter count, text, book, book name, verse,
     * chapter, exit value, background; empty when none is kept.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> items = new ArrayList<>();
        String stored = getPrefs(context).getString("dailyVerse", null);
        if (stored == null) return items;
        try {
            JSONArray array = new JSONArray(stored);
            if (array.length() < 8) return items;
            for (int i = 0; i < 8; i++) items.add(array.getString(i));
        } catch (JSONException e) {
            items.clear();
        }
        return items;
    }

    private int lastBackground = -1;

    private static final int[] BACKGROUNDS = {R.drawable.fondo_1, R.drawable.fondo_2, R.drawable.fondo_3, R.drawable.fondo_4};

    /**
     * A random background index for getBackgroundDrawable, never the one drawn last, so a reload
     * changes the picture.
     */
    public synchronized int nextBackgroundIndex(Context context) {
        int next;
        do next = new Random().nextInt(BACKGROUNDS.length); while (next == lastBackground);
        return lastBackground = next;
    }

    public Drawable getBackgroundDrawable(Context context, int index) {
        return ContextCompat.getDrawable(context, BACKGROUNDS[Math.floorMod(index, BACKGROUNDS.length)]);
    }

    // ---- Sharing ----

    /**
     * Share text for "FB" (the quote; the link goes with the post), "WA" (bold reference) or any
     * other target.
     */
    public String getShareText(Context context, String target, String book, String chapter, String verse, String text) {
        String plain = text == null ? "" : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        String ref = book + " " + chapter + ":" + verse;
        String link = context.getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id="
                + context.getPackageName();
        switch (target) {
            case "FB":
                return "\"" + plain + "\" " + ref;
            case "WA":
                return "*" + ref + "*\n" + plain + "\n\n" + link;
            default:
                return ref + "\n" + plain + "\n\n" + link;
        }
    }

    /**
     * The view drawn into a bitmap, or null before it has a size.
     */
    public Bitmap viewToBitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getBackground() == null) canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the picture as PNG to the cache "images" folder and returns a content Uri other apps
     * can read, or null.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap, boolean fromClick, String ref, String text,
                             String fileName, String folder, boolean png) {
        if (bitmap == null) return null;
        try {
            File dir = new File(context.getCacheDir(), "images");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File file = new File(dir, (fileName == null || fileName.isEmpty() ? "verse" : fileName) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
