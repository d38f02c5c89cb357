package biblia.reina.valera.gratis.completa;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Location callback that hands each result on to the NaciesePeladura that registered it.
 */
public class CaminoOruga extends LocationCallback {

    private final NaciesePeladura receiver;

    public CaminoOruga(NaciesePeladura receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        receiver.onLocationResult(locationResult);
    }
}
