/*
 * Drives the chapter screen for one book under Robolectric. It checks the chapter grid, the
 * marking of the last-read chapter kept in shared preferences, the hand-off to the reader
 * activity, and the book dialog opened from the toolbar title. Two helpers render a grid cell
 * through its adapter to read its text colour, and simulate a tap with the position and id the
 * adapter reports. The last-read value is seeded before the activity is built, so the marked cell
 * reflects it.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChaptersTest {

    /**
     * Builds a fresh cell with no recycled view, so the colour comes from what the adapter sets
     * for that position and not from any on-screen view.
     */
    private static int color(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.capitulo_name)).getCurrentTextColor();
    }

    private static void click(GridView grid, int position) {
        // Passes the adapter's own item id with the position, so a click listener that reads
        // either one sees matching values.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
    }

    /** Juan's chapters with the last read marked; a tap opens the chapter; the title's book dialog opens another book. */
    @Test
    public void chaptersOpenChapterAndBookDialog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so "2" is stored before the activity is built and reads
        // it.
        app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit().putString("lastJuan", "2").commit();
        Intent in = new Intent(app, NuestrosEnviado.class).putExtra("Book", 43).putExtra("BookName", "Juan");
        NuestrosEnviado screen = Robolectric.buildActivity(NuestrosEnviado.class, in).setup().get();
        GridView grid = screen.findViewById(R.id.gladrilloPrevenis);
        // The adapter may be set or filled after setup, so the test polls until it has rows.
        TestUtil.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(3, grid.getAdapter().getCount());
        // Positions are zero-based: position 1 is chapter "2", the stored last-read chapter, and
        // is drawn white, while position 2 (chapter 3) is not.
        assertEquals(Color.WHITE, color(grid, 1));
        assertNotEquals(Color.WHITE, color(grid, 2));

        // Tapping position 2 opens chapter 3: the reader's title becomes "Juan 3", ChapQuant
        // carries the 3 chapters, and lastJuan is overwritten with "3".
        click(grid, 2);
        CielosVaras reading = TestUtil.startNext(screen, CielosVaras.class);
        assertEquals("Juan 3", ((TextView) reading.getSupportActionBar().getCustomView()
                .findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, reading.getIntent().getIntExtra("ChapQuant", 0));
        assertEquals("3", app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).getString("lastJuan", null));

        // The title on the chapter screen opens the book dialog; its 66-entry grid draws position
        // 42, book 43 (Juan), in white.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView books = dialog.findViewById(R.id.uesquinaTierraListing);
        assertEquals(66, books.getAdapter().getCount());
        assertEquals(Color.WHITE, color(books, 42));
        // Position 0 starts a new chapter screen for Génesis, whose grid is then expected to hold
        // 2 chapters.
        click(books, 0);
        NuestrosEnviado genesis = TestUtil.startNext(screen, NuestrosEnviado.class);
        assertEquals("Génesis", genesis.getIntent().getStringExtra("BookName"));
        GridView chapters = genesis.findViewById(R.id.gladrilloPrevenis);
        TestUtil.waitFor(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() == 2);
    }
}
