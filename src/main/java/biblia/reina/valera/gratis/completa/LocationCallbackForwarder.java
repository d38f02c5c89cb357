package biblia.reina.valera.gratis.completa;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Location callback that hands each result on to the LocationTracker that registered it.
 */
public class LocationCallbackForwarder extends LocationCallback {

    private final LocationTracker receiver;

    public LocationCallbackForwarder(LocationTracker receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        receiver.onLocationResult(locationResult);
    }
}
