/*
 * Tests the daily-verse feature under Robolectric. Picking a time in settings stores it and
 * schedules an alarm. Firing that alarm posts a notification whose intent opens the reader on the
 * stored verse, and the frequency list switches between a daily alarm, a weekly alarm and no
 * alarm. The settings fragment is found as the content of a freshly built PasemosAsento activity,
 * and alarms are read and fired through Robolectric's shadow of AlarmManager. One path fakes an
 * older SDK level so the screen shows its own spinner dialog in place of the platform time picker.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyVerseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new activity, so a test that calls it more than once gets separate
     * fragments over the same shared preferences.
     */
    private static SettingsFragment settings() {
        PasemosAsento screen = Robolectric.buildActivity(PasemosAsento.class).setup().get();
        return (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The shadow lets the test inspect scheduled alarms and fire them at once, without waiting for
     * their trigger time.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmSetInSettingsPostsTheVerseThatOpensInTheReader() {
        Helpers helper = Helpers.hsantuarioHubieres;
        // The stored verse starts empty, so the list checked after the alarm fires must have been
        // written by the alarm path.
        assertTrue(helper.getDailyVerse(app).isEmpty());
        settings().findPreference("btnDateFilter").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker path stores the time unpadded, "19:5" for 19 hours 5 minutes, while the
        // spinner path below saves "19:05".
        assertEquals("19:5", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // The trigger time is read in the default time zone; only the hour and minute are
        // asserted, not the day.
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        alarms().fireAlarm(alarm);
        // Idling runs the queued main-thread work, so the notification is posted before it is
        // read.
        TestUtil.idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(3010);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CielosVaras.class.getName(), open.getComponent().getClassName());
        // kept in the order DiciendoCastigo and PorticoProfeta read it
        ArrayList<String> kept = helper.getDailyVerse(app);
        // The stored list maps by index: 0 chapter count, 2 book number, 3 book name, 4 verse, 5
        // chapter; index 1 is not checked. The title joins them, for example "Juan 3:16" from
        // name, chapter and verse.
        assertEquals(String.valueOf(open.getIntExtra("ChapQuant", -1)), kept.get(0));
        assertEquals(String.valueOf(open.getIntExtra("Book", -1)), kept.get(2));
        assertEquals(open.getStringExtra("BookName"), kept.get(3));
        assertEquals(String.valueOf(open.getIntExtra("Ver", -1)), kept.get(4));
        assertEquals(String.valueOf(open.getIntExtra("Chap", -1)), kept.get(5));
        assertEquals(kept.get(3) + " " + kept.get(5) + ":" + kept.get(4), posted.extras.getString(Notification.EXTRA_TITLE));

        // Launching the reader with the notification's own intent shows "name chapter" in the
        // title, and notification 3010 is gone afterwards.
        CielosVaras reader = Robolectric.buildActivity(CielosVaras.class, open).setup().get();
        assertEquals(kept.get(3) + " " + kept.get(5), ((TextView) reader.findViewById(R.id.toolbar_title)).getText().toString());
        assertNull(shadowOf(manager).getNotification(3010));
    }

    @Test
    public void frequencySetsDailyOrWeeklyAlarmOrCancelsIt() {
        ListPreference frequency = settings().findPreference("pref_daily_verses");
        // Setting the value alone reschedules: "1" gives a repeat of 7 days, "2" leaves no alarm,
        // and "0" brings back the daily repeat.
        frequency.setValue("1");
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        frequency.setValue("2");
        assertNull(alarms().peekNextScheduledAlarm());
        frequency.setValue("0");
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
    }

    /** Opens the spinner dialog that API 21 to 23 show in place of the platform picker. */
    private static Dialog spinnerPicker(SettingsFragment settings) {
        // Keeps the real SDK level and restores it in finally, so a failing click cannot leave
        // later code seeing the faked API 23 value.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            settings.findPreference("btnDateFilter").performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The dialog is fetched after the level is restored; only the click that builds it runs
        // under the faked value.
        return ShadowDialog.getLatestDialog();
    }

    private static Spinner spinner(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void spinnerTimePickerOfOlderDevicesSavesTheTime() {
        SettingsFragment settings = settings();
        Dialog dialog = spinnerPicker(settings);
        // With the period spinner on its second entry, hour index 7 and minute index 5 save a
        // zero-padded "19:05", and saving also schedules a daily alarm.
        spinner(dialog, R.id.hourSpinner).setSelection(7);
        spinner(dialog, R.id.minuteSpinner).setSelection(5);
        spinner(dialog, R.id.timeSpinner).setSelection(1);
        dialog.findViewById(R.id.promptSave).performClick();
        assertEquals("19:05", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", null));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);

        // 12 PM is noon, saved as 12 and shown again as 12 PM
        dialog = spinnerPicker(settings);
        // The reopened dialog starts from the saved 19:05, so changing only the hour to index 12
        // keeps minute 05 and the period, giving "12:05".
        spinner(dialog, R.id.hourSpinner).setSelection(12);
        dialog.findViewById(R.id.promptSave).performClick();
        assertEquals("12:05", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", null));
        // A third dialog checks that the saved time is preselected when the dialog opens.
        dialog = spinnerPicker(settings);
        assertEquals("12 PM", spinner(dialog, R.id.hourSpinner).getSelectedItem() + " " + spinner(dialog, R.id.timeSpinner).getSelectedItem());
    }
}
