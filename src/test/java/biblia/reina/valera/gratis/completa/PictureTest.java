/*
 * Robolectric tests of the picture screen CabrasTribus, reached from the reading screen's colour
 * sheet and context menu and from the home screen with ExtraData set to "Daily" or "Random". Each
 * test takes the started picture screen through TestUtil.startNext and checks the reference shown
 * in verseNumber. The daily test first runs BethelLevadura.onReceive so the prefs hold a
 * dailyVerse JSON array, and then compares the picture's reference, reload text and background
 * with its entries. Sharing is checked by the cached image file and the fileprovider Uri handed
 * on.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    private static CielosVaras openChapter() throws InterruptedException {
        // Juan 3 opened at verse 16; ChapQuant 21 is the chapter count the screen is given.
        Intent intent = new Intent().putExtra("Book", 43).putExtra("Chap", 3).putExtra("Ver", 16)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan");
        CielosVaras reading = Robolectric.buildActivity(CielosVaras.class, intent).setup().get();
        ListView list = reading.findViewById(android.R.id.list);
        // Position 0 is the chapter heading, so a count above 1 means verses have loaded.
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return reading;
    }

    @Test
    public void pictureFromReadingScreen() throws Exception {
        CielosVaras reading = openChapter();
        ListView list = reading.findViewById(android.R.id.list);
        // the colour sheet's picture button, on verse 17 of a chapter opened at 16
        list.performItemClick(list.getAdapter().getView(17, null, list), 17, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_img).performClick();
        CabrasTribus picture = TestUtil.startNext(reading, CabrasTribus.class);
        assertEquals("Juan 3:17", ((TextView) picture.findViewById(R.id.verseNumber)).getText().toString());
        assertTrue(((TextView) picture.findViewById(R.id.verseTitle)).getText().toString().startsWith("\"Porque no envió"));
        // the context menu's "share as picture" on verse 16
        View row = list.getAdapter().getView(16, null, list);
        // Calls onContextItemSelected directly. The overridden getMenuInfo supplies the row and
        // position 16 that a long-press on that verse would attach.
        reading.onContextItemSelected(new RoboMenuItem(R.id.share_as_img) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 16, 0);
            }
        });
        picture = TestUtil.startNext(reading, CabrasTribus.class);
        assertEquals("Juan 3:16", ((TextView) picture.findViewById(R.id.verseNumber)).getText().toString());
    }

    private static CabrasTribus fromHome(String extraData) {
        // ExtraData is stored before the home screen is built, so its startup reads it and starts
        // the picture screen.
        Helpers.hsantuarioHubieres.getPrefs(RuntimeEnvironment.getApplication())
                .edit().putString("ExtraData", extraData).apply();
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        return TestUtil.startNext(home, CabrasTribus.class);
    }

    private static String ref(CabrasTribus picture) {
        return ((TextView) picture.findViewById(R.id.verseNumber)).getText().toString();
    }

    @Test
    public void dailyAndRandomPicturesReloadShareAndOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty intent is enough for the receiver to pick the day's verse and keep it under
        // dailyVerse as a JSON array.
        new BethelLevadura().onReceive(app, new Intent());
        JSONArray kept = new JSONArray(Helpers.hsantuarioHubieres.getPrefs(app).getString("dailyVerse", ""));
        CabrasTribus daily = fromHome("Daily");
        // By this assertion, entry 3 is the book name, 5 the chapter and 4 the verse, e.g. "Juan
        // 3:16".
        assertEquals(kept.getString(3) + " " + kept.getString(5) + ":" + kept.getString(4), ref(daily));

        // share writes the picture and hands its content Uri on
        daily.findViewById(R.id.btn_share).performClick();
        // the storage permission is refused at sdk 35; the picture is shared all the same
        daily.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(daily).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is handed out through the app's own FileProvider authority.
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
        // (reading through the provider needs --add-opens java.io, so the file is checked directly)
        assertTrue(new File(app.getCacheDir(), "images/" + uri.getLastPathSegment()).length() > 0);

        // reload keeps the verse and draws another background
        daily.findViewById(R.id.btn_reload).performClick();
        Intent reload = shadowOf(daily).getNextStartedActivity();
        // Entry 1 is the verse text passed on as v_text; entry 7 is the background number, which
        // reload must change. -1 stands for a missing extra.
        assertEquals(kept.getString(1), reload.getStringExtra("v_text"));
        assertNotEquals(Integer.parseInt(kept.getString(7)), reload.getIntExtra("imgBg", -1));
        // The old picture screen finishes as the reloaded one starts.
        assertTrue(daily.isFinishing());

        // Random (no extras): a verse from the database; tapping it opens it in the reading screen
        CabrasTribus random = fromHome("Random");
        random.findViewById(R.id.verseTitle).performClick();
        Intent open = TestUtil.startNext(random, CielosVaras.class).getIntent();
        // The shown reference must match the opened screen's BookName, Chap and Ver, e.g. "Juan
        // 3:16".
        assertEquals(ref(random), open.getStringExtra("BookName") + " " + open.getIntExtra("Chap", 0) + ":" + open.getIntExtra("Ver", 0));
        // reload opens another random verse without extras
        random.findViewById(R.id.btn_reload).performClick();
        // Any reference shape works, since the verse is random: a non-space start, then a space
        // and chapter:verse, such as "Juan 3:16".
        assertTrue(ref(TestUtil.startNext(random, CabrasTribus.class)).matches("\\S.* \\d+:\\d+"));
    }
}
