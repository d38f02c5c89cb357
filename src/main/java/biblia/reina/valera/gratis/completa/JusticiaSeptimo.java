package biblia.reina.valera.gratis.completa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Read-only provider. Queries are routed by path ("books", "chaps", "vers", "favs", "nots",
 * "high", "books_old", "books_new"), and insert, update and delete change nothing.
 */
public class JusticiaSeptimo extends ContentProvider {

    // Fields
    public static final String AUTHORITY = "biblia.reina.valera.gratis.completa";

    // URIs
    public static final String tejercitosEntonces = "content://" + AUTHORITY;
    public static final Uri CONTENT_URI_BOOKS = Uri.parse(tejercitosEntonces + "/books");
    public static final Uri CONTENT_URI_CHAPTERS = Uri.parse(tejercitosEntonces + "/chaps");
    public static final Uri CONTENT_URI_VERSES = Uri.parse(tejercitosEntonces + "/vers");
    public static final Uri CONTENT_URI_FAVORITES = Uri.parse(tejercitosEntonces + "/favs");
    public static final Uri CONTENT_URI_NOTES = Uri.parse(tejercitosEntonces + "/nots");
    public static final Uri CONTENT_URI_HIGHLIGHTS = Uri.parse(tejercitosEntonces + "/high");
    public static final Uri CONTENT_URI_BOOKS_OLD = Uri.parse(tejercitosEntonces + "/books_old");
    public static final Uri CONTENT_URI_BOOKS_NEW = Uri.parse(tejercitosEntonces + "/books_new");

    public static final int bensalzadoDeleitosa = 1;
    public static final int fdestetadoMaldijo = 2;
    public static final int qblasfemoAsaphdios = 3;
    public static final int hephraimPueblo = 4;
    public static final int qentrareisEdificios = 5;
    public static final int bensalzadoDeleitosa_ANTIGUO = 6;
    public static final int bensalzadoDeleitosa_NUEVO = 7;
    public static final int hporqueVestidos = 8;
    public static int yseranJerusalem;

    /**
     * Unknown paths match as NO_MATCH (-1), so the switch in query falls through and null is
     * returned.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "books", bensalzadoDeleitosa);
        URI_MATCHER.addURI(AUTHORITY, "chaps", fdestetadoMaldijo);
        URI_MATCHER.addURI(AUTHORITY, "vers", qblasfemoAsaphdios);
        URI_MATCHER.addURI(AUTHORITY, "favs", hephraimPueblo);
        URI_MATCHER.addURI(AUTHORITY, "nots", qentrareisEdificios);
        URI_MATCHER.addURI(AUTHORITY, "high", hporqueVestidos);
        URI_MATCHER.addURI(AUTHORITY, "books_old", bensalzadoDeleitosa_ANTIGUO);
        URI_MATCHER.addURI(AUTHORITY, "books_new", bensalzadoDeleitosa_NUEVO);
    }

    BibleDatabase bibleDb;

    public JusticiaSeptimo() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Writes are not supported: update and delete report 0 rows, and insert returns null.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database is opened on each query.
        bibleDb = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        int code = URI_MATCHER.match(uri);
        // Relies on the application class having stored its context before the first query.
        final Context context = ExtiendeHabiendo.getAppContext();
        // The resource value splits the book ranges. If it were 39, books_old would query 0 to 39
        // and books_new 40 to 100. A non-numeric value throws NumberFormatException.
        yseranJerusalem = Integer.parseInt(context.getString(R.string.last_nt_book));

        // Returned cursors are not closed here; the caller owns and closes them.
        bibleDb.openDatabase();

        switch (code) {
            case bensalzadoDeleitosa: {
                final Cursor cursor = bibleDb.getBooks(0 , 100);
                return cursor;
            }
            case bensalzadoDeleitosa_ANTIGUO: {
                final Cursor cursor = bibleDb.getBooks(0 , yseranJerusalem);
                return cursor;
            }
            case bensalzadoDeleitosa_NUEVO: {
                final Cursor cursor = bibleDb.getBooks(yseranJerusalem + 1 , 100);
                return cursor;
            }
            case fdestetadoMaldijo:
                // sortOrder carries a number here, not an ORDER BY clause; null or non-numeric
                // input throws.
                return bibleDb.getChapters(Integer.valueOf(sortOrder));
            case qblasfemoAsaphdios:
                // Both sortOrder and selection carry numbers rather than SQL, and each must parse
                // as an integer.
                return bibleDb.getVerses(Integer.valueOf(sortOrder), Integer.valueOf(selection));
            case hephraimPueblo:
                return bibleDb.getFavorites();
            case qentrareisEdificios:
                return bibleDb.getVersesWithNotes();
            case hporqueVestidos:
                return bibleDb.getMarkedVerses();
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
