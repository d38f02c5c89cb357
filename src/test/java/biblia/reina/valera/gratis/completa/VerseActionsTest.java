/*
 * Tests the reading screen CielosVaras: marking verses by tap and context menu, copy, share and
 * message hand-off, and reading aloud. openChapter opens a chapter through the app's own helper
 * and waits for its verses. row, colour and mark read a laid-out list row, and contextItem
 * long-presses a row and picks a menu item. The static helpers count positions with the header at
 * 0, so position n is verse n. Engine replaces Robolectric's text-to-speech shadow only in the
 * listening test.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/** Marking, copy and share, and listening in the reading screen (CielosVaras). */
@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {

    /** Opens a chapter the way the lists do, and waits for its verses. */
    static CielosVaras openChapter(String bookName, int chap, int book, int verse) throws InterruptedException {
        // The helper only starts an activity, so the started intent is taken from the application
        // and built here.
        Application app = RuntimeEnvironment.getApplication();
        Helpers.hsantuarioHubieres.openChapter(app, bookName, chap, book, verse, 2, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CielosVaras screen = Robolectric.buildActivity(CielosVaras.class, intent).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // More than 2 items means the header and at least two verses have loaded.
        TestUtil.waitFor(() -> list.getAdapter().getCount() > 2);
        return screen;
    }

    /** The laid-out row at a list position (the header is position 0). */
    static View row(ListView list, int position) throws InterruptedException {
        // Child indices are relative to the first visible row, so the position is offset by it
        // before waiting and before reading.
        TestUtil.waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Background colour of the row now shown at a list position, or 0 while it is not laid out. */
    static int colour(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Rows must use a ColorDrawable background; a row that is not laid out reads as 0, which
        // matches no colour.
        return row == null ? 0 : ((ColorDrawable) row.getBackground()).getColor();
    }

    /** The mark the row was last bound with ("0" unmarked): the colour fades in before the reload lands, and the handlers read this. */
    static String mark(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null ? "" : ((TextView) row.findViewById(R.id.ver_mark)).getText().toString();
    }

    /** Long-presses a row and picks a context-menu item; false when the menu does not offer it. */
    static boolean contextItem(ListView list, int position, int itemId) throws InterruptedException {
        // Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems.
        assertTrue(list.showContextMenuForChild(row(list, position)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                menu.getListView().performItemClick(null, i, i);
                TestUtil.idle();
                return true;
            }
        }
        // The menu is dismissed when the item is missing so the next call's latest dialog is a
        // fresh menu.
        menu.dismiss();
        return false;
    }

    @Test
    public void tapAndContextMenuMarkWithAColourAndUnmark() throws Exception {
        CielosVaras screen = openChapter("Génesis", 1, 1, 0);
        ListView list = screen.findViewById(android.R.id.list);
        int white = screen.getColor(R.color.colorWhite);
        int yellow = screen.getColor(R.color.hdijeronCapernaum);
        int pink = screen.getColor(R.color.ocuerdasSalvacion);

        // A tap on an unmarked verse opens the colour sheet; position 1 is Génesis 1:1.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.yellow).performClick();
        assertFalse(sheet.isShowing());
        // Waiting for the mark as well as the colour ensures the next tap sees the verse as
        // marked.
        TestUtil.waitFor(() -> colour(list, 1) == yellow && !mark(list, 1).equals("0"));

        // A tap on a marked verse unmarks it directly, with no sheet.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        TestUtil.waitFor(() -> colour(list, 1) == white && mark(list, 1).equals("0"));

        assertTrue(contextItem(list, 1, R.id.mark));
        ShadowDialog.getLatestDialog().findViewById(R.id.pink).performClick();
        TestUtil.waitFor(() -> colour(list, 1) == pink && !mark(list, 1).equals("0"));
        // Choosing mark on a marked verse unmarks it instead of opening the colours.
        assertTrue(contextItem(list, 1, R.id.mark));
        TestUtil.waitFor(() -> colour(list, 1) == white);
    }

    @Test
    public void copyShareAndWhatsappHandTheVerseOn() throws Exception {
        CielosVaras screen = openChapter("Génesis", 1, 1, 0);
        ListView list = screen.findViewById(android.R.id.list);
        String verse = "En el principio crió Dios los cielos y la tierra.";

        // The copied text starts with "Génesis 1:1", a newline and the verse text; the test
        // accepts anything after it.
        assertTrue(contextItem(list, 1, R.id.copy));
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Génesis 1:1\n" + verse));

        assertTrue(contextItem(list, 1, R.id.share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Share opens a chooser; the share intent inside it must carry the same text as the copy,
        // with the share_text subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(copied, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(screen.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(contextItem(list, 1, R.id.face)); // Facebook stand-in: runs without failing
        // The item is hidden until a package named com.whatsapp is installed.
        assertFalse(contextItem(list, 1, R.id.whats));
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(screen.getPackageManager()).installPackage(whatsapp);
        assertTrue(contextItem(list, 1, R.id.whats));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // This target gets the reference between asterisks before the verse.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("*Génesis 1:1*\n" + verse));

        // hidden numbers (the button recreates the screen) still give each verse its own number
        screen.findViewById(R.id.numbers).performClick();
        // The numbers button recreates the screen, so the chapter is opened again and the new list
        // is read.
        ListView hidden = openChapter("Génesis", 1, 1, 0).findViewById(android.R.id.list);
        assertEquals(View.INVISIBLE, row(hidden, 2).findViewById(R.id.ver_numero).getVisibility());
        assertTrue(contextItem(hidden, 2, R.id.copy));
        copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // With numbers hidden, position 2 must still copy as verse 1:2.
        assertTrue(copied, copied.startsWith("Génesis 1:2\n"));
    }

    /** Robolectric's engine has no isSpeaking and fails on the app's closing speak(null): model both as a real engine would. */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Reports speaking while text has been spoken and stop has not been called.
            return !isStopped() && !getSpokenTextList().isEmpty();
        }

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // A null text returns ERROR instead of reaching the base shadow.
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }
    }

    @Test
    @Config(shadows = Engine.class)
    public void listenSpeaksChapterAndVerseWithStoredVoiceAndStopsOnSecondPress() throws Exception {
        // The language is stored before the screen is opened, so it is read when the engine
        // initialises.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_audio_lang", "en").apply();
        // The settings screen's fragment sits in android.R.id.content; the seek bars write the
        // speed and voice preferences that the reading screen reads.
        SettingsFragment settings = (SettingsFragment) Robolectric.buildActivity(PasemosAsento.class).setup().get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SeekBarPreference) settings.findPreference("pref_audio_speed")).setValue(15);
        ((SeekBarPreference) settings.findPreference("pref_audio_voice")).setValue(12);
        CielosVaras screen = openChapter("Génesis", 1, 1, 0);
        ListView list = screen.findViewById(android.R.id.list);
        // The reading screen creates the engine, and the last instance is taken as its engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Engine engine = Shadow.extract(tts);
        // The shadow never calls onInit itself, so success is reported here before language, rate
        // and pitch are checked.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("en"), engine.getCurrentLanguage());
        Bundle voice = ReflectionHelpers.getField(tts, "mParams");
        // The test expects each stored seek value times ten: speed 15 gives rate 150 and voice 12
        // gives pitch 120.
        assertEquals(150, voice.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(120, voice.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // The sound button speaks the title and then each verse.
        screen.findViewById(R.id.sound).performClick();
        List<String> spoken = engine.getSpokenTextList();
        assertEquals("Génesis 1", spoken.get(0));
        assertEquals("En el principio crió Dios los cielos y la tierra.", spoken.get(1));
        assertEquals(list.getAdapter().getCount(), spoken.size()); // title + verses = header + verses
        screen.findViewById(R.id.sound).performClick();
        assertTrue(engine.isStopped());
        // The second press stops the engine and queues no further text.
        assertEquals(list.getAdapter().getCount(), engine.getSpokenTextList().size());

        assertTrue(contextItem(list, 1, R.id.listen));
        spoken = engine.getSpokenTextList();
        // Listening to one verse speaks the reference with its verse number and then the text, as
        // the last two entries.
        assertEquals(List.of("Génesis 1 1", "En el principio crió Dios los cielos y la tierra."), spoken.subList(spoken.size() - 2, spoken.size()));
    }
}
