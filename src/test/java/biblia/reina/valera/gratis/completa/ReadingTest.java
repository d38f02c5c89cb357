/*
 * Robolectric tests of the reading screen CielosVaras. They cover verse parts in each row, moving
 * between chapters with buttons, swipes and the chapter grid, filtering with search, the text size
 * dialog, hiding numbers, commentaries and notes, and links inside commentaries. Each screen is
 * built from an intent with Book, Chap, ChapQuant, BookName and Ver, and the test waits until its
 * list holds more than the heading row. Moving to another chapter starts a new CielosVaras, which
 * the tests take from TestUtil.startNext and wait on in the same way. The BiblePreferences file is
 * read directly to check what the screen stores.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a tap lands on the link it aims at
public class ReadingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The screen stores fontSize, showNumbers, bookTotal and per-book last-chapter entries here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

    private Intent chapter(int book, int chap, int quant, String name, int verse) {
        return new Intent(app, CielosVaras.class).putExtra("Book", book).putExtra("Chap", chap)
                .putExtra("ChapQuant", quant).putExtra("BookName", name).putExtra("Ver", verse);
    }

    /**
     * Writes a note on book 1, chapter 1, verse 1 before a screen opens, so row 1 shows "Mi nota".
     */
    private void noteOnGenesis1() {
        BibleDatabase db = new BibleDatabase(app);
        db.openDatabase();
        db.saveNote(1, 1, 1, "Mi nota");
        db.closeDatabase();
    }

    private static CielosVaras loaded(CielosVaras screen) throws InterruptedException {
        ListView list = screen.findViewById(android.R.id.list);
        // A count of 1 is the heading alone; more means the verses have arrived.
        TestUtil.waitFor(() -> list.getCount() > 1);
        return screen;
    }

    private CielosVaras open(Intent in) throws InterruptedException {
        return loaded(Robolectric.buildActivity(CielosVaras.class, in).setup().get());
    }

    private static String title(CielosVaras screen) {
        // The title lives in the action bar's custom view and reads like "Éxodo 1".
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Row of the given list position (0 is the chapter heading). */
    private static View row(CielosVaras screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // Builds a fresh view for the position rather than reading an on-screen child, so rows off
        // screen can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static CielosVaras tap(CielosVaras from, int button) throws InterruptedException {
        from.findViewById(button).performClick();
        // Prev and next start a new screen rather than reloading this one, so the result is taken
        // from the started activities.
        return loaded(TestUtil.startNext(from, CielosVaras.class));
    }

    /** The list has scrolled so that the given position is on screen. */
    private static void assertShown(ListView list, int position) {
        // Runs a second of queued main-looper work so the scroll to the verse has settled before
        // positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A first visible position above 0 proves the list moved away from the top.
        assertTrue(list.getFirstVisiblePosition() > 0 && list.getFirstVisiblePosition() <= position
                && list.getLastVisiblePosition() >= position);
    }

    /** A fling starting on verse text (left of the row's icons). */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down, then a move at half and an up at full displacement, 20 ms apart, starting at x 100
        // and y 300. A dx of -250 is therefore a left swipe ending at x -150.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 300 + dy, 0));
        SystemClock.sleep(1000);
    }

    /** Génesis 1 at verse 27: number, header, commentary, note, italics, scrolled to the verse. */
    @Test
    public void chapterShowsVerseParts() throws Exception {
        noteOnGenesis1();
        CielosVaras screen = open(chapter(1, 1, 2, "Génesis", 27));
        ListView list = screen.findViewById(android.R.id.list);
        // Génesis 1 has 31 verses, and the heading row makes 32.
        assertEquals(32, list.getCount());
        View first = row(screen, 1);
        assertEquals("1", text(first, R.id.ver_numero));
        assertTrue(text(first, R.id.ver_texto).startsWith("En el principio crió Dios"));
        assertEquals("La creación", text(first, R.id.ver_head));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_com).getVisibility());
        // Génesis 1:1's commentary holds the "Juan 3:16" reference that the link test taps.
        assertTrue(text(first, R.id.ver_com).contains("Juan 3:16"));
        assertEquals("Mi nota", text(first, R.id.ver_nota));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_nota).getVisibility());
        // Only verse 1 carries the "La creación" heading; verse 2's heading view is GONE.
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.ver_head).getVisibility());
        assertEquals(Typeface.ITALIC, ((TextView) row(screen, 27).findViewById(R.id.ver_texto)).getTypeface().getStyle());
        assertShown(list, 27);
    }

    /** Next/previous buttons and swipes move by chapter and across books; the grid dialog opens a chapter; the bar hides. */
    @Test
    public void chaptersNavigateAcrossBooks() throws Exception {
        // commit writes the value at once, before the screen reads the book count on opening.
        prefs.edit().putInt("bookTotal", 66).commit(); // stored by the splash
        // ChapQuant 2 makes chapter 2 the last of Génesis, so next crosses into Éxodo 1.
        CielosVaras genesis2 = open(chapter(1, 2, 2, "Génesis", 0));
        CielosVaras exodo = tap(genesis2, R.id.next);
        assertEquals("Éxodo 1", title(exodo));
        CielosVaras levitico = tap(exodo, R.id.next);
        assertEquals("Levítico 1", title(levitico));
        // Entering a book stores its chapter under "last" followed by the book name.
        assertEquals("1", prefs.getString("lastLevítico", null));
        assertTrue(text(row(levitico, 1), R.id.ver_texto).startsWith("Y llamó Jehová á Moisés"));

        CielosVaras juan1 = open(chapter(43, 1, 3, "Juan", 0));
        CielosVaras lucas = tap(juan1, R.id.prev);
        assertEquals("Lucas 1", title(lucas));
        assertEquals(1, lucas.getIntent().getIntExtra("ChapQuant", 0));
        // The earlier screens are still alive, so genesis2 can be used again; prev from Génesis 2
        // stays in the book.
        CielosVaras genesis1 = tap(genesis2, R.id.prev);
        assertEquals("Génesis 1", title(genesis1));

        ListView list = genesis2.findViewById(android.R.id.list);
        // A left swipe acts as next and a right swipe as prev, while up and down swipes hide and
        // show the top bar.
        swipe(list, -250, 0);
        assertEquals("Éxodo 1", title(loaded(TestUtil.startNext(genesis2, CielosVaras.class))));
        swipe(list, 250, 0);
        assertEquals("Génesis 1", title(loaded(TestUtil.startNext(genesis2, CielosVaras.class))));
        View bar = genesis2.findViewById(R.id.menuTop);
        swipe(list, 0, -250);
        assertEquals(View.GONE, bar.getVisibility());
        swipe(list, 0, 250);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Tapping the title opens a grid of chapters; 2 items match the ChapQuant given.
        genesis2.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.uesquinaTierraListing);
        assertEquals(2, grid.getAdapter().getCount());
        // Item 0 opens chapter 1.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("Génesis 1", title(loaded(TestUtil.startNext(genesis2, CielosVaras.class))));
    }

    /** Two or more letters keep the verses that hold them; clearing or closing the search brings the chapter back. */
    @Test
    public void searchFiltersChapter() throws Exception {
        CielosVaras screen = open(chapter(1, 1, 2, "Génesis", 0));
        ListView list = screen.findViewById(android.R.id.list);
        Toolbar bar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.search);
        // Expands the search item so its SearchView is active before the query is set.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("luz", false);
        // Filtering runs asynchronously; "luz" leaves four verses of Génesis 1 plus the heading, 5
        // rows.
        TestUtil.waitFor(() -> list.getCount() == 5);
        for (int i = 1; i < 5; i++) assertTrue(text(row(screen, i), R.id.ver_texto).contains("luz"));
        // The close button clears the query, and the full 32 rows return.
        search.getActionView().findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        TestUtil.waitFor(() -> list.getCount() == 32);
        ((SearchView) search.getActionView()).setQuery("luz", false);
        TestUtil.waitFor(() -> list.getCount() == 5);
        // Collapsing while a query is still set also restores the whole chapter.
        search.collapseActionView();
        TestUtil.waitFor(() -> list.getCount() == 32);
    }

    /** The slider previews the size; Cancel stores nothing; OK stores it and the reopened chapter uses it. */
    @Test
    public void textSizeDialog() throws Exception {
        CielosVaras screen = open(chapter(43, 3, 3, "Juan", 0));
        screen.findViewById(R.id.text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(3);
        // Progress 3 previews at 28 px and progress 2 stores 24, so only OK writes the chosen
        // size.
        assertEquals(28f, ((TextView) dialog.findViewById(R.id.ver_texto_font)).getTextSize(), 0.01);
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(prefs.contains("fontSize"));

        screen.findViewById(R.id.text).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(2);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(24, prefs.getInt("fontSize", 0));
        // OK restarts the screen, and the new one draws verse text at the stored 24.
        CielosVaras again = loaded(TestUtil.startNext(screen, CielosVaras.class));
        assertEquals(24f, ((TextView) row(again, 1).findViewById(R.id.ver_texto)).getTextSize(), 0.01);
    }

    /** The bar's buttons hide numbers, commentaries and notes, and show them again. */
    @Test
    public void toggleNumbersCommentsNotes() throws Exception {
        noteOnGenesis1();
        // The controller keeps one activity so each toggle is read on the same screen; idle after
        // each click lets the work it posts run before the next.
        ActivityController<CielosVaras> controller = Robolectric.buildActivity(CielosVaras.class, chapter(1, 1, 2, "Génesis", 0)).setup();
        loaded(controller.get());
        for (int id : new int[]{R.id.numbers, R.id.comments, R.id.notes}) {
            controller.get().findViewById(id).performClick();
            TestUtil.idle();
        }
        View first = row(loaded(controller.get()), 1);
        // Numbers become INVISIBLE and keep their space; commentary and note become GONE.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.ver_numero).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ver_nota).getVisibility());
        assertFalse(prefs.getBoolean("showNumbers", true));
        // A second click on each button toggles it back on.
        for (int id : new int[]{R.id.numbers, R.id.comments, R.id.notes}) {
            controller.get().findViewById(id).performClick();
            TestUtil.idle();
        }
        first = row(loaded(controller.get()), 1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_numero).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ver_nota).getVisibility());
    }

    /** Tapping "Juan 3:16" in Génesis 1:1's commentary opens Juan 3 at verse 16. */
    @Test
    public void commentaryLinkOpensVerse() throws Exception {
        CielosVaras screen = open(chapter(1, 1, 2, "Génesis", 0));
        ListView list = screen.findViewById(android.R.id.list);
        TestUtil.idle();
        // With NATIVE graphics the commentary has a measured Layout; child 1 is verse 1, as the
        // list opened at the top.
        TextView comment = list.getChildAt(1).findViewById(R.id.ver_com);
        Layout layout = comment.getLayout();
        // The target is one character into "Juan 3:16", so the tap falls inside the link and not
        // on its edge; line is the layout line holding it.
        int link = comment.getText().toString().indexOf("Juan 3:16") + 1, line = layout.getLineForOffset(link), x = 0;
        while (layout.getOffsetForHorizontal(line, x) < link) x++;
        // Total padding turns layout coordinates into view coordinates; one pixel below the line
        // top keeps the tap on that line.
        float tx = x + comment.getTotalPaddingLeft(), ty = layout.getLineTop(line) + comment.getTotalPaddingTop() + 1;
        // A down and an up at one point, 10 ms apart, make the tap.
        comment.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tx, ty, 0));
        comment.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, tx, ty, 0));
        CielosVaras juan = loaded(TestUtil.startNext(screen, CielosVaras.class));
        assertEquals("Juan 3", title(juan));
        assertEquals(16, juan.getIntent().getIntExtra("Ver", 0));
        assertEquals(3, juan.getIntent().getIntExtra("ChapQuant", 0));
        // The opened screen has scrolled to bring verse 16 into view.
        assertShown(juan.findViewById(android.R.id.list), 16);
    }
}
