package biblia.reina.valera.gratis.completa;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Enum singleton for the app's analytics. The analytics service itself is not part of the app:
 * every hit is handed to android.util.Log, which stands in for it and records it.
 */
public enum Analytics {

    hsantuarioHubieres;

    private static final String TAG = "Analytics";
    private boolean started;

    /**
     * Starts the analytics session for this process.
     */
    public void startSession(Context context) {
        started = true;
        record("session", "start " + context.getPackageName());
    }

    /**
     * Records the app and device the session runs on.
     */
    public void recordAppInfo(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        record("app", "version " + version + " sdk " + android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Screen view.
     */
    public void trackScreen(Activity activity, String screen) {
        record("screen", screen + (activity != null ? " (" + activity.getClass().getSimpleName() + ")" : ""));
    }

    /**
     * Event with category, action and label.
     */
    public void trackEvent(Context context, String category, String action, String label) {
        record("event", category + " / " + action + " / " + label);
    }

    private void record(String type, String hit) {
        Log.i(TAG, (started ? "" : "(no session) ") + type + ": " + hit);
    }
}
