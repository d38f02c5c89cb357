package biblia.reina.valera.gratis.completa;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsSession;

import java.lang.ref.WeakReference;

/**
 * Holds the Custom Tabs session through a weak reference, so this holder never keeps the session
 * alive by itself.
 */
public class CustomTabsSessionHolder {
    private static WeakReference<CustomTabsSession> sessionRef;

    /**
     * Stores the current session or null to indicate that there is no session.
     *
     * @param session The value to hold onto or null.
     */
    public static void setCurrentSession(CustomTabsSession session) {
        // Passing null stores a reference to null, which the getter reports as no session.
        sessionRef = new WeakReference<>(session);
    }

    /**
     * Gets the current session or null if there is no session.
     * @return The current session.
     */
    @Nullable
    public static CustomTabsSession getCurrentSession() {
        // Null before the first set, after null was set, or once the session has been collected.
        return sessionRef == null ? null : sessionRef.get();
    }
}
