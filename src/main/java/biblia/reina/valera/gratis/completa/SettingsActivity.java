/*
 * Acts as a pass-through screen: it applies the saved night mode, logs that settings were opened
 * from a notification, then starts PasemosAsento and finishes itself.
 */
package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

public class SettingsActivity extends BaseActivity {

    SharedPreferences preferences;
    int modType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // Falls back to light mode when no mode has been saved.
        modType = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(modType);

        Analytics.hsantuarioHubieres.trackEvent(SettingsActivity.this, "Settings", "Open", "From notification");

        Intent intent = new Intent(SettingsActivity.this, PasemosAsento.class);
        // NO_HISTORY keeps the started activity out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
