/*
 * Runs the app end to end in Robolectric against a local AppServer and prints where it lands
 * instead of asserting anything. It builds LevantaLlevadlo and advances the main looper until that
 * activity starts another one. That intent is used to build DiciendoCastigo, whose librosList grid
 * is polled until it has items. The toolbar title and each book name are then printed.
 */
package biblia.reina.valera.gratis.completa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.AppServer;

/** The start command of the README: starts the launcher in Robolectric and prints the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(8089);
        // The finally block stops the server even when a lookup or cast below throws.
        try {
            LevantaLlevadlo splash = Robolectric.buildActivity(LevantaLlevadlo.class).setup().get();
            // Fifty rounds of 20 ms real sleep plus 100 ms of looper time give background threads
            // about 1 s and delayed posts about 5 s to land.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash opened: " + next.getComponent().getShortClassName());
            DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class, next).setup().get();
            GridView grid = home.findViewById(R.id.librosList);
            // At most 100 rounds of 20 ms, about 2 s; it stops as soon as the grid has an adapter
            // with at least one book.
            for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            TextView title = (TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
            System.out.println("Title: " + title.getText());
            StringBuilder books = new StringBuilder();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.libro_name);
                books.append(i == 0 ? "" : ", ").append(name.getText());
            }
            System.out.println("Books (" + grid.getAdapter().getCount() + "): " + books);
        } finally {
            server.stop();
        }
    }
}
