package biblia.reina.valera.gratis.completa;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every activity of the app.
 */
public class BaseActivity extends AppCompatActivity {
}
