/*
 * Shows a dialog for writing or editing the note on one verse. show loads the verse by id, derives
 * its book, chapter, verse number and display title, reads any stored note and fills the views. OK
 * saves a non-empty note and starts CielosVaras at that verse; cancel, back or a tap outside just
 * dismiss. The cursor and database opened in show stay open while the dialog is up, because the OK
 * handler still writes through bibleDb, and the dismiss listener closes them.
 */
package biblia.reina.valera.gratis.completa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class NoteDialog {

    private final Helpers appSettings = Helpers.hsantuarioHubieres;
    /**
     * Assigned in show and kept open for the OK handler; a second call to show replaces it.
     */
    private BibleDatabase bibleDb;
    private Context context;
    private EditText noteField;

    public NoteDialog(Context context) {
        this.context = context;
    }

    public void show(int verseId) {
        bibleDb = new BibleDatabase(context);
        bibleDb.openDatabase();
        // The cursor is read without a move call, so getVerse must return it already positioned on
        // the verse row.
        Cursor cursor = bibleDb.getVerse(verseId);

        // App Fields
        appSettings.getPrefs(context);
        String transFile = appSettings.getTranslation(context);


        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.justicia_diciendo, null);

        float dpi = context.getResources().getDisplayMetrics().scaledDensity;
        // 3000 divided by scaledDensity; for example, a density of 3.0 gives a minimum height of
        // 1000 px.
        scrollView.setMinimumHeight((int) (3000 / dpi));

        // Note fields selected
        final String verseNum = cursor.getString(cursor.getColumnIndex("numero"));
        //Id of the book for this selected verse
        final int bookID = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
        final String chapNum = cursor.getString(cursor.getColumnIndex("capitulo"));
        //Selected bookTitle using the id of the book of the selected verse
        final String bookTitle = appSettings.getDisplayText(bibleDb.getBookNameById(bookID), transFile);
        // Two book keys are in play. bookID, from the libro column, drives the title,
        // getChapterCount and the Book extra; bookSelected, mapped from it by getBookNumberById,
        // is the key for getNote and saveNote.
        final int bookSelected = bibleDb.getBookNumberById(bookID);

        String verseText = appSettings
                .getDisplayText(cursor.getString(cursor.getColumnIndex("texto")), transFile);
        //The note string format contains the note body + "|" + note date
        String note = bibleDb.getNote(bookSelected, Integer.parseInt(chapNum), Integer.parseInt(verseNum));

        // Views
        TextView verseTextView = scrollView.findViewById(R.id.ver_texto);
        TextView verseNumView = scrollView.findViewById(R.id.ver_num);
        TextView chapView = scrollView.findViewById(R.id.ver_chap);
        TextView bookView = scrollView.findViewById(R.id.ver_book);
        noteField = scrollView.findViewById(R.id.ver_nota);
        final TextView noteDate = scrollView.findViewById(R.id.note_date);

        Button okBtn = scrollView.findViewById(R.id.ok);
        Button cancelBtn = scrollView.findViewById(R.id.cancel);

        bookView.setText(bookTitle);
        chapView.setText(chapNum + ":");
        verseNumView.setText(verseNum);
        verseTextView.setText(verseText);

        // Without a stored note, the date label is hidden and the note field keeps the layout's
        // initial text.
        if (note != null) {
            //String array: 0 for note string, 1 for unformatted date
            String[] noteArray = note.split("\\|");
            //note content
            noteField.setText(noteArray[0]);
            //formatted date
            noteDate.setText("(" + appSettings.formatNoteDate(noteArray[1]) + ")");
        } else {
            noteDate.setVisibility(View.GONE);
        }

        dialog.setContentView(scrollView);
        // Cancel, back and a tap outside close the dialog too; each way releases the cursor and
        // database.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cursor.close();
                bibleDb.closeDatabase();
            }
        });
        dialog.show();

        // OK BUTTON DIALOG
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is trimmed, so a note of only spaces counts as empty: nothing is saved
                // and the dialog just closes.
                String noteBody = noteField.getText().toString().trim();

                if (!noteBody.equals("")) {

                    // Saved under the same book number, chapter and verse that were used to read
                    // the existing note, so an edit replaces that note's key.
                    bibleDb.saveNote(bookSelected, Integer.parseInt(chapNum), Integer.parseInt(verseNum), noteBody);

                    // Unlike FontSizeDialog, no intent flags are set, so the activity is started
                    // from the caller's Activity context in its own task.
                    Intent intent = new Intent(context, CielosVaras.class);

                    //pass the needed fields to the main activity.
                    intent.putExtra("Book", bookID);
                    intent.putExtra("Chap", Integer.parseInt(chapNum));
                    intent.putExtra("ChapQuant", bibleDb.getChapterCount(bookID));
                    intent.putExtra("BookName", bookTitle);
                    intent.putExtra("Ver", Integer.parseInt(verseNum));
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                dialog.dismiss();
                cursor.close();
                bibleDb.closeDatabase();

            }
        });

        // CANCEL BUTTON DIALOG
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


    }
}
