/*
 * Checks the content provider's book, chapter and verse lists. It also checks that verse marks,
 * favourites and notes written through BibleDatabase appear in the provider's lists once that
 * database is closed, and are still there after reopening. The rows helper flattens each query
 * into comma-joined column values, so whole rows can be compared as strings. After each test, the
 * database held by the in-process provider is closed.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The provider's lists and the user's marks, favourites and notes, across closing the database. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /** Rows of a provider query, each as "col=value" joined by commas, for the named columns. */
    private static List<String> rows(Uri uri, String selection, String sortOrder, String... cols) {
        // Values are joined in the order of cols, with commas and no spaces; for example, cols
        // "_id","mark" give "id,mark". getColumnIndexOrThrow fails on an unknown column name
        // instead of reading index -1, and the cursor is closed by try-with-resources.
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, null, sortOrder)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String col : cols) row.append(row.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndexOrThrow(col)));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @After
    public void closeProviderDatabase() {
        // The client reaches the in-process provider object so its database can be closed; the
        // client itself is released when the try block ends.
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(JusticiaSeptimo.AUTHORITY)) {
            ((JusticiaSeptimo) client.getLocalContentProvider()).bibleDb.closeDatabase();
        }
    }

    @Test
    public void providerListsBooksOfEachTabAndVersesOfAChapter() {
        List<String> all = rows(JusticiaSeptimo.CONTENT_URI_BOOKS, null, null, "nombre");
        List<String> old = rows(JusticiaSeptimo.CONTENT_URI_BOOKS_OLD, null, null, "nombre");
        List<String> nt = rows(JusticiaSeptimo.CONTENT_URI_BOOKS_NEW, null, null, "nombre");
        // 66 = 39 + 27; position 38 is the last Old Testament book and position 0 the first of the
        // New.
        assertEquals(66, all.size());
        assertEquals(39, old.size());
        assertEquals("Malaquías", old.get(38));
        assertEquals(27, nt.size());
        assertEquals("Mateo", nt.get(0));
        // Juan (43), chapter 3: selection carries the chapter, sortOrder the book.
        List<String> verses = rows(JusticiaSeptimo.CONTENT_URI_VERSES, "3", "43", "numero", "texto");
        // Index 15 holds verse 16 because verse rows count up from 1; the row is passed as the
        // failure message.
        assertTrue(verses.get(15), verses.get(15).startsWith("16,Porque de tal manera amó Dios al mundo"));
        // For chapters too, sortOrder carries the book, 43 here.
        assertTrue(rows(JusticiaSeptimo.CONTENT_URI_CHAPTERS, null, "43", "capitulo").size() >= 3);
    }

    @Test
    public void marksFavouritesAndNotesReachTheListsAndSurviveReopening() {
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        String id;
        try (Cursor c = db.getVerses(1, 1)) {
            c.moveToPosition(2); // Génesis 1:3
            // Column 0 holds the verse id that keys marks and favourites; the cursor is closed
            // before any writes.
            id = c.getString(0);
        }
        assertTrue(db.setVerseMark(id, 0xffffeb3b));
        assertTrue(db.toggleFavorite(id));
        db.saveNote(1, 1, 3, "La luz");
        // The lists are read only after closeDatabase, so they show that the writes outlast this
        // connection.
        db.closeDatabase();

        assertEquals(List.of(id + "," + 0xffffeb3b), rows(JusticiaSeptimo.CONTENT_URI_HIGHLIGHTS, null, null, "_id", "mark"));
        // The favourite row carries verse 3, chapter 1 and book 1, and the note's date column must
        // look like yyyy-MM-dd.
        assertEquals(List.of(id + ",3,1,1"), rows(JusticiaSeptimo.CONTENT_URI_FAVORITES, null, null, "_id", "numero", "capitulo", "libro"));
        List<String> notes = rows(JusticiaSeptimo.CONTENT_URI_NOTES, null, null, "_id", "notas", "date");
        assertEquals(1, notes.size());
        assertTrue(notes.get(0), notes.get(0).matches(id + ",La luz,\\d{4}-\\d\\d-\\d\\d"));

        db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        // getNote returns the text followed by "|" and further content that is not checked here.
        assertTrue(db.getNote(1, 1, 3).startsWith("La luz|"));
        assertTrue(db.isFavorite(id));
        assertFalse(db.toggleFavorite(id)); // second toggle removes it
        // A mark of 0 removes the highlight row, as the empty highlight list after closing shows.
        assertTrue(db.setVerseMark(id, 0));
        db.closeDatabase();
        assertEquals(0, rows(JusticiaSeptimo.CONTENT_URI_HIGHLIGHTS, null, null, "_id").size());
        assertEquals(0, rows(JusticiaSeptimo.CONTENT_URI_FAVORITES, null, null, "_id").size());
    }
}
