/*
 * Shows a dialog that previews the first verse of the database at a text size chosen with a seek
 * bar. Moving the bar stages the size in a SharedPreferences editor and resizes the preview at
 * once. OK applies the editor and starts CielosVaras with the caller's position as extras; cancel
 * only dismisses, so the staged size is dropped. The database and cursor are opened to fill the
 * preview and are closed before show returns.
 */
package biblia.reina.valera.gratis.completa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeDialog {

    private final Helpers appSettings = Helpers.hsantuarioHubieres;
    private Context context;
    private TextView verseNumberView;
    private TextView verseTextView;
    SeekBar fontSeekBar;

    public FontSizeDialog(Context context) {
        this.context = context;
    }

    /**
     * None of these arguments shape the dialog. They are passed through unchanged as the Ver,
     * Book, Chap, ChapQuant, BookName and Daily extras when OK is pressed.
     */
    public void show(int verse, int book, int chap, int chapQuant, String bookTitle, int daily) {
        BibleDatabase bibleDb = new BibleDatabase(context);
        bibleDb.openDatabase();

        // The cursor is read below without a move call, so getFirstVerse must return it already
        // positioned on a row.
        Cursor cursor = bibleDb.getFirstVerse();

        // One editor is shared by the seek bar listener and the OK button. Each putInt overwrites
        // the last, and nothing is written until OK calls apply, so cancel, back or an outside tap
        // discard the change.
        SharedPreferences.Editor editor = appSettings.getPrefs(context).edit();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.pobre_ciudad, null);


        float dpi = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font scale, so the minimum height shrinks as it grows;
        // for example, 4000 / 2.0 gives 2000 px.
        view.setMinimumHeight((int) (4000 / dpi));

        verseNumberView = view.findViewById(R.id.ver_numero_font);
        verseTextView = view.findViewById(R.id.ver_texto_font);

        TextView okBtn = view.findViewById(R.id.ok);
        TextView cancelBtn = view.findViewById(R.id.cancel);


        String transFile = appSettings.getTranslation(context);
        String verseText = appSettings
                .getDisplayText(cursor.getString(cursor.getColumnIndex("texto")), transFile);

        verseTextView.setText(verseText);
        verseNumberView.setText(cursor.getString(cursor.getColumnIndex("numero")));

        dialog.setContentView(view);
        dialog.show();

        fontSeekBar = view.findViewById(R.id.fontSeekBar);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to sp in steps of 4 starting at 16: progress 0 gives 16 and
                // progress 3 gives 28. The verse number is set 2 sp larger than the text.
                int txtSize = (4 * progress) + 16 ;
                editor.putInt("fontSize", txtSize);
                verseTextView.setTextSize(txtSize);
                verseNumberView.setTextSize(txtSize + 2);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editor.apply();
                dialog.dismiss();
                Intent intent = new Intent(context, CielosVaras.class);
                // With CLEAR_TOP, if CielosVaras is already in the task, the activities above it
                // are finished rather than a further copy being stacked on them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Send data
                intent.putExtra("Ver", verse); // verse number
                intent.putExtra("Book", book); // book ID
                intent.putExtra("Chap", chap); //chapter number
                intent.putExtra("ChapQuant", chapQuant); // Number of chapters
                intent.putExtra("BookName", bookTitle); // Name of the book
                intent.putExtra("Daily", daily);
                ((Activity) context).overridePendingTransition(0, 0);
                context.startActivity(intent);

            }
        });

// CANCEL BUTTON DIALOG
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Closing here does not affect the open dialog. The verse strings were already copied into
        // the views, and the listeners use only the editor and the captured arguments.
        cursor.close();
        bibleDb.closeDatabase();
    }
}
