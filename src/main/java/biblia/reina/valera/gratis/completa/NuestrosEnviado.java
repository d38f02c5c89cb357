/*
 * Shows the chapters of one book in a grid and opens the verse screen for a tapped chapter.
 * onCreate reads the book ID, book name and daily flag from the intent extras, starts a
 * CursorLoader for that book, and reads the book's last-read chapter from SharedPreferences.
 * onLoadFinished hands the cursor to the grid adapter and records the chapter count that is later
 * sent to the verse screen. The grid highlights the last-read chapter. The options menu opens
 * other screens and links and toggles night mode, which is stored in preferences and applied by
 * recreating the activity.
 */
package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class NuestrosEnviado extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /*
     * Variables
     */
    private CursorListAdapter adapter;
    /**
     * The loader ID passed to initLoader in onCreate; the callbacks below receive the loader
     * registered under it.
     */
    public static final int LOADER_ID = 112;
    private Context context;
    /**
     * Created during field initialization with this activity. The title click shows it with the
     * current book ID.
     */
    private BookDialog dialog = new BookDialog(this);
    /**
     * book and daily come from the extras. chapterQuant stays null until onLoadFinished sets it,
     * so a tap before loading finishes sends that null as the chapter count.
     */
    private Integer book, chapterQuant, daily;
    private GridView gridView;
    /**
     * lastChapter holds a chapter number as text, as stored under "last" + bookName. getView
     * compares it with each cell's text.
     */
    private String bookName, lastChapter;
    private TextView titleView, selectedText;
    private SharedPreferences preferences;

    /**
     * modType holds an AppCompatDelegate night-mode constant, read from and written back to the
     * "modType" preference. numRun is a run count that is only read here.
     */
    private int modType, numRun;
    /**
     * Both are shared instances. analytics is null-checked before every use in this class.
     */
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers utils = Helpers.hsantuarioHubieres;

    // Database table column names to fetch data from
    String[] fromColumns = {"capitulo"};
    // View IDs which will have the respective column data inserted
    int[] toViews = {R.id.capitulo_name};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.desde_abierta);
        context = this;

        utils.colorStatusBar(this, getWindow());

        // Initializing toolbar
        ActionBar ab = getSupportActionBar();
        // The custom title view is inflated only when an action bar exists, and titleView is
        // assigned only inside this block.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            View tv = LayoutInflater.from(NuestrosEnviado.this).inflate(R.layout.israel_delante, null);
            titleView = tv.findViewById(R.id.toolbar_title);
            ab.setCustomView(tv);
            ab.setDisplayShowCustomEnabled(true);
        }

        // Class name for Analytics
        if (analytics != null)
            analytics.trackScreen(this, "Chapters");

        // Receive data from the previous activity
        Bundle extras = getIntent().getExtras();

        // Loading, preferences and the grid are set up only when extras exist. Otherwise
        // preferences, gridView and lastChapter stay unset, and because lastChapter stays null the
        // selection post at the end is skipped. Missing int extras read as 0, so a missing "Daily"
        // behaves as non-daily.
        if (extras != null) {
            // Fetching book ID from previous activity
            book = extras.getInt("Book");
            // Fetching book name from previous activity
            bookName = extras.getString("BookName");
            // Fetching daily activity identifier
            daily = extras.getInt("Daily");

            // Creating the loader
            LoaderManager.getInstance(NuestrosEnviado.this).initLoader(LOADER_ID, null, this);
            // The title shows the book name received from the previous screen.
            titleView.setText(bookName);

            // Get state from sharedpreferences
            preferences = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            // Each book keeps its own key, for example "last" + bookName. The value is null when
            // no chapter of that book has been opened yet.
            lastChapter = preferences.getString("last" + bookName, null);
            // Defaults to MODE_NIGHT_NO when night mode has never been toggled.
            modType = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
            // Only read here; a value above 2 makes offerToTurnOn run with "dial".
            numRun = preferences.getInt("numRun", 0);

            // Running the dialog after more than two runs
            if (numRun > 2)
                utils.offerToTurnOn(context, analytics, "dial");

            // Initializing and fetching GridView
            gridView = findViewById(R.id.gladrilloPrevenis);

            // Fetching text view in the grid layout
            TextView capituloName = findViewById(R.id.capitulo_name);

            // Initializing adapter
            adapter = new CursorListAdapter(
                    this,
                    R.layout.principe_porque,
                    null,
                    fromColumns,
                    toViews,
                    0) {
                // Overriding adapter to use custom style
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Set grid item view
                    View v = super.getView(position, convertView, parent);
                    // The highlight matches on text: a cell showing "3" is highlighted when
                    // lastChapter is "3". Both branches set the background and the text colour,
                    // because recycled convertViews would otherwise keep a previous cell's
                    // highlight.
                    TextView capName = v.findViewById(R.id.capitulo_name);
                    if (capName.getText().toString().equals(lastChapter)) {
                        capName.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_text_dark));
                        capName.setTextColor(getResources().getColor(android.R.color.white));
                    } else {
                        capName.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_text));
                        capName.setTextColor(getResources().getColor(R.color.colorBlack));
                    }
                    return v;
                }
            };

            // Setting adapter to GridView
            gridView.setAdapter(adapter);
            // Setting onClick listener to GridView
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The chapter number is parsed from the cell text rather than taken from position,
                // so the cell must show a plain integer. Otherwise Integer.valueOf throws
                // NumberFormatException.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Fetch TextView from the selected GridView item
                    selectedText = view.findViewById(R.id.capitulo_name);
                    // Convert chapter to integer
                    Integer chapterID = Integer.valueOf(selectedText.getText().toString());
                    // Set chapter grid item state
                    view.setSelected(true);
                    // Set highlighted background
                    selectedText.setBackgroundResource(R.drawable.circle_text_gray);
                    // Set text color white
                    selectedText.setTextColor(getResources().getColor(android.R.color.white));
                    // Set current chapter state to preferences
                    SharedPreferences.Editor editor = preferences.edit();
                    // The chapter is saved as text so it matches the string comparison in getView.
                    // The lastChapter field itself is not updated here; the new value is read back
                    // on the relaunch in onRestart.
                    editor.putString("last" + bookName, String.valueOf(chapterID));
                    // In daily mode (daily not 0) this screen finishes before starting the verse
                    // screen, so going back from the verses skips the chapter grid.
                    editor.apply();
                    // Opens the verses view for the selected chapter
                    Intent go = new Intent(NuestrosEnviado.this, CielosVaras.class);
                    // Send book ID to verses activity
                    go.putExtra("Book", book);
                    // Send chapter ID to verses activity
                    go.putExtra("Chap", chapterID);
                    // Send chapter quantity for paging
                    go.putExtra("ChapQuant", chapterQuant);
                    // Send book name to verses activity
                    go.putExtra("BookName", bookName);
                    // Checks for daily mode
                    if (daily != 0)
                        // Finish the activity
                        finish();

                    // Start activity
                    startActivity(go);
                }
            });
        }
        // Setting onClick listener to TextView
        titleView.setOnClickListener(new View.OnClickListener() {
            // Tapping the title shows the book dialog for the book currently displayed.
            @Override
            public void onClick(View view) {
                // Show dialog for the current book
                dialog.show(book);
            }
        });
        // Posted so the selection runs after the grid has been laid out. Chapter 1 is at grid
        // position 0.
        if (lastChapter != null)
            gridView.post(new Runnable() {
                // For example, a lastChapter of "5" selects grid position 4.
                @Override
                public void run() {
                    // Selects the last read chapter
                    gridView.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
    }

    /**
     * The args bundle is ignored; the query depends only on the book field, which onCreate sets
     * before calling initLoader.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns a new CursorLoader
        return new CursorLoader(
                this,
                // Table to query
                JusticiaSeptimo.CONTENT_URI_CHAPTERS,
                // No projection
                null,
                // No selection clause
                null,
                // No selection arguments
                null,
                // Book ID passed in the sort order argument
                String.valueOf(book)
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The cursor's row count is the number of chapters. It is passed as ChapQuant so the verse
        // screen can page through chapters.
        adapter.swapCursor(cursor);
        chapterQuant = cursor.getCount();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaches the cursor when the loader resets, so the adapter no longer uses the cursor the
        // loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Enables dividers between menu groups before the menu is inflated.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.hallado_permanecera, menu);
        MenuItem item = menu.findItem(R.id.menu_night);
        // In night mode the toggle is relabelled with the day string, so the label names the mode
        // a tap switches to.
        if (modType == AppCompatDelegate.MODE_NIGHT_YES)
            item.setTitle(getResources().getString(R.string.menu_day));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Home breaks out of the switch to reach super. Every other handled item returns true to
        // consume the click, and unknown items go to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_fav:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Favorites");
                startActivity(new Intent(this, PiedraBethel.class));
                return true;
            case R.id.menu_high:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Marked");
                startActivity(new Intent(this, MatasteisBueyes.class));
                return true;
            case R.id.menu_notes:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Notes");
                startActivity(new Intent(this, DesiertoEmpero.class));
                return true;
            case R.id.menu_video:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Video");
                utils.openWebPage(context, "vid");
                return true;
            case R.id.menu_night:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Night");
                // Toggle rule: YES switches to NO, NO switches to YES, and any other mode, such as
                // following the system, switches to NO.
                if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                } else if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    modType = AppCompatDelegate.MODE_NIGHT_YES;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                }
                // Writing to SharedPreferences
                preferences.edit().putInt("modType", modType).apply();
                // Recreating Activity
                recreate();
                return true;
            case R.id.menu_store:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Store");
                utils.openWebPage(context, "str");
                return true;
            case R.id.menu_ads:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Remove ads");
                // The remove-ads screen opens only when both product_id and merchant_id are
                // non-empty; otherwise the click is consumed and nothing happens.
                if (!getResources().getString(R.string.product_id).equals("") &&
                        !getResources().getString(R.string.merchant_id).equals("")) {
                    startActivity(new Intent(this, MurosJediael.class));
                }
                return true;
            case R.id.menu_rateus:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Rate Us");
                utils.abrirElPlayPaquete(context);
                return true;
            case R.id.menu_settings:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Settings");
                startActivity(new Intent(this, PasemosAsento.class));
                return true;
            case R.id.menu_more:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "More apps");
                intent = new Intent(Intent.ACTION_VIEW);
                // Opens the exit_url string resource in whatever app handles ACTION_VIEW for that
                // URI.
                intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(intent);
                return true;
            case R.id.menu_share:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Share app");
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The share body is the app's text followed by a store link built from this app's
                // package name.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) +
                        "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share)));
                return true;
            case R.id.menu_feedback:
                if (analytics != null)
                    analytics.trackEvent(context, "Chapter menu", "Click", "Feedback");
                intent = new Intent(Intent.ACTION_SEND);
                // A chooser opens an email app with the feedback address, and the subject is the
                // feedback title plus the package name.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_client)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Sets the slide-out animation used when this screen is left with back.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        // Every return after the activity has stopped finishes it and relaunches it with the same
        // intent. The grid then reloads and the highlight reflects the chapter saved by the last
        // tap.
        super.onRestart();
        // Restarting activity
        finish();
        startActivity(getIntent());
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    public void onResume() {
        super.onResume();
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
