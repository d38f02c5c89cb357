/*
 * An Android screen that lists the user's favorite verses, loaded asynchronously from a content
 * provider through a CursorLoader and shown by a cursor adapter. The adapter rewrites each bound
 * row: a numeric book id becomes a display name, the chapter gets a colon, and the mark value
 * becomes a background color. Tapping a row opens its chapter. The context menu can toggle the
 * favorite, mark or unmark the verse, add a note, copy it or share it. A chosen color reaches the
 * click handler of the bottom-sheet picker through two preference keys. Favorite, mark and color
 * changes restart the same loader so the list is re-queried. The local database is opened in
 * onCreate and closed in onDestroy.
 */
package biblia.reina.valera.gratis.completa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
 * Implements the loader callbacks itself, so onCreateLoader, onLoadFinished and onLoaderReset are
 * the only path by which rows reach the adapter.
 */
public class PiedraBethel extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shared by initLoader and every restartLoader call so that they all address one loader; a
     * different id would create a second loader whose results still arrive in these callbacks.
     */
    public static final int LOADER_ID = 112;

    /**
     * Created during field initialization with this activity; the note menu item is its only
     * caller and passes the verse id parsed as an int.
     */
    private NoteDialog notes = new NoteDialog(this);
    public Context context;
    private ListView versesList;
    /**
     * getView reassigns these fields on every row it binds, so after a scroll they refer to the
     * last row bound; the click and menu handlers read views from the row they receive instead.
     */
    private TextView titleView, verIdView, verNumView, verChapView, verBookView, verMarkView, verTextView, bookIdView;
    /**
     * Read once in onCreate; whiteColor is the background for unmarked rows and is also compared
     * against a row's background to choose the mark or unmark menu title.
     */
    private int markColor, whiteColor;
    private BibleDatabase verseStore;
    private SharedPreferences prefs;
    private CursorListAdapter adapter;
    private String bibleName;
    private RelativeLayout loadingLayout;
    /**
     * Read from the fontSize preference with a default of 0, which keeps the layout's sizes; any
     * positive value sets the verse text to that size and the book, chapter and number to two
     * more, so 16 gives 16 and 18.
     */
    private int fontSize;
    /**
     * Computed in getView as pixel size divided by scaledDensity, which gives sp: a 48 px text at
     * scaledDensity 3.0 yields 16.
     */
    private float verseTextSize, bookTextSize;
    /**
     * Null until showColorPicker first runs; it is kept so the color handler can dismiss the sheet
     * after a swatch is tapped.
     */
    private BottomSheetDialog colorDialog;
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers utils = Helpers.hsantuarioHubieres;
    private AppCompatActivity activity;

    // cursor
    String[] columns = new String[]{
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark"
    };
    /**
     * Matched by index with columns, so _id fills ver_id, texto fills ver_texto and so on through
     * mark to ver_mark; both arrays hold six entries and must stay in the same order.
     */
    int[] viewIds = new int[]{
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.junto_medicina);

        // Both fields hold this activity; the anonymous listeners use context for helper calls and
        // activity for LoaderManager.getInstance, where a bare this would be the listener.
        context = this;
        activity = this;

        utils.colorStatusBar(this, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent because the action bar attaches it through setCustomView;
            // the annotation silences lint's warning about the null root.
            @SuppressLint("InflateParams") View customTitleView = inflater.inflate(R.layout.israel_delante, null);
            titleView = customTitleView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customTitleView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // analytics
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }
        titleView.setText(getResources().getString(R.string.favorites));

        // One preferences file holds fontSize, the two color-picker keys and ExtraData.
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // The translation name is passed to getDisplayText for every book name and verse text the
        // adapter shows.
        bibleName = utils.getTranslation(context);
        fontSize = prefs.getInt("fontSize", 0);

        // el cursor sobre la bd
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        // los colores
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        // la db
        verseStore = new BibleDatabase(this);
        // This handle serves book-name lookups, chapter counts, the favorite check and mark
        // writes; the list rows themselves come from the content provider query instead.
        verseStore.openDatabase();
        // la lista
        versesList = findViewById(R.id.versiculosList);
        // layout pa el loading de la versesList
        loadingLayout = new RelativeLayout(this);
        // A white layer added over the whole content root that hides the list until onLoadFinished
        // makes it invisible.
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams loadingParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        progressBar.setLayoutParams(loadingParams);
        progressBar.setIndeterminate(true);
        // With the progress bar set as the empty view, the list shows it and hides itself whenever
        // the adapter has no rows, including before the first cursor arrives.
        versesList.setEmptyView(progressBar);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(100, 100);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // addView with explicit params replaces the match-parent params set earlier, so the
        // spinner ends up 100 by 100 pixels and centered.
        loadingLayout.addView(progressBar, relativeLayoutParams);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);

        // versiculo header
        TextView headerView = new TextView(this);
        headerView.setText(getResources().getString(R.string.favorites));
        headerView.setTextSize(34.0F);
        headerView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerView.setPadding(
                utils.dpToPx(context, 15.0F),
                utils.dpToPx(context, 15.0F),
                0,
                utils.dpToPx(context, 15.0F)
        );
        headerView.setGravity(Gravity.START);
        // For a TextView created just above, getLayoutParams returns null, so the else branch
        // builds the params the list needs for a header.
        AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (headerParams != null) {
            headerParams.width = AbsListView.LayoutParams.MATCH_PARENT;
            headerParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            headerParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
        }
        headerView.setLayoutParams(headerParams);
        // The header is added as not selectable. It takes list position 0, so positions reported
        // by the list and context menu are one greater than the cursor row.
        versesList.addHeaderView(headerView, null, false);

        // cursorAdapter
        adapter = new CursorListAdapter(
                this,
                R.layout.israel_dicho,
                null,
                columns,
                viewIds,
                0
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter binds the raw column strings into the row's views. The code
                // below reads them back and replaces them with display forms, so each read must
                // happen before its view is overwritten.
                View view = super.getView(position, convertView, parent);

                verIdView = view.findViewById(R.id.ver_id);
                verTextView = view.findViewById(R.id.ver_texto);
                verNumView = view.findViewById(R.id.ver_num);
                verMarkView = view.findViewById(R.id.ver_mark);
                verChapView = view.findViewById(R.id.ver_chap);
                verBookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView menu = view.findViewById(R.id.ver_menu);

                // This relies on ver_book still holding the numeric libro value here; non-numeric
                // text makes parseInt throw NumberFormatException.
                int idBook = Integer.parseInt(verBookView.getText().toString());
                String bookDb = verseStore.getBookNameById(idBook);
                String verChapDb = verChapView.getText().toString();
                String book = utils.getDisplayText(bookDb, bibleName);
                String text = utils.getDisplayText(
                        verTextView.getText().toString(), bibleName
                );
                String mark = String.valueOf(verMarkView.getText());

                // The numeric book id is copied into the hidden book_id view before ver_book is
                // replaced by the book name, because the row click handler parses the number back
                // from book_id.
                bookIdView.setText(verBookView.getText().toString());
                verTextView.setText(Html.fromHtml(text));
                verBookView.setText(book);
                // The chapter is shown as, for example, "3:". The click handler strips the colon
                // before parsing, and the share text appends the verse number directly to give
                // "3:16".
                verChapView.setText(verChapDb + ":");

                // A mark of 0 gives a white background and 1 gives markColor. Any other value is
                // used directly as an ARGB color int, the form the picker stores through
                // setVerseMark; for example, a stored red int paints the row red.
                int markValue = Integer.parseInt(mark);
                if (markValue == 1) {
                    markValue = markColor;
                }
                if (!mark.equals("0")) {
                    view.setBackgroundColor(markValue);
                } else {
                    view.setBackgroundColor(whiteColor);
                }

                verseTextSize = verTextView.getTextSize() / PiedraBethel.this.getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = verBookView.getTextSize() / PiedraBethel.this.getResources().getDisplayMetrics().scaledDensity;

                if (fontSize > 0) {
                    verBookView.setTextSize(fontSize + 2);
                    verChapView.setTextSize(fontSize + 2);
                    verNumView.setTextSize(fontSize + 2);
                    verTextView.setTextSize(fontSize);
                }

                // Every lookup goes through the clicked view rather than the shared fields, so the
                // chapter opened is the row tapped. The chapter count comes from the database for
                // the parsed book number.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView verNum = view.findViewById(R.id.ver_num);
                        TextView verBook = view.findViewById(R.id.ver_book);
                        TextView verChap = view.findViewById(R.id.ver_chap);
                        TextView verBookId = view.findViewById(R.id.book_id);

                        String bookName = verBook.getText().toString();

                        // The chapter view carries the colon appended by getView, so it is
                        // stripped first; parseInt would reject "3:".
                        int chapterNumber = Integer.parseInt(utils.stripColon(verChap.getText().toString()));

                        int bookNum = Integer.parseInt(verBookId.getText().toString());
                        int verseNumber = Integer.parseInt(verNum.getText().toString());

                        utils.openChapter(context, bookName, chapterNumber, bookNum, verseNumber, verseStore.getChapterCount(bookNum), 0);
                    }
                });

                // The row's menu icon opens the same context menu that a long press on the list
                // shows.
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });
                return view;
            }
        };
        // Registering the list makes long presses supply AdapterContextMenuInfo. Both context-menu
        // methods cast that info and its targetView to RelativeLayout, so the row layout's root
        // must be a RelativeLayout.
        registerForContextMenu(versesList);
        versesList.setAdapter(adapter);
        // A tap outside the row's own click listener marks the row selected and re-queries the
        // favorites through the same loader.
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                RelativeLayout verseHolder = view.findViewById(R.id.ver_holder);
                TextView verseId = verseHolder.findViewById(R.id.ver_id);
                view.setSelected(true);

                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, PiedraBethel.this);
            }
        });
    }

    // cursor implementation
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort is passed, so the provider decides the result; the
        // adapter reads the six names in columns, so the result must contain all of them.
        Uri uri = JusticiaSeptimo.CONTENT_URI_FAVORITES;
        return new CursorLoader(
                this,
                uri,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden before the cursor is swapped in; it is never shown again, so later
        // reloads keep the current rows visible.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(cursor);

        // An empty result keeps the list showing its progress-bar empty view, and a long toast
        // gives the empty-favorites message.
        if (cursor.getCount() == 0){
            utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Passing null makes the adapter drop the cursor that the loader is about to release.
        adapter.swapCursor(null);
    }

    // context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.expansion_lengua, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem listen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout holder = (RelativeLayout) info.targetView;
        TextView verId = holder.findViewById(R.id.ver_id);
        String verseId = String.valueOf(verId.getText());

        listen.setVisible(false);
        // The direct-share item is shown only when utils.isWhatsAppInstalled returns true.
        if (utils.isWhatsAppInstalled(context)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }

        if (verseStore.isFavorite(verseId)){
            fav.setTitle(getResources().getText(R.string.fav_del));
        }

        // getView gives every row a color with setBackgroundColor, which leaves a ColorDrawable,
        // so the cast holds for rows this adapter drew. A background exactly equal to white gets
        // the mark title; any other color gets the unmark title.
        int verColor = ((ColorDrawable) holder.getBackground()).getColor();

        if (verColor == whiteColor ) {
            mark.setTitle(getResources().getText(R.string.mark));
        } else {
            mark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    /**
     * Reads the displayed texts of the pressed row, so the book is the name and the chapter
     * already carries its colon.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout holder = (RelativeLayout) info.targetView;

        TextView verId = holder.findViewById(R.id.ver_id);
        TextView verNum = holder.findViewById(R.id.ver_num);
        TextView verTexto = holder.findViewById(R.id.ver_texto);
        TextView verChap = holder.findViewById(R.id.ver_chap);
        TextView verBook = holder.findViewById(R.id.ver_book);
        TextView verMark = holder.findViewById(R.id.ver_mark);

        String verseId = String.valueOf(verId.getText());
        String verseNum = String.valueOf(verNum.getText());
        String verseChap = String.valueOf(verChap.getText());
        String verseText = String.valueOf(verTexto.getText());
        String verseBook = String.valueOf(verBook.getText());
        String verseMark = String.valueOf(verMark.getText());

        // Built before the switch for every item, the text has this shape: a cross, the book,
        // chapter and verse such as "3:16", the quoted verse text, the app title, and a store link
        // made from this package name. String.valueOf on the Html-rendered text yields plain
        // characters without tags.
        String verseToShare = "\u271d " + verseBook + " " + verseChap + verseNum + "\n\n"
                + "\"" + verseText + "\"" + "\n\n"
                + getResources().getString(R.string.title) + "\n\n"
                + "https://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId()) {
            case R.id.fav:
                // A true result shows the added message and false shows the removed one; the
                // loader restart then re-queries the favorites so the list reflects the change.
                if (verseStore.toggleFavorite(verseId)){
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
                return true;
            case R.id.mark:
                int verColor = ((ColorDrawable) holder.getBackground()).getColor();

                // An unmarked verse opens the picker, which writes the color later. A marked one
                // is reset to 0 and fades from its current color to white over 300 ms. The restart
                // below runs in both branches, so in the picker case it happens before a color is
                // chosen.
                if (verseMark.equals("0")) {
                    showColorPicker(verseId, position);
                } else {
                    verseStore.setVerseMark(verseId, 0);
                    utils.animateBackground(context, holder, verColor, whiteColor, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
                return true;
            case R.id.note:
                // The verse id text comes from the _id column; a non-numeric value makes parseInt
                // throw.
                notes.show(Integer.parseInt(verseId));
                return true;
            case R.id.copy:
                // The service object is android.content.ClipboardManager, a subclass of the
                // android.text class cast to here, so setText copies plain text; no toast is shown
                // if the service is absent.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    clipboard.setText(verseToShare);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.share:
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts it.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, verseToShare);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.whats:
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                // Unlike share, this intent targets the com.whatsapp package directly and skips
                // the chooser.
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, verseToShare);
                whatsappIntent.setType("text/plain");
                startActivity(whatsappIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // color picker
    public void showColorPicker(String verId, int position) {
        // The verse id and list position are stored because the picker's buttons reach
        // ghaberosNearias with only the tapped view. apply writes in the background, but the
        // in-memory values are visible at once to the later getString and getInt calls.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verId);
        editor.putInt("ver_position_color", position);
        editor.apply();

        @SuppressLint("InflateParams") View sheetView = getLayoutInflater().inflate(R.layout.judio_tambien, null);
        colorDialog = new BottomSheetDialog(this);
        colorDialog.setContentView(sheetView);
        colorDialog.show();
    }

    // llamado por nombre desde el layout del selector de color
    public void ghaberosNearias(View view) {
        // Falls back to id "1" and position 0 if the picker is used without showColorPicker having
        // stored a verse first.
        String verId = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // The stored position counts the header row, as reported by the context menu.
        View verse = utils.getViewAtPosition(position, versesList);

        int gray = getResources().getColor(R.color.msuegroViendo);
        int blue = getResources().getColor(R.color.zestanciasCincuenta);
        int green = getResources().getColor(R.color.xlistadosEnvolvieron);
        int skyblue = getResources().getColor(R.color.hpabloTuviese);
        int marineblue = getResources().getColor(R.color.valejarseOchocientos);
        int pink = getResources().getColor(R.color.ocuerdasSalvacion);
        int yellow = getResources().getColor(R.color.hdijeronCapernaum);
        int orange = getResources().getColor(R.color.zdejandolesQuerido);
        int violet = getResources().getColor(R.color.dverdeMedida);
        int brown = getResources().getColor(R.color.xprenadasPosesion);

        // In each branch the chosen color int is written as the verse's mark. When setVerseMark
        // returns true, the row fades from white to that color with a toast; when it returns
        // false, the row fades from the color back to white. A view id matching no case writes
        // nothing, but the steps after the switch still run.
        switch(view.getId()) {
            case R.id.gray:
                if (verseStore.setVerseMark(verId, gray)) {
                    utils.animateBackground(context, verse, whiteColor, gray, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, gray, whiteColor, 300, 0);
                }
                break;
            case R.id.green:
                if (verseStore.setVerseMark(verId, green)) {
                    utils.animateBackground(context, verse, whiteColor, green, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, green, whiteColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (verseStore.setVerseMark(verId, blue)) {
                    utils.animateBackground(context, verse, whiteColor, blue, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, blue, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (verseStore.setVerseMark(verId, skyblue)) {
                    utils.animateBackground(context, verse, whiteColor, skyblue, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, skyblue, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (verseStore.setVerseMark(verId, marineblue)) {
                    utils.animateBackground(context, verse, whiteColor, marineblue, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, marineblue, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:
                if (verseStore.setVerseMark(verId, pink)) {
                    utils.animateBackground(context, verse, whiteColor, pink, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, pink, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (verseStore.setVerseMark(verId, yellow)) {
                    utils.animateBackground(context, verse, whiteColor, yellow, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, yellow, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (verseStore.setVerseMark(verId, orange)) {
                    utils.animateBackground(context, verse, whiteColor, orange, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, orange, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (verseStore.setVerseMark(verId, violet)) {
                    utils.animateBackground(context, verse, whiteColor, violet, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, violet, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:
                if (verseStore.setVerseMark(verId, brown)) {
                    utils.animateBackground(context, verse, whiteColor, brown, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verse, brown, whiteColor, 300, 0);
                }
                break;
        }
        view.setSelected(true);
        // The restart re-queries the list, so getView repaints the row from the stored mark after
        // the animation; the sheet is dismissed last.
        LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, this);
        if (colorDialog != null) {
            colorDialog.dismiss();
        }
    }

    // menu: regresar y salir
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item still goes to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The slide animations are set before the default back handling finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        super.onBackPressed();
    }
    // ciclo de vida
    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen comes to the front, ExtraData is reset to an empty string in the
        // shared preferences file.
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
        // Closes the handle opened in onCreate; the adapter and handlers must not reach the
        // database after this point.
        verseStore.closeDatabase();
    }
}
