package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private AppServer server;

    @Before
    public void startServer() {
        server = AppServer.start(8089);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherReachesHomeWithBooks() throws Exception {
        ActivityController<LevantaLlevadlo> splash = Robolectric.buildActivity(LevantaLlevadlo.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(DiciendoCastigo.class.getName(), next.getComponent().getClassName());

        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class, next).setup().get();
        GridView grid = home.findViewById(R.id.librosList);
        for (int i = 0; i < 50 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = grid.getAdapter();
        assertEquals(66, adapter.getCount());
        TextView first = adapter.getView(0, null, grid).findViewById(R.id.libro_name);
        assertEquals("Génesis", first.getText().toString());
    }
}
