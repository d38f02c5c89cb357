/*
 * Drives the home activity. It covers the book grid with its all, old and new lists, switched by
 * button or by a horizontal fling, and opening a book's chapter screen. It also covers the
 * night-mode menu item kept in preferences across a restart, the share, feedback, more and rate
 * menu intents, and the exit dialog that back raises. Night mode is cleared before and after each
 * test because AppCompatDelegate's default night mode is static, process-wide state that would
 * leak between tests. The grid helpers wait for an exact adapter count because the lists are
 * loaded after setup.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 (books), 17 (night mode from the home menu), 23 (home menu and exit dialog). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    @After
    public void forgetNightMode() {
        TestUtil.forgetNightMode();
    }

    /**
     * Polls for an exact count, so after a tab change it waits until the new list has replaced the
     * previous one.
     */
    private static GridView books(DiciendoCastigo home, int count) throws InterruptedException {
        GridView grid = home.findViewById(R.id.librosList);
        TestUtil.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    private static String name(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.libro_name)).getText().toString();
    }

    /**
     * Sends a quick horizontal swipe at y 200: a down event, a midpoint move 20 ms later, and an
     * up event at 40 ms. Going from x 50 to 400, this is enough for the screen to switch tabs, as
     * the test shows.
     */
    private static void fling(GridView grid, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void tabsSwipeAndTapOpenBooks() throws Exception {
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        GridView grid = books(home, 66);
        // From all 66 books, the old-testament button shows 39, and a fling from x 50 to 400 then
        // moves to the 27-book list.
        home.findViewById(R.id.oldBooks).performClick();
        grid = books(home, 39);
        assertEquals("Malaquías", name(grid, 38));
        fling(grid, 50, 400); // right: next tab
        grid = books(home, 27);
        assertEquals("Mateo", name(grid, 0));

        // A new activity opens on the 27-book list, so the tab last shown carries over between
        // instances. Position 1 there is Marcos, book 41, which the chapter intent carries along
        // with its name.
        DiciendoCastigo again = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        grid = books(again, 27);
        shadowOf(grid).performItemClick(1);
        Intent chapters = shadowOf(again).getNextStartedActivity();
        assertEquals(NuestrosEnviado.class.getName(), chapters.getComponent().getClassName());
        assertEquals(41, chapters.getIntExtra("Book", 0));
        assertEquals("Marcos", chapters.getStringExtra("BookName"));
    }

    @Test
    public void nightModeFromMenuIsKeptOnRestart() throws Exception {
        ActivityController<DiciendoCastigo> c = Robolectric.buildActivity(DiciendoCastigo.class).setup();
        // The menu stores modType 2 in BiblePreferences; the activity is then destroyed and the
        // static mode cleared, so the new activity must restore night mode from that preference
        // alone.
        shadowOf(c.get()).clickMenuItem(R.id.menu_night);
        TestUtil.idle();
        assertEquals(2, c.get().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).getInt("modType", 0));
        c.pause().stop().destroy();
        TestUtil.forgetNightMode();
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Night mode is checked both as AppCompat's default and in the resources configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, home.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        Toolbar bar = home.findViewById(androidx.appcompat.R.id.action_bar);
        // Idling lets pending main-thread work finish before the menu title is read; the item then
        // offers the day string.
        TestUtil.idle();
        assertEquals(home.getString(R.string.menu_day), bar.getMenu().findItem(R.id.menu_night).getTitle().toString());
    }

    @Test
    public void menuSharesRatesAndBackAsksBeforeLeaving() {
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_share);
        // Share and feedback arrive as chooser intents, so the inner intent is read from
        // EXTRA_INTENT, while more and rate start view intents directly.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + home.getPackageName()));
        shadowOf(home).clickMenuItem(R.id.menu_feedback);
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(home.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(home).clickMenuItem(R.id.menu_more);
        assertEquals(home.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_rateus);
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        // Back shows the exit dialog instead of finishing: "no" dismisses it and keeps the
        // activity, and "more" opens exit_url and finishes.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(home.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());

        // A fresh activity keeps the earlier started intents and finishing state out of the check
        // that "yes" finishes without starting anything.
        DiciendoCastigo other = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(other.isFinishing());
        assertTrue(shadowOf(other).getNextStartedActivity() == null);
    }
}
