/*
 * Shows one chapter of a book as a list of verses and lets the user read, search, mark, annotate,
 * share and listen to them. onCreate reads the book, chapter and verse from the launching intent
 * and starts a CursorLoader (id 112) over JusticiaSeptimo.CONTENT_URI_VERSES. A CursorListAdapter
 * then decorates each bound row with section headers, commentaries and notes fetched per verse
 * from BibleDatabase, and mark and favourite changes restart that loader so rows are rebound.
 * Display toggles live in SharedPreferences and take effect by recreating the activity, and the
 * verse chosen for colouring reaches the sheet handler ghaberosNearias through SharedPreferences
 * too. A TextToSpeech engine is built in each onResume and released in onPause, onStop,
 * onBackPressed and onDestroy, while the footer ad moves between Facebook native, AdMob native and
 * AdMob banner loaders until adFailCount passes 6, after which a WebView banner is loaded.
 */
package biblia.reina.valera.gratis.completa;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own SearchView.OnQueryTextListener, passing typed text into the adapter's filter,
 * and as the LoaderCallbacks for loader 112, whose cursor becomes the adapter's data.
 */
public class CielosVaras extends BaseActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    //views
    private Context context;
    /**
     * Set to this in onCreate and handed to LoaderManager.getInstance whenever loader 112 is
     * restarted from inner listeners.
     */
    private AppCompatActivity activity;
    /**
     * Built in onCreate only when the intent carries extras; it starts with no cursor and receives
     * one from onLoadFinished, from each loader restart and from each filter run.
     */
    private CursorListAdapter adapter;
    /**
     * Assigned only when the action bar exists; it shows the book name and chapter and opens the
     * chapter dialog when tapped.
     */
    private TextView titleView;

    //ads
    private int adFailCount = 1;
    /**
     * AdMob banner created in loadAdmobBanner; when non-null it is resumed, paused and destroyed
     * along with the activity.
     */
    private AdView adView;
    /**
     * Facebook native banner ad; its previous view registration is dropped before a new layout is
     * attached in onAdLoaded, and it is destroyed in onDestroy.
     */
    private NativeBannerAd fbNativeBannerAd;
    private NativeAdLayout fbAdLayout;
    /**
     * Inflated ad row placed inside fbAdLayout; it is removed from adLayout when the Facebook load
     * fails.
     */
    private LinearLayout fbAdView;
    /**
     * Native AdMob view inflated when a native ad arrives and filled by populateAdmobView;
     * destroyed in onDestroy.
     */
    private UnifiedNativeAdView admobNativeAdView;
    /**
     * Media view taken from the native ad layout in populateAdmobView so that onDestroy can clear
     * its children.
     */
    private MediaView admobMediaView;
    /**
     * Footer container that every ad loader adds to; each loader requires it to be present in the
     * layout before trying.
     */
    private LinearLayout adLayout;
    /**
     * WebView for the last-resort HTML banner; set only once showWebBanner finds it, and paused,
     * resumed and destroyed with the activity.
     */
    private WebView bannerWebView;
    /**
     * Shared Helpers instance that supplies preferences, ad gating, share text, toasts, row lookup
     * by position and background animation throughout the class.
     */
    private final Helpers utils = Helpers.hsantuarioHubieres;
    /**
     * Full-screen white overlay with a centred spinner, added on top of the content root in
     * onCreate and made invisible when the first cursor arrives.
     */
    private RelativeLayout loadingLayout;
    /**
     * Hidden by an upward swipe on the list and shown again by a downward one.
     */
    private LinearLayout topMenu;
    /**
     * The three dialogs are created with this activity as their owner during field initialisation
     * and are shown from the buttons, the menus and the rows.
     */
    private final FontSizeDialog textSizeDialog = new FontSizeDialog(this);
    private final ChapterDialog chapterDialog = new ChapterDialog(this);
    private final NoteDialog notesDialog = new NoteDialog(this);
    /**
     * Its tint signals the speech state: primary when idle, black while speaking, gray while a
     * search is open; the utterance listener puts it back to primary.
     */
    private ImageView soundIcon;
    private ImageView notesIcon;
    private ImageView commentsIcon;
    private ImageView numbersIcon;

    //Analytics
    private final Analytics analytics = Analytics.hsantuarioHubieres;

    //colors
    private int colorWhite;
    /**
     * Colour ints read from resources in onCreate; colorWhite is the unmarked background that
     * onCreateContextMenu compares against, the fallback prior colour in ghaberosNearias, and the
     * target colour when a mark is removed.
     */
    private int colorBlack;
    private int colorMark;
    private int colorPrimary;
    private int colorYellow;

    //user vars
    private SharedPreferences prefs;
    /**
     * True while the search action view is expanded or after any query text change; speakChapter
     * and speakVerse stay silent while it is set.
     */
    private boolean searching;
    /**
     * Set true in the TextToSpeech init callback only when status is SUCCESS; the speak methods do
     * nothing until then.
     */
    private boolean ttsReady;
    /**
     * Passed to utils.getDisplayText when the name of a neighbouring book is looked up during
     * chapter navigation.
     */
    private String translation;
    /**
     * The three show flags are read from preferences in onCreate; each toggle writes the opposite
     * value and recreates the activity, so every row and menu title is rebuilt from the new value.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * Kept so ghaberosNearias can dismiss the colour sheet after one of its buttons has been
     * handled.
     */
    private BottomSheetDialog bottomSheet;

    //DB
    private BibleDatabase dbHelper;
    /**
     * Parallel arrays: the cursor column at index i is bound into the view id at the same index,
     * so their order must stay matched; getView later reads "numero", "_id", "mark" and "bis" back
     * out of those views.
     */
    private final String[] columns = new String[]{"_id", "numero", "texto", "mark", "bis"};
    private final int[] viewIds = new int[]{R.id.ver_id, R.id.ver_numero, R.id.ver_texto, R.id.ver_mark, R.id.ver_bis};
    /**
     * Result of dbHelper.getBookNumberById(bookId); it is the book key for section headers,
     * commentaries and notes, while bookId keys the loader and filter queries.
     */
    private Integer bookDbId;

    //Book, chapter and verse
    private String bookName;
    /**
     * Book id from the intent, also used for navigation and for the chapter and text-size dialogs.
     */
    private Integer bookId;
    private Integer chapter;
    /**
     * Number of chapters in the current book as passed by the caller; forward navigation switches
     * to the next book when chapter equals it.
     */
    private Integer chapterQuant;
    /**
     * 1 when the screen was opened from the daily notification, which enables the saved last-read
     * entry, the notification cancel and the highlight of the requested verse.
     */
    private Integer daily;
    /**
     * Count of books read from preferences with default 0; with 0 stored, forward navigation never
     * moves into another book because nextBook is always greater.
     */
    private int bookTotal;
    /**
     * Verse to scroll to and highlight; 0, the value getInt returns when "Ver" is absent, means no
     * scroll.
     */
    private Integer verse;
    /**
     * Stored text size; 0 means keep the sizes defined in the layouts, so every size change in
     * this class is guarded by fontSize > 0.
     */
    private int fontSize;
    /**
     * Only assigned when the intent has extras; the filter, swipe and ghaberosNearias paths all
     * use it.
     */
    private ListView listView;

    //TTS
    private TextToSpeech tts;
    /**
     * Language tag for the speech engine, read in onResume with the tts_lang resource as default.
     */
    private String ttsLang;
    /**
     * Serialized voice description read in onResume and parsed in onInit; null, or a value without
     * ";", leaves the engine's default voice.
     */
    private String ttsVoices;
    /**
     * Speech rate and pitch are derived in onResume from integer preferences divided by 10, with
     * defaults 1.1 and 0.8 when the preference is 0.
     */
    private double speechRate;
    private double pitch;
    /**
     * New instance attached to each engine created in onResume and dropped in releaseTts.
     */
    private TtsUtteranceListener utteranceListener;
    /**
     * Background index from utils.nextBackgroundIndex, passed as "imgBg" to the image sharing
     * screen.
     */
    private int imageBg;

    /**
     * Builds the screen in a fixed order: window and action bar styling, preference reads,
     * shortcut and analytics, the footer ad, colours and night mode, then, only when the intent
     * has extras, the list, loader, database, header row, adapter and control buttons; the filter,
     * title and swipe listeners are attached last.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enemigo_quiso);

        // context and activity both refer to this instance; inner listeners use them where
        // CielosVaras.this is not written.
        context = this;
        activity = this;

        // Recover the action bar
        ActionBar actionBar = getSupportActionBar();
        // Style the status bar
        utils.colorStatusBar(context, getWindow());
        topMenu = findViewById(R.id.menuTop);
        adLayout = findViewById(R.id.adLayout);

        utils.countScreenForInterstitial(this);

        //set image background
        imageBg = utils.nextBackgroundIndex(context);

        // The custom title layout is installed only when an action bar exists, and titleView stays
        // null otherwise; the title text and click listener assigned later in onCreate depend on
        // it.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // inflate the custom action bar layout
            View actionView = LayoutInflater.from(this).inflate(R.layout.israel_delante, null);
            titleView = actionView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(actionView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        //load user prefs
        prefs = utils.getPrefs(context);
        translation = utils.getTranslation(context);

        // A missing fontSize reads as 0, which keeps the layout sizes.
        fontSize = prefs.getInt("fontSize", 0);
        // A missing bookTotal reads as 0, which blocks moving forward past the last chapter of any
        // book.
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        // Either flag, noBanner or isPurchased, suppresses every ad load below and collapses the
        // footer.
        boolean noBanner = prefs.getBoolean("noBanner", false);
        int modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        // The key is read exactly as spelled, "ShorcutInstalled"; the stored int is compared with
        // the app version code in the shortcut check.
        int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);

        //Check shorcut
        ExtiendeHabiendo.chapterScreenCount++;
        // The static counter grows on every creation of this screen in the process, so this runs
        // from the second chapter opened onward. It also requires the stored ShorcutInstalled
        // value to differ from utils.getVersionCode and utils.isShortcutOffered to allow it.
        if (ExtiendeHabiendo.chapterScreenCount >= 2 && shortcutInstalled != utils.getVersionCode(context)
                && utils.isShortcutOffered(context)) {
            utils.addShortcut(context, analytics);
        }

        //Analytics
        if (analytics != null) {
            analytics.trackScreen(this, "Verses");
        }

        LinearLayout footerLayout = findViewById(R.id.footer);
        LinearLayout content = findViewById(R.id.contenido);

        // Ads load only when utils.isNetworkAvailable passes and the user has neither noBanner
        // set nor a purchase.
        if (utils.isNetworkAvailable(context) && !noBanner && !isPurchased) {
            // Provider values 0 to 3 pick the first loader to try; any other value loads no ad and
            // leaves the footer in place.
            int adsProvider = utils.getAdsProvider(this);
            switch (adsProvider) {
                // Provider 0 empties adLayout, hides the footer and removes the list's bottom
                // padding before still calling the Facebook loader, whose result goes into the
                // same, now hidden, footer.
                case 0:
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        //remove footer layout
                        footerLayout.setVisibility(View.GONE);
                        //set padding bottom 0 to list
                        content.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookNativeAd();
                    break;
                case 1:
                    loadFacebookNativeAd();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3: //iframe
                    // Provider 3 goes straight to the WebView banner without touching adFailCount.
                    showWebBanner();
                    break;
            }
        }

        //No banner, no adLayout
        if (noBanner || isPurchased) {
            //remove footer layout
            footerLayout.setVisibility(View.GONE);
            //set padding bottom 0 to list
            content.setPadding(0, 0, 0, 0);
        }

        //xColors
        colorWhite = getResources().getColor(R.color.colorWhite);
        colorBlack = getResources().getColor(R.color.colorBlack);
        colorMark = getResources().getColor(R.color.colorMark);
        colorPrimary = getResources().getColor(R.color.colorPrimary);
        colorYellow = getResources().getColor(R.color.colorYellow);

        // Applies the stored night mode, MODE_NIGHT_NO when none is saved.
        AppCompatDelegate.setDefaultNightMode(modType);

        //Get Book ID, Chapter and Verse from Bundle
        Bundle bundle = getIntent().getExtras();
        // Everything from the list to the control buttons is set up only when the launching intent
        // has extras.
        if (bundle != null) {

            // getInt returns 0 for any absent key, so a caller that omits "Ver" or "Daily" gets
            // verse 0 and daily 0; navigateChapter relies on this by never passing them, and
            // "BookName" comes back null when missing.
            bookId = bundle.getInt("Book");
            chapter = bundle.getInt("Chap");
            verse = bundle.getInt("Ver");
            chapterQuant = bundle.getInt("ChapQuant");
            bookName = bundle.getString("BookName");
            daily = bundle.getInt("Daily");

            // When opened from the daily notification, the chapter is stored as the last one read
            // under "last" plus the book name, the book as "lastBook", and notification 3010 is
            // then cancelled.
            if (daily == 1) {
                //Save daily tip
                SharedPreferences.Editor e = prefs.edit();
                e.putString("last" + bookName, String.valueOf(chapter));
                e.putInt("lastBook", bookId);
                e.apply();

                //Remove notification
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }

            }

            listView = findViewById(android.R.id.list);
            // Text filtering on the list is enabled, but the typed text actually reaches the data
            // through adapter.getFilter in onQueryTextChange and the FilterQueryProvider set
            // below.
            listView.setTextFilterEnabled(true);

            // Setup the loading view
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressBar.setIndeterminate(true);
            // The same large indeterminate spinner serves as the list's empty view and is then
            // also added to the overlay.
            listView.setEmptyView(progressBar);

            // The spinner is sized 100 by 100 pixels and centred inside the white overlay.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(100, 100);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(progressBar, param);

            ViewGroup rootView = findViewById(android.R.id.content);
            // The overlay covers the whole content until onLoadFinished hides it. The loader
            // initialised next with id 112, the id every restartLoader here reuses, delivers its
            // cursor only once the activity has started, so the adapter built further down exists
            // by then; the database is opened right after, before getBookNumberById and the
            // per-row lookups use it.
            rootView.addView(loadingLayout);

            //Initialize data loader
            LoaderManager.getInstance(this).initLoader(112, null, this);

            // initialize the DB class
            dbHelper = new BibleDatabase(this);
            //Open database
            dbHelper.openDatabase();

            //set Title
            titleView.setText(bookName + " " + chapter);

            //Get Book realID
            bookDbId = dbHelper.getBookNumberById(bookId);

            //Add header view
            LinearLayout headerView = new LinearLayout(this);
            // A header row above the verses repeats the book name and chapter and opens the
            // chapter dialog when tapped; as a list header it occupies position 0, so the n-th
            // cursor row sits at position n.
            headerView.setOrientation(LinearLayout.VERTICAL);
            TextView headingView = new TextView(this);
            headingView.setText(bookName + " " + chapter);
            // The heading is 13 larger than the stored size, so fontSize 18 gives 31; with no
            // stored size it is 34.
            if (this.fontSize > 0) {
                headingView.setTextSize(this.fontSize + 13);
            } else {
                headingView.setTextSize(34);
            }
            headingView.setTextColor(getResources().getColor(R.color.colorPrimary));
            headingView.setPadding(utils.dpToPx(context, 15f), utils.dpToPx(context, 15f),
                    0, utils.dpToPx(context, 15f));
            headingView.setGravity(Gravity.START);
            // A fresh LinearLayout has no LayoutParams yet, so the else branch normally runs;
            // ListView headers need AbsListView.LayoutParams.
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            headerView.setPadding(0, utils.dpToPx(context, 10f), 0, 0);
            headerView.setLayoutParams(lp);
            headerView.addView(headingView);
            // Added as not selectable, so item clicks and selection skip the header.
            listView.addHeaderView(headerView, null, false);

            //Header chapters action
            headingView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the chapter picker for this book, given its id, chapter count and
                    // name.
                    chapterDialog.show(bookId, chapterQuant, bookName);

                }

            });

            //Set adapter
            adapter = new CursorListAdapter(this, R.layout.conocimiento_babilonia, null,
                    columns, viewIds, 0) {

                // Each row is first bound by the superclass, then decorated with data fetched per
                // verse, colours, fonts and listeners; every branch resets what it does not set,
                // because recycled row views carry over the previous verse's state.
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                    // The superclass binds the five cursor columns into the views from viewIds, so
                    // the reads below see the current verse.
                    View view = super.getView(position, convertView, parent);

                    // cast the elements in the view
                    TextView id = view.findViewById(R.id.ver_id);
                    TextView verseBody = view.findViewById(R.id.ver_texto);
                    TextView vNum = view.findViewById(R.id.ver_numero);
                    TextView vMark = view.findViewById(R.id.ver_mark);
                    TextView vBis = view.findViewById(R.id.ver_bis);
                    TextView vCom = view.findViewById(R.id.ver_com);
                    TextView vNote = view.findViewById(R.id.ver_nota);
                    TextView vHead = view.findViewById(R.id.ver_head);
                    ImageView vMenu = view.findViewById(R.id.ver_menu);
                    ImageView vShare = view.findViewById(R.id.share_fb);

                    // The raw bound string, before HTML parsing, is kept in vText; that unparsed
                    // text is what goes into the Facebook share message.
                    String vText = String.valueOf(verseBody.getText());
                    verseBody.setText(Html.fromHtml(vText));
                    vMenu.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    vShare.setColorFilter(getResources().getColor(R.color.colorFB));

                    String vMrk = String.valueOf(vMark.getText());
                    String vB = String.valueOf(vBis.getText());
                    // Verse number and database id are read back out of the bound TextViews and
                    // parsed; the number keys the header, commentary and note lookups and the
                    // highlight test, the id keys the note dialog.
                    int vN = Integer.parseInt(String.valueOf(vNum.getText()));
                    int vId = Integer.parseInt(String.valueOf(id.getText()));
                    String vNt;

                    // The Facebook share text for this row is prepared on every bind and captured
                    // by the share button's listener.
                    String fbShareMsg = utils.getShareText(context, "FB",
                            bookName, String.valueOf(chapter), String.valueOf(vN), vText);

                    //Check if headers setting is enabled
                    if (getResources().getString(R.string.headers).equals("1")) {
                        //Add headers if found
                        vNt = dbHelper.getSectionHeader(bookDbId, chapter, vN);
                        // Headers are looked up in the database on every bind when the headers
                        // resource flag is "1"; a null result hides the heading, and with a stored
                        // size it becomes fontSize plus 3.
                        if (vNt != null) {
                            vHead.setVisibility(View.VISIBLE);
                            vHead.setText(vNt);
                            if (fontSize > 0) {
                                vHead.setTextSize(fontSize + 3);
                            }
                        } else {
                            vHead.setVisibility(View.GONE);
                        }
                    } else {
                        vHead.setVisibility(View.GONE);
                    }

                    //Check if comments setting is enabled
                    if (getResources().getString(R.string.commentaries).equals("1")) {
                        //Set verse comments
                        vCom.setMovementMethod(VerseLinkMovementMethod.getInstance());
                        // vCom uses VerseLinkMovementMethod so that links inside the HTML
                        // commentary respond to taps; the commentary appears only when one exists
                        // and showComments is on, at fontSize minus 4 when a size is stored (18
                        // gives 14).
                        String vComment = dbHelper.getCommentary(bookDbId, chapter, vN);
                        if (vComment != null && showComments) {
                            vCom.setVisibility(View.VISIBLE);
                            vCom.setText(Html.fromHtml(vComment));
                            if (fontSize > 0) {
                                vCom.setTextSize(fontSize - 4);
                            }
                        } else {
                            vCom.setVisibility(View.GONE);
                        }
                    } else {
                        vCom.setVisibility(View.GONE);
                    }

                    //Check if notes setting is enabled
                    if (getResources().getString(R.string.notary).equals("1")) {
                        //Add verse notes
                        vNt = dbHelper.getNote(bookDbId, chapter, vN);
                        // The note row appears only when the verse has a note and showNotes is on;
                        // tapping it opens the note dialog for this verse id.
                        if (vNt != null && showNotes) {
                            vNote.setVisibility(View.VISIBLE);
                            // Only the text before the first "|" is shown: a stored note "abc|def"
                            // reads "abc", and a note without "|" appears whole.
                            vNote.setText(vNt.split("\\|")[0]);
                            if (fontSize > 0) {
                                vNote.setTextSize(fontSize - 4);
                            }
                        } else {
                            vNote.setVisibility(View.GONE);
                        }
                    } else {
                        vNote.setVisibility(View.GONE);
                    }

                    //Highlight selected verse set on notification
                    if (daily == 1 && vN == verse && vMrk.equals("0")) {
                        // Reached when the screen came from the daily notification, this row is
                        // the requested verse and it has no mark: the row turns colorPrimary with
                        // white text, yellow number and menu icon and the soft share tint. A
                        // marked verse keeps its mark colour instead.
                        view.setBackgroundColor(colorPrimary);
                        verseBody.setTextColor(colorWhite);
                        vNum.setTextColor(colorYellow);
                        vMenu.setColorFilter(colorYellow);
                        vShare.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        // Every other row gets the default colours back explicitly, so a recycled
                        // view cannot keep a previous highlight.
                        view.setBackgroundColor(colorWhite);
                        verseBody.setTextColor(colorBlack);
                        //set default color to verse num
                        vNum.setTextColor(colorPrimary);
                        //set default color to vMenu icon
                        vMenu.setColorFilter(colorPrimary);
                        //Reset FB color
                        vShare.setColorFilter(getResources().getColor(R.color.colorFB));
                        //Apply the highlight color of marked verses
                        int mrkColor = Integer.parseInt(vMrk) == 1 ? colorMark : Integer.parseInt(vMrk);
                        // The mark column holds "0" for none, "1" for the default colorMark, or a
                        // colour int written from the mark sheet, which is used as the colour
                        // directly; only non-zero values change the background.
                        if (!vMrk.equals("0")) {
                            view.setBackgroundColor(mrkColor);
                        } else {
                            view.setBackgroundColor(colorWhite);

                        }
                    }

                    // italic text for bis verses
                    if (vB.equals("1")) {
                        // Rows whose "bis" column is "1" are italic; the else branch restores
                        // normal style on recycled views.
                        verseBody.setTypeface(null, Typeface.ITALIC);
                    } else {
                        verseBody.setTypeface(null, Typeface.NORMAL);
                    }

                    //Set font size
                    if (fontSize > 0) {
                        // The verse number is 2 larger than the verse text, so fontSize 18 gives
                        // 20 and 18.
                        vNum.setTextSize(fontSize + 2);
                        verseBody.setTextSize(fontSize);
                    }

                    //Check if numbers are displayed
                    if (!showNumbers) {
                        // Hidden numbers become INVISIBLE, not GONE, so the view keeps its space
                        // and its text, which the click and context-menu handlers read.
                        vNum.setVisibility(View.INVISIBLE);
                    }

                    // Listeners are attached on every bind and replace those from the verse this
                    // view showed before; each captures this row's id or share text.
                    vNote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notesDialog.show(vId);
                        }
                    });

                    // The menu icon opens the same context menu as a long press on the row.
                    vMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContextMenu(v);
                        }
                    });

                    // The Facebook button tracks the event and opens ShareDialog with the row's
                    // share text as quote and the app's store page, tagged with referrer
                    // parameters, as the link.
                    vShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (analytics != null) {
                                analytics.trackEvent(context, "Verse", "Menu", "Facebook");
                            }
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setQuote(fbShareMsg)
                                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                            + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                    .build();

                            new ShareDialog(CielosVaras.this).show(content);
                        }
                    });

                    return view;
                }

            };

            // Until the first cursor arrives the adapter is empty, so the list shows its empty
            // view, the spinner.
            listView.setAdapter(adapter);

            //Scroll to the selected verse
            if (verse != 0) {
                // Scrolling is posted so it runs after the list has laid out. Because the header
                // holds position 0, setSelection(verse) lands on the verse-th cursor row; when the
                // rows are verses 1, 2, 3 in order, that is the requested verse.
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.setSelection(CielosVaras.this.verse);

                    }
                });
            }

            //Home button
            ImageView homeButton = findViewById(R.id.home);
            // Opens DiciendoCastigo on top of this screen; the current screen is not finished.
            homeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(CielosVaras.this, DiciendoCastigo.class));
                }

            });

            ImageView prevButton = findViewById(R.id.prev);
            ImageView nextButton = findViewById(R.id.next);

            // The arrows are only tinted gray at the ends; taps there still reach navigateChapter,
            // which finds no earlier book before book 1 and no later book after bookTotal, and
            // does nothing.
            if (bookId == 1 && chapter.equals(1)) {
                prevButton.setColorFilter(getResources().getColor(R.color.colorGray));
            } else {
                prevButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            }

            // bookId == bookTotal unboxes to an int comparison and equals compares chapter with
            // chapterQuant by value; with bookTotal 5, book 5 and chapter 3 of 3, the next arrow
            // turns gray.
            if (bookId == bookTotal && chapter.equals(chapterQuant)) {
                nextButton.setColorFilter(getResources().getColor(R.color.colorGray));
            } else {
                nextButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            }

            prevButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    navigateChapter("prev");
                }

            });

            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    navigateChapter("next");
                }

            });

            //Sound button to start TTS
            soundIcon = findViewById(R.id.sound);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the adapter's current cursor; speakChapter stays silent while a
                    // search is open, so filtered results are not read aloud.
                    speakChapter(adapter.getCursor());
                }
            });

            //Comments icon setting
            commentsIcon = findViewById(R.id.comments);
            // When the commentaries resource is "0" the icon is hidden and gets no listener;
            // otherwise its tint mirrors showComments and a tap calls toggleComments.
            if (getResources().getString(R.string.commentaries).equals("0")) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                //Comments button
                if (showComments) {
                    commentsIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }


            //Notes icon setting
            notesIcon = findViewById(R.id.notes);
            // Same scheme as the comments icon, keyed on the notary resource and showNotes.
            if (getResources().getString(R.string.notary).equals("0")) {
                notesIcon.setVisibility(View.GONE);
            } else {
                //Notes button
                if (showNotes) {
                    notesIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }

            //Numbers icon
            numbersIcon = findViewById(R.id.numbers);
            // The numbers icon is always shown; its tint mirrors showNumbers and a tap calls
            // toggleNumbers.
            if (showNumbers) {
                numbersIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            }
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNumbers();
                }
            });

            //Text button
            ImageView textSizeButton = findViewById(R.id.text);
            textSizeButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textSizeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (analytics != null) {
                        analytics.trackEvent(context, "Chapter", "Click", "Font");
                    }
                    // The text size dialog receives the current verse, book, chapter, chapter
                    // count, book name and daily flag.
                    textSizeDialog.show(verse, bookId, chapter, chapterQuant, bookName, daily);

                }

            });

            //Add context menu
            registerForContextMenu(listView);

            // A row tap opens the colour sheet for an unmarked verse or clears the mark of a
            // marked one; position counts the header, so the first verse is 1.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {

                    // Get the currently highlighted item, view and info.
                    RelativeLayout mCurrentLayout = view.findViewById(R.id.ver_holder);
                    // Values are read back from the row's bound TextViews, so they reflect the
                    // cursor at the last bind.
                    String verId = String.valueOf(((TextView) mCurrentLayout.findViewById(R.id.ver_id)).getText());
                    String mark = String.valueOf(((TextView) mCurrentLayout.findViewById(R.id.ver_mark)).getText());
                    String verText = String.valueOf(((TextView) mCurrentLayout.findViewById(R.id.ver_texto)).getText());
                    String verNum = String.valueOf(((TextView) mCurrentLayout.findViewById(R.id.ver_numero)).getText());

                    // The cast relies on the row background being a ColorDrawable, as
                    // setBackgroundColor in getView leaves it; its colour is passed on as the
                    // prior colour for the sheet or the animation.
                    ColorDrawable verseBg = (ColorDrawable) view.getBackground();
                    int currentColor = verseBg.getColor();

                    // Unmarked rows open the colour sheet. Marked rows are cleared at once by
                    // writing 0, and animateBackground is given white as the target colour.
                    if (mark.equals("0")) { //if not marked

                        // The sheet receives the verse id, the list position, the current
                        // background, the verse number and the text, which showMarkSheet stores
                        // for ghaberosNearias.
                        showMarkSheet(verId, position, currentColor, verNum, verText);

                    } else {
                        //unmark
                        dbHelper.setVerseMark(verId, 0);
                        // The mark is cleared in the database first, then the background animates
                        // from its current colour to white over 300 ms, with daily passed on to
                        // the animation helper.
                        utils.animateBackground(context, mCurrentLayout, currentColor, colorWhite, 300, daily);
                        utils.showToast(context, findViewById(android.R.id.content),
                                String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    }

                    // The loader restarts after either branch so the adapter rebinds marks from
                    // the database; in the sheet branch this happens before a colour is chosen,
                    // and ghaberosNearias restarts it again afterwards.
                    view.setSelected(true);

                    //Restart loader
                    LoaderManager.getInstance(activity).restartLoader(112, null, CielosVaras.this);
                }
            });

        }

        /* Filter the verses of the chapter by the typed text */
        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {

                // Empty text and a single character give the whole chapter from
                // getVerses, and only two or more characters call searchVerses with the
                // typed text.
                if (constraint == null || constraint.length() == 0) {
                    return dbHelper.getVerses(bookId, chapter);
                } else {
                    if (constraint.length() > 1) {
                        return dbHelper.searchVerses(bookId, chapter, constraint.toString());
                    } else {
                        return dbHelper.getVerses(bookId, chapter);
                    }

                }
            }
        });

        //Title click
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the title opens the same chapter picker as the header row.
                chapterDialog.show(bookId, chapterQuant, bookName);
            }
        });

        //List swipe gestures
        listView.setOnTouchListener(new OnSwipeTouchListener(this) {

            // Horizontal swipes page chapters, right going back and left going forward; vertical
            // swipes hide or show the top menu.
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            public void onSwipeLeft() {
                navigateChapter("next");
            }

            public void onSwipeTop() {
                topMenu.setVisibility(View.GONE);
            }

            public void onSwipeBottom() {
                topMenu.setVisibility(View.VISIBLE);
            }
        });
    }



    // This is called when a new Loader needs to be created
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The chapter is passed in the selection slot and the book id in the sort order slot of
        // the CursorLoader, both as strings, and the content provider reads them from there; the
        // loader id is not consulted.
        Uri uri = JusticiaSeptimo.CONTENT_URI_VERSES;
        return new CursorLoader(this, uri, null, String.valueOf(chapter), null, String.valueOf(bookId));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Hides the overlay and hands the new cursor to the adapter; this runs after every restart
        // of loader 112 as well.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader is reset.
        adapter.swapCursor(null);
    }

    //toggle verse comments
    public void toggleComments() {
        // Writes the opposite of showComments to preferences and recreates the activity, whose
        // onCreate reads the new value back; starting from true, false is stored and comments
        // disappear. The icon is tinted black only on the on-to-off path, just before recreation.
        boolean toggle = showComments;
        if (toggle) {
            toggle = false;
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            toggle = true;
        }
        prefs.edit().putBoolean("showComments", toggle).apply();
        recreate();
    }

    //toggle verse notes
    public void toggleNotes() {
        // Same flow as toggleComments, applied to showNotes.
        boolean toggle = showNotes;
        if (toggle) {
            toggle = false;
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            toggle = true;
        }
        prefs.edit().putBoolean("showNotes", toggle).apply();
        recreate();
    }

    //toggle verse numbers
    public void toggleNumbers() {
        // Same flow applied to showNumbers; after recreation each row sets its number view
        // INVISIBLE when the flag is off.
        boolean toggle = showNumbers;
        if (toggle) {
            toggle = false;
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            toggle = true;
        }
        prefs.edit().putBoolean("showNumbers", toggle).apply();
        recreate();
    }

    /**
     * Inflates the verse menu for the pressed row and adjusts it: the note entry is hidden when
     * notes are disabled, the whats entry follows utils.isWhatsAppInstalled, and the favourite and
     * mark titles follow the verse's current state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.expansion_lengua, menu);

        MenuItem favitem = menu.findItem(R.id.fav);
        MenuItem markitem = menu.findItem(R.id.mark);
        MenuItem whatsitem = menu.findItem(R.id.whats);
        MenuItem noteitem = menu.findItem(R.id.note);
        // targetView is the row view, cast to RelativeLayout; its bound ver_id text identifies the
        // verse for the favourite check.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        RelativeLayout mCurrentLayout = (RelativeLayout) info.targetView;
        String verId = String.valueOf(((TextView) mCurrentLayout.findViewById(R.id.ver_id)).getText());

        if (getResources().getString(R.string.notary).equals("0")) {
            noteitem.setVisible(false);
        }

        if (utils.isWhatsAppInstalled(context)) {
            whatsitem.setVisible(true);
        } else {
            whatsitem.setVisible(false);
        }

        // The favourite item keeps its resource title unless isFavorite reports this verse,
        // in which case it reads fav_del.
        if (dbHelper.isFavorite(verId)) {
            favitem.setTitle(getResources().getText(R.string.fav_del));
        }

        ColorDrawable verseBg = (ColorDrawable) mCurrentLayout.getBackground();
        int currentColor = verseBg.getColor();
        // The mark title is chosen from the row's background colour, not from the stored mark: a
        // white row offers mark, any other colour offers mark_del.
        if (currentColor == colorWhite) {
            markitem.setTitle(getResources().getText(R.string.mark));
        } else {
            markitem.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    //Define what happen when a menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each action reads the verse id, number, text and mark back from the pressed row's bound
        // views, and position from the menu info, which counts the header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = info.position;
        RelativeLayout mCurrentLayout = (RelativeLayout) info.targetView;
        TextView idv = mCurrentLayout.findViewById(R.id.ver_id);
        TextView numv = mCurrentLayout.findViewById(R.id.ver_numero);
        TextView verseText = mCurrentLayout.findViewById(R.id.ver_texto);
        TextView markView = mCurrentLayout.findViewById(R.id.ver_mark);

        String mark = String.valueOf(markView.getText());
        String id = String.valueOf(idv.getText());
        String vNum = String.valueOf(numv.getText());
        String vText = String.valueOf(verseText.getText());

        // Both share texts are built before the switch, whichever item was chosen; the "Other"
        // form is used by the share chooser and by copy.
        String fbShareMsg = utils.getShareText(context, "FB", bookName, String.valueOf(chapter), vNum, vText);
        String shareMsg = utils.getShareText(context, "Other", bookName, String.valueOf(chapter), vNum, vText);

        // Take appropriate action for each action item click
        switch (item.getItemId()) {

            case R.id.listen:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Listen");
                }
                // Reads this single verse, preceded by its reference, through the shared speech
                // engine.
                speakVerse(vText, vNum);
                return true;

            case R.id.share:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Share");
                }
                // Sends the share text as plain text through the system chooser, with share_text
                // as subject.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                return true;

            case R.id.face:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Facebook");
                }

                // Same Facebook share as the row's share button, built from this verse.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(fbShareMsg)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();

                new ShareDialog(CielosVaras.this).show(content);
                return true;

            case R.id.whats:

                // The WhatsApp entry is shown and acted on only when utils.isWhatsAppInstalled passes.
                // If no activity can take the intent, the exception is dropped without a message.
                if (utils.isWhatsAppInstalled(context)) {

                    try {
                        if (analytics != null) {
                            analytics.trackEvent(context, "Chapter", "Menu", "Whatsapp");
                        }

                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, utils.getShareText(context,
                                "WA", bookName, String.valueOf(chapter), vNum, vText));
                        whatsappIntent.setType("text/plain");
                        startActivity(whatsappIntent);

                    } catch (ActivityNotFoundException ex) {
                    }
                }

                return true;

            case R.id.copy:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Copy");
                }
                // The context menu copies the full share message, whereas the sheet's copy button
                // in ghaberosNearias copies only the verse text.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(shareMsg);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.mark:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Mark");
                }
                ColorDrawable verseBg = (ColorDrawable) mCurrentLayout.getBackground();
                int currentColor = verseBg.getColor();
                // Same mark or unmark logic as a row tap, except that 0 is passed to
                // animateBackground in place of daily.
                if (mark.equals("0")) {

                    showMarkSheet(id, position, currentColor, vNum, vText);

                } else {
                    //unmark
                    dbHelper.setVerseMark(id, 0);
                    utils.animateBackground(context, mCurrentLayout, currentColor, colorWhite, 300, 0);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }

                //Restart loader
                LoaderManager.getInstance(activity).restartLoader(112, null, CielosVaras.this);

                return true;

            case R.id.note:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Notes");
                }
                // The bound id string is parsed to an int for the note dialog.
                notesDialog.show(Integer.parseInt(id));
                return true;

            case R.id.fav:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Favorites");
                }
                // toggleFavorite's result picks the toast: true shows fav_ok, false shows
                // fav_ok_del; the loader restarts afterwards either way.
                if (dbHelper.toggleFavorite(id)) {
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                //Restart loader
                LoaderManager.getInstance(activity).restartLoader(112, null, CielosVaras.this);
                return true;

            case R.id.share_as_img:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Share with img");
                }
                // The image sharing screen receives the verse text, number, book, chapter, chapter
                // count and background index, with "Verses" and "verse" as origin markers; the
                // action is set to the current time in milliseconds.
                Intent intentImg = new Intent(context, CabrasTribus.class);
                intentImg.putExtra("ChapQuant", chapterQuant);
                intentImg.putExtra("v_text", vText);
                intentImg.putExtra("b_name", bookName);
                intentImg.putExtra("v_number", Integer.parseInt(vNum));
                intentImg.putExtra("c_number", chapter);
                intentImg.putExtra("b_id", bookId);
                intentImg.putExtra("imgBg", imageBg);
                intentImg.putExtra("ref", "Verses");
                intentImg.putExtra("from", "verse");
                intentImg.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intentImg);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    //Handle input from the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Handle presses on the action bar menu items
        switch (item.getItemId()) {
            // Top menu entries track an analytics event and then open another screen, call a
            // toggle (which recreates this activity), open a dialog or start reading the chapter;
            // unknown ids fall through to the superclass.
            case R.id.menu_settings:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Settings");
                }
                startActivity(new Intent(this, PasemosAsento.class));
                return true;

            case R.id.menu_ads:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Remove ads");
                }
                startActivity(new Intent(this, MurosJediael.class));
                return true;

            case R.id.init:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Home");
                }
                startActivity(new Intent(this, DiciendoCastigo.class));
                return true;

            case R.id.numbers:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Show numbers");
                }
                toggleNumbers();
                return true;

            case R.id.comen:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Show comments");
                }
                //Check if comments are on/off
                toggleComments();
                return true;

            case R.id.note:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Show notes");
                }
                //Check if notes are on/off
                toggleNotes();
                return true;

            case R.id.text_size:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Text size");
                }
                textSizeDialog.show(verse, bookId, chapter, chapterQuant, bookName, daily);
                return true;

            case R.id.chapters:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Chap modal");
                }
                chapterDialog.show(bookId, chapterQuant, bookName);
                return true;

            case R.id.notes:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Notes");
                }
                startActivity(new Intent(this, DesiertoEmpero.class));
                return true;

            case R.id.highlighted:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Highlighted");
                }
                startActivity(new Intent(this, MatasteisBueyes.class));
                return true;

            case R.id.favorites:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Favorites");
                }
                startActivity(new Intent(this, PiedraBethel.class));
                return true;

            case R.id.listen:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Top Menu", "Listen");
                }
                // Same path as the sound icon, so it stays silent while a search is open.
                speakChapter(adapter.getCursor());
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Create the option menu and add the search action
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        // Two menu resources are inflated into the same menu; the ids looked up below, including
        // search, come from them.
        inflater.inflate(R.menu.vestido_varon, menu);
        inflater.inflate(R.menu.ahimelech_serpiente, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        //update query hint
        searchView.setQueryHint(getResources().getString(R.string.search_verse) + " " + bookName + " " + chapter + "...");

        // The searchable configuration, submit button and this query listener are attached only
        // when the SearchManager service is available, so typed-text filtering depends on this
        // branch.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        // Find menu items
        MenuItem notes = menu.findItem(R.id.notes);
        MenuItem comments = menu.findItem(R.id.comen);
        MenuItem myNote = menu.findItem(R.id.note);
        MenuItem nums = menu.findItem(R.id.numbers);

        // Titles switch to their hide wording only when the matching display is on; otherwise the
        // menu resource titles remain.
        if (showComments) {
            comments.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            myNote.setTitle(getResources().getString(R.string.menu_hide_note));
        }
        if (showNumbers) {
            nums.setTitle(getResources().getString(R.string.hide_num));
        }

        // Expanding search sets searching and grays the sound icon; collapsing clears it, restores
        // the icon and restarts the loader so the full chapter replaces any filtered cursor.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Click", "Search");
                }
                searching = true;

                //set speaker gray icon
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));

                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;

                //set speaker default color icon
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));

                //Restart loader
                LoaderManager.getInstance(activity).restartLoader(112, null, CielosVaras.this);

                return true; // Return true to collapse action view
            }
        });

        return true;
    }

    /**
     * Submitting the search is not handled
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling.
        return false;
    }

    /**
     * Filter adapter while entering text
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke runs the adapter filter, whose FilterQueryProvider queries the database
        // on the filter's worker thread and swaps in the result.
        searching = true;
        adapter.getFilter().filter(newText);
        return true;
    }

    //Navigate chapters
    public void navigateChapter(String direction) {

        // Moves one chapter back or forward by starting a new instance of this activity with Book,
        // Chap, ChapQuant and BookName extras; Ver and Daily are left out, so the new screen reads
        // them as 0. The current screen is finished only when daily is non-zero, and any other
        // direction string does nothing.
        Intent intent;
        switch (direction) {
            case "prev": // Prev chapter

                // Speech is stopped first so it does not continue over the next chapter.
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }

                // Within a book the previous chapter is stored as the last one read for this book
                // and opened with the same chapter count; from chapter 5, chapter 4 is saved and
                // opened.
                if (chapter != 1) { //Check if it is first chapter of the book

                    //Previous chapter
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("last" + bookName, String.valueOf(chapter - 1));
                    e.apply();

                    intent = new Intent(CielosVaras.this, CielosVaras.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter - 1);
                    intent.putExtra("ChapQuant", chapterQuant); //set the number of chapters for prev chapter
                    intent.putExtra("BookName", bookName);
                    if (daily != 0) { //close the daily verse screen
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                } else {

                    // From chapter 1 the previous book is bookId minus 1, opened at its last
                    // chapter with its name and chapter count from the database; from book 2
                    // chapter 1 this opens book 1 at its last chapter, and from book 1 nothing
                    // happens.
                    int prevBook = bookId - 1; //Get previous book id

                    if (prevBook != 0) { //Check if it is first book
                        String bName = utils.getDisplayText(dbHelper.getBookNameById(prevBook), translation); //get book name
                        int qChaps = dbHelper.getChapterCount(prevBook); //get number of chapters

                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("last" + bName, String.valueOf(qChaps)); //Previous Book last chapter
                        e.apply();

                        intent = new Intent(CielosVaras.this, CielosVaras.class);
                        intent.putExtra("Book", prevBook);
                        intent.putExtra("Chap", qChaps);
                        intent.putExtra("ChapQuant", qChaps);
                        intent.putExtra("BookName", bName);
                        if (daily != 0) { //close the daily verse screen
                            finish();
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    }
                }
                break;

            case "next": // Next chapter

                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }

                // Within a book the next chapter is saved and opened; with chapter 3 of 5, chapter
                // 4 follows.
                if (!chapter.equals(chapterQuant)) { //Check if it is last chapter of the book

                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("last" + bookName, String.valueOf(chapter + 1)); //Next chapter
                    e.apply();

                    intent = new Intent(CielosVaras.this, CielosVaras.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter + 1);
                    intent.putExtra("ChapQuant", chapterQuant);
                    intent.putExtra("BookName", bookName);
                    if (daily != 0) { //close the daily verse screen
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                } else {

                    // At the last chapter the next book opens at chapter 1 only when its id does
                    // not exceed bookTotal; with bookTotal 10 and book 10, nothing happens.
                    int nextBook = bookId + 1; //Get next book id
                    if (nextBook <= bookTotal) { //Check if it is last book
                        String bName = utils.getDisplayText(dbHelper.getBookNameById(nextBook), translation); //get book name
                        int qChaps = dbHelper.getChapterCount(nextBook);

                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("last" + bName, String.valueOf(1)); //Next Book first chapter
                        e.apply();

                        intent = new Intent(CielosVaras.this, CielosVaras.class);
                        intent.putExtra("Book", nextBook);
                        intent.putExtra("Chap", 1);
                        intent.putExtra("ChapQuant", qChaps);
                        intent.putExtra("BookName", bName);
                        if (daily != 0) { //close the daily verse screen
                            finish();
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    }
                }
                break;
        }
    }

    /**
     * Starts reading the chapter in the given cursor, or stops speech if it is already speaking. A
     * muted volume only shows a hint and does not prevent speaking; nothing happens before the
     * engine reports ready or while a search is open.
     */
    public void speakChapter(Cursor cursor) {

        if (analytics != null) {
            analytics.trackEvent(context, "Chapter", "TTS", bookName + " " + chapter);
        }
        if (utils.isVolumeMuted(context)) {
            utils.showToast(context, findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }

        if (ttsReady && !searching) {

            //Set parameters for Speech complete
            HashMap<String, String> params = new HashMap<>();
            // Only utterances carrying this id report progress to the utterance listener, which
            // restores the sound icon when one completes.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");

            if (tts != null && tts.isSpeaking()) {

                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));

            } else {

                //set speaker active icon
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));

                // The book name and chapter are read first, followed by 1000 ms of silence; each
                // verse is then queued with 800 ms of silence after it.
                tts.speak(bookName + " " + chapter, TextToSpeech.QUEUE_ADD, null); //read book and chapter
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);

                if (cursor != null && !cursor.isClosed()) {

                    //Loop cursor and read text if TTS is ready
                    if (cursor.moveToFirst()) {
                        do {
                            //grab all the data
                            String verseText = cursor.getString(cursor.getColumnIndex("texto"));
                            //Read chapter text verses
                            tts.speak(verseText, TextToSpeech.QUEUE_ADD, params);
                            tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        } while (cursor.moveToNext());
                    }
                    tts.speak(null, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
    }

    /**
     * Reads one verse, or stops speech if already speaking, under the same volume, readiness and
     * search conditions as speakChapter. The reference "book chapter verse" is spoken first, then
     * 1000 ms of silence, then the text.
     */
    public void speakVerse(String text, String verse) {

        if (utils.isVolumeMuted(context)) {
            utils.showToast(context, findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }

        if (ttsReady && !searching) {

            //Set parameters for Speech complete
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");

            if (tts != null && tts.isSpeaking()) {

                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));

            } else {

                if (tts != null) {

                    tts.speak(bookName + " " + chapter + " " + verse, TextToSpeech.QUEUE_ADD, null); //read book and chapter
                    tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);

                    tts.speak(text, TextToSpeech.QUEUE_ADD, params);

                    //set speaker active icon
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                    tts.speak(null, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
    }

    /**
     * First step of the ad fallback chain: while adFailCount is 6 or less it tries a Facebook
     * native banner; otherwise it loads the WebView banner.
     */
    private void loadFacebookNativeAd() {

        if (adFailCount <= 6) {

            // Requires utils.isFacebookInstalled to pass, ExtiendeHabiendo.facebookAdsReady to
            // be set, and adLayout to exist in the layout.
            if (utils.isFacebookInstalled(this) && ExtiendeHabiendo.facebookAdsReady && adLayout != null) {

                // Instantiate an NativeBannerAd object.
                fbNativeBannerAd = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));

                // Create listeners for the Native Banner Ad
                final NativeAdListener nativeAdListener = new NativeAdListener() {

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                        // Native ad finished downloading all assets
                    }

                    // On a Facebook error the ad view is removed, the failure is counted and the
                    // AdMob loader is tried next.
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Native ad failed to load

                        analytics.trackEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adLayout.removeView(fbAdView); //Remove the ad view

                        //show admob ad
                        countAdFailure();
                        loadAdmobNative();
                    }

                    // On success the previous view registration is dropped, the container is shown
                    // and a new ad row is inflated and filled with the advertiser name, body and
                    // call to action; the ad options icon replaces whatever ad_choices_container
                    // held.
                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Native ad is loaded and ready to be displayed
                        if (fbNativeBannerAd != null) {
                            // Unregister last ad
                            fbNativeBannerAd.unregisterView();

                            fbAdLayout = findViewById(R.id.native_banner_ad_container);
                            fbAdLayout.setVisibility(View.VISIBLE);

                            // Add the ad view to your activity layout
                            fbAdView = (LinearLayout) LayoutInflater.from(CielosVaras.this).inflate(R.layout.rogando_prendieron, fbAdLayout, false);
                            if (fbAdView != null && fbAdLayout != null) {
                                fbAdLayout.addView(fbAdView);

                                // Create native UI using the ad metadata.
                                com.facebook.ads.MediaView nativeAdIcon = fbAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                                Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                // Set the Text.
                                nativeAdTitle.setText(fbNativeBannerAd.getAdvertiserName());
                                nativeAdBody.setText(fbNativeBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeBannerAd.getAdCallToAction());

                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(CielosVaras.this, fbNativeBannerAd, fbAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Register the views to listen for clicks.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // Icon, title, body and button are registered as the clickable
                                // parts of the ad.
                                fbNativeBannerAd.registerViewForInteraction(fbAdView, nativeAdIcon, clickableViews);
                            }
                        } else {

                            // A load callback with no ad object removes the view and moves to
                            // AdMob without counting a failure.
                            analytics.trackEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adLayout.removeView(fbAdView); //Remove the ad view

                            //show admob ad
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad Clicked
                        analytics.trackEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                    }
                };

                // load the ad
                fbNativeBannerAd.loadAd(
                        fbNativeBannerAd.buildLoadAdConfig()
                                .withAdListener(nativeAdListener)
                                .build());

            } else {
                //show admob ad
                countAdFailure();
                // When the Facebook preconditions fail, the failure is counted before AdMob is
                // tried, which moves adFailCount toward the web banner limit.
                loadAdmobNative();
            }

        } else {

            //show iframe ad
            showWebBanner();

        }
    }

    /**
     * Tries AdMob, native or banner depending on utils.getAdmobFormat.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {

        // Starting from 1, six counted failures raise adFailCount to 7; the next call to any of
        // the three loaders then goes to the web banner.
        if (adFailCount <= 6) {

            // Requires ExtiendeHabiendo.admobReady to be set and adLayout to exist;
            // otherwise the failure is counted and FB native is tried.
            if (ExtiendeHabiendo.admobReady && adLayout != null) {

                //native or banner setting
                int admobFormat = utils.getAdmobFormat(context);

                if (admobFormat == 1) { //Native

                    // Format 1 requests a unified native ad; any other value goes to the adaptive
                    // banner.
                    AdLoader.Builder builder = new AdLoader.Builder(context.getApplicationContext(),
                            getString(R.string.admob_native));

                    builder.forUnifiedNativeAd(
                            new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // Show the ad.
                                    admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater()
                                            .inflate(R.layout.mismas_porque, null);
                                    // The loaded ad is placed into a freshly inflated view that
                                    // populateAdmobView fills, and that view is appended to
                                    // adLayout.
                                    populateAdmobView(unifiedNativeAd, admobNativeAdView);
                                    adLayout.addView(admobNativeAdView);
                                }
                            });

                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // On a native failure the view is removed, the failure is counted and
                            // the banner is tried.
                            adLayout.removeView(admobNativeAdView); //Remove the ad view

                            analytics.trackEvent(context, "Admob", "Native", "Error: " + adError.toString());

                            countAdFailure();

                            //Fallback ad
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            // Log the click event or other custom behavior.
                            analytics.trackEvent(context, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                            analytics.trackEvent(context, "Admob", "Native", "Closed");
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                            .build()).build();

                    // The same request-building steps appear in the banner loader.
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    // Location is added to the request only when
                    // ExtiendeHabiendo.lastLocation is not null.
                    if (ExtiendeHabiendo.lastLocation != null) {
                        requestBuilder.setLocation(ExtiendeHabiendo.lastLocation);
                    }
                    adLoader.loadAd(requestBuilder.build());

                } else { //Banner

                    loadAdmobBanner();
                }

            } else {

                countAdFailure();
                loadFacebookNativeAd();

            }

        } else {

            showWebBanner(); //show Iframe ad

        }
    }

    /**
     * Assigns each asset view to the native ad view, fills them from the ad, and only then calls
     * setNativeAd, so every asset view is in place when the ad is attached.
     */
    private void populateAdmobView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set other ad assets.
        adView.setMediaView(admobMediaView = adView.findViewById(R.id.admobnativead_media));
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // Use the first image as icon when no icon is given.
        if (nativeAd.getIcon() == null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            // With no icon, the first image is used as the icon if the ad has any images; with
            // neither, the icon view stays empty.
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            // Missing body or call to action are made INVISIBLE rather than GONE, so the layout
            // keeps its shape.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Computes an adaptive banner size from the screen width in dp.
     */
    private AdSize adSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp is pixels divided by density, truncated: 1080 pixels at density 2.625 gives
        // 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Same gate as the native path: tried while adFailCount is 6 or less, with
     * ExtiendeHabiendo.admobReady set and an adLayout present. Otherwise FB native is
     * tried.
     */
    private void loadAdmobBanner() {

        // On failure the banner is removed, counted and the chain returns to Facebook; when the
        // preconditions are missing it returns to Facebook without counting.
        if (adFailCount <= 6) {

            if (ExtiendeHabiendo.admobReady && adLayout != null) {

                // Create a ad from this library
                adView = new AdView(context.getApplicationContext());

                // Set the adSize and AdUnitId for the AdView
                adView.setAdSize(adSize());
                // The banner is sized for the current orientation and screen width before the unit
                // id is set and it is added to the centred footer.
                adView.setAdUnitId(getString(R.string.admob_banner));

                adLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // Request a Ad
                AdRequest.Builder builder = new AdRequest.Builder();
                if (ExtiendeHabiendo.lastLocation != null) {
                    builder.setLocation(ExtiendeHabiendo.lastLocation);
                }

                // The view is added to the footer before the request is sent.
                adLayout.addView(adView);
                adView.loadAd(builder.build());

                // Show ad in ads layout and add listeners
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adLayout.removeView(adView);

                        analytics.trackEvent(context, "Admob", "Banner", "Error: " + adError.toString());

                        countAdFailure();

                        //Fallback ad provider
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.trackEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.trackEvent(context, "Admob", "Banner", "Click");
                    }

                });
            } else {

                loadFacebookNativeAd();

            }

        } else {

            showWebBanner(); // Show Iframe ad

        }
    }

    /**
     * Last fallback for the footer ad: loads a hosted HTML banner into the iframe_banner WebView.
     * Runs only when utils.isNetworkAvailable passes and the layout has that WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebBanner() {

        // Nothing is shown without a network or when the layout has no iframe_banner view.
        if (utils.isNetworkAvailable(this)) {

            bannerWebView = findViewById(R.id.iframe_banner);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(View.VISIBLE);

                // Hardware layers are used from KitKat on and software layers before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                WebSettings webSettings = bannerWebView.getSettings();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies for this WebView can only be switched on from Lollipop,
                    // where the CookieManager call exists.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
                }

                //noinspection SetJavaScriptEnabled
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                bannerWebView.setWebViewClient(new WebViewClient() {

                    // The banner page is opened only after this client is installed, so its link
                    // handling applies from the first load.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // http, https and market links go to utils.openLink and are kept
                        // out of the banner. Any other scheme, or a null URL, loads inside the
                        // WebView.
                        if (url != null && (url.startsWith("http://")
                                || url.startsWith("https://")
                                || url.startsWith("market://"))) {

                            utils.openLink(context, url);
                            return true;

                        } else {

                            return false;
                        }
                    }

                });

                // The page address is the server_url resource, then "a/", then the package name
                // and ".banner.html".
                bannerWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Saves the chosen verse's id, list position, prior background, number and text under the
     * ver_* preference keys, then shows the colour sheet; ghaberosNearias reads those keys back.
     */
    public void showMarkSheet(String id, int position, int currentColor, String num, String text) {

        SharedPreferences.Editor e = prefs.edit();
        e.putString("ver_id_color", id);
        e.putInt("ver_position_color", position);
        e.putInt("ver_prior_color", currentColor);
        e.putString("ver_number", num);
        e.putString("ver_text", text);
        e.apply();

        View view;
        //Check SDK version to get compatible popup menu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Two sheet layouts exist, one from Lollipop on and one for older systems.
            view = getLayoutInflater().inflate(R.layout.judio_tambien, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.hombres_verguenza, null);
        }

        // A new sheet is created on every call and kept in bottomSheet so its buttons' handler can
        // dismiss it.
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    /**
     * The only place adFailCount grows; callers increment before moving to the next provider.
     */
    private void countAdFailure() {
        adFailCount++;
    }

    /**
     * Receives progress for utterances that carry an utterance id; only completion is acted on.
     */
    public class TtsUtteranceListener extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {

            // Progress callbacks do not arrive on the main thread, so the icon update is posted to
            // it.
            runOnUiThread(new Runnable() {

                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String utteranceId) {

        }

    }

    // Handles the buttons of the mark bottom sheet
    public void ghaberosNearias(View view) {

        // Restores the verse saved by showMarkSheet, with defaults of id "1", number "1", empty
        // text, position 0 and white as the prior colour when a key is missing.
        String verId = prefs.getString("ver_id_color", "1");
        String verNumber = prefs.getString("ver_number", "1");
        String verText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        int currentColor = prefs.getInt("ver_prior_color", colorWhite);

        // Finds the row view currently showing the saved list position through
        // utils.getViewAtPosition; the animations below run on it.
        View verseLayout = utils.getViewAtPosition(position, listView);
        String shareMsg = utils.getShareText(context, "Other", bookName, String.valueOf(chapter), verNumber, verText);

        // The ten sheet colours are resource colour ints; whichever is picked is written as the
        // verse's mark value, so getView later uses it directly as the background.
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

        // Each colour button writes its colour int as the verse's mark through
        // setVerseMark, and shows mark_ok when that call returns true.
        switch (view.getId()) {
            // Each colour button passes its colour to setVerseMark; true animates from the prior
            // colour to the new one over 300 ms and shows mark_ok, false animates from that colour
            // back to the prior one. The other colour cases repeat this pattern.
            case R.id.violet:
                if (dbHelper.setVerseMark(verId, violet)) {
                    utils.animateBackground(context, verseLayout, currentColor, violet, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, violet, currentColor, 300, daily);
                }
                break;
            case R.id.orange:
                if (dbHelper.setVerseMark(verId, orange)) {
                    utils.animateBackground(context, verseLayout, currentColor, orange, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, orange, currentColor, 300, daily);
                }
                break;
            case R.id.brown:
                if (dbHelper.setVerseMark(verId, brown)) {
                    utils.animateBackground(context, verseLayout, currentColor, brown, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, brown, currentColor, 300, daily);
                }
                break;
            case R.id.yellow:
                if (dbHelper.setVerseMark(verId, yellow)) {
                    utils.animateBackground(context, verseLayout, currentColor, yellow, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, yellow, currentColor, 300, daily);
                }
                break;
            case R.id.pink:
                if (dbHelper.setVerseMark(verId, pink)) {
                    utils.animateBackground(context, verseLayout, currentColor, pink, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, pink, currentColor, 300, daily);
                }
                break;
            case R.id.skyblue:
                if (dbHelper.setVerseMark(verId, skyblue)) {
                    utils.animateBackground(context, verseLayout, currentColor, skyblue, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, skyblue, currentColor, 300, daily);
                }
                break;
            case R.id.marineblue:
                if (dbHelper.setVerseMark(verId, marineblue)) {
                    utils.animateBackground(context, verseLayout, currentColor, marineblue, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, marineblue, currentColor, 300, daily);
                }
                break;
            // Shares the "Other" share text through the chooser, as the context menu does.
            case R.id.btn_share:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Share");
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                break;
            // Copies only the verse text, without the reference the share text adds.
            case R.id.btn_copy:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(verText);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;
            case R.id.blue:
                if (dbHelper.setVerseMark(verId, blue)) {
                    utils.animateBackground(context, verseLayout, currentColor, blue, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, blue, currentColor, 300, daily);
                }
                break;
            case R.id.green:
                if (dbHelper.setVerseMark(verId, green)) {
                    utils.animateBackground(context, verseLayout, currentColor, green, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, green, currentColor, 300, daily);
                }
                break;
            // Opens the note dialog for the saved verse id, parsed to an int.
            case R.id.btn_note:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Bottom menu", "Notes");
                }
                notesDialog.show(Integer.parseInt(verId));
                break;
            // Same image share extras as the context menu, built from the saved number and text.
            case R.id.btn_img:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Menu", "Share as img");
                }
                Intent intentImg = new Intent(context, CabrasTribus.class);
                intentImg.putExtra("ChapQuant", chapterQuant);
                intentImg.putExtra("v_text", verText);
                intentImg.putExtra("b_name", bookName);
                intentImg.putExtra("v_number", Integer.parseInt(verNumber));
                intentImg.putExtra("c_number", chapter);
                intentImg.putExtra("b_id", bookId);
                intentImg.putExtra("imgBg", imageBg);
                intentImg.putExtra("ref", "Verses");
                intentImg.putExtra("from", "verse");
                intentImg.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intentImg);
                break;
            // Toggles the favourite for the saved verse and shows the toast matching the result.
            case R.id.btn_favorites:

                if (analytics != null) {
                    analytics.trackEvent(context, "Chapter", "Bottom menu", "Favorites");
                }
                if (dbHelper.toggleFavorite(verId)) {
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                break;
            case R.id.gray:
                if (dbHelper.setVerseMark(verId, gray)) {
                    utils.animateBackground(context, verseLayout, currentColor, gray, 300, daily);
                    utils.showToast(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    //unmark
                    utils.animateBackground(context, verseLayout, gray, currentColor, 300, daily);
                }
                break;
            default:
                break;
        }
        // For every button, colour or action alike, the button is marked selected, loader 112 is
        // restarted so marks are rebound, and the sheet is dismissed.
        view.setSelected(true);
        //Restart loader
        LoaderManager.getInstance(activity).restartLoader(112, null, this);

        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    /**
     * Speech is released before the superclass finishes the activity.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        releaseTts();
        super.onBackPressed();
    }

    /**
     * The up arrow behaves exactly like the back button, including the speech release.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Each resume resumes the ads and builds a new speech engine, which the preceding onPause
     * released.
     */
    @Override
    public void onResume() {
        super.onResume();

        //onResume call of WebView or AdView
        if (adView != null) {
            adView.resume();
        }
        if (utils.isNetworkAvailable(this)) {
            if (bannerWebView != null) {
                bannerWebView.onResume();
            }
        }

        //TTS Settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Speech preferences come from the default shared preferences, while other settings in
        // this class come from utils.getPrefs.
        ttsLang = settings.getString("pref_audio_lang", getString(R.string.tts_lang));
        ttsVoices = settings.getString("pref_audio_voices", null);
        speechRate = settings.getInt("pref_audio_speed", 0);
        pitch = settings.getInt("pref_audio_voice", 0);
        // A stored 0 means unset and gives rate 1.1; otherwise the integer is divided by 10, so 15
        // gives 1.5.
        speechRate = (speechRate == 0) ? 1.1 : (float) speechRate / 10;
        // Pitch follows the same rule: 0 gives 0.8 and 12 gives 1.2.
        pitch = (pitch == 0) ? 0.8 : (float) pitch / 10;

        //Start text to speech
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // Only a SUCCESS status marks the engine ready and applies language, pitch, voice
                // and rate.
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;

                    // The engine can be released, and tts set to null, before this callback runs;
                    // the NullPointerException catch below drops that case.
                    try {
                        tts.setLanguage(new Locale(ttsLang));
                        tts.setPitch((float) pitch);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A custom voice is applied only from Lollipop on and only when the
                            // stored description contains ";".
                            if (ttsVoices != null && ttsVoices.contains(";")) {
                                //name;lang_COUNTRY;quality;latency;requiresNetwork;[features]
                                String[] voicesArray = ttsVoices.split(";");
                                // Fields are
                                // name;lang_COUNTRY;quality;latency;requiresNetwork;[features].
                                // For "v1;es_ES;400;200;false;[a,b]" the locale is es/ES, quality
                                // 400, latency 200, no network, and the features are a and b once
                                // the brackets are stripped.
                                String[] voiceLang = voicesArray[1].split("_");
                                String[] features = voicesArray[5].substring(1, voicesArray[5].length() - 1).split(",");
                                Set<String> voiceFeatures = new HashSet<>(Arrays.asList(features));
                                if (voicesArray[0].contains("male")) {
                                    voiceFeatures.add("male");
                                } else if (voicesArray[0].contains("female")) {
                                    voiceFeatures.add("female");
                                }
                                Voice voice = new Voice(voicesArray[0], new Locale(voiceLang[0], voiceLang[1]),
                                        Integer.parseInt(voicesArray[2]), Integer.parseInt(voicesArray[3]),
                                        Boolean.parseBoolean(voicesArray[4]), voiceFeatures);
                                tts.setVoice(voice);
                            }
                        }
                        tts.setSpeechRate((float) speechRate);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }, "com.google.android.tts");

        // The listener is attached right after construction, so speech started once the engine is
        // ready reports completion to it.
        utteranceListener = new TtsUtteranceListener();
        tts.setOnUtteranceProgressListener(utteranceListener);
    }

    /**
     * Stops and shuts down the engine and clears both references; the null check makes repeated
     * calls from onPause, onStop, onBackPressed and onDestroy harmless.
     */
    private void releaseTts() {
        //Stop text to speech engine
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (utteranceListener != null) {
            utteranceListener = null;
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Speech is released again here; after onPause has already done so this does nothing.
     */
    @Override
    protected void onStop() {
        releaseTts();
        super.onStop();
    }

    /**
     * Speech stops whenever the screen loses focus; the web banner is paused only while a network
     * is available, and the AdMob banner whenever it exists.
     */
    @Override
    public void onPause() {

        releaseTts();

        //onPause call of WebViews
        if (utils.isNetworkAvailable(this)) {
            if (bannerWebView != null) {
                bannerWebView.onPause();
            }
        }
        if (adView != null) {
            adView.pause();
        }

        super.onPause();

    }

    /**
     * Releases speech and every ad object that was created, destroys the WebView and empties the
     * ad containers before the superclass runs.
     */
    @Override
    public void onDestroy() {
        releaseTts();
        if (fbNativeBannerAd != null) {
            fbNativeBannerAd.destroy();
        }
        if (admobNativeAdView != null) {
            admobNativeAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (bannerWebView != null) {
            bannerWebView.destroy();
        }
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }
        super.onDestroy();
    }

}
