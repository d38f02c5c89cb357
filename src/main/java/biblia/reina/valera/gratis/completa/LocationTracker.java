/*
 * Keeps one shared tracker that asks the fused location provider for high-accuracy updates. Each
 * result comes back through a LocationCallbackForwarder to this object's onLocationResult, which
 * passes it to the caller's Callback and stores the latest fix in ExtiendeHabiendo.lastLocation.
 * start sets the callback and the client, and stop removes the updates and clears the callback.
 */
package biblia.reina.valera.gratis.completa;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationTracker extends LocationCallback {

    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static LocationTracker instance;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    private Callback callback;

    public interface Callback {
        void onLocationResult(LocationResult result);
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void start(Context context, Callback callback) {
        this.callback = callback;
        // Each start call makes a new forwarder. stop removes only the one stored here.
        locationCallback = new LocationCallbackForwarder(this);
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        // A null Looper makes the client deliver results on the calling thread's looper.
        fusedClient.requestLocationUpdates(
                createLocationRequest(),
                locationCallback,
                null);
    }

    public void stop() {
        if (fusedClient != null) {
            try {
                fusedClient.removeLocationUpdates(locationCallback);
                fusedClient = null;
            } catch (SecurityException ignore) {
            }
            // Runs even if removal threw, so results stop reaching the caller. fusedClient then
            // stays set.
            callback = null;
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (callback != null) {
            callback.onLocationResult(locationResult);
        }
        // The last fix is stored even when no callback is set.
        if (locationResult != null)
            ExtiendeHabiendo.lastLocation = locationResult.getLastLocation();
    }

    private LocationRequest createLocationRequest() {
        // The request expires 5000 ms after it is made, well before one 30 000 ms interval passes.
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setExpirationDuration(5000)
                .setInterval(30 * 1000)
                .setFastestInterval(20 * 1000);
    }
}
