package biblia.reina.valera.gratis.completa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The Bible database. Books, verses, section headers and commentaries come from the script
 * assets/biblia.sql, run when the file is first opened; marks, favourites and notes are kept in
 * the same file. Books are found by _id on screen and by numero in links, headers, commentaries
 * and notes. Call openDatabase() before use and closeDatabase() when done.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "biblia.db";
    private static final String DB_SCRIPT = "biblia.sql";
    private static final String VERSE_KEY = " WHERE libro = ? AND capitulo = ? AND versiculo = ?";

    private final Context context;
    private SQLiteDatabase db;

    public BibleDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String script;
        try (InputStream in = context.getAssets().open(DB_SCRIPT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            script = out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DB_SCRIPT, e);
        }
        // Each statement ends with ";" at the end of a line.
        for (String sql : script.split(";\\s*\\n")) {
            if (!sql.trim().isEmpty()) {
                database.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    // Create the database on first run
    public void createDatabase() {
        openDatabase();
        closeDatabase();
    }

    // Open
    public void openDatabase() {
        // One lock for all instances, so only the first open builds the file.
        synchronized (BibleDatabase.class) {
            db = getWritableDatabase();
        }
    }

    // Close
    public void closeDatabase() {
        close();
    }

    // Number of books
    public int getBookCount() {
        return number("SELECT COUNT(*) FROM libros");
    }

    // Books with _id in from..to: _id, numero, nombre
    public Cursor getBooks(int from, int to) {
        return db.rawQuery("SELECT _id, numero, nombre FROM libros WHERE _id BETWEEN ? AND ? ORDER BY _id",
                args(from, to));
    }

    // One row per chapter of a book: _id, capitulo
    public Cursor getChapters(int book) {
        return db.rawQuery("SELECT MIN(_id) AS _id, capitulo FROM versiculos WHERE libro = ?"
                + " GROUP BY capitulo ORDER BY capitulo", args(book));
    }

    // Verses of a chapter: _id, numero, texto, mark, bis
    public Cursor getVerses(int book, int chap) {
        return db.rawQuery("SELECT _id, numero, texto, mark, bis FROM versiculos"
                + " WHERE libro = ? AND capitulo = ? ORDER BY numero", args(book, chap));
    }

    // Verses of a chapter whose text holds the given text
    public Cursor searchVerses(int book, int chap, String text) {
        return db.rawQuery("SELECT _id, numero, texto, mark, bis FROM versiculos"
                + " WHERE libro = ? AND capitulo = ? AND texto LIKE ? ORDER BY numero",
                args(book, chap, "%" + text + "%"));
    }

    // Book name by _id
    public String getBookNameById(int id) {
        return text("SELECT nombre FROM libros WHERE _id = ?", id);
    }

    // Book name by numero
    public String getBookNameByNumber(int numero) {
        return text("SELECT nombre FROM libros WHERE numero = ?", numero);
    }

    // Book _id from its numero
    public int getBookIdByNumber(int numero) {
        return number("SELECT _id FROM libros WHERE numero = ?", numero);
    }

    // Book numero from its _id
    public int getBookNumberById(int id) {
        return number("SELECT numero FROM libros WHERE _id = ?", id);
    }

    // Number of chapters of a book (those present in the verses)
    public int getChapterCount(int id) {
        return number("SELECT COUNT(DISTINCT capitulo) FROM versiculos WHERE libro = ?", id);
    }

    // Sets the mark of a verse (0 none, 1 default colour, else the colour); true when it changed a row
    public boolean setVerseMark(String verseId, int colour) {
        ContentValues values = new ContentValues();
        values.put("mark", colour);
        return db.update("versiculos", values, "_id = ?", args(verseId)) > 0;
    }

    // Is the verse a favourite
    public boolean isFavorite(String verseId) {
        return number("SELECT COUNT(*) FROM favoritos WHERE _id = ?", verseId) > 0;
    }

    // Adds or removes a favourite; true when added
    public boolean toggleFavorite(String verseId) {
        if (db.delete("favoritos", "_id = ?", args(verseId)) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("_id", verseId);
        return db.insert("favoritos", null, values) != -1;
    }

    // Favourite verses
    public Cursor getFavorites() {
        return db.rawQuery("SELECT v._id, v.texto, v.numero, v.capitulo, v.libro, v.mark FROM versiculos v"
                + " JOIN favoritos f ON f._id = v._id ORDER BY v.libro, v.capitulo, v.numero", null);
    }

    // Marked verses
    public Cursor getMarkedVerses() {
        return db.rawQuery("SELECT _id, texto, numero, capitulo, libro, mark FROM versiculos"
                + " WHERE mark <> 0 ORDER BY libro, capitulo, numero", null);
    }

    // Verses with a note, the note split into its text and date
    public Cursor getVersesWithNotes() {
        return db.rawQuery("SELECT v._id, v.texto, v.numero, v.capitulo, v.libro, v.mark, v.bis,"
                + " substr(n.nota, 1, instr(n.nota, '|') - 1) AS notas, substr(n.nota, instr(n.nota, '|') + 1) AS date"
                + " FROM notas n JOIN libros b ON b.numero = n.libro"
                + " JOIN versiculos v ON v.libro = b._id AND v.capitulo = n.capitulo AND v.numero = n.versiculo"
                + " ORDER BY v.libro, v.capitulo, v.numero", null);
    }

    // Note of a verse as "note|yyyy-MM-dd", or null
    public String getNote(int numero, int chap, int verse) {
        return text("SELECT nota FROM notas" + VERSE_KEY, numero, chap, verse);
    }

    // Saves the note of a verse with today's date
    public void saveNote(int numero, int chap, int verse, String text) {
        ContentValues values = new ContentValues();
        values.put("libro", numero);
        values.put("capitulo", chap);
        values.put("versiculo", verse);
        values.put("nota", text + "|" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        db.insertWithOnConflict("notas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Section header before a verse, or null
    public String getSectionHeader(int numero, int chap, int verse) {
        return text("SELECT titulo FROM titulos" + VERSE_KEY, numero, chap, verse);
    }

    // Commentary (HTML) of a verse, or null
    public String getCommentary(int numero, int chap, int verse) {
        return text("SELECT comentario FROM comentarios" + VERSE_KEY, numero, chap, verse);
    }

    // Cursor on one verse (numero, libro, capitulo, texto), on its row
    public Cursor getVerse(int verseId) {
        Cursor cursor = db.rawQuery("SELECT _id, numero, libro, capitulo, texto FROM versiculos WHERE _id = ?",
                args(verseId));
        cursor.moveToFirst();
        return cursor;
    }

    // Cursor on the first verse, on its row, for the font size preview
    public Cursor getFirstVerse() {
        Cursor cursor = db.rawQuery("SELECT _id, numero, texto FROM versiculos ORDER BY _id LIMIT 1", null);
        cursor.moveToFirst();
        return cursor;
    }

    // A random verse: numero, libro (_id), capitulo, book name, texto; empty when there is none
    public ArrayList<String> getRandomVerse() {
        ArrayList<String> verse = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto FROM versiculos v"
                + " JOIN libros b ON b._id = v.libro ORDER BY RANDOM() LIMIT 1", null);
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < 5; i++) {
                    verse.add(cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        return verse;
    }

    private static String[] args(Object... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    // First column of the first row, or null
    private String text(String sql, Object... values) {
        Cursor cursor = db.rawQuery(sql, args(values));
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // First column of the first row as a number, or 0
    private int number(String sql, Object... values) {
        String value = text(sql, values);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
