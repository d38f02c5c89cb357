/*
 * LinkMovementMethod that turns taps on verse-reference links into navigation. Every touch event
 * opens a database. On a finger lift, the touch point is mapped to a text offset; if a URLSpan
 * there has a URL starting with B, the book number, chapter and verse are parsed, the book and
 * chapter are saved to preferences, and CielosVaras is started. Other events and links close the
 * database and fall through to LinkMovementMethod's default handling.
 */
package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class VerseLinkMovementMethod extends LinkMovementMethod {

    private static VerseLinkMovementMethod instance;
    private final Helpers appSettings = Helpers.hsantuarioHubieres;

    /**
     * Builds the shared instance on the first call and returns that same object on later calls.
     */
    public static VerseLinkMovementMethod getInstance() {
        if (instance == null)
            instance = new VerseLinkMovementMethod();

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // App Fields
        Context context = ExtiendeHabiendo.getAppContext();
        SharedPreferences settings = appSettings.getPrefs(context);
        BibleDatabase bibleDb = new BibleDatabase(context);
        bibleDb.openDatabase();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point into layout coordinates. Padding is subtracted to get inside
            // the text area, then scroll is added to reach the scrolled content, so line and
            // offset name the character under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                // By the parsing below, the link takes the form of a first token whose part after
                // the colon is a book number, a space, then chapter:verse, where a verse range
                // uses its start. For example, B:43 3:16-18 gives book 43, chapter 3, verse 16.
                String anchorFrag = link[0].getURL();
                if (anchorFrag.startsWith("B")) {
                    String[] fullLink = anchorFrag.split(" ");
                    String[] firstTag = fullLink[0].split(":");
                    String[] SecondTag = fullLink[1].split(":");

                    String nameID = firstTag[1];
                    int chapNum = Integer.parseInt(SecondTag[0]);
                    int verNum = Integer.parseInt(SecondTag[1].split("-")[0]);

                    // The book number is looked up twice: once for the translated title and once
                    // for the book id that getChapterCount and the extras use.
                    String bookTitle = appSettings.getDisplayText(bibleDb.getBookNameByNumber(Integer.parseInt(firstTag[1])), appSettings.getTranslation(context));
                    int bookSelected = bibleDb.getBookIdByNumber(Integer.parseInt(firstTag[1]));
                    int chapQuant = bibleDb.getChapterCount(bookSelected);

                    SharedPreferences.Editor editor = settings.edit();
                    // The chapter is stored per book under the key last followed by the title, and
                    // the book id is stored under lastBook.
                    editor.putString("last" + bookTitle, String.valueOf(chapNum));
                    editor.putInt("lastBook", bookSelected);
                    editor.apply();

                    Intent intent = new Intent(context, CielosVaras.class);
                    // NEW_TASK is needed because context here is the application context, not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //passing the bookID, chapterID, verse ID, Quantity of chapters and bookName
                    intent.putExtra("Book", bookSelected);
                    intent.putExtra("Chap", chapNum);
                    intent.putExtra("Ver", verNum);
                    intent.putExtra("ChapQuant", chapQuant);
                    intent.putExtra("BookName", bookTitle);

                    context.startActivity(intent);
                    bibleDb.closeDatabase();
                    // Returning true after closing the database stops the default link handling
                    // from also acting on this tap.
                    return true;
                }
            }

        }
        bibleDb.closeDatabase();
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Returns the shared field without creating it, so the result is null until the static
     * getInstance has run once.
     */
    public MovementMethod getInstance(Context context) {
        return instance;
    }

}
