/*
 * Shows the verses the user has color-marked, loaded through a CursorLoader from the highlights
 * content URI into a custom cursor adapter. Each row's getView turns the stored values into
 * display text using the key from Helpers, and draws the mark as a colored block glyph before the
 * book name. Row taps open the chapter, and the context menu handles favorite, copy, share, mark
 * and note actions. Picking a color runs in two steps: showColorSheet saves the verse id and list
 * position in SharedPreferences, then ghaberosNearias reads them back when a sheet button is
 * pressed. Every change restarts the same loader so the list reloads from the provider.
 */
package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Activity for displaying a list of highlighted/marked Bible verses.
 * Shows all verses that user has marked with colors.
 */
public class MatasteisBueyes extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used by initLoader and by every restartLoader call, so each reload replaces the single
     * highlights query instead of starting a second loader.
     */
    public static final int LOADER_ID = 112;
    public Context context;
    private BibleDatabase bibleDb;
    /**
     * Built when the activity is created and used only by the note menu item, which passes the
     * verse id parsed to an int.
     */
    private NoteDialog notes = new NoteDialog(this);
    private CursorListAdapter adapter;
    private AppCompatActivity activity;
    private BottomSheetDialog colorSheet;
    /**
     * Both are taken from shared instances. onCreate checks analytics for null before tracking the
     * screen, but utils is used without a check.
     */
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers utils = Helpers.hsantuarioHubieres;
    private SharedPreferences prefs;
    private RelativeLayout loadingLayout;
    private ListView listView;
    /**
     * Value returned by utils.getTranslation and passed to getDisplayText, which turns the stored
     * book names and verse text into the strings shown in each row.
     */
    private String key;
    /**
     * defaultColor is the unmarked row color, used in menu checks and as the start or end of
     * background fades. markColor replaces a stored mark of 1. A fontSize of 0 keeps the layout's
     * own text sizes.
     */
    private int defaultColor, markColor, fontSize;

    // Table columns
    String[] columns = {
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark"
    };

    // View bindings
    int[] columnViews = {
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark
    };

    /**
     * Every getView call reassigns these fields, so after binding they point at the last row
     * drawn. Click and menu handlers look up views in the row they act on rather than reading
     * these fields.
     */
    private TextView titleView, verseIdView, verseTextView, verseNumberView,
            verseMarkView, chapterView, bookView, bookIdView;
    /**
     * Sizes of the last bound row in sp, found by dividing the pixel size by scaledDensity. For
     * example, 48 px at a scaledDensity of 3.0 gives 16.
     */
    private float verseTextSize, bookTextSize;

    /**
     * Builds the toolbar, preferences, loader, database, loading overlay, list header and adapter,
     * in that order. The adapter's getView depends on key, fontSize, markColor and bibleDb, which
     * are all set before the adapter is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.escrito_vuestros);
        context = this;
        activity = this;

        // Set status bar color
        utils.colorStatusBar(this, getWindow());

        // Setup toolbar
        ActionBar actionBar = getSupportActionBar();
        // Replaces the default toolbar title with an inflated custom view whose text is set to the
        // highlighted label below.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator = LayoutInflater.from(this);
            View customTitleView = inflator.inflate(R.layout.israel_delante, null);
            titleView = customTitleView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customTitleView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Highlighted");
        }

        titleView.setText(getResources().getString(R.string.highlighted));

        // Get preferences
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        // Key used to decode stored text
        key = utils.getTranslation(context);
        // A stored value of 0, or no value at all, leaves row text at its layout sizes. getView
        // only overrides sizes when this is positive.
        fontSize = prefs.getInt("fontSize", 0);

        // Start loader
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);

        // Get color resources
        defaultColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);

        // Initialize data helper
        bibleDb = new BibleDatabase(this);
        // The database stays open for the activity's life. getView, the click handlers and the
        // menus query it for book names, chapter counts, favorites and marks.
        bibleDb.openDatabase();

        // Setup list
        listView = findViewById(R.id.versiculosList);

        // Loading overlay
        loadingLayout = new RelativeLayout(this);
        // A white overlay that covers the content until onLoadFinished hides it after the first
        // result.
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        progressBar.setIndeterminate(true);
        // The same progress bar is made the list's empty view and is also placed inside the
        // overlay below.
        listView.setEmptyView(progressBar);

        // A fixed 100 by 100 pixel box centered in the overlay. Passing these params to addView
        // replaces the MATCH_PARENT params set above.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100, 100);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, relativeParams);

        ViewGroup mainLayout = findViewById(android.R.id.content);
        // The overlay is added last to the content root, so it is drawn over the list.
        mainLayout.addView(loadingLayout);

        // Header
        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.highlighted));
        // setTextSize without a unit takes sp, so the header is 34 sp.
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        // 15 dp converted to pixels on the left, top and bottom. The right side has no padding.
        header.setPadding(
                utils.dpToPx(context, 15.0F),
                utils.dpToPx(context, 15.0F),
                0,
                utils.dpToPx(context, 15.0F)
        );
        header.setGravity(Gravity.START);

        // A TextView created in code has no layout params yet, so the else branch normally runs
        // and builds full-width, wrap-height list params.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) {
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
        }

        header.setLayoutParams(params);
        // The header is not selectable. It takes list position 0, so the positions in context menu
        // info and in the color sheet are shifted by one from cursor rows.
        listView.addHeaderView(header, null, false);

        // Setup adapter
        adapter = new CursorListAdapter(
                this,
                R.layout.israel_dicho,
                null,
                columns,
                columnViews,
                0
        ) {
            // super.getView fills the row from the cursor by mapping columns onto columnViews.
            // This override then converts the raw column values into display form.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Get references to views
                verseIdView = view.findViewById(R.id.ver_id);
                verseTextView = view.findViewById(R.id.ver_texto);
                verseNumberView = view.findViewById(R.id.ver_num);
                verseMarkView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView overflow = view.findViewById(R.id.ver_menu);

                // Get data
                int book = Integer.parseInt(String.valueOf(bookView.getText()));
                String storedBookName = bibleDb.getBookNameById(book);
                String chapter = String.valueOf(chapterView.getText());
                // Both the book name from the database and the verse text from the cursor go
                // through getDisplayText with the translation key.
                String clearBook = utils.getDisplayText(storedBookName, key);
                String clearText = utils.getDisplayText(String.valueOf(verseTextView.getText()), key);
                // The stored mark is a color int as text, where "0" means unmarked.
                String mark = String.valueOf(verseMarkView.getText());

                // Keep the numeric book id in book_id, because bookView will hold the display name and
                // the row click handler needs the number.
                bookIdView.setText(String.valueOf(bookView.getText()));

                // Render verse text as HTML
                verseTextView.setText(Html.fromHtml(clearText));

                // Set verse color
                int theColor = Integer.parseInt(mark);
                // A stored mark of 1 stands for the app's standard mark color. Any other non-zero
                // value is used directly as the color int. For example, "1" becomes markColor, and
                // "-256" stays -256.
                if (theColor == 1) {
                    theColor = markColor;
                }

                // The typeface is reset on every bind because row views are reused between
                // positions.
                bookView.setTypeface(Typeface.DEFAULT);
                if (!mark.equals("0")) {
                    // Prefixes the name with a full-block glyph tinted with the mark color, for
                    // example "█ Juan". The row click strips this glyph, and the share text
                    // replaces it with a cross.
                    bookView.setText(utils.highlightText("\u2588 " + clearBook, "\u2588", theColor));
                } else {
                    // Unmarked rows show the plain decoded book name.
                    bookView.setText(clearBook);
                }

                // The trailing colon lets the share text build a reference like "3:16" from
                // chapter "3" and verse "16". The row click passes this text, colon included,
                // through stripColon before parsing.
                chapterView.setText(chapter + ":");

                // Calculate scaled text sizes
                verseTextSize = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // Converts both the verse and book sizes from pixels to sp before any fontSize
                // override below changes them.
                bookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // Headings get two sp more than the verse text. For example, a fontSize of 18 sets
                // book, chapter and verse number to 20 and the verse text to 18.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumberView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }

                // Click listener - open chapter
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads from the tapped row's own views, because the adapter's view fields
                        // point at whichever row was bound last.
                        TextView verNum = view.findViewById(R.id.ver_num);
                        TextView verBook = view.findViewById(R.id.ver_book);
                        TextView verChap = view.findViewById(R.id.ver_chap);
                        TextView verBookId = view.findViewById(R.id.book_id);
                        String bookName = verBook.getText().toString();
                        String chapterText = verChap.getText().toString();

                        // stripColon undoes the colon added in getView. For example, "3:" becomes
                        // 3.
                        int chapterNumber = Integer.parseInt(utils.stripColon(chapterText));
                        // The numeric book id comes from book_id, because ver_book now holds the
                        // display name.
                        int bookNum = Integer.parseInt(String.valueOf(verBookId.getText()));
                        int verseNumber = Integer.parseInt(String.valueOf(verNum.getText()));
                        // The chapter count for this book is looked up and passed to openChapter
                        // together with the verse position.
                        int chapterCount = bibleDb.getChapterCount(bookNum);

                        // Removing the block glyph and trimming gives openChapter the plain book
                        // name for both marked and unmarked rows.
                        utils.openChapter(context, bookName.replace("\u2588", "").trim(), chapterNumber, bookNum, verseNumber, chapterCount, 0);
                    }
                });

                // Click listener - overflow menu
                overflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the overflow tap into the context-menu path, so
                        // onCreateContextMenu and onContextItemSelected handle it.
                        openContextMenu(view);
                    }
                });

                return view;
            }
        };

        // Register context menu
        registerForContextMenu(listView);

        listView.setAdapter(adapter);
        // A row selected through the list's item click is marked selected, and the highlights
        // query is reloaded.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView rowIdView = view.findViewById(R.id.ver_holder).findViewById(R.id.ver_id);
                view.setSelected(true);
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, MatasteisBueyes.this);
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and sort order request the provider's default rows. The
        // columns array above must match column names the provider returns, or binding fails.
        Uri baseUri = JusticiaSeptimo.CONTENT_URI_HIGHLIGHTS;
        return new CursorLoader(
                this,
                baseUri,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Hidden on every finished load. No code here shows the overlay again for later reloads.
        loadingLayout.setVisibility(View.INVISIBLE);
        // Hands the new cursor to the adapter, which rebinds all visible rows through getView.
        adapter.swapCursor(cursor);

        // Each load that returns no rows shows the empty message again, including reloads after
        // the last mark is removed.
        if (cursor.getCount() == 0) {
            String message = String.valueOf(getResources().getText(R.string.highlighted_empty));
            utils.showToast(context, findViewById(android.R.id.content), message, "LONG");
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference so no rows bind from a cursor the loader has released.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.expansion_lengua, menu);

        // Menu items
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);

        // Row the menu was opened on
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cast requires the row layout's root to be a RelativeLayout. The verse id is read
        // from that row's ver_id view.
        RelativeLayout row = (RelativeLayout) info.targetView;
        String verseId = String.valueOf(((TextView)row.findViewById(R.id.ver_id)).getText());

        // The listen item is always hidden in this list.
        listen.setVisible(false);

        // The direct-share item appears only when isWhatsAppInstalled reports true.
        if (utils.isWhatsAppInstalled(context)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }

        // Check if already faved
        boolean isFavorite = bibleDb.isFavorite(verseId);
        // The title changes only for verses that are already favorites. Otherwise the inflated
        // title is kept.
        if (isFavorite) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }

        // Check if marked
        // Assumes the row background is a ColorDrawable. The menu title is chosen by comparing it
        // with the unmarked default color.
        int color = ((ColorDrawable) row.getBackground()).getColor();

        // Any background other than the default color counts as marked, so the item offers
        // removing the mark.
        if (color == defaultColor) {
            mark.setTitle(getResources().getText(R.string.mark));
        } else {
            mark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // This position counts the header view, and it is saved as is for the color sheet.
        final int pos = info.position;

        RelativeLayout row = (RelativeLayout) info.targetView;
        TextView verId = row.findViewById(R.id.ver_id);
        TextView verNum = row.findViewById(R.id.ver_num);
        TextView verTexto = row.findViewById(R.id.ver_texto);
        TextView verChap = row.findViewById(R.id.ver_chap);
        TextView verBook = row.findViewById(R.id.ver_book);
        TextView verMark = row.findViewById(R.id.ver_mark);
        String verseId = String.valueOf(verId.getText());
        String verseNum = String.valueOf(verNum.getText());
        String verseChap = String.valueOf(verChap.getText());
        String verseText = String.valueOf(verTexto.getText());
        String verseBook = String.valueOf(verBook.getText());
        // These values come from the bound row: chapter already ends with ":" and the book name
        // may carry the block glyph.
        String verseMark = String.valueOf(verMark.getText());

        // verseText holds the rendered HTML, so its string form is plain text without tags.
        String text = verseBook.replace("\u2588", "\u271d") + " " + verseChap + verseNum +
                "\n\n\"" + verseText + "\"\n\n" + getResources().getString(R.string.title) +
                "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();

        // The shared text is built before the switch for the copy, share and direct-share items.
        // For example, book "█ Juan", chapter "3:" and verse "16" give "✝ Juan 3:16", followed by
        // the quoted verse and the app title.
        switch (item.getItemId()) {
            case R.id.fav:
                // toggleFavorite returns true when the verse was added and false when it was
                // removed. The reload then refreshes the list.
                boolean added = bibleDb.toggleFavorite(verseId);
                if (added) {
                    String message = String.valueOf(getResources().getText(R.string.fav_ok));
                    utils.showToast(context, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    String message = String.valueOf(getResources().getText(R.string.fav_ok_del));
                    utils.showToast(context, findViewById(android.R.id.content), message, "SHORT");
                }
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
                return true;

            case R.id.copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The whole composed reference and verse text are copied as plain text. No
                    // message is shown when the clipboard service is missing.
                    clipboard.setText(text);
                    String message = String.valueOf(getResources().getText(R.string.copy_ok));
                    utils.showToast(context, findViewById(android.R.id.content), message, "SHORT");
                }
                return true;

            case R.id.share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setType("text/plain");
                // The system chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                return true;

            case R.id.whats:
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                // setPackage limits the send to that one package. The menu item is only visible
                // when utils reports it installed.
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, text);
                whatsappIntent.setType("text/plain");
                startActivity(whatsappIntent);
                return true;

            case R.id.mark:
                // The row's current background is where the fade starts when the mark is removed.
                int currentColor = ((ColorDrawable) row.getBackground()).getColor();

                // Unmarked verses open the color sheet, and the color is saved later in
                // ghaberosNearias. Marked verses are cleared by storing 0, and their background
                // fades back to the default.
                if (verseMark.equals("0")) {
                    showColorSheet(verseId, pos);
                } else {
                    bibleDb.setVerseMark(verseId, 0);
                    utils.animateBackground(context, row, currentColor, defaultColor, 300, 0);
                    String message = String.valueOf(getResources().getText(R.string.mark_ok_del));
                    utils.showToast(context, findViewById(android.R.id.content), message, "SHORT");
                }

                // The reload also runs when only the sheet was opened, before any color is chosen.
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, MatasteisBueyes.this);
                return true;

            case R.id.note:
                // The id shown in the row must parse as an int for the note dialog.
                notes.show(Integer.parseInt(verseId));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Save verse info for color change and show the color picker sheet
     * @param id Verse ID
     * @param pos List position
     */
    public void showColorSheet(String id, int pos) {
        // A color button handler receives only the tapped View, so the target verse and position
        // are passed through preferences. apply updates the in-memory values at once, so
        // ghaberosNearias can read them right away.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", id);
        editor.putInt("ver_position_color", pos);
        editor.apply();

        View sheetView = getLayoutInflater().inflate(R.layout.judio_tambien, null);
        // Kept in a field so ghaberosNearias can dismiss the sheet after a color is picked.
        colorSheet = new BottomSheetDialog(MatasteisBueyes.this);
        colorSheet.setContentView(sheetView);
        colorSheet.show();
    }

    /**
     * Handle color selection from bottom sheet
     * @param v View of the color button
     */
    public void ghaberosNearias(View v) {
        // Get saved verse ID and position
        String id = prefs.getString("ver_id_color", "1");
        // If nothing was saved, the defaults target verse "1" at position 0.
        int pos = prefs.getInt("ver_position_color", 0);

        // Find the row view at the saved position
        View row = utils.getViewAtPosition(pos, listView);

        // All ten palette colors are loaded from resources on every button press. The matching
        // case stores the chosen one as the verse's mark.
        int gray = MatasteisBueyes.this.getResources().getColor(R.color.msuegroViendo);
        int blue = MatasteisBueyes.this.getResources().getColor(R.color.zestanciasCincuenta);
        int green = MatasteisBueyes.this.getResources().getColor(R.color.xlistadosEnvolvieron);
        int skyblue = MatasteisBueyes.this.getResources().getColor(R.color.hpabloTuviese);
        int marineblue = MatasteisBueyes.this.getResources().getColor(R.color.valejarseOchocientos);
        int pink = MatasteisBueyes.this.getResources().getColor(R.color.ocuerdasSalvacion);
        int yellow = MatasteisBueyes.this.getResources().getColor(R.color.hdijeronCapernaum);
        int orange = MatasteisBueyes.this.getResources().getColor(R.color.zdejandolesQuerido);
        int violet = MatasteisBueyes.this.getResources().getColor(R.color.dverdeMedida);
        int brown = MatasteisBueyes.this.getResources().getColor(R.color.xprenadasPosesion);

        // When setVerseMark returns true, the row fades from the default to the chosen
        // color and a message is shown. Otherwise it fades from that color back to the default.
        // Ids not listed here change nothing but still reload and close the sheet.
        switch (v.getId()) {
            case R.id.gray:
                if (bibleDb.setVerseMark(id, gray)) {
                    utils.animateBackground(context, row, defaultColor, gray, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, gray, defaultColor, 300, 0);
                }
                break;

            case R.id.blue:
                if (bibleDb.setVerseMark(id, blue)) {
                    utils.animateBackground(context, row, defaultColor, blue, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, blue, defaultColor, 300, 0);
                }
                break;

            case R.id.green:
                if (bibleDb.setVerseMark(id, green)) {
                    utils.animateBackground(context, row, defaultColor, green, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, green, defaultColor, 300, 0);
                }
                break;

            case R.id.skyblue:
                if (bibleDb.setVerseMark(id, skyblue)) {
                    utils.animateBackground(context, row, defaultColor, skyblue, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, skyblue, defaultColor, 300, 0);
                }
                break;

            case R.id.marineblue:
                if (bibleDb.setVerseMark(id, marineblue)) {
                    utils.animateBackground(context, row, defaultColor, marineblue, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, marineblue, defaultColor, 300, 0);
                }
                break;

            case R.id.pink:
                if (bibleDb.setVerseMark(id, pink)) {
                    utils.animateBackground(context, row, defaultColor, pink, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, pink, defaultColor, 300, 0);
                }
                break;

            case R.id.yellow:
                if (bibleDb.setVerseMark(id, yellow)) {
                    utils.animateBackground(context, row, defaultColor, yellow, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, yellow, defaultColor, 300, 0);
                }
                break;

            case R.id.orange:
                if (bibleDb.setVerseMark(id, orange)) {
                    utils.animateBackground(context, row, defaultColor, orange, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, orange, defaultColor, 300, 0);
                }
                break;

            case R.id.violet:
                if (bibleDb.setVerseMark(id, violet)) {
                    utils.animateBackground(context, row, defaultColor, violet, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, violet, defaultColor, 300, 0);
                }
                break;

            case R.id.brown:
                if (bibleDb.setVerseMark(id, brown)) {
                    utils.animateBackground(context, row, defaultColor, brown, 300, 0);
                    String message = String.valueOf(MatasteisBueyes.this.getResources().getText(R.string.mark_ok));
                    utils.showToast(MatasteisBueyes.this, findViewById(android.R.id.content), message, "SHORT");
                } else {
                    utils.animateBackground(context, row, brown, defaultColor, 300, 0);
                }
                break;
        }

        // Trigger a refresh
        v.setSelected(true);
        // Reloads after any sheet button, so the row's glyph and color come from the newly stored
        // mark.
        LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, MatasteisBueyes.this);

        // Hide the bottom sheet
        if (colorSheet != null) {
            // colorSheet is only assigned in showColorSheet, so it is null if this handler runs
            // before any sheet has been shown.
            colorSheet.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity, but the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Sets the slide-left and slide-right animations for leaving this screen, before the
        // default back handling runs.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, the "ExtraData" preference is reset to an empty string.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
