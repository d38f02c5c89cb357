package biblia.reina.valera.gratis.completa;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Settings screen. It hosts the SettingsFragment preferences in its content frame.
 */
public class PasemosAsento extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Helpers.hsantuarioHubieres.colorStatusBar(this, getWindow());

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
