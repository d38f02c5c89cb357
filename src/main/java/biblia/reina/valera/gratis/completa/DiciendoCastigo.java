/*
 * Shows the home screen: a grid of books loaded through a CursorLoader from one of three content
 * URIs, picked by the all, old and new tabs. The last tab and the last opened book are kept in
 * preferences. onCreate reads saved state and copies permission flags into the default
 * preferences. On launches from the splash or intro screen it counts runs, schedules the daily
 * alarm once and may offer a rating prompt, then wires the tabs, swipes and item clicks. selectTab
 * sets currentUri before the loader starts or restarts, so onCreateLoader queries the tab just
 * chosen, and the loader callbacks swap the cursor in the adapter. The options menu and a
 * back-button dialog open other screens or close the task, and onResume forwards to a screen named
 * by a stored ExtraData value.
 */
package biblia.reina.valera.gratis.completa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own loader callback, so every initLoader and restartLoader call passes this
 * and the single LOADER_ID, and each restart replaces the grid's cursor.
 */
@SuppressWarnings("deprecation")
public class DiciendoCastigo extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {


    private final Analytics tracker = Analytics.hsantuarioHubieres; // Declare the Tracker
    private final Helpers utils = Helpers.hsantuarioHubieres;
    private SharedPreferences.Editor prefsEditor;
    /**
     * fromColumns and toViews are paired by index: _id fills the number view and nombre fills the
     * name view. The item click handler later parses the number view back into the book id.
     */
    private final String[] fromColumns = {"_id", "nombre"};
    private final int[] toViews = {R.id.aasentandoJeremias, R.id.libro_name};

