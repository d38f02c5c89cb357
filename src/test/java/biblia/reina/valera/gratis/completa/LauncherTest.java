/*
 * Runs the splash activity against a local stub server and again offline. Online, the splash
 * stores the server config and launch counters in BiblePreferences, registers for push with the
 * stub, and after a delay starts home, whose grid lists the 66 books. Offline, with find and state
 * already set to 1, it starts the intro activity with a location-permission flag and finishes. The
 * stub server is stopped after each test that started one.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.AppServer;

/** Job 1 (start) and job 26 (referrer, update check and push registration at the splash). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private AppServer server;

    @After
    public void stopServer() {
        // Only the online test starts a server, so the field is null after the offline test.
        if (server != null) server.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherStoresConfigRegistersAndReachesHomeWithBooks() throws Exception {
        server = AppServer.start(8089);
        LevantaLlevadlo splash = Robolectric.buildActivity(LevantaLlevadlo.class).setup().get();
        SharedPreferences prefs = prefs();
        // Polls until both the config key "inters" and the push flag are stored, since both depend
        // on network calls that finish after setup.
        TestUtil.waitFor(() -> prefs.contains("inters") && prefs.getBoolean("pushRegistered", false));
        // timesApp is 1 after this single launch, and bookTotal matches the 66 books.
        assertEquals(1, prefs.getInt("timesApp", 0));
        assertEquals(3, prefs.getInt("inters", 0));
        assertEquals(0, prefs.getInt("find", -1));
        assertEquals(66, prefs.getInt("bookTotal", 0));
        // Each registration the stub records begins with the package name followed by "|".
        assertTrue(server.registrations().get(0).startsWith(splash.getPackageName() + "|"));

        // Advancing the main looper five seconds lets the splash's delayed hand-off to home run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DiciendoCastigo home = TestUtil.startNext(splash, DiciendoCastigo.class);
        GridView grid = home.findViewById(R.id.librosList);
        TestUtil.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(66, grid.getAdapter().getCount());
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.libro_name);
        assertEquals("Génesis", first.getText().toString());
    }

    @Test
    public void offlineWithPermissionsAskedOpensIntro() {
        // apply() is enough here because it updates the in-memory preferences at once, before the
        // activity is built and reads them.
        prefs().edit().putInt("find", 1).putInt("state", 1).apply();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network sends the splash down its offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        LevantaLlevadlo splash = Robolectric.buildActivity(LevantaLlevadlo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PerfectamentSanar.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Perm_Location", false));
        assertTrue(splash.isFinishing());
    }
}
