/*
 * Robolectric tests of the settings screen PasemosAsento and its SettingsFragment: how the screen
 * is opened, that night mode survives a restart, and what the switches, lists and subscribe entry
 * do. SettingsActivity is the entry that forwards to PasemosAsento and finishes. Text to speech
 * runs on ShadowTextToSpeech; tests register languages and voices before the screen builds its
 * engine, then fire the engine's init callback by hand. Night mode is process-wide
 * AppCompatDelegate state, so it is forgotten before and after every test.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsFragment fragmentOf(PasemosAsento screen) {
        // The fragment sits directly in the content view, so it is looked up by
        // android.R.id.content.
        return (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static PasemosAsento open() {
        return Robolectric.buildActivity(PasemosAsento.class).setup().get();
    }

    @Test
    public void settingsOpenFromHomeMenuAndFromNotification() {
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        // Fires the home screen's options item as if chosen from its menu.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        PasemosAsento settings = TestUtil.startNext(home, PasemosAsento.class);
        // A visible pref_toolbar shows the fragment has loaded its preferences.
        assertTrue(fragmentOf(settings).findPreference("pref_toolbar").isVisible());

        SettingsActivity fromNotification = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent next = shadowOf(fromNotification).getNextStartedActivity();
        assertEquals(PasemosAsento.class.getName(), next.getComponent().getClassName());
        // NO_HISTORY keeps the settings screen off the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue("back from settings leaves no blank screen", fromNotification.isFinishing());
    }

    /**
     * Running at both ends keeps a mode set by one test from leaking into the next in the same
     * process.
     */
    @Before
    @After
    public void forgetNightMode() {
        TestUtil.forgetNightMode();
    }

    @Test
    public void nightModeSwitchIsKeptAcrossRestarts() {
        ActivityController<PasemosAsento> before = Robolectric.buildActivity(PasemosAsento.class).setup();
        // The switch starts off, so one click turns night mode on and applies it straight away.
        fragmentOf(before.get()).findPreference("pref_night_mode").performClick();
        TestUtil.idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        before.destroy();

        // Clears the in-memory mode as a process restart would; only the stored choice can bring
        // it back.
        forgetNightMode();
        // Creating SettingsActivity alone must restore MODE_NIGHT_YES from storage.
        ActivityController<SettingsActivity> after = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The screen SettingsActivity forwards to must show the switch as checked.
        ActivityController<PasemosAsento> again = Robolectric.buildActivity(PasemosAsento.class,
                shadowOf(after.get()).getNextStartedActivity()).setup();
        assertTrue(((SwitchPreference) fragmentOf(again.get()).findPreference("pref_night_mode")).isChecked());
        again.destroy();
        after.destroy();
    }

    @Test
    public void switchesListsAndSubscribeDoTheirWork() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the screen is built, so its engine reports Portuguese and one Spanish
        // voice once initialised.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt"));
        // Android's Voice takes name, locale, quality 400, latency 200, no network need and no
        // features; the list shows it as "es_ES (Eea Local)".
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-eea-local", new Locale("es", "ES"), 400, 200, false,
                Collections.emptySet()));
        PasemosAsento screen = open();
        SettingsFragment prefs = fragmentOf(screen);

        // toolbar off stops the service, on starts it
        prefs.findPreference("pref_toolbar").performClick();
        // Lets the stop posted by the first click run before the stopped service is read.
        TestUtil.idle();
        assertEquals(PorticoProfeta.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The second click turns the toolbar back on and starts the same service.
        prefs.findPreference("pref_toolbar").performClick();
        assertEquals(PorticoProfeta.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the overlay switch opens the system's overlay screen
        prefs.findPreference("pref_perm_overlay").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());

        // caller off hides the phone state and overlay switches
        prefs.findPreference("pref_caller").performClick();
        // Turning the caller off hides both switches that only matter for it.
        assertFalse(prefs.findPreference("pref_perm_state").isVisible());
        assertFalse(prefs.findPreference("pref_perm_overlay").isVisible());

        // the location switch asks for the permission
        prefs.findPreference("pref_perm_location").performClick();
        TestUtil.idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 25 answers the location request; a denial turns the switch back off.
        prefs.onRequestPermissionsResult(25, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(((SwitchPreference) prefs.findPreference("pref_perm_location")).isChecked());

        // the engine's languages and voices fill the lists
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference lang = prefs.findPreference("pref_audio_lang");
        ListPreference voices = prefs.findPreference("pref_audio_voices");
        assertTrue(Arrays.asList(lang.getEntryValues()).contains("pt_BR"));
        assertEquals("es_ES (Eea Local)", voices.getEntries()[0].toString());

        prefs.findPreference("pref_subscribe").performClick();
        // Subscribe must start MurosJediael; startNext fails otherwise.
        TestUtil.startNext(screen, MurosJediael.class);
    }

    /** A real engine has no voice list once it is shut down; Robolectric's keeps its list. */
    @Implements(TextToSpeech.class)
    public static class EndedEngine extends ShadowTextToSpeech {
        @Implementation
        protected Set<Voice> getVoices() {
            // Returns null once the engine is shut down, as a real engine does, and the shadow's
            // list before that.
            return isShutdown() ? null : super.getVoices();
        }
    }

    @Test
    @Config(shadows = EndedEngine.class)
    public void engineThatAnswersAfterThePauseHidesTheVoiceList() {
        ActivityController<PasemosAsento> screen = Robolectric.buildActivity(PasemosAsento.class).setup();
        screen.pause();
        // The init answer comes after the pause, when the engine is already shut down, so there
        // are no voices to list and the voice list is hidden.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(fragmentOf(screen.get()).findPreference("pref_audio_voices").isVisible());
    }
}
