/*
 * Read-only content provider that maps eight exact content paths under the app authority to
 * BibleDatabase queries. query turns the URI into a code, reads a book-number boundary from the
 * string resource last_nt_book, opens the database and returns the matching cursor; an unmatched
 * URI gets null. Insert, update, delete and getType do nothing and return 0 or null. Chapter and
 * verse queries carry their numeric arguments in the sortOrder and selection strings rather than
 * as SQL.
 */
package biblia.reina.valera.gratis.completa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class JusticiaSeptimo extends ContentProvider {

    // Fields
    public static final String AUTHORITY = "biblia.reina.valera.gratis.completa";

    // URIs
    public static final String BASE_CONTENT_URI = "content://" + AUTHORITY;
    public static final Uri CONTENT_URI_BOOKS = Uri.parse(BASE_CONTENT_URI + "/books");
    public static final Uri CONTENT_URI_CHAPTERS = Uri.parse(BASE_CONTENT_URI + "/chaps");
    public static final Uri CONTENT_URI_VERSES = Uri.parse(BASE_CONTENT_URI + "/vers");
    public static final Uri CONTENT_URI_FAVORITES = Uri.parse(BASE_CONTENT_URI + "/favs");
    public static final Uri CONTENT_URI_NOTES = Uri.parse(BASE_CONTENT_URI + "/nots");
    public static final Uri CONTENT_URI_HIGHLIGHTS = Uri.parse(BASE_CONTENT_URI + "/high");
    public static final Uri CONTENT_URI_BOOKS_OLD = Uri.parse(BASE_CONTENT_URI + "/books_old");
    public static final Uri CONTENT_URI_BOOKS_NEW = Uri.parse(BASE_CONTENT_URI + "/books_new");

    /**
     * Codes that URI_MATCHER returns for each path. None of the paths has a wildcard segment, so a
     * URI with any further segment gives NO_MATCH.
     */
    public static final int BOOKS = 1;
    public static final int CHAPTERS = 2;
    public static final int VERSES = 3;
    public static final int FAVORITES = 4;
    public static final int NOTES = 5;
    public static final int BOOKS_OLD = 6;
    public static final int BOOKS_NEW = 7;
    public static final int HIGHLIGHTS = 8;
    /**
     * Boundary book number, reloaded from the resource on every query. BOOKS_OLD asks getBooks for
     * books from 0 up to it, and BOOKS_NEW for books from one past it up to 100.
     */
    public static int lastOldTestamentBook;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "books", BOOKS);
        URI_MATCHER.addURI(AUTHORITY, "chaps", CHAPTERS);
        URI_MATCHER.addURI(AUTHORITY, "vers", VERSES);
        URI_MATCHER.addURI(AUTHORITY, "favs", FAVORITES);
        URI_MATCHER.addURI(AUTHORITY, "nots", NOTES);
        URI_MATCHER.addURI(AUTHORITY, "high", HIGHLIGHTS);
        URI_MATCHER.addURI(AUTHORITY, "books_old", BOOKS_OLD);
        URI_MATCHER.addURI(AUTHORITY, "books_new", BOOKS_NEW);
    }

    BibleDatabase bibleDb;

    public JusticiaSeptimo() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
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
        // Only builds the helper without opening it; each query opens the database.
        bibleDb = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        int code = URI_MATCHER.match(uri);
        // The context comes from ExtiendeHabiendo's static field, which is set in its onCreate.
        // parseInt throws NumberFormatException if the resource text is not an integer.
        final Context context = ExtiendeHabiendo.getAppContext();
        lastOldTestamentBook = Integer.parseInt(context.getString(R.string.last_nt_book));

        // The database is not closed in this method, because the returned cursor still reads from
        // it.
        bibleDb.openDatabase();

        switch (code) {
            case BOOKS:
                // 0 and 100 bound the full list. With a boundary of, say, 39, BOOKS_OLD requests 0
                // to 39 and BOOKS_NEW requests 40 to 100.
                return bibleDb.getBooks(0 , 100);
            case BOOKS_OLD:
                return bibleDb.getBooks(0 , lastOldTestamentBook);
            case BOOKS_NEW:
                return bibleDb.getBooks(lastOldTestamentBook + 1 , 100);
            case CHAPTERS:
                // getChapters takes its argument from sortOrder. A null or non-numeric sortOrder
                // makes Integer.valueOf throw NumberFormatException.
                return bibleDb.getChapters(Integer.valueOf(sortOrder));
            case VERSES:
                // sortOrder supplies getVerses' first argument and selection its second; both must
                // be numeric strings.
                return bibleDb.getVerses(Integer.valueOf(sortOrder), Integer.valueOf(selection));
            case FAVORITES:
                return bibleDb.getFavorites();
            case NOTES:
                return bibleDb.getVersesWithNotes();
            case HIGHLIGHTS:
                return bibleDb.getMarkedVerses();
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
