/*
 * Shows one slide of a six-step permission walkthrough, choosing its title, text, icon and
 * background by position, and runs that slide's step when the icon or allow button is tapped:
 * location, phone state, overlay, or an autostart settings screen. Results come back through
 * EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied, and through
 * onActivityResult after the overlay screen. A granted location starts LocationTracker, whose
 * fixes are stored in ExtiendeHabiendo.lastLocation, where ad requests read them. The application
 * also holds a pending step: each slide that becomes visible records its own step there, and first
 * replays the step that was pending when it was created.
 */
package biblia.reina.valera.gratis.completa;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionSlideFragment extends Fragment implements EasyPermissions.PermissionCallbacks, LocationTracker.Callback {

    // Analytics
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    // Request permission codes
    private static final int LOCATION = 25;
    /**
     * Request codes passed to buildPermissionRequest so the EasyPermissions callbacks can tell
     * location results (25) from phone state results (35).
     */
    private static final int PHONE_STATE = 35;
    // App preferences
    private SharedPreferences preferences;
    // Context instance
    private Context context;
    // Location provider client
    private LocationTracker locationClient;
    // Helper class instance
    private final Helpers helper = Helpers.hsantuarioHubieres;
    // Layout resources ids
    @StringRes private static final int[] titleIds = {R.string.permissions_subtitle, R.string.location_title, R.string.phone_state_title, R.string.overlay_title, R.string.autostart_title, R.string.finish_title};
    /**
     * All four arrays are indexed by the same slide position and must keep the same length and
     * order; position 0 is the intro slide and 5 is the finish slide, and a position outside 0 to
     * 5 throws in onViewCreated.
     */
    @StringRes private static final int[] descriptionIds = {R.string.permissions_desc, R.string.location_desc, R.string.phone_state_desc, R.string.overlay_desc, R.string.autostart_desc, R.string.finish_desc};
    @DrawableRes private static final int[] iconIds = {R.drawable.ic_list, R.drawable.ic_location, R.drawable.ic_phone_state, R.drawable.ic_overlay, R.drawable.ic_start, R.drawable.ic_checked};
    @DrawableRes private static final int[] backgroundIds = {R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg};

    /**
     * Slide index taken from the arguments; it stays 0 when no arguments were set.
     */
    private int position;
    /**
     * Pending step, either a title string id or 0 for none, read from the application at creation
     * and replayed by setMenuVisibility.
     */
    private int cachedType = 0;

    private Runnable pendingRunnable;
    private final FragmentHandler handler = new FragmentHandler(PermissionSlideFragment.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext may return null here; preferences then stays null, and the preference writes
        // below check for that.
        context = getContext();

        if (context != null) {
            preferences = helper.getPrefs(context);
        }

        // Read once, so it holds the step recorded by whichever slide was last made visible before
        // this fragment was created.
        cachedType = ((ExtiendeHabiendo) requireActivity().getApplication()).getPendingPermissionStep();

        if (getArguments() != null) {
            position = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity"); // quantity
        }
    }

    /**
     * Stores position and slide count in the arguments bundle, which the fragment keeps when it is
     * re-created.
     */
    public static PermissionSlideFragment newInstance(int position, int quantity) {
        PermissionSlideFragment fragment = new PermissionSlideFragment();
        Bundle args = new Bundle();
        args.putInt("slider-position", position);
        args.putInt("slider-quantity", quantity);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.medio_esparciendo, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Context.getDrawable(int) needs API 21, which is why the method carries the RequiresApi
        // annotation.
        view.setBackground(requireActivity().getDrawable(backgroundIds[position]));

        TextView subTitle = view.findViewById(R.id.subTitle);
        TextView description = view.findViewById(R.id.description);
        ImageView logoIcon = view.findViewById(R.id.logoIcon);

        subTitle.setText(titleIds[position]);
        description.setText(descriptionIds[position]);
        logoIcon.setImageResource(iconIds[position]);

        final TextView allowButton = view.findViewById(R.id.allowButton);

        // The intro slide hides the button, and the finish slide relabels it as the never option,
        // whose text the click handler compares to pick its branch.
        if (allowButton != null) {
            if (titleIds[position] == R.string.permissions_subtitle) {
                allowButton.setVisibility(View.GONE);
            } else if (titleIds[position] == R.string.finish_title) {
                allowButton.setText(getText(R.string.never_permission));
            }
        }

        if (allowButton != null) {
            allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the finish slide carries this label, so its click asks for
                    // confirmation, while every other slide runs its permission step.
                    if (allowButton.getText().toString().equals(context.getString(R.string.never_permission))) {
                        new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                                .setTitle(context.getString(R.string.are_you_sure))
                                .setMessage(context.getString(R.string.never_permission_body))
                                .setCancelable(false)
                                .setPositiveButton(context.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (preferences != null) {
                                            // Saved only on confirmation; the negative button
                                            // closes the dialog and stores nothing.
                                            preferences.edit().putBoolean("neverPermissions", true).apply();
                                        }
                                        analytics.trackEvent(context, "Intro", "Click", "Never permissions");
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.exit_no), null)
                                .show();
                    } else {
                        performAction(position);
                    }
                }
            });
        }

        // The icon runs the step on every slide; for the intro and finish titles, performAction
        // falls through to the default case and does nothing.
        logoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(position);
            }
        });

    }

    /**
     * Dispatches on the slide's title id, so the order of the arrays decides which request each
     * position makes.
     */
    public void performAction(int position) {
        handler.removeCallbacks(pendingRunnable);

        switch (titleIds[position]) {
            case R.string.autostart_title:
                // Launches the first autostart intent that some activity can resolve, records this
                // in both preference stores, and stops; if none resolves, nothing is launched or
                // saved.
                for (Intent intent : helper.AUTOSTART_INTENTS) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);

                        if (preferences != null) {
                            preferences.edit().putInt("chinesePermission", 1).apply();
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
                break;
            case R.string.location_title:
                requestLocation();
                break;
            case R.string.overlay_title:
                // Analytics logs a grant only when the helper reports the overlay permission as
                // already available.
                if (helper.checkOverlayPermission(context, this)) {
                    analytics.trackEvent(context, "Permission", "Overlay", "Granted");
                }
                break;
            case R.string.phone_state_title:
                requestPhoneState();
                break;
            default:
                break;
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // Runs each time a slide becomes the visible one, skipping the intro slide. For example,
        // once the location slide (1) is shown, the stored step is location_title; if slide 2 is
        // created after that, it reads location_title into cachedType, repeats the location
        // request when it becomes visible, and then stores phone_state_title.
        if (isVisibleToUser && position > 0) { // Skip first slide
            performActionFor(cachedType);
            // The finish title matches no case, so the finish slide leaves the stored step
            // unchanged.
            switch ( titleIds[position] ) {
                case R.string.autostart_title:
                    ((ExtiendeHabiendo) requireActivity().getApplication()).setPendingPermissionStep(R.string.autostart_title);
                    break;
                case R.string.location_title:
                    ((ExtiendeHabiendo) requireActivity().getApplication()).setPendingPermissionStep(R.string.location_title);
                    break;
                case R.string.overlay_title:
                    ((ExtiendeHabiendo) requireActivity().getApplication()).setPendingPermissionStep(R.string.overlay_title);
                    break;
                case R.string.phone_state_title:
                    ((ExtiendeHabiendo) requireActivity().getApplication()).setPendingPermissionStep(R.string.phone_state_title);
                    break;
            }
        }
    }

    /**
     * Runs the same steps as performAction but is keyed by a stored title id; the overlay result
     * is not logged here, and 0 does nothing.
     */
    private void performActionFor(int authorizationTypeGiven) {
        switch (authorizationTypeGiven) {
            case R.string.autostart_title:
                for (Intent intent : helper.AUTOSTART_INTENTS) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);

                        if (preferences != null) {
                            preferences.edit().putInt("chinesePermission", 1).apply();
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
                break;
            case R.string.location_title:
                requestLocation();
                break;
            case R.string.overlay_title:
                helper.checkOverlayPermission(context, this);
                break;
            case R.string.phone_state_title:
                requestPhoneState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsGranted( int requestCode, @NonNull List<String> perms ) {
        switch (requestCode) {
            // Calls requestLocation again, which now passes the permission check and starts the
            // tracker.
            case LOCATION:
                requestLocation();
                analytics.trackEvent(context, "Permission", "Location", "Granted");
                break;
            case PHONE_STATE:
                analytics.trackEvent(context, "Permission", "State", "Granted");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied( int requestCode, @NonNull List<String> perms ) {
        switch (requestCode) {
            case LOCATION:
                analytics.trackEvent(context, "Permission", "Location", "Denied");
                break;
            case PHONE_STATE:
                analytics.trackEvent(context, "Permission", "State", "Denied");
                break;
            default:
                break;
        }

        // Shown for every denial, whatever the request code.
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what calls onPermissionsGranted or onPermissionsDenied
        // on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void requestLocation() {
        // Only coarse location is checked; once it is held, the shared tracker starts with this
        // fragment as its callback.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationClient = LocationTracker.getInstance();
            locationClient.start(context, this);
        } else {
            EasyPermissions.requestPermissions(helper.buildPermissionRequest(context, this, LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        }
    }

    private void requestPhoneState() {
        // When the permission is already held, nothing happens and no analytics event is sent.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            EasyPermissions.requestPermissions(helper.buildPermissionRequest(context, this, PHONE_STATE, Manifest.permission.READ_PHONE_STATE));
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult != null) {
            // Stored in a static field that InterstitialAdManager attaches to ad requests; a null
            // result leaves the previous location in place.
            ExtiendeHabiendo.lastLocation = locationResult.getLastLocation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checks only the overlay permission, whatever request code arrives; below API 23 no check
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Overlay permission
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops location updates once the fragment is no longer visible; the tracker is null if
        // location was never started.
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
        // Clears the pending step for the whole application, so the next slide to read it finds 0
        // and replays nothing.
        cachedType = 0;
        ((ExtiendeHabiendo) requireActivity().getApplication()).setPendingPermissionStep( 0 );
    }

    /**
     * Holds the fragment only through a weak reference, so queued messages do not keep a destroyed
     * fragment in memory.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<PermissionSlideFragment> fragmentRef;
        public FragmentHandler(PermissionSlideFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }
    }

}
