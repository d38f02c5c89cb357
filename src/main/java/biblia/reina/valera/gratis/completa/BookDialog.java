/*
 * Opens its own BibleDatabase to load a cursor of books and binds it to a grid inside a dialog
 * with no title. The entry whose _id equals the given book is highlighted. A tap dismisses the
 * dialog and starts NuestrosEnviado with the book's _id and its shown name. The cursor outlives
 * the database close and is released by the dismiss listener.
 */
package biblia.reina.valera.gratis.completa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Shows a dialog with a grid of the books, marks the given one, and opens the chapters of the
 * chosen book in NuestrosEnviado.
 */
public class BookDialog {
    private final Activity activity;
    private final Helpers utils = Helpers.hsantuarioHubieres;

    // Built while the activity is still being constructed, so nothing is read from it here.
    public BookDialog(Activity activity) { this.activity = activity; }

    /**
     * book is the _id of the current book; null leaves every entry unhighlighted and skips the
     * scroll.
     */
    public void show(final Integer book) {
        final BibleDatabase dbHelper = new BibleDatabase(activity);
        dbHelper.openDatabase();
        // Same range as the provider's book list
        Cursor c = dbHelper.getBooks(0, 100);
        // Read once here and captured by getView, so every bound cell uses the same translation.
        final String translation = utils.getTranslation(activity);

        final Dialog book_dialog = new Dialog(activity);
        book_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        book_dialog.setCancelable(true);

        final RelativeLayout book_dialog_layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.primogenito_estuvieron, null);
        // The cast truncates; a scaledDensity of 3.0 gives 4000 / 3.0 = 1333 px.
        int minHeight = (int) (4000 / activity.getResources().getDisplayMetrics().scaledDensity);
        book_dialog_layout.setMinimumHeight(minHeight);
        book_dialog.setContentView(book_dialog_layout);

        String[] from = new String[]{
                "nombre"
        };

        int[] to = new int[]{
                R.id.capitulo_name
        };

        TextView header = book_dialog_layout.findViewById(R.id.gridHeader);
        header.setText(activity.getResources().getString(R.string.title));
        header.setTextSize(32);
        header.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        header.setGravity(Gravity.START);
        header.setBackgroundResource(R.drawable.border_bottom);
        header.setPadding(utils.dpToPx(activity, 15), utils.dpToPx(activity, 15), 0, utils.dpToPx(activity, 15));

        final GridView gridView = book_dialog_layout.findViewById(R.id.uesquinaTierraListing);

        // Built without a cursor; rows appear only when swapCursor runs after the click listener
        // is set.
        final SimpleCursorAdapter adapter = new CursorListAdapter(activity, R.layout.principe_porque, null, from, to, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView bookText = view.findViewById(R.id.capitulo_name);
                // Names are shown as the home grid shows them
                bookText.setText(utils.getDisplayText(bookText.getText().toString(), translation));

                // Mark the current book
                if (book != null && getItemId(position) == book) {
                    // getItemId returns the row's _id column, so the highlight compares book ids,
                    // not grid positions.
                    bookText.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_text_dark));
                    bookText.setTextColor(activity.getResources().getColor(android.R.color.white));
                } else {
                    // Both branches set the background and colour because a recycled convertView
                    // would otherwise keep an earlier highlight.
                    bookText.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_text));
                    bookText.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                }

                return view;
            }
        };

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Its text was already replaced by getView, so BookName carries the displayed form
                // of the name.
                TextView selectedView = view.findViewById(R.id.capitulo_name);
                view.setSelected(true);
                // Dismissing runs the dismiss listener, which closes the cursor before the new
                // activity starts.
                book_dialog.dismiss();

                // id is the book's _id, as the home grid passes it
                Intent chapters = new Intent(activity, NuestrosEnviado.class);
                // The long adapter id is narrowed to int for the extra.
                chapters.putExtra("Book", (int) id);
                chapters.putExtra("BookName", selectedView.getText().toString());
                activity.startActivity(chapters);
            }
        });
        adapter.swapCursor(c);

        dbHelper.closeDatabase();

        // Position book - 1 relies on book _ids following grid order: book 5 scrolls to position
        // 4.
        if (book != null && book > 0) {
            // Posted so the selection runs after the grid has laid out the adapter's rows.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(book - 1);
                }
            });
        }

        // The adapter's cursor is released when the dialog closes.
        book_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.close();
            }
        });
        // Shown last, after the content, adapter and listeners are set.
        book_dialog.show();
    }

}
