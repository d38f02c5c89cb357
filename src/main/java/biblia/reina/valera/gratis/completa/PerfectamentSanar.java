package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Intro slider whose pages depend on permission flags passed in and on preference switches.
 */
public class PerfectamentSanar extends BaseActivity {

    /*
     * Variables
     */
    private ViewPager pager;
    private Button nextButton;
    private Context context;
    private int pageCount, findValue, stateValue;
    private boolean permLocation, permState, permOverlay, permChinese, isChinese = false;
    private List<Integer> pageIds = new ArrayList<>();
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers utils = Helpers.hsantuarioHubieres;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide activity title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must stay after requestWindowFeature, because window features cannot be requested once
        // content is set.
        setContentView(R.layout.cincuenta_salvaron);
        context = this;

        utils.colorStatusBar(this, getWindow());

        // Class name for Analytics
        if (analytics != null)
            analytics.trackScreen(this, "Intro");

        // Receive data from the previous activity
        Bundle extras = getIntent().getExtras();

        // Missing flags stay false, which makes the matching warning pages eligible.
        if (extras != null && !extras.isEmpty()) {
            permLocation = extras.getBoolean("Perm_Location");
            permState = extras.getBoolean("Perm_State");
            permOverlay = extras.getBoolean("Perm_Overlay");
            permChinese = extras.getBoolean("Perm_Chinese");
            isChinese = extras.getBoolean("Is_Chinese");
        }

        // When this is null, findValue and stateValue stay 0, so pages 1 to 3 are all skipped.
        SharedPreferences preferences = utils.getPrefs(context);

        if (preferences != null) {
            // The defaults are string resources parsed as integers, so they must hold numeric
            // text.
            findValue = preferences.getInt("find", Integer.parseInt(getString(R.string.find)));
            stateValue = preferences.getInt("state", Integer.parseInt(getString(R.string.state)));
        }

        // Adding first page to the list
        pageIds.add(0);
        // Pages 0 and 5 are always present. Example: no location permission, find 1, state 0, and
        // not Chinese gives [0, 1, 5], so pageCount is 3.
        if (!permLocation && findValue == 1)
            // Adding location warning page to the list
            pageIds.add(1);
        if (!permState && stateValue == 1)
            // Adding state permission page to the list
            pageIds.add(2);
        // The overlay page is also gated by the state switch, not by a separate switch.
        if (!permOverlay && stateValue == 1)
            // Adding overlay (draw over apps) warning page to the list
            pageIds.add(3);
        if (isChinese && !permChinese)
            // Adding the Chinese devices page to the list
            pageIds.add(4);
        // Adding last page to the list
        pageIds.add(5);

        pager = findViewById(R.id.pagerIntroSlider);
        TabLayout tabLayout = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);

        // Only the visible page fragment is resumed. The others stay started.
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pageIds);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        // list size
        pageCount = pagerAdapter.getCount();

        // Click listener to the bottom button to switch between the pages
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking if its in the last page
                if (nextButton.getText().toString().equals(getResources().getString(R.string.finish)) && (pager.getCurrentItem() + 1) == pageCount) {
                    // Reporting that the intro is finished
                    utils.openHome(context, "IntroActivity");
                }
                // Continue adding to view pager
                if (pager.getCurrentItem() < pageCount)
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        // Page change listener to update the bottom button text
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The button reads finish only on the last index. This listener does not fire for the
            // initial page, so the first page keeps the text from the layout.
            @Override
            public void onPageSelected(int position) {
                // Checking if its in the last page
                if (position == pageCount - 1) {
                    nextButton.setText(R.string.finish);
                } else {
                    nextButton.setText(R.string.next);
                }
            }
            @Override
            public void onPageScrollStateChanged(int position){}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
