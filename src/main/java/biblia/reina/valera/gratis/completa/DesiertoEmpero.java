/*
 * Lists every row of the notes content URI and lets the user open, copy, share, favourite,
 * annotate or colour-mark the verse behind each row. A CursorLoader queries the notes URI, and
 * onLoadFinished hides a full-screen loading overlay and swaps the cursor into a
 * CursorListAdapter. Its getView turns each row's raw book id, text, mark and italic flag into a
 * display name, formatted text, background colour and typeface. The context menu reads those row
 * views back to act on the verse, writes favourite and mark changes through BibleDatabase, then
 * restarts the loader so the list redraws. Marking opens a bottom sheet: showColorSheet parks the
 * target verse id and list position in SharedPreferences, and ghaberosNearias reads them back when
 * a colour is tapped.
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
 * The activity is its own loader callback, so onCreateLoader, onLoadFinished and onLoaderReset all
 * run on the main thread against this activity's views.
 */
public class DesiertoEmpero extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Built at field initialisation with this activity; show is later given the verse id parsed
	 * from the row's ver_id text.
	 */
	private NoteDialog noteDialog = new NoteDialog(this);
	private BottomSheetDialog colorDialog;
	private final Helpers utils = Helpers.hsantuarioHubieres;
	private final Analytics tracker = Analytics.hsantuarioHubieres;
	private SharedPreferences prefs;
	private BibleDatabase database;
	private RelativeLayout loadingLayout;
	private ListView listView;
	private TextView toolbarTitle;
	private CursorListAdapter adapter;
	/**
	 * context and activity both hold this activity once onCreate sets them, so the anonymous
	 * listeners below can use them without a qualified this.
	 */
	public Context context;
	private AppCompatActivity activity;
	private String key;
	/**
	 * Every getView call overwrites these fields, so after a layout pass they refer to the last
	 * row bound. The click handlers therefore look views up again from the clicked view instead of
	 * reading these fields.
	 */
	private TextView tvId;
	private TextView tvText;
	private TextView tvNumber;
	private TextView tvMark;
	private TextView tvChapter;
	private TextView tvBook;
	private TextView tvBookId;
	private TextView tvBis;
	/**
	 * Set in getView as the view's pixel size divided by scaledDensity, giving sp; for example 42
	 * px at a density of 3.0 gives 14.
	 */
	float textSize;
	float bookTextSize;
	/**
	 * columns and viewIds pair up by index, for example "mark" at index 5 with R.id.ver_mark.
	 * getView relies on this pairing when it reads column values back out of those views as text.
	 */
	String[] columns = {"_id", "texto", "numero", "capitulo", "libro", "mark", "bis", "notas", "date"};
	int[] viewIds = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark, R.id.ver_bis, R.id.ver_nota, R.id.note_date};
	int colorWhite, markColor;
	/**
	 * initLoader and every restartLoader use this same id, so a restart replaces the single notes
	 * query instead of adding a second one.
	 */
	public static final int LOADER_ID = 112;
	/**
	 * Stays 0 when the preference was never saved, and 0 keeps the layout's own text sizes.
	 */
	int fontSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.destruyo_hasta);

		context = this;
		activity = this;

		utils.colorStatusBar(DesiertoEmpero.this, getWindow());

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			final View customView = LayoutInflater.from(this).inflate(R.layout.israel_delante, null);

			toolbarTitle = customView.findViewById(R.id.toolbar_title);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		if (tracker != null) tracker.trackScreen(DesiertoEmpero.this, "Notes");

		// Relies on the support action bar being present, since toolbarTitle is only assigned
		// inside the branch above.
		toolbarTitle.setText(getResources().getString(R.string.notes));

		prefs = utils.getPrefs(context);
		// key is passed with each book name and verse text to getDisplayText before they are
		// displayed.
		key = utils.getTranslation(context);
		fontSize = prefs.getInt("fontSize", 0);

		// Loaders start with the activity, so onLoadFinished runs after onCreate has built the
		// adapter and loadingLayout that it uses.
		LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);

		colorWhite = getResources().getColor(R.color.colorWhite);
		markColor = getResources().getColor(R.color.colorMark);

		// Opened before any row is bound, because getView needs it for book names and the click
		// and menu handlers need it for chapter counts, favourites and marks.
		database = new BibleDatabase(this);
		database.openDatabase();

		listView = findViewById(R.id.versiculosList);
		// A white overlay laid over the whole content view, holding a centred spinner. It covers
		// the list until the first onLoadFinished hides it.
		loadingLayout = new RelativeLayout(DesiertoEmpero.this);
		loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

		final ProgressBar pb = new ProgressBar(DesiertoEmpero.this, null, android.R.attr.progressBarStyleLarge);
		pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pb.setIndeterminate(true);
		listView.setEmptyView(pb);

		// The spinner is 100 by 100 pixels, not dp, and sits centred in the overlay.
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(pb, layoutParams);

		final ViewGroup vg = findViewById(android.R.id.content);
		vg.addView(loadingLayout);

		final TextView titleTextView = new TextView(DesiertoEmpero.this);
		titleTextView.setText(getResources().getString(R.string.notes));
		titleTextView.setTextSize(34);
		titleTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
		titleTextView.setPadding(
				utils.dpToPx(context, 15),
				utils.dpToPx(context, 15),
				0,
				utils.dpToPx(context, 15)
		);
		titleTextView.setGravity(Gravity.START);

		// A freshly created TextView usually has no layout params yet, so the else branch normally
		// runs. A ListView header needs AbsListView.LayoutParams.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) titleTextView.getLayoutParams();
		if (params != null) {
			params.width = AbsListView.LayoutParams.MATCH_PARENT;
			params.height = AbsListView.LayoutParams.WRAP_CONTENT;
		} else {
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		}

		titleTextView.setLayoutParams(params);
		// The header cannot be selected and takes ListView position 0, so each note's ListView
		// position is one more than its cursor position.
		listView.addHeaderView(titleTextView, null, false);

		adapter = new CursorListAdapter(DesiertoEmpero.this, R.layout.estaban_vendra, null, columns, viewIds, 0) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// super.getView fills the row with the raw column values. The code below then
				// reinterprets those strings and replaces some of them with display forms.
				final View rowView = super.getView(position, convertView, parent);

				tvId = rowView.findViewById(R.id.ver_id);
				tvText = rowView.findViewById(R.id.ver_texto);
				tvNumber = rowView.findViewById(R.id.ver_num);
				tvMark = rowView.findViewById(R.id.ver_mark);
				tvChapter = rowView.findViewById(R.id.ver_chap);
				tvBook = rowView.findViewById(R.id.ver_book);
				tvBookId = rowView.findViewById(R.id.book_id);
				final ImageView ivMenu = rowView.findViewById(R.id.ver_menu);
				tvBis = rowView.findViewById(R.id.ver_bis);

				// At this point ver_book still holds the numeric book id from the cursor, so
				// parseInt succeeds only for a numeric value.
				final int numbook = Integer.parseInt(tvBook.getText().toString());
				final String book = database.getBookNameById(numbook);
				final String number = tvChapter.getText().toString();
				final String booknameDecrypt = utils.getDisplayText(book, key);
				final String textDecrypt = utils.getDisplayText(tvText.getText().toString(), key);
				final String italicFlag = String.valueOf(tvBis.getText());
				final String markValue = String.valueOf(tvMark.getText());

				// Copies the numeric id into the hidden book_id view before ver_book is
				// overwritten with the display name, so the row click handler can still recover
				// the id.
				tvBookId.setText(tvBook.getText().toString());
				tvText.setText(Html.fromHtml(textDecrypt));
				tvBook.setText(booknameDecrypt);
				// A chapter value of "3" is shown as "3:". The click handler strips the colon
				// again, and the share text relies on it, producing "3:16" for verse 16.
				tvChapter.setText(number + ":");

				// Mark "0" gives a white background, "1" gives the colorMark resource, and any
				// other value is used directly as an ARGB colour. A stored colour int therefore
				// shows as itself.
				int markColorTV = Integer.parseInt(markValue);
				if (markColorTV == 1) {
					markColorTV = markColor;
				}

				if (!markValue.equals("0")) {
					rowView.setBackgroundColor(markColorTV);
				} else {
					rowView.setBackgroundColor(colorWhite);
				}

				// Only the exact text "1" in the bis column selects italics. Setting NORMAL
				// otherwise resets a recycled row that an earlier italic row left italic.
				if (italicFlag.equals("1")) {
					tvText.setTypeface(null, Typeface.ITALIC);
				} else {
					tvText.setTypeface(null, Typeface.NORMAL);
				}

				textSize = tvText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
				bookTextSize = tvBook.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

				// With fontSize 18, the book, chapter and verse number become 20 sp and the verse
				// text 18 sp.
				if (fontSize > 0) {
					tvBook.setTextSize(fontSize + 2);
					tvChapter.setTextSize(fontSize + 2);
					tvNumber.setTextSize(fontSize + 2);
					tvText.setTextSize(fontSize);
				}

				// Reads everything from the clicked view v, not from the shared tv fields, which
				// may belong to another row by now.
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final TextView nv = v.findViewById(R.id.ver_num);
						final TextView bv = v.findViewById(R.id.ver_book);
						final TextView chv = v.findViewById(R.id.ver_chap);
						final TextView bookId = v.findViewById(R.id.book_id);
						final String bookName = bv.getText().toString();
						final int capNumber = Integer.parseInt(utils.stripColon(chv.getText().toString()));
						final int bookNumber = Integer.parseInt(bookId.getText().toString());
						final int verseNumber = Integer.parseInt(nv.getText().toString());

						// The chapter count for the book comes from the database and is passed
						// along with the book, chapter and verse.
						utils.openChapter(context, bookName, capNumber, bookNumber, verseNumber, database.getChapterCount(bookNumber), 0);
					}
				});

				ivMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The request climbs to the ListView registered below, which builds
						// AdapterContextMenuInfo for the row that contains this icon.
						openContextMenu(v);
					}
				});

				return rowView;
			}
		};

		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
				final RelativeLayout selected = view.findViewById(R.id.ver_holder);
				final TextView tv = selected.findViewById(R.id.ver_id);

				view.setSelected(true);
				// Restarting the loader re-queries the notes URI and rebinds every row.
				LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DesiertoEmpero.this);
			}
		});
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		// Requests all columns and rows of the notes URI, with no selection or sort order. Every
		// name in columns must exist in that result.
		final Uri notesUri = JusticiaSeptimo.CONTENT_URI_NOTES;

		return new CursorLoader(
				this,
				notesUri,
				null,
				null,
				null,
				null
		);
	}

	@Override
	public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor cursor) {
		// The overlay is only hidden, so later restarts do not show it again.
		loadingLayout.setVisibility(View.INVISIBLE);
		adapter.swapCursor(cursor);

		// An empty result still swaps in the cursor and leaves the list blank, with a long toast
		// explaining why.
		if (cursor.getCount() == 0) {
			utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)), "LONG");
		}
	}

	@Override
	public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
		// Drops the adapter's cursor so no row keeps reading a cursor the loader is about to
		// close.
		adapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.expansion_lengua, menu);

		final MenuItem fav = menu.findItem(R.id.fav);
		final MenuItem mark = menu.findItem(R.id.mark);
		final MenuItem whats = menu.findItem(R.id.whats);
		final MenuItem listen = menu.findItem(R.id.listen);

		// The cast holds because the menu is only registered on the ListView, whose menu info is
		// always AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RelativeLayout selected = (RelativeLayout) adapterContextMenuInfo.targetView;
		final TextView verse = selected.findViewById(R.id.ver_id);
		// ver_id holds the cursor's _id, which the database uses as the verse key for favourites
		// and marks.
		final String verseID = String.valueOf(verse.getText());

		// Ocultar
		listen.setVisible(false);

		// The WhatsApp entry is offered only when isWhatsAppInstalled returns true.
		if (utils.isWhatsAppInstalled(context)) {
			whats.setVisible(true);
		} else {
			whats.setVisible(false);
		}

		// The favourite title stays as defined in the menu resource unless the verse is already a
		// favourite.
		if (database.isFavorite(verseID)) {
			fav.setTitle(getResources().getText(R.string.fav_del));
		}

		// getView always sets a plain colour, so the background is a ColorDrawable. A white row
		// (mark "0") offers marking, and any other colour offers removal.
		final int colorBg = ((ColorDrawable) selected.getBackground()).getColor();

		if (colorBg == colorWhite) {
			mark.setTitle(getResources().getText(R.string.mark));
		} else {
			mark.setTitle(getResources().getText(R.string.mark_del));
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// position is counted in ListView terms, so the non-selectable header is position 0. It is
		// passed on unchanged to showColorSheet.
		final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int verPosition = adapterContextMenuInfo.position;

		final RelativeLayout selected = (RelativeLayout) adapterContextMenuInfo.targetView;
		final TextView verseId = selected.findViewById(R.id.ver_id);
		final TextView verseNumber = selected.findViewById(R.id.ver_num);
		final TextView verseText = selected.findViewById(R.id.ver_texto);
		final TextView verseNumberChapter = selected.findViewById(R.id.ver_chap);
		final TextView verseNumberBook = selected.findViewById(R.id.ver_book);
		final TextView hasMark = selected.findViewById(R.id.ver_mark);

		final String verseID = String.valueOf(verseId.getText());
		final String verseNum = String.valueOf(verseNumber.getText());
		final String verseNumChap = String.valueOf(verseNumberChapter.getText());
		final String verseTextStr = String.valueOf(verseText.getText());
		final String verseNumberBookStr = String.valueOf(verseNumberBook.getText());
		final String hasMarkStr = String.valueOf(hasMark.getText());

		// With book B, chapter "3:" and verse "16", the text starts "✝ B 3:16", followed by the
		// quoted verse text, the app title and a store address built from the package name.
		final String shareText = "\u271D " + verseNumberBookStr + " " + verseNumChap + verseNum + "\n\n" + "\"" + verseTextStr + "\"\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

		switch (item.getItemId()) {
			case R.id.copy:
				final ClipboardManager mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (mClipboard != null) {
					mClipboard.setText(shareText);

					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
				}
				return true;
			case R.id.fav:
				// true shows the fav_ok toast and false shows fav_ok_del. The restart that follows
				// redraws the list either way.
				if (database.toggleFavorite(verseID)) {
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
				} else {
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
				}

				LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DesiertoEmpero.this);
				return true;
			case R.id.mark:
				final int colorBg = ((ColorDrawable) selected.getBackground()).getColor();

				// The choice is made on the mark column text, not on the row colour. Unmarked rows
				// open the colour sheet, and marked rows are cleared to 0 and faded to white.
				if (hasMarkStr.equals("0")) {
					showColorSheet(verseID, verPosition);
				} else {
					database.setVerseMark(verseID, 0);
					utils.animateBackground(context, selected, colorBg, colorWhite, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
				}

				LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DesiertoEmpero.this);
				return true;
			case R.id.note:
				// Requires ver_id to be numeric; parseInt throws otherwise.
				noteDialog.show(Integer.parseInt(verseID));
				return true;
			case R.id.share:
				final Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));

				return true;
			case R.id.whats:
				final Intent sharing = new Intent();
				sharing.setAction(Intent.ACTION_SEND);
				// Restricts the send intent to a single package. The menu shows this item only
				// when the installed check in onCreateContextMenu passes.
				sharing.setPackage("com.whatsapp");
				sharing.putExtra(Intent.EXTRA_TEXT, shareText);
				sharing.setType("text/plain");
				startActivity(sharing);

				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Stores the target in preferences, not in fields, so ghaberosNearias can read it when a sheet
	 * button is tapped. The position keeps the header offset. colorDialog is kept so that handler
	 * can dismiss the sheet.
	 */
	public void showColorSheet(final String verseID, final int position) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ver_id_color", verseID);
		editor.putInt("ver_position_color", position);
		editor.apply();

		final View sheetView = getLayoutInflater().inflate(R.layout.judio_tambien, null);
		colorDialog = new BottomSheetDialog(this);
		colorDialog.setContentView(sheetView);
		colorDialog.show();
	}

	// Click handler for the colour buttons of the mark bottom sheet
	public void ghaberosNearias(final View view) {
		// The defaults apply only if showColorSheet never stored a target.
		final String verId = prefs.getString("ver_id_color", "1");
		final int verPosition = prefs.getInt("ver_position_color", 0);
		// Finds the row view by its ListView position, so the colour animation runs on the row the
		// sheet was opened for.
		final View selected = utils.getViewAtPosition(verPosition, listView);
		final int colorGray = getResources().getColor(R.color.msuegroViendo);
		final int colorBlue = getResources().getColor(R.color.zestanciasCincuenta);
		final int colorGreen = getResources().getColor(R.color.xlistadosEnvolvieron);
		final int colorSkyBlue = getResources().getColor(R.color.hpabloTuviese);
		final int colorMarineBlue = getResources().getColor(R.color.valejarseOchocientos);
		final int colorPink = getResources().getColor(R.color.ocuerdasSalvacion);
		final int colorYellow = getResources().getColor(R.color.hdijeronCapernaum);
		final int colorOrange = getResources().getColor(R.color.zdejandolesQuerido);
		final int colorViolet = getResources().getColor(R.color.dverdeMedida);
		final int colorBrown = getResources().getColor(R.color.xprenadasPosesion);
		final int colorBack;

		// Every colour case follows one pattern. If setVerseMark succeeds for blue, the row fades
		// from white to blue and a toast confirms; if it returns false, the row fades from blue
		// back to white with no toast. An unknown id changes nothing but still reaches the restart
		// and dismiss below.
		switch (view.getId()) {
			case R.id.blue:
				if (database.setVerseMark(verId, colorBlue)) {
					colorBack = colorBlue;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorBlue, colorBack, 300, 0);
				}
				break;
			case R.id.skyblue:
				if (database.setVerseMark(verId, colorSkyBlue)) {
					colorBack = colorSkyBlue;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorSkyBlue, colorBack, 300, 0);
				}
				break;
			case R.id.green:
				if (database.setVerseMark(verId, colorGreen)) {
					colorBack = colorGreen;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorGreen, colorBack, 300, 0);
				}
				break;
			case R.id.yellow:
				if (database.setVerseMark(verId, colorYellow)) {
					colorBack = colorYellow;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorYellow, colorBack, 300, 0);
				}
				break;
			case R.id.pink:
				if (database.setVerseMark(verId, colorPink)) {
					colorBack = colorPink;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorPink, colorBack, 300, 0);
				}
				break;
			case R.id.violet:
				if (database.setVerseMark(verId, colorViolet)) {
					colorBack = colorViolet;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorViolet, colorBack, 300, 0);
				}
				break;
			case R.id.orange:
				if (database.setVerseMark(verId, colorOrange)) {
					colorBack = colorOrange;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorOrange, colorBack, 300, 0);
				}
				break;
			case R.id.marineblue:
				if (database.setVerseMark(verId, colorMarineBlue)) {
					colorBack = colorMarineBlue;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorMarineBlue, colorBack, 300, 0);
				}
				break;
			case R.id.gray:
				if (database.setVerseMark(verId, colorGray)) {
					colorBack = colorGray;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorGray, colorBack, 300, 0);
				}
				break;
			case R.id.brown:
				if (database.setVerseMark(verId, colorBrown)) {
					colorBack = colorBrown;

					utils.animateBackground(context, selected, colorWhite, colorBack, 300, 0);
					utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
					colorBack = colorWhite;

					utils.animateBackground(context, selected, colorBrown, colorBack, 300, 0);
				}
				break;
			default:
				break;
		}

		view.setSelected(true);

		// The reload rebinds rows from the stored mark, so the final colour comes from the
		// database, not from the animation.
		LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, DesiertoEmpero.this);

		// colorDialog is null until showColorSheet first runs.
		if (colorDialog != null) {
			colorDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home finishes the activity but still falls through to super, whose result is
				// returned.
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The slide animation is registered before super finishes the activity, so it applies to
		// this exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every return to the foreground overwrites ExtraData with an empty string, so a value
		// left there earlier is not seen by a later read.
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
