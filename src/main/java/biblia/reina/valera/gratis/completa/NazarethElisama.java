/*
 * Starts the toolbar service on any broadcast that has an action, but only when Helpers reports
 * the toolbar as enabled.
 */
package biblia.reina.valera.gratis.completa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NazarethElisama extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Helpers utils = Helpers.hsantuarioHubieres;
        if (intent.getAction() != null) {
            if (utils.isToolbarEnabled(context))
                utils.startToolbarService(context);
        }
    }

}
