/*
 * Shows a dialog with a grid of the chapters of one book, read from the database, and highlights
 * the chapter last opened for that book. That chapter is kept in shared preferences under "last"
 * plus the book name. The same key is read when the dialog opens and written when a chapter is
 * tapped. A tap saves the chapter, closes the dialog and starts CielosVaras with the book,
 * chapter, chapter count and book name. The chapter cursor stays open while the dialog is shown
 * and is closed when it is dismissed.
 */
package biblia.reina.valera.gratis.completa;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ChapterDialog {
    private Context context;
    private final Helpers utils = Helpers.hsantuarioHubieres;
    /**
     * Null when no chapter of this book has been opened yet; otherwise the chapter number as text,
     * such as "3".
     */
    private String lastChapter;
    private GridView gridView;
    private TextView selectedView;
    private SharedPreferences prefs;

    public ChapterDialog(Context context) { this.context = context; }

    public void show(final int mLibro, final int mCantidadCapitulos, final String mNombreLibro) {
        //Abrir la base de datos y obtener el cursor
        final BibleDatabase dbHelper = new BibleDatabase(context);
        dbHelper.openDatabase();
        Cursor c = dbHelper.getChapters(mLibro);
        prefs = utils.getPrefs(context);
        // The key is built from the book name, so each book remembers its own last chapter
        // separately.
        lastChapter = prefs.getString("last" + mNombreLibro, null);

        //Setup del cuadro de dialogo
        final Dialog chapter_dialog = new Dialog(context);
        chapter_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chapter_dialog.setCancelable(true);

        // Asignar el layout y las propiedades del layout
        final RelativeLayout chapter_dialog_layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.primogenito_estuvieron, null);

        // The value depends on the font scale; with a scaledDensity of 2.0 the minimum height is
        // 4000 / 2.0 = 2000 px.
        int minHeight = (int) (4000 / context.getResources().getDisplayMetrics().scaledDensity);
        chapter_dialog_layout.setMinimumHeight(minHeight);
        chapter_dialog.setContentView(chapter_dialog_layout);

        //Crear la lista de capitulos con la informacion de la base de datos
        String[] from = new String[]{
                "capitulo"
        };

        int[] to = new int[]{
                R.id.capitulo_name
        };

        // Configurar el encabezado
        TextView header = chapter_dialog_layout.findViewById(R.id.gridHeader);
        header.setText(context.getResources().getString(R.string.chap_list));
        header.setTextSize(32);
        header.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        header.setGravity(Gravity.START);
        header.setBackgroundResource(R.drawable.border_bottom);
        header.setPadding(utils.dpToPx(context, 15), utils.dpToPx(context, 15), 0, utils.dpToPx(context, 15));

        gridView = chapter_dialog_layout.findViewById(R.id.uesquinaTierraListing);

        // Crear el cursor adapter
        final SimpleCursorAdapter adapter = new CursorListAdapter(context, R.layout.principe_porque, null, from, to, 0) {
            // Grid cells are recycled, so both branches set the background and the text color.
            // Otherwise a reused cell could keep the dark highlight of another chapter.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView chapterText = view.findViewById(R.id.capitulo_name);

                // The cell text is compared with the stored string, so a cell showing "3" is
                // highlighted when lastChapter is "3".
                String chapterNumber = (String) chapterText.getText();

                // Resaltar el ultimo capitulo leido
                if (chapterNumber.equals(lastChapter)) {
                    chapterText.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_text_dark));
                    chapterText.setTextColor(context.getResources().getColor(android.R.color.white));
                } else {
                    chapterText.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_text));
                    chapterText.setTextColor(context.getResources().getColor(R.color.colorBlack));
                }

                return view;
            }
        };

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedView = view.findViewById(R.id.capitulo_name);
                // Integer.valueOf throws NumberFormatException if the cell text is not a plain
                // number.
                Integer mCapitulo = Integer.valueOf(selectedView.getText().toString());
                view.setSelected(true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + mNombreLibro, String.valueOf(mCapitulo));
                // apply() writes in the background, so the new value is stored without blocking
                // the tap.
                editor.apply();

                // Dismissing runs the dismiss listener below, which closes the chapter cursor.
                chapter_dialog.dismiss();
                Intent versiculos_Capitulo = new Intent(context, CielosVaras.class);
                // This flag is required when startActivity is called from a Context that is not an
                // Activity.
                versiculos_Capitulo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                versiculos_Capitulo.putExtra("Book", mLibro);
                versiculos_Capitulo.putExtra("Chap", mCapitulo);
                versiculos_Capitulo.putExtra("ChapQuant", mCantidadCapitulos);
                versiculos_Capitulo.putExtra("BookName", mNombreLibro);

                context.startActivity(versiculos_Capitulo);
            }
        });
        // The adapter is built with a null cursor and gets the chapter rows only here, after the
        // click listener is set.
        adapter.swapCursor(c);

        // Only the helper is closed here; the cursor already given to the adapter is closed later,
        // on dismissal.
        dbHelper.closeDatabase();

        if (lastChapter != null) {
            // post() waits until the grid has been laid out before scrolling to the saved chapter.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    // Positions start at zero, so chapter "5" becomes position 4. This relies on
                    // row i holding chapter i + 1.
                    gridView.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }

        // The adapter's cursor is released when the dialog closes.
        chapter_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Each dialog closes its own cursor, so showing the dialog again opens a new one.
                c.close();
            }
        });
        chapter_dialog.show();
    }

}