    public static final int LOADER_ID = 112;
    private Context context;
    private AppCompatActivity activity;
    private CursorListAdapter booksAdapter;
    /**
     * modType holds an AppCompatDelegate night-mode constant, runCount counts launches from the
     * splash or intro screen, and exitCount falls back to the exit_inter resource when no "exits"
     * value is stored.
     */
    int modType, isAlarm, exitCount, runCount, lastBook;
    /**
     * referrer is reset to "nulo" whenever the intent's Ref extra is missing or empty, so the
     * later equals checks never run on null.
     */
    private String referrer = "nulo", extraData;
    private SharedPreferences prefs;
    private GridView booksGrid;
    /**
     * Used only to post delayedRunnable and to remove it again in onPause and onDestroy.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    private TextView newBooksTab, oldBooksTab, allBooksTab, toolbarTitle;
    private Runnable delayedRunnable;
    /**
     * Parsed from a string resource in onCreate; selectTab uses it as the boundary between
     * positions in the old and new lists.
     */
    public static int lastNtBook;
    /**
     * Assigned only from the three JusticiaSeptimo constants in selectTab, which lets navigateTab
     * compare it by reference.
     */
    private Uri currentUri;
    private TextView bookNameView;
    private TextView bookNumberView;
    private RequestQueue requestQueue;
    /**
     * Read once in onCreate; when true the back dialog's yes button skips the interstitial branch.
     */
    private boolean isPurchased;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.aderezarlo_obraron);

        context = this;
        activity = this;

        utils.colorStatusBar(this, getWindow());

        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);

        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer. A
        // value below 30 hides the whole tab bar, leaving only the tab restored from preferences.
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));
        LinearLayout topMenuLayout = findViewById(R.id.topMenu);
        if (lastNtBook < 30) {
            topMenuLayout.setVisibility(View.GONE);
        }

        // A second preference store: verTime and the three permission flags live here, while the
        // other saved values come from utils.getPrefs.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // App preferences
        prefs = utils.getPrefs(context);

        // Gets saved data from private SharedPreferences
        prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "allBooks");
        runCount = prefs.getInt("numRun", 0);
        isAlarm = prefs.getInt("isAlarm", 0);
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        String verTime = defaultPrefs.getString("verTime", utils.getDefaultVerseTime());
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        isPurchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        boolean locationPermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // Settings.canDrawOverlays exists only from API 23, so the SDK check comes first and older
        // devices always store false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context))
            defaultPrefs.edit().putBoolean("pref_perm_overlay", true).apply();
        else defaultPrefs.edit().putBoolean("pref_perm_overlay", false).apply();

        // The permission flags are rewritten on every onCreate, so the stored values follow grants
        // or revocations made outside the app.
        defaultPrefs.edit().putBoolean("pref_perm_state",  EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)).apply();

        defaultPrefs.edit().putBoolean("pref_perm_location", locationPermission).apply();


        // Set default values for preferences
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        // One shared editor is reused by the tab and item click listeners; each apply there
        // commits whatever is pending on it.
        prefsEditor = prefs.edit();

        // The night menu item stores a new modType and calls recreate, so this line is where the
        // toggled mode takes effect.
        AppCompatDelegate.setDefaultNightMode(modType);

        // Bundle
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (!extra.isEmpty()) {
                referrer = extra.getString("Ref");
            }
        }

        if (referrer == null) {
            referrer = "nulo";
        } else if (referrer.isEmpty()) {
            referrer = "nulo";
        }

        // Track screen
        if (tracker != null) {
            tracker.trackScreen(this, "Home");
        }

        // Launches whose Ref is anything else skip the run counting, the alarm setup and the
        // rating prompt.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {
            utils.offerToTurnOn(context, tracker, "tool");

            runCount++;
            prefs.edit().putInt("numRun", runCount).apply();

            // Initializes Alarm
            if (isAlarm == 0) {
                if (getResources().getString(R.string.notification).equals("1")) {
                    // verTime is split as "hours:minutes". For example "08:05" gives hours 8 and
                    // minutes 5, passed on as "8:5" because the ints drop leading zeros. A value
                    // with no colon throws ArrayIndexOutOfBoundsException at time[1].
                    String[] time = verTime.split(":");
                    int minutes = Integer.parseInt(time[1]);
                    int hours = Integer.parseInt(time[0]);

                    utils.scheduleAlarm(1,
                            hours + ":" + minutes,
                            context,
                            "day",
                            "BethelLevadura",
                            1,
                            "verTime");

                    prefs.edit().putInt("isAlarm", 1).apply();
                }
            }

            // Run counts on which showRatePrompt may fire, spaced further apart as runs grow.
            // It fires only when isNetworkAvailable is true and tracker is non-null.
            if (runCount == 3 || runCount == 5 || runCount == 7 ||
                    runCount == 9 || runCount == 12 || runCount == 15 ||
                    runCount == 18 || runCount == 22 || runCount == 27 ||
                    runCount == 33 || runCount == 38) {

                if (utils.isNetworkAvailable(context)) {
                    if (referrer != null) {
                        if (tracker != null) {
                            utils.showRatePrompt(tracker, context, this);
                        }
                    }
                }
            }
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The custom view is inflated with no parent, and toolbarTitle is assigned only here,
            // inside the action bar check.
            View mCustomView = LayoutInflater.from(this).inflate(R.layout.israel_delante, null);

            toolbarTitle = mCustomView.findViewById(R.id.toolbar_title);

            ab.setDisplayShowTitleEnabled(false);
            ab.setCustomView(mCustomView);
            ab.setDisplayShowCustomEnabled(true);
            ab.setElevation(0);

            toolbarTitle.setText(getResources().getString(R.string.title));
        }

        booksGrid = findViewById(R.id.librosList);
        booksGrid.setTextFilterEnabled(true);

        // Must run before initLoader so currentUri is set when onCreateLoader builds the first
        // query.
        selectTab(lastTab);

        // Initialize the loader
        LoaderManager.getInstance(activity).initLoader(LOADER_ID, null, this);

        // Create the adapter
        booksAdapter = new CursorListAdapter(context, R.layout.muriendo_abimelech, null, fromColumns, toViews, 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = v.findViewById(R.id.aasentandoJeremias);
                TextView bookNameText = v.findViewById(R.id.libro_name);
                // Reads the name that super.getView bound from nombre and replaces it with its
                // display form for the current translation. The click handler reads this converted
                // text, so the BookName extra carries the display form.
                String word = bookNameText.getText().toString();
                word = utils.getDisplayText(word, utils.getTranslation(context));
                bookNameText.setText(word);

                return v;
            }
        };

        // Sets adapter
        booksGrid.setAdapter(booksAdapter);

        // Each tab listener stores the tab, calls selectTab to set currentUri, then restarts the
        // loader. Restarting before selectTab would query the previous tab's URI.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.fadeIn(booksGrid, 1000);

                prefsEditor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DiciendoCastigo.this);
            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.fadeIn(booksGrid, 1000);

                prefsEditor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DiciendoCastigo.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.fadeIn(booksGrid, 1000);

                prefsEditor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");
                LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DiciendoCastigo.this);
            }
        });

        // Book item click action
        booksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                bookNumberView = v.findViewById(R.id.aasentandoJeremias);
                // The number view holds the _id column, so this is the book id. Stored as
                // lastBook, it drives the scroll position the next time selectTab runs.
                int book = Integer.parseInt(bookNumberView.getText().toString());
                bookNameView = v.findViewById(R.id.libro_name);
                String bookName = bookNameView.getText().toString();
                prefsEditor.putInt("lastBook", book);
                prefsEditor.apply();
                v.setSelected(true);
                // NuestrosEnviado receives the book id and its displayed name as the Book and
                // BookName extras.
                Intent intent = new Intent(DiciendoCastigo.this, NuestrosEnviado.class);
                intent.putExtra("Book", book);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });

        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a tracker the title click does nothing, since the rate prompt also needs
                // it.
                if (tracker != null) {

                    tracker.trackEvent(context, "Home title", "Click", "Play");
                    utils.showRatePrompt(tracker, context, DiciendoCastigo.this);
                }
            }
        });


        // A right swipe moves forward through all, old, new and back to all; a left swipe walks
        // that cycle backwards.
        booksGrid.setOnTouchListener(new OnSwipeTouchListener(DiciendoCastigo.this) {
            public void onSwipeRight() {
                navigateTab("next");
            }

            public void onSwipeLeft() {
                navigateTab("prev");
            }
        });

        // The request queue is fetched 7 seconds after onCreate. onPause removes this callback and
        // nothing posts it again, so the queue exists only if the activity stays in the foreground
        // that long.
        delayedRunnable = new Runnable() {
            public void run() {
                requestQueue = utils.getRequestQueue(context);
            }
        };
        handler.postDelayed(delayedRunnable, 7000);
    }

    /**
     * Runs 200 ms later on the grid's own message queue, after the caller has returned. position
     * counts from 1: for position 5 it selects and checks index 4, then scrolls so index 2 sits at
     * the top over 120 ms.
     */
    public void scrollToPosition(final GridView gridView, final int position) {
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Position 0 selects and checks nothing.
                if (position > 0) {
                    gridView.setSelection(position - 1);
                    gridView.setItemChecked(position - 1, true);
                }
                
                gridView.smoothScrollToPositionFromTop(position - 3, 0, 120);
            }
        }, 200);

    }

    // Update tabs on click
    public void selectTab(String type) {
        // Highlights the chosen tab in yellow with the bottom border and resets the other two. An
        // unknown type changes nothing, including currentUri.
        switch (type) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(Color.WHITE);
                currentUri = JusticiaSeptimo.CONTENT_URI_BOOKS;
                scrollToPosition(booksGrid, lastBook);
                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                currentUri = JusticiaSeptimo.CONTENT_URI_BOOKS_OLD;
                // A lastBook above lastNtBook is not in the old list, so the old tab scrolls to
                // the top instead.
                if (lastBook > lastNtBook) {
                    scrollToPosition(booksGrid, 0);
                } else {
                    scrollToPosition(booksGrid, lastBook);
                }
                break;
            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                currentUri = JusticiaSeptimo.CONTENT_URI_BOOKS_NEW;
                // In the new list, positions are offset by lastNtBook. With lastNtBook 39 and
                // lastBook 42, it scrolls to position 3 and selects index 2; lastBook 39 gives
                // position 0, so nothing is selected.
                if (lastBook < lastNtBook) {
                    scrollToPosition(booksGrid, 0);
                } else {
                    scrollToPosition(booksGrid, lastBook - lastNtBook);
                }
                break;
        }
    }

    // Navigate through tabs with gesture
    public void navigateTab(String direction) {
        // Compares currentUri by reference to the same constants selectTab assigns. performClick
        // runs the tab's listener, so swiping goes through the same store, select and restart path
        // as a tap. An unknown direction does nothing.
        switch (direction) {
            case "prev":
                if (currentUri == JusticiaSeptimo.CONTENT_URI_BOOKS) {
                    newBooksTab.performClick();
                } else if (currentUri == JusticiaSeptimo.CONTENT_URI_BOOKS_OLD) {
                    allBooksTab.performClick();
                } else if (currentUri == JusticiaSeptimo.CONTENT_URI_BOOKS_NEW) {
                    oldBooksTab.performClick();
                }
                break;
            case "next":
                if (currentUri == JusticiaSeptimo.CONTENT_URI_BOOKS) {
                    oldBooksTab.performClick();
                } else if (currentUri == JusticiaSeptimo.CONTENT_URI_BOOKS_OLD) {
                    newBooksTab.performClick();
                } else if (currentUri == JusticiaSeptimo.CONTENT_URI_BOOKS_NEW) {
                    allBooksTab.performClick();
                }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Built from currentUri as it is when the loader is created. Null projection, selection
        // and sort order ask the provider for all columns and rows in its default order.
        return new CursorLoader(activity,
                currentUri,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in
        if (!cursor.isClosed()) {
            booksAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clears the adapter
        booksAdapter.swapCursor(null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are enabled before inflating, so the menu's groups are drawn separated.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.hallado_permanecera, menu);
        MenuItem night = menu.findItem(R.id.menu_night);

        menu.findItem(R.id.notes);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        // The store and video items stay visible only when isPageEnabled returns true for their
        // key.
        if (!utils.isPageEnabled(context, "str")) {
            store.setVisible(false);
        }

        if (!utils.isPageEnabled(context, "vid")) {
            video.setVisible(false);
        }

        // While night mode is on, the toggle item shows the day label instead.
        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
            night.setTitle(getResources().getString(R.string.menu_day));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case records its click only when a tracker exists. The method returns true for
        // every item, handled or not.
        switch (item.getItemId()) {
            case R.id.menu_ads:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Remove ads");
                }

                // Unless both product_id and merchant_id are non-empty, the click is only tracked
                // and no screen opens.
                if (!getResources().getString(R.string.product_id).equals("") && !getResources().getString(R.string.merchant_id).equals("")) {
                    startActivity(new Intent(DiciendoCastigo.this, MurosJediael.class));
                }

                break;
            case R.id.menu_fav:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Favorites");
                }
                startActivity(new Intent(DiciendoCastigo.this, PiedraBethel.class));
                break;
            case R.id.menu_feedback:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Feedback");
                }
                // Create the text message with a string
                Intent intent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of addresses. The message/rfc822 type keeps the
                // chooser to email apps, and the subject ends with the package name.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        getResources().getString(R.string.email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_client)));
                break;
            case R.id.menu_high:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Marked");
                }
                startActivity(new Intent(DiciendoCastigo.this, MatasteisBueyes.class));

                break;
            case R.id.menu_more:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "More apps");
                }

                Intent more = new Intent(Intent.ACTION_VIEW);
                more.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(more);
                break;
            case R.id.menu_night:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Night");
                }

                // Toggles between day and night; any other stored mode, such as following the
                // system, becomes day mode.
                if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                } else if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_YES);
                    modType = AppCompatDelegate.MODE_NIGHT_YES;
                } else {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                }

                // Saved before recreate so the new onCreate reads and applies the new mode.
                prefs.edit().putInt("modType", modType).apply();
                recreate();
                break;
            case R.id.menu_notes:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Notes");
                }
                startActivity(new Intent(DiciendoCastigo.this, DesiertoEmpero.class));
                break;
            case R.id.menu_rateus:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Rate Us");
                }
                utils.abrirElPlayPaquete(context);
                break;
            case R.id.menu_settings:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Settings");
                }
                startActivity(new Intent(DiciendoCastigo.this, PasemosAsento.class));
                break;
            case R.id.menu_share:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Share app");
                }
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) +
                        "\n https://play.google.com/store/apps/details?id=" +
                        getApplicationContext().getPackageName());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.menu_share)));
                break;

            case R.id.menu_store:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Store");
                }
                utils.openWebPage(context, "str");
                break;
            case R.id.menu_video:
                if (tracker != null) {
                    tracker.trackEvent(context, "Home menu", "Click", "Video");
                }
                utils.openWebPage(context, "vid");
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: back only shows this dialog, and the activity
        // closes only through its buttons. Being cancelable, the dialog itself closes on back or
        // an outside tap.
        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(DiciendoCastigo.this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.haciendo_esfuercense, null);

        Button yes = layout.findViewById(R.id.yes);
        Button more = layout.findViewById(R.id.more);
        Button no = layout.findViewById(R.id.no);

        dialog.setContentView(layout);
        dialog.show();

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Only when exitCount > 0, isNetworkAvailable is true, nothing is purchased and
                // nextExitCount returns more than 1 does exitWithInterstitial run, and that branch
                // does not finish here. Every other path calls setAppOpen(false) and then
                // finishAffinity, which closes every activity below this one in the task.
                if (exitCount > 0) {
                    if (utils.isNetworkAvailable(context)) {
                        if (!isPurchased) {
                            if (((ExtiendeHabiendo) getApplication()).nextExitCount() > 1) {
                                utils.exitWithInterstitial(exitCount, context);
                            } else {
                                utils.setAppOpen(getApplicationContext(), false);
                                finishAffinity();
                            }
                        } else {
                            utils.setAppOpen(getApplicationContext(), false);
                            finishAffinity();
                        }
                    } else {
                        utils.setAppOpen(getApplicationContext(), false);
                        finishAffinity();
                    }
                } else {
                    utils.setAppOpen(getApplicationContext(), false);
                    finishAffinity();
                }
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (tracker != null) {
                    tracker.trackEvent(context, "Exit menu", "Button", "More");
                }
                // Opens the exit_url page first, then marks the app closed and finishes the task.
                Intent more = new Intent(Intent.ACTION_VIEW);
                more.setData(Uri.parse(getString(R.string.exit_url)));
                startActivity(more);
                utils.setAppOpen(getApplicationContext(), false);
                finishAffinity();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the dialog and leaves the activity running.
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // The same check runs again in onResume, so it is repeated each time the activity returns
        // to the foreground.
        if (utils.otocadoAcontecioApp(this)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (utils.otocadoAcontecioApp(this)) {
            finish();
        }
        // extraData is read once in onCreate. Each known value maps to a target screen, and an
        // unknown value leaves data null.
        if (extraData != null) {
            if (!extraData.equals("")) {
                Intent data = null;
                // get notification extra data
                switch (extraData) {
                    case "Favorites":
                        data = new Intent(DiciendoCastigo.this, PiedraBethel.class);
                        break;
                    case "Notes":
                        data = new Intent(DiciendoCastigo.this, DesiertoEmpero.class);
                        break;
                    case "Daily":
                        data = new Intent(DiciendoCastigo.this, CabrasTribus.class);
                        // The daily verse list is read by fixed index: chapter count, text, book
                        // id, book name, verse number, chapter number, then two more values of
                        // which only the last is passed on. An empty list opens CabrasTribus with
                        // no extras.
                        ArrayList<String> vItems = utils.getDailyVerse(DiciendoCastigo.this);
                        if (vItems.size() > 0) {
                            int chapQuantVal = Integer.parseInt(vItems.get(0));
                            String verseVal = vItems.get(1);
                            int bookNumberVal = Integer.parseInt(vItems.get(2));
                            String bookNameVal = vItems.get(3);
                            int verseNumberVal = Integer.parseInt(vItems.get(4));
                            int chapterNumberVal = Integer.parseInt(vItems.get(5));
                            int exitVal = Integer.parseInt(vItems.get(6));
                            int bgVal = Integer.parseInt(vItems.get(7));
                            data.putExtra("ChapQuant", chapQuantVal);
                            data.putExtra("v_text", verseVal);
                            data.putExtra("b_name", bookNameVal);
                            data.putExtra("v_number", verseNumberVal);
                            data.putExtra("c_number", chapterNumberVal);
                            data.putExtra("b_id", bookNumberVal);
                            data.putExtra("imgBg", bgVal);
                            data.putExtra("from", "daily");
                        }
                        break;
                    case "Random":
                        data = new Intent(DiciendoCastigo.this, CabrasTribus.class);
                        break;
                    case "Settings":
                        data = new Intent(DiciendoCastigo.this, PasemosAsento.class);
                        break;
                }
                // When no screen matched, extraData stays set and is checked again on the next
                // resume.
                if (data != null) {
                    // Cleared in the field and in preferences before starting, so a later resume
                    // does not open the same screen again.
                    extraData = null;
                    prefs.edit().putString("ExtraData", "").apply();
                    data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(data);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove task
        handler.removeCallbacks(delayedRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the app closed; the delayed callback is removed here too in case onPause did not
        // already.
        utils.setAppOpenFromActivity(false, this);
        extraData = null;

        if (requestQueue != null) {
            // cancelAll(this) cancels only the requests tagged with this activity.
            requestQueue.cancelAll(this);
        }

        handler.removeCallbacks(delayedRunnable);

        // Clears ExtraData in the "BiblePreferences" file opened with MODE_MULTI_PROCESS, which is
        // not necessarily the store returned by utils.getPrefs.
        @SuppressLint("WrongConstant") SharedPreferences preferences = getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS);
        preferences.edit().putString("ExtraData", "").apply();
    }

    /**
     * Created with the activity on the main thread, so its no-argument Handler constructor binds
     * it to the main looper, and delayedRunnable runs on the UI thread.
     */
    private static class ActivityHandler extends Handler {
        ActivityHandler(DiciendoCastigo activity) {
            WeakReference<DiciendoCastigo> mActivity = new WeakReference<>(activity);
        }
    }


}
