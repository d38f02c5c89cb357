/*
 * Robolectric tests that add verses to favourites, notes and highlights, then open the matching
 * list screens to check their rows, where a row click leads and what sharing sends. Favourites and
 * notes are added through the reading screen's context menu and note dialog, using contextItem,
 * openChapter and row from VerseActionsTest. The highlights test writes its mark straight into
 * BibleDatabase first. Every list has a header at position 0, so the first verse is at position 1
 * and an empty list counts 1.
 */
package biblia.reina.valera.gratis.completa;

import static biblia.reina.valera.gratis.completa.VerseActionsTest.contextItem;
import static biblia.reina.valera.gratis.completa.VerseActionsTest.openChapter;
import static biblia.reina.valera.gratis.completa.VerseActionsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Favourites (PiedraBethel), notes (NoteDialog, DesiertoEmpero) and highlights (MatasteisBueyes). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Génesis 1:1 as the bundled text gives it; rows, the note dialog and the notes list are
     * compared against it.
     */
    private static final String GEN_1_1 = "En el principio crió Dios los cielos y la tierra.";

    /**
     * Reads a TextView inside a row by id as a plain String, so results can be joined and compared
     * in one assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Calls SQLiteDatabase's hidden static getActiveDatabases through reflection and counts the
     * open ones. The note test compares this count before and after a dialog, so a handle left
     * open shows up as a higher number.
     */
    private static long openDatabases() {
        List<SQLiteDatabase> active = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return active.stream().filter(SQLiteDatabase::isOpen).count();
    }

    /** Starts a list screen and waits for its first load. */
    private static ListView list(Class<? extends Activity> screen) throws InterruptedException {
        // setup() drives the activity through create, start and resume, so the list and its
        // adapter exist before they are read.
        ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.versiculosList);
        // The list has a header view, so getAdapter returns a HeaderViewListAdapter; unwrapping it
        // reaches the CursorListAdapter whose cursor shows when loading is done.
        CursorListAdapter adapter = (CursorListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The cursor arrives asynchronously; counts read before it is set would hold only the
        // header.
        TestUtil.waitFor(() -> adapter.getCursor() != null);
        return list;
    }

    /** Clicks a list row and checks it opens the reading screen at that verse. */
    private static void assertOpens(ListView list, int position, String bookName, int book, int chap, int verse) throws InterruptedException {
        row(list, position).performClick();
        // Robolectric records started activities instead of running them; this pops the intent the
        // row click produced.
        Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(CielosVaras.class.getName(), open.getComponent().getClassName());
        assertEquals(bookName, open.getStringExtra("BookName"));
        // Book, chapter and verse are joined into one string so a mismatch reports all three, e.g.
        // "1 1:1"; a missing extra shows as 0.
        assertEquals(book + " " + chap + ":" + verse, open.getIntExtra("Book", 0) + " " + open.getIntExtra("Chap", 0) + ":" + open.getIntExtra("Ver", 0));
    }

    /** Shares the first row from its context menu; the subject is the share text. */
    private static void assertSharesWithSubject(ListView list) throws InterruptedException {
        // Position 1 is the first verse, just under the header.
        assertTrue(contextItem(list, 1, R.id.share));
        Intent chooser = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        // The started intent is a chooser, and the share intent it carries sits in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(string(R.string.share_text), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void contextMenuAddsAndRemovesFavouritesThatTheFavouritesScreenListsAndOpens() throws Exception {
        ListView verses = openChapter("Génesis", 1, 1, 0).findViewById(android.R.id.list);
        // The fav item toggles: this first call adds the verse and toasts fav_ok, and the same
        // call further down removes it and toasts fav_ok_del.
        assertTrue(contextItem(verses, 1, R.id.fav));
        assertEquals(string(R.string.fav_ok), ShadowToast.getTextOfLatestToast());

        ListView favourites = list(PiedraBethel.class);
        // The header plus the one favourite verse.
        assertEquals(2, favourites.getAdapter().getCount()); // header and the verse
        // ver_chap must hold "1:" for the joined text to read "Génesis 1: 1 " followed by the
        // verse.
        assertEquals("Génesis 1: 1 " + GEN_1_1, text(row(favourites, 1), R.id.ver_book) + " " + text(row(favourites, 1), R.id.ver_chap)
                + " " + text(row(favourites, 1), R.id.ver_num) + " " + text(row(favourites, 1), R.id.ver_texto));
        assertOpens(favourites, 1, "Génesis", 1, 1, 1);
        assertSharesWithSubject(favourites);

        assertTrue(contextItem(verses, 1, R.id.fav));
        assertEquals(string(R.string.fav_ok_del), ShadowToast.getTextOfLatestToast());
        // A fresh favourites screen after removal holds only the header and toasts
        // favorites_empty.
        assertEquals(1, list(PiedraBethel.class).getAdapter().getCount());
        assertEquals(string(R.string.favorites_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteDialogSavesOnlyNonEmptyNotesAndTheNotesScreenListsAndOpensThem() throws Exception {
        CielosVaras screen = openChapter("Génesis", 1, 1, 0);
        ListView verses = screen.findViewById(android.R.id.list);
        assertTrue(contextItem(verses, 1, R.id.note));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(GEN_1_1, text(dialog.findViewById(R.id.ver_texto), R.id.ver_texto));
        ((TextView) dialog.findViewById(R.id.ver_nota)).setText("  ");
        dialog.findViewById(R.id.ok).performClick();
        // Nothing is started, unlike a saved note, which reopens the reading screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The notes list holds only its header, proving the blank note was not stored.
        assertEquals(1, list(DesiertoEmpero.class).getAdapter().getCount());
        assertEquals(string(R.string.notes_empty), ShadowToast.getTextOfLatestToast());

        assertTrue(contextItem(verses, 1, R.id.note));
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.ver_nota)).setText("La luz primera");
        dialog.findViewById(R.id.ok).performClick();
        Intent reopen = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, reopen.getIntExtra("Ver", 0));
        // Builds the reopened screen from that intent to see the note drawn in the verse row.
        CielosVaras reopened = Robolectric.buildActivity(CielosVaras.class, reopen).setup().get();
        ListView reread = reopened.findViewById(android.R.id.list);
        // Waits until verse 1's row shows the note. getChildAt takes an on-screen child index, so
        // list position 1 is offset by the first visible position.
        TestUtil.waitFor(() -> reread.getChildCount() > 1 && "La luz primera".equals(
                ((TextView) reread.getChildAt(1 - reread.getFirstVisiblePosition()).findViewById(R.id.ver_nota)).getText().toString()));

        // Baseline before the dialog opens its own database.
        long open = openDatabases();
        assertTrue(contextItem(reread, 1, R.id.note));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("La luz primera", text(dialog.findViewById(R.id.ver_nota), R.id.ver_nota));
        TextView date = dialog.findViewById(R.id.note_date);
        // The date must be visible and in parentheses ending with four digits; the text itself is
        // the failure message.
        assertTrue(date.getText().toString(), date.isShown() && date.getText().toString().matches("\\(.*\\d{4}\\)"));
        dialog.findViewById(R.id.cancel).performClick();
        // Runs queued main-looper work so the dialog's close has happened before counting.
        TestUtil.idle();
        // An equal count means cancelling closed the database the dialog opened.
        assertEquals("cancel releases the dialog's database", open, openDatabases());

        ListView notes = list(DesiertoEmpero.class);
        // A notes row shows the note first, then the verse it belongs to.
        assertEquals("La luz primera " + GEN_1_1, text(row(notes, 1), R.id.ver_nota) + " " + text(row(notes, 1), R.id.ver_texto));
        assertOpens(notes, 1, "Génesis", 1, 1, 1);
        assertSharesWithSubject(notes);
    }

    @Test
    public void highlightsListMarkedVersesInTheirColoursOpenAndUnmark() throws Exception {
        // Resolves the colour resource to an int, so the span check compares the same value the
        // mark stores.
        int yellow = RuntimeEnvironment.getApplication().getColor(R.color.hdijeronCapernaum);
        // Opened and closed around a single write, so the screen below reads its own connection.
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        db.setVerseMark("1", yellow); // Génesis 1:1
        db.closeDatabase();

        ListView highlights = list(MatasteisBueyes.class);
        assertEquals(2, highlights.getAdapter().getCount());
        CharSequence book = ((TextView) row(highlights, 1).findViewById(R.id.ver_book)).getText();
        // The book name carries the highlight as a ForegroundColorSpan, and its first span must be
        // the marked colour.
        ForegroundColorSpan[] spans = ((Spanned) book).getSpans(0, book.length(), ForegroundColorSpan.class);
        assertEquals(yellow, spans[0].getForegroundColor());
        assertOpens(highlights, 1, "Génesis", 1, 1, 1);

        // The mark item on a highlighted row removes the mark; the list reloads asynchronously, so
        // the test waits until only the header remains.
        assertTrue(contextItem(highlights, 1, R.id.mark));
        TestUtil.waitFor(() -> highlights.getAdapter().getCount() == 1);
        assertEquals(string(R.string.highlighted_empty), ShadowToast.getTextOfLatestToast());
    }
}
