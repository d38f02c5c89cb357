/*
 * Tests the PerfectamentSanar intro and the phone-state receiver. startIntro launches the intro
 * with all three permission flags false, so every permission page is included. pageButton finds a
 * page's allow button through its fragment arguments, because the pager's child order is not used.
 * The tests drive the pager and its buttons, idle the main looper after each click, and then read
 * started activities, requested permissions and stored preferences.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2 (intro) and job 28 (phone state receiver). */
@RunWith(RobolectricTestRunner.class)
public class StartIntroTest {

    /**
     * The three Perm_ extras say location, phone state and overlay are not granted, so each of
     * their pages is added to the slider.
     */
    private static PerfectamentSanar startIntro() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerfectamentSanar.class)
                .putExtra("Perm_Location", false).putExtra("Perm_State", false).putExtra("Perm_Overlay", false);
        return Robolectric.buildActivity(PerfectamentSanar.class, intent).setup().get();
    }

    /**
     * Matches on the fragment's slider-position argument, which need not equal the pager index:
     * pager item 4 holds position 5 in the second test. It throws when no fragment has that
     * position.
     */
    private static Button pageButton(PerfectamentSanar intro, int slide) {
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("slider-position") == slide) return f.getView().findViewById(R.id.allowButton);
        throw new AssertionError("no page " + slide);
    }

    @Test
    public void introShowsFlaggedPagesAndFinishOpensHome() {
        PerfectamentSanar intro = startIntro();
        ViewPager pager = intro.findViewById(R.id.pagerIntroSlider);
        Button next = intro.findViewById(R.id.button);
        // Location, phone state and overlay are missing and find/state ask for them: intro, 3 pages, finish.
        assertEquals(5, pager.getAdapter().getCount());
        // Four clicks move from page 0 to page 4; each one must still show the next label and
        // advance the pager by exactly one.
        for (int i = 1; i < 5; i++) {
            assertEquals(intro.getString(R.string.next), next.getText().toString());
            next.performClick();
            TestUtil.idle();
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(intro.getString(R.string.finish), next.getText().toString());
        shadowOf(intro).clearNextStartedActivities(); // the pages' own steps (overlay settings)
        next.performClick();
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(DiciendoCastigo.class.getName(), home.getComponent().getClassName());
        // The home intent must carry Ref=IntroActivity, and the intro must finish itself so that
        // back does not return to it.
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void pageButtonAsksPermissionAndNeverAskIsStoredOnConfirm() {
        PerfectamentSanar intro = startIntro();
        ViewPager pager = intro.findViewById(R.id.pagerIntroSlider);
        pager.setCurrentItem(1);
        TestUtil.idle();
        // Showing the page alone must not request anything; only its button does.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        pageButton(intro, 1).performClick();
        TestUtil.idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        pager.setCurrentItem(4);
        TestUtil.idle();
        Button never = pageButton(intro, 5);
        assertEquals(intro.getString(R.string.never_permission), never.getText().toString());
        never.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SharedPreferences prefs = intro.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // The dialog by itself stores nothing; the preference turns true only after the positive
        // button is pressed.
        assertFalse(prefs.getBoolean("neverPermissions", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.idle();
        assertTrue(prefs.getBoolean("neverPermissions", false));
    }

    @Test
    public void phoneStateBroadcastRunsThroughReceiver() {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // The manifest must register PhoneStateReceiver as the first match for phone-state
        // broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(ringing).get(0) instanceof PhoneStateReceiver);
        // The test passes if the ringing broadcast is handled without throwing; no effect is
        // checked.
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        TestUtil.idle();
    }
}
