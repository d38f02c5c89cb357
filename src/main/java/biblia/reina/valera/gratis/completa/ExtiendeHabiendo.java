/*
 * Application subclass that, at process start, turns on AppCompat vector drawables from resources,
 * stores the application context in a static field for getAppContext, clears a private
 * ViewConfiguration flag by reflection so the overflow menu is shown, and on Android P and later
 * gives WebView a per-process data directory suffix. The public static flags, counters and
 * lastLocation are shared with other classes; this class declares them but assigns none of them.
 * The per-instance counter and pending permission step are reached only through their accessor
 * methods.
 */
package biblia.reina.valera.gratis.completa;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import java.lang.reflect.Field;

public class ExtiendeHabiendo extends MultiDexApplication {

    public static boolean interstitialLoaded;
    public static boolean iahoraEntregados;
    public static boolean splashCreated;
    public static boolean tdeseareSenor;
    public static boolean facebookAdsReady;
    public static boolean admobReady;
    public static int splashStopped;
    public static int interstitialScreenCount;
    public static int kmusicoMuerto;
    public static int chapterScreenCount;
    public static int interstitialFailCount;
    /**
     * A static field defaults to null, so getAppContext returns null until onCreate below has
     * stored the context.
     */
    private static Context context;
    private int counter;
    private int pendingPermissionStep;

    public ExtiendeHabiendo() {
    }

    public static Location lastLocation;

    public static Context getAppContext() {
        return ExtiendeHabiendo.context;
    }

    /**
     * Post-increment returns the current value and then raises it, so the first call yields 0, the
     * next 1, and so on.
     */
    public int nextExitCount() {
        return counter++;
    }

    public int getPendingPermissionStep() {
        return pendingPermissionStep;
    }

    public void setPendingPermissionStep(int step) {
        this.pendingPermissionStep = step;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Stored before anything else in onCreate so later callers of getAppContext get
        // a non-null context.
        ExtiendeHabiendo.context = getApplicationContext();
        // Clear the permanent menu key flag so the overflow menu is shown
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is private framework state. A missing field or refused access throws, the
            // catch swallows it, and the device keeps its default menu-key behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            // Ignore
        }
        // Give WebViews in secondary processes their own data directory (Android P and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            // The main process is named after the package and keeps the default WebView directory.
            // Any other process gets its own suffix, which must be set before that process creates
            // a WebView; that is why the call sits in onCreate.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    //gets the name of the current process.
    private String getProcessName(Context context) {
        if (context == null) return null;

        // Finds the entry in the running-process list whose pid equals this process's pid and
        // returns its name. It returns null for a null context, a missing ActivityManager, or no
        // matching entry.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

}
