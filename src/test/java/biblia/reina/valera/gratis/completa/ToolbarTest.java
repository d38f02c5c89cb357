/*
 * Tests the PorticoProfeta service and the toolbar notification it shows. The first test follows
 * the service from start-up and boot, rebuilds it as the settings would, inflates its foreground
 * notification's content view, and presses each button through press. The button targets are
 * checked both with the app closed (through the splash) and with the app open (directly). The
 * second test checks that create and startCommand request audio focus with one shared listener,
 * and that destroying the service cancels the focus retry task.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Future;

/**
 * Each press goes through a notification content view applied against the application, so started
 * activities are read from the application's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears earlier starts, clicks and idles. It returns the first activity started and fails if
     * a second one was queued by the same click.
     */
    private Intent press(View bar, int button) {
        shadowOf(app).clearNextStartedActivities();
        bar.findViewById(button).performClick();
        TestUtil.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNull("one screen per press", shadowOf(app).peekNextStartedActivity());
        return started;
    }

    private static String target(Intent started) {
        return started.getComponent().getClassName();
    }

    @Test
    public void toolbarStartsAtSplashAndBootAndItsButtonsOpenTheirScreens() {
        Robolectric.buildActivity(LevantaLlevadlo.class).setup();
        // Five seconds of looper time let the splash's delayed work run; it must have started
        // PorticoProfeta.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PorticoProfeta.class.getName(), target(shadowOf(app).getNextStartedService()));

        // The boot broadcast must start the service again; its intent is reused below to build
        // service instances.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestUtil.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PorticoProfeta.class.getName(), target(start));

        // switched off and on again in the settings: the new service alone answers the buttons
        Robolectric.buildService(PorticoProfeta.class, start).create().destroy();
        PorticoProfeta service = Robolectric.buildService(PorticoProfeta.class, start).create().startCommand(0, 1).get();
        Notification toolbar = shadowOf(service).getLastForegroundNotification();
        // Applying the notification's RemoteViews gives real views whose buttons fire the same
        // intents as the shade.
        View bar = toolbar.contentView.apply(app, new FrameLayout(app));

        // app closed: the splash opens and hands the action to home, which opens the screen
        Intent splash = press(bar, R.id.btn_favorites);
        assertEquals(LevantaLlevadlo.class.getName(), target(splash));
        assertEquals("Favorites", splash.getStringExtra("Action"));
        // Home is built without the splash's intent, yet the test expects it to open PiedraBethel
        // for the Favorites action.
        DiciendoCastigo home = Robolectric.buildActivity(DiciendoCastigo.class).setup().get();
        assertEquals(PiedraBethel.class.getName(), target(shadowOf(home).getNextStartedActivity()));

        // app open: each button opens its screen
        Helpers.hsantuarioHubieres.setAppOpen(app, true);
        assertEquals(DiciendoCastigo.class.getName(), target(press(bar, R.id.btn_bible)));
        assertEquals(PiedraBethel.class.getName(), target(press(bar, R.id.btn_favorites)));
        assertEquals(DesiertoEmpero.class.getName(), target(press(bar, R.id.btn_notes)));
        assertEquals(CabrasTribus.class.getName(), target(press(bar, R.id.btn_random)));
        assertEquals(SettingsActivity.class.getName(), target(press(bar, R.id.btn_settings)));
        // The receiver is run first so a daily verse exists; the daily button must pass element 1
        // of it as v_text.
        new BethelLevadura().onReceive(app, new Intent());
        Intent daily = press(bar, R.id.btn_daily);
        assertEquals(CabrasTribus.class.getName(), target(daily));
        assertEquals("daily", daily.getStringExtra("from"));
        assertEquals(Helpers.hsantuarioHubieres.getDailyVerse(app).get(1),
                daily.getStringExtra("v_text"));
    }

    @Test
    public void toolbarServiceHoldsOneAudioFocusAndStopsRetryingWhenDestroyed() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ServiceController<PorticoProfeta> service = Robolectric.buildService(PorticoProfeta.class).create();
        // create alone must already request focus; this listener is the one every later request
        // has to reuse.
        AudioManager.OnAudioFocusChangeListener first = audio.getLastAudioFocusRequest().listener;
        service.startCommand(0, 1);
        // a request from another listener would take the focus from the first one, whose loss then gives it all up
        AudioManager.OnAudioFocusChangeListener holder = audio.getLastAudioFocusRequest().listener;
        assertSame(first, holder);

        // A focus loss must abandon focus with that same listener.
        holder.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(holder, audio.getLastAbandonedAudioFocusListener());
        // After the loss a retry task is pending in the private field; destroy must cancel it.
        Future<?> retry = ReflectionHelpers.getField(service.get(), "focusRetryTask");
        service.destroy();
        assertTrue(retry.isCancelled());
    }
}
