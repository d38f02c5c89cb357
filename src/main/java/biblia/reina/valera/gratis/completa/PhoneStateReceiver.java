/*
 * Receives telephony broadcasts and reads the call state extra from the intent, but only when
 * helper.isCallerEnabled reports true; the receiver keeps no state of its own.
 */
package biblia.reina.valera.gratis.completa;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {

    private final Helpers helper = Helpers.hsantuarioHubieres;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (helper.isCallerEnabled(context)) {
            intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        }
    }
}
