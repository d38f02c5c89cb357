/*
 * Builds the settings screen from a preference XML chosen by SDK level and hides entries according
 * to stored flags, the SDK level and whether the device offers an autostart screen. It starts a
 * text-to-speech engine whose onInit callback fills the audio language and voice lists. Changes to
 * the default shared preferences arrive in onSharedPreferenceChanged, which requests permissions,
 * starts or stops the toolbar service, switches night mode and reschedules the daily verse alarm.
 * The alarm time is picked either in a TimePickerDialog or in a spinner dialog on API 21 to 23,
 * and both paths end in helper.scheduleAlarm. EasyPermissions results and the overlay settings
 * result come back through the permission callbacks and onActivityResult, which switch the
 * matching preference off when access is refused.
 */
package biblia.reina.valera.gratis.completa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener,
        TextToSpeech.OnInitListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Both are shared instances read from static fields; helper handles preferences, alarms and
     * services, and analytics records screens and events.
     */
    private final Helpers helper = Helpers.hsantuarioHubieres;
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    /**
     * AppCompatDelegate.MODE_NIGHT_NO (1) means light and MODE_NIGHT_YES (2) means dark. Read from
     * "modType" with a default of MODE_NIGHT_NO.
     */
    int modType;
    /**
     * Set in onAttach from getActivity(); used as the screen for analytics and as the source of
     * the subscription intent.
     */
    private Activity activity;
    /**
     * Set in onAttach and cleared to null in onDetach; onCreatePreferences falls back to the
     * application context when it is still null.
     */
    private Context context;
    /**
     * Default shared preferences, read for the stored audio language and written when a permission
     * switch has to be turned off.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Created in onCreatePreferences; onPause, onDetach, onDestroyView and onDestroy each call
     * stop and shutdown on it.
     */
    private TextToSpeech tts;
    /**
     * These switches are kept as fields so that the change listener and the permission callbacks
     * can hide or uncheck them later.
     */
    private SwitchPreference locationPref;
    private SwitchPreference statePref;
    private SwitchPreference overlayPref;
    private ListPreference dailyVersesPref;
    /**
     * Last alarm time read as "H:M", used to preset the pickers and to reschedule.
     */
    private String verseTime;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    /**
     * Becomes true as soon as any entry of helper.AUTOSTART_INTENTS resolves to an activity.
     */
    private boolean autostartAvailable = false;

    /**
     * Loads the XML, hides entries that do not apply, starts the TTS engine and wires up the click
     * handlers. The fragment is attached by the time this runs, so context and activity are
     * normally already set.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Load the settings from an xml resource
        addPreferencesFromResource(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.xml.pref : R.xml.pref_low);

        // Get the context
        if (context == null) {
            // Only reached when onAttach has not stored a context; the application context is
            // enough for the preference and package lookups below.
            context = ExtiendeHabiendo.getAppContext();
        }

        // helper.getPrefs is a separate store from the default preferences; it holds the
        // "modType", "state", "find" and "toolbar" flags read here.
        SharedPreferences settings = helper.getPrefs(context);
        modType = settings.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The defaults are string resources parsed as integers, so a non-numeric resource would
        // throw NumberFormatException. A flag of 0 hides the related preferences below.
        int callerFlag = settings.getInt("state", Integer.parseInt(context.getString(R.string.state)));
        int locationFlag = settings.getInt("find", Integer.parseInt(context.getString(R.string.find)));

        Preference toolbarPref;

        // Get settings in regards to some SDK specific permissions
        locationPref = findPreference("pref_perm_location");
        statePref = findPreference("pref_perm_state");
        overlayPref = findPreference("pref_perm_overlay");
        // Kept as a plain Preference, because only setVisible is needed later.
        Preference autoPref = (SwitchPreference) findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");

        // The two branches differ only in the preference types: the cast has to match the widgets
        // in the XML loaded for this SDK level, because a mismatch throws ClassCastException.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarPref = (SwitchPreference) findPreference("pref_toolbar");
            SwitchPreference callsPref = findPreference("pref_caller");
            SwitchPreference nightModePref = findPreference("pref_night_mode");

            // The developer has chosen to hide the toolbar
            if (toolbarPref != null &&
                    settings.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 0) {
                toolbarPref.setVisible(false);
            }

            // Only if the caller is available
            if (callerFlag == 0) {
                if (callsPref != null) callsPref.setVisible(false);
                if (statePref != null) statePref.setVisible(false);
                if (overlayPref != null) overlayPref.setVisible(false);
            }
            // Reflect the stored night mode
            if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                if (nightModePref != null) nightModePref.setChecked(true);
            }
        } else {
            toolbarPref = (CheckBoxPreference) findPreference("pref_toolbar");
            CheckBoxPreference callsPref = findPreference("pref_caller");
            CheckBoxPreference nightModePref = findPreference("pref_night_mode");

            // The developer has chosen to hide the toolbar
            if (toolbarPref != null &&
                    settings.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 0) {
                toolbarPref.setVisible(false);
            }

            // Only if the caller is available
            if (callerFlag == 0) {
                if (callsPref != null) callsPref.setVisible(false);
                if (statePref != null) statePref.setVisible(false);
                if (overlayPref != null) overlayPref.setVisible(false);
            }
            // Reflect the stored night mode
            if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                if (nightModePref != null) nightModePref.setChecked(true);
            }
        }

        // Runtime permissions start at API 23, so below it the whole permission category and each
        // of its switches are hidden.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPref != null) locationPref.setVisible(false);
            if (statePref != null) statePref.setVisible(false);
            if (overlayPref != null) overlayPref.setVisible(false);
            if (autoPref != null) autoPref.setVisible(false);
            PreferenceCategory permissionCat = findPreference("pref_permissions");
            if (permissionCat != null) permissionCat.setVisible(false);
        } else {
            // On API 23 and above, a "find" flag of 0 hides only the location switch; the other
            // permission switches keep their state from the branches above.
            if (locationFlag == 0) {
                locationPref.setVisible(false);
            }
        }

        // Check whether this device offers an autostart settings activity
        // The first intent that resolves marks autostart as available. MATCH_DEFAULT_ONLY keeps
        // only activities with CATEGORY_DEFAULT, which startActivity needs for an implicit intent.
        for (Intent intent : helper.AUTOSTART_INTENTS) {
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                autostartAvailable = true;
                break;
            }
        }
        // If no activity is available for this specific manufacturer, hide the setting
        if (autoPref != null) {
            // Both branches are written out, so the result does not depend on the visibility set
            // in the XML.
            if (autostartAvailable) {
                autoPref.setVisible(true);
            } else {
                autoPref.setVisible(false);
            }
        }

        // Cancel the Toolbar notification if it exists
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(3010);
        }

        // TTS Engine
        tts = new TextToSpeech(ExtiendeHabiendo.getAppContext(), this, "com.google.android.tts");

        // SCREEN: Preferences
        analytics.trackScreen(activity, "Settings");
        // Registered here so that changes are heard from creation on; onResume registers again and
        // onPause unregisters.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        // TIME PICKER: Set the notification time for the daily verse
        Preference btnDateFilter = findPreference("btnDateFilter");
        if (btnDateFilter != null) {
            btnDateFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning false leaves the click unhandled, so the preference's default
                    // click handling still runs after the picker opens.
                    showTimePicker();
                    return false;
                }
            });
        }

        // BUTTON: Open the subscription screen
        Preference subscribe = findPreference("pref_subscribe");
        if (subscribe != null) {
            subscribe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public boolean onPreferenceClick(Preference preference) {
                    analytics.trackEvent(context, "Preferences", "Button", "Subscribe");
                    // Built from the stored activity; the subscription screen is MurosJediael.
                    Intent subscribeIntent = new Intent(activity, MurosJediael.class);
                    startActivity(subscribeIntent);
                    return true;
                }
            });
        }
    }

    // Called right after the TTS engine is initialised
    @Override
    public void onInit(int status) {

        populateLanguagesAndVoices();
    }

    /**
     * Lists every JVM locale the engine reports as LANG_AVAILABLE, sorted by display name, as the
     * audio language choices. It then lists the engine voices whose locale starts with the chosen
     * language code, with readable names, as the voice choices. Display names are the entries and
     * the locale or voice detail strings are the stored values.
     */
    private void populateLanguagesAndVoices() {

        List<Language> languageNames = new ArrayList<>();

        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            // Only the exact result LANG_AVAILABLE passes; the higher results
            // LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE do not.
            if (tts != null && tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                String languageName = locale.getDisplayName();
                // Capitalises the first letter of the display name in the default locale, for
                // example "español" becomes "Español".
                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                // The stored value is Locale.toString(), such as "es_ES", which is the form the
                // voice filter below expects.
                languageNames.add(new Language(String.valueOf(locale), languageName));
            }
        }

        Collections.sort(languageNames, Language.LangNameComparator); // Sort the language list
        // Populate a list for the audio language preference
        CharSequence[] langEntries = new CharSequence[languageNames.size()];
        CharSequence[] langValues = new CharSequence[languageNames.size()];
        // Entries and values share the sorted order, so index i of each array refers to the same
        // locale.
        for (int i = 0; i < langEntries.length; ++i) {
            langEntries[i] = languageNames.get(i).langName;
            langValues[i] = languageNames.get(i).langCode;
        }
        // With no matching locale the arrays are empty, and the entries from the XML stay as they
        // are.
        if (langEntries.length > 0) {
            audioLangPref.setEntries(langEntries);
            audioLangPref.setEntryValues(langValues);
            audioLangPref.setPersistent(true);
        }
        // With nothing stored yet, the resource default is set; setValue also persists it, so the
        // voice filter below finds it.
        if (defaultPrefs.getString("pref_audio_lang", null) == null) {
            audioLangPref.setValue(getString(R.string.tts_lang));
        }

        // Voice objects need API 21. Below that, or without an engine, the voice list is hidden.
        // An engine that failed or was shut down in onPause has no voice list.
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tts.getVoices() != null) {
            // Populate a list for the audio voices preference
            List<Language> voiceNames = new ArrayList<>();

            Set<Voice> voices = tts.getVoices();
            for (Voice voice : voices) {
                // Read for every voice and cut to the language part, so "es_ES" becomes "es" and
                // matches voices whose locale is "es_ES" or "es_US".
                String preferredLang = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_audio_lang", getString(R.string.tts_lang));
                if (preferredLang.contains("_")) {
                    preferredLang = preferredLang.split("_")[0];
                }
                if (voice.getLocale().toString().startsWith(preferredLang)) {
                    // The stored value packs the voice details separated by ';', for example
                    // name;locale;quality;latency;false;features, while the raw voice name is used
                    // for display and sorting.
                    String voiceDetails = voice.getName() + ";" + voice.getLocale() + ";"
                            + voice.getQuality() + ";" + voice.getLatency() + ";"
                            + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();
                    voiceNames.add(new Language(voiceDetails, voice.getName()));
                }
            }

            Collections.sort(voiceNames, Language.LangNameComparator); // Sort the voice list
            // Populate a list for the audio voices preference
            CharSequence[] voiceEntries = new CharSequence[voiceNames.size()];
            CharSequence[] voiceValues = new CharSequence[voiceNames.size()];
            // Turns each raw voice name into a readable label; the value at the same index is the
            // unchanged detail string.
            for (int i = 0; i < voiceEntries.length; ++i) {
                String preferredVoiceName = voiceNames.get(i).langName;
                if (preferredVoiceName.contains("#")) {
                    // Here splitVoice1[1] is the text after '#', and splitVoice1[0] is the locale
                    // part, which is split on '-'.
                    String splitVoice1[] = preferredVoiceName.split("#");
                    String countryName = splitVoice1[1].replace("_", " ").replace("-", " ");
                    String splitLocale[] = splitVoice1[0].split("-");
                    // Voice names with '#' are rebuilt from the locale part and the suffix. For
                    // example, "en-us#female_1-local" gives "en_US (" + capitalizeWords("female 1
                    // local") + ")". splitLocale[1] is read, so the part before '#' needs a '-'.
                    preferredVoiceName = splitLocale[0] + "_" + splitLocale[1].toUpperCase() + " (" +
                            helper.capitalizeWords(countryName) + ")";
                }
                if (preferredVoiceName.contains("-x-")) {
                    String splitVoice2[] = preferredVoiceName.split("-x-");
                    String splitLocale[] = splitVoice2[0].split("-");
                    String countryName = splitVoice2[1].replace("-", " ");
                    // Names with "-x-" are rebuilt the same way. For example, "es-es-x-eea-local"
                    // gives "es_ES (" + capitalizeWords("eea local") + ")".
                    preferredVoiceName = splitLocale[0] + "_" + splitLocale[1].toUpperCase() + " (" +
                            helper.capitalizeWords(countryName) + ")";
                }
                // Each rewrite tests the current preferredVoiceName, so the output of an earlier
                // step is checked again here. "es-ES" gives "es (" + capitalizeWords("ES") + ")",
                // and "a-b-c" gives "a_b (" + capitalizeWords("c") + ")". Any other part count
                // leaves the name unchanged.
                if (preferredVoiceName.contains("-")) {
                    String splitVoice3[] = preferredVoiceName.split("-");
                    if (splitVoice3.length == 2) {
                        preferredVoiceName = splitVoice3[0] + " (" + helper.capitalizeWords(splitVoice3[1]) + ")";
                    } else if (splitVoice3.length == 3) {
                        preferredVoiceName = splitVoice3[0] + "_" + splitVoice3[1] + " (" +
                                helper.capitalizeWords(splitVoice3[2]) + ")";
                    }
                }
                // The label is only used for display; the stored value keeps the original voice
                // name inside the detail string.
                voiceEntries[i] = preferredVoiceName;
                voiceValues[i] = voiceNames.get(i).langCode;
            }

            // An empty voice list leaves the XML entries in place while the preference stays
            // visible.
            if (voiceEntries.length > 0) {
                audioVoicesPref.setEntries(voiceEntries);
                audioVoicesPref.setEntryValues(voiceValues);
                audioVoicesPref.setPersistent(true);
            }
        } else {
            // Also reached on API 21 and above when getVoices() returns null.
            audioVoicesPref.setVisible(false);
        }
    }

    // Open the TimePicker Dialog
    private void showTimePicker() {
        verseTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("verTime", helper.getDefaultVerseTime());
        // "0:00" is handled like an unset time and replaced by getDefaultVerseTime(). The value must
        // have the form "H:M" for the split and parse below.
        if (verseTime.equals("0:00")) {
            verseTime = helper.getDefaultVerseTime();
        }
        String[] timeParts = verseTime.split(":");
        // Both parts go through Integer.parseInt, so a stored value without ':' or with non-digit
        // parts throws here.
        int minute = Integer.parseInt(timeParts[1]);
        int hour = Integer.parseInt(timeParts[0]);

        // Only API 21, 22 and 23 get the spinner dialog; every other level gets the platform
        // TimePickerDialog.
        if (!isLollipopRange() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            // Theme 0 uses the dialog's default theme, and true shows a 24-hour clock; the result
            // arrives in onTimeSet.
            new TimePickerDialog(getActivity(), 0, this, hour, minute, true).show();
        } else {
            String time = "AM";
            // Converts the stored 24-hour value for the spinners. For example, 19 becomes "07"
            // with PM and noon "12" with PM. Hours below 12 keep AM.
            if (hour >= 12) {
                // Hour 0 stays 0 with AM, and it appears as "00", which is an entry of the hour
                // list.
                hour = hour > 12 ? hour - 12 : hour;
                time = "PM";
            }
            String hourString = hour < 10 ? "0" + hour : String.valueOf(hour);
            String minuteString = minute < 10 ? "0" + minute : String.valueOf(minute);
            ArrayList<String> hourArray = new ArrayList<>();
            // The hour list holds "00" to "12", 13 entries, so both midnight as "00" AM and noon
            // as "12" PM can be shown.
            for (int i = 0; i <= 12; i++) {
                String number = Integer.toString(i);
                if (i < 10) {
                    number = "0" + number;
                }
                hourArray.add(number);
            }
            ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(context, R.layout.volviendo_vuestro, hourArray);

            ArrayList<String> minuteArray = new ArrayList<>();
            for (int i = 0; i <= 59; i++) {
                String number = Integer.toString(i);
                if (i < 10) {
                    number = "0" + number;
                }
                minuteArray.add(number);
            }
            ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(context, R.layout.volviendo_vuestro, minuteArray);

            ArrayList<String> timeArray = new ArrayList<>();
            timeArray.add("AM");
            timeArray.add("PM");
            ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(context, R.layout.volviendo_vuestro, timeArray);

            // The dialog uses the popupRationaleStyle theme and closes when the user taps outside
            // it or presses back.
            final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);
            dialog.setCancelable(true);
            // The layout has no parent yet, so it is inflated with a null root and set as the
            // dialog content below.
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.coherederos_desatar, null);
            final Spinner hoursSpinner = layout.findViewById(R.id.hourSpinner);
            hoursSpinner.setAdapter(hourAdapter);
            final Spinner minutesSpinner = layout.findViewById(R.id.minuteSpinner);
            minutesSpinner.setAdapter(minuteAdapter);
            final Spinner timeSpinner = layout.findViewById(R.id.timeSpinner);
            timeSpinner.setAdapter(timeAdapter);

            // The padded strings built above match the list entries exactly, so getPosition finds
            // them.
            hoursSpinner.setSelection(hourAdapter.getPosition(hourString));
            minutesSpinner.setSelection(minuteAdapter.getPosition(minuteString));
            timeSpinner.setSelection(timeAdapter.getPosition(time));

            Button cancelButton = layout.findViewById(R.id.promptCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button saveButton = layout.findViewById(R.id.promptSave);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turns the spinners back into 24-hour time, so "07" with PM gives 19, "12"
                    // with PM gives 12 and "12" with AM gives 0. The minute is saved as shown,
                    // zero padded, giving "19:05".
                    int hour = Integer.parseInt(hoursSpinner.getSelectedItem().toString()) % 12;
                    if (timeSpinner.getSelectedItem().toString().equals("PM")) {
                        hour = hour + 12;
                    }
                    // Only "0" (day) and "1" (week) schedule anything; with any other value the
                    // dialog closes without scheduling.
                    if (dailyVersesPref.getValue().equals("0")) {
                        helper.scheduleAlarm(1, hour + ":" +
                                minutesSpinner.getSelectedItem().toString(), context, "day",
                                "BethelLevadura", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        helper.scheduleAlarm(1, hour + ":" +
                                minutesSpinner.getSelectedItem().toString(), context, "week",
                                "BethelLevadura", 1, "verTime");
                    }
                    dialog.dismiss();
                }
            });

            dialog.setContentView(layout);
            // Stretches the dialog to the screen width, with its height following the content.
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }

    /**
     * True only on API 21 and 22.
     */
    private static boolean isLollipopRange() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Both bounds are inclusive.
     */
    static private boolean isSdkInRange(int lowerBound, int upperBound) {
        return Build.VERSION.SDK_INT >= lowerBound &&
                Build.VERSION.SDK_INT <= upperBound;
    }


    // Called by the TimePickerDialog to set the DailyVerses notification time
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (dailyVersesPref.getValue().equals("0"))
            helper.scheduleAlarm(1, hourOfDay + ":" + minute, context, "day",
                    "BethelLevadura", 1, "verTime");
        else if (dailyVersesPref.getValue().equals("1"))
            helper.scheduleAlarm(1, hourOfDay + ":" + minute, context, "week",
                    "BethelLevadura", 1, "verTime");
    }


    /**
     * The fragment lifecycle calls this before onCreatePreferences, so the fields are normally set
     * before the screen is built.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
    }

    /**
     * The engine is stopped and the context cleared, so callbacks that read context have nothing
     * to use after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        context = null;
    }

    /**
     * Pairs with onPause, so change events are only handled while the screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The tts field still holds the shut-down engine afterwards; the later lifecycle methods call
     * stop and shutdown on that same instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Remove the key change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Each key is tested by its own if, so each change runs only the block whose key matches.
     * Permission switches start requests, the toolbar switch controls its service, the caller
     * switch shows or hides related switches, night mode flips the theme and the daily verse
     * setting reschedules the alarm.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {

        // Get the context
        Context mContext = ExtiendeHabiendo.getAppContext();
        SharedPreferences settings = helper.getPrefs(mContext);
        String[] verseNotificationTime;

        // Start the permission wizard on selected devices
        if (key.equals("pref_perm_location")) {
            // check if the preference is turned on or off
            boolean checkLocationPref = prefs.getBoolean("pref_perm_location", true);
            if (checkLocationPref) {
                // Check if the app has the location permission. If not, request for permission
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Request code 25 is the code onPermissionsGranted and onPermissionsDenied
                    // treat as location.
                    EasyPermissions.requestPermissions(helper.buildPermissionRequest(context,
                            this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                // Switching off only shows a toast; nothing here withdraws a permission that was
                // already granted.
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }
        if (key.equals("pref_perm_state")) {
            // check if the preference is turned on or off
            boolean checkStatePref = prefs.getBoolean("pref_perm_state", true);
            if (checkStatePref) {
                // Check if the app has the state permission. If not, request for permission
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    // Request code 35 is the code the permission callbacks treat as phone state.
                    EasyPermissions.requestPermissions(helper.buildPermissionRequest(context,
                            this, 35, Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }
        if (key.equals("pref_perm_overlay")) {
            // check if the preference is turned on or off
            boolean checkOverlayPref = prefs.getBoolean("pref_perm_overlay", true);
            // A refusal is detected later in onActivityResult, which turns this switch back off.
            if (checkOverlayPref) {
                // Check if the overlay permission has been granted
                helper.checkOverlayPermission(context, this);
            }
        }
        if (key.equals("pref_perm_autostart")) {
            // Launch the Autostart activity only when one is available
            for (Intent intent : helper.AUTOSTART_INTENTS) {
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    startActivity(intent);
                    settings.edit().putInt("chinesePermission", 1).apply(); // Remember that the autostart screen was opened
                    break;
                }
            }
        }

        // Show/hide the toolbar notification
        if (key.equals("pref_toolbar")) {
            // The new state is read through helper.isToolbarEnabled rather than from the prefs
            // argument.
            boolean checkToolbarPref = helper.isToolbarEnabled(context);
            if (!checkToolbarPref) {
                // Stop the running service
                context.stopService(new Intent(context, PorticoProfeta.class));
            } else {
                helper.startToolbarService(context);
            }
            analytics.trackEvent(context, "Preferences", "Toolbar",
                    String.valueOf(checkToolbarPref));
        }

        // Show/hide the 'Call State' & 'Draw Over Apps' settings
        if (key.equals("pref_caller")) {
            // The new caller value sets the visibility of both dependent switches, in both
            // directions.
            boolean checkCallerPref = prefs.getBoolean("pref_caller", true);
            if (statePref != null) statePref.setVisible(checkCallerPref);
            if (overlayPref != null) overlayPref.setVisible(checkCallerPref);
        }

        // Switch the Night Mode between Light and Dark
        if (key.equals("pref_night_mode")) {
            // Flips the stored modType instead of reading the switch. 2 becomes 1, 1 becomes 2,
            // and any other value, such as MODE_NIGHT_FOLLOW_SYSTEM (-1), becomes 1.
            if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = AppCompatDelegate.MODE_NIGHT_NO;
            } else if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = AppCompatDelegate.MODE_NIGHT_NO;
            }
            // Saved in the helper store, where onCreatePreferences reads it to check the night
            // mode switch.
            settings.edit().putInt("modType", modType).apply();
            analytics.trackEvent(ExtiendeHabiendo.getAppContext(), "Preferences", "Action", "NightMode");
        }

        // Listen and save the preferred audio voice to settings
        if (key.equals("pref_audio_voices")) {
            // Writing back the value that was just stored leaves it unchanged, and
            // SharedPreferences does not report unchanged keys, so this does not call back into
            // here again.
            if (audioVoicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                prefEdit.putString("pref_audio_voices", audioVoicesPref.getValue());
                prefEdit.apply();
            }
        }

        // This changes the notification style for Verses of the Day
        if (key.equals("pref_daily_verses")) {
            if (dailyVersesPref != null) {
                // Read from the prefs argument, with "0:00" handled like an unset time, as in
                // showTimePicker.
                verseTime = prefs.getString("verTime", helper.getDefaultVerseTime());
                if (verseTime.equals("0:00")) {
                    verseTime = helper.getDefaultVerseTime();
                }
                verseNotificationTime = verseTime.split(":");
                int minu = Integer.parseInt(verseNotificationTime[1]);
                int hr = Integer.parseInt(verseNotificationTime[0]);
                // The time is parsed and rebuilt before rescheduling, so "07:05" is passed as
                // "7:5". "2" still calls scheduleAlarm, with "never".
                switch (dailyVersesPref.getValue()) {
                    case "0":
                        helper.scheduleAlarm(1, hr + ":" + minu, context, "day",
                                "BethelLevadura", 1, "verTime");
                        analytics.trackEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        helper.scheduleAlarm(1, hr + ":" + minu, context, "week",
                                "BethelLevadura", 1, "verTime");
                        analytics.trackEvent(context, "Alarm", "Set", "week");
                        break;
                    case "2":
                        analytics.trackEvent(context, "Alarm", "Set", "never");
                        helper.scheduleAlarm(1, hr + ":" + minu, context, "never",
                                "BethelLevadura", 1, "verTime");
                        break;
                }

            }
        }
    }

    /**
     * Passes the results to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions,
                                           @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only codes 25 (location) and 35 (phone state) are recorded; any other code does nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.trackEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.trackEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    /**
     * For codes 25 and 35 it stores false and unchecks the matching switch; the alert toast is
     * shown for every code.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.trackEvent(context, "Permission", "Location", "Denied");
                // While the listener is registered, writing false fires onSharedPreferenceChanged
                // for this key, which takes the switched-off branch and shows the revoke toast.
                defaultPrefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false); // Uncheck the preference
                break;
            case 35:
                analytics.trackEvent(context, "Permission", "State", "Denied");
                defaultPrefs.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false); // Uncheck the preference
                break;
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles every request code alike: on API 23 and above, if overlay drawing is still not
     * allowed, the overlay preference is stored as false and unchecked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Get permission results back on activity result (permission is set on modern devices)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                defaultPrefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false); // Uncheck the preference
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pairs a stored value with a display name; it is used both for TTS locales and for voices.
     */
    static class Language implements Comparable<Language> {
        /**
         * Sorts by display name in ascending order, ignoring case; the lists above are sorted with
         * this comparator, not with compareTo.
         */
        public static Comparator<Language> LangNameComparator = new Comparator<Language>() {
            @Override
            public int compare(Language lang1, Language lang2) {

                String langName1 = lang1.getLangName().toUpperCase();
                String langName2 = lang2.getLangName().toUpperCase();

                // Ascending Order
                return langName1.compareToIgnoreCase(langName2);
            }
        };
        private String langCode;
        private String langName;

        Language(String lang, String languageName) {
            this.langCode = lang;
            this.langName = languageName;
        }

        public String getLangName() {
            return langName;
        }

        @Override
        public int compareTo(@NonNull Language o) {
            return 0;
        }
    }
}
