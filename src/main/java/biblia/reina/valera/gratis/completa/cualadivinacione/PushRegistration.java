/*
 * Sends this install's package name, device id and a token to the server's register endpoint as a
 * POST on the shared Volley queue, and sets pushRegistered in preferences once the server answers.
 * The token is made on the first call and kept, so later calls resend the same value.
 */
package biblia.reina.valera.gratis.completa.cualadivinacione;

/*
 * Registers this install for the app's push messages with the app's server. The push service
 * itself is a stand-in: a random UUID kept under "pushToken" stands for the push token.
 */

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import biblia.reina.valera.gratis.completa.Helpers;
import biblia.reina.valera.gratis.completa.R;

public class PushRegistration {

    private static final String TAG = "PushRegistration";
    private static PushRegistration instance;

    /**
     * Lazily created under the class lock; the object holds no state of its own, so sharing one
     * instance is enough.
     */
    public static synchronized PushRegistration getInstance() {
        if (instance == null) {
            instance = new PushRegistration();
        }
        return instance;
    }

    public void registrarGCM(Context context) {
        // Uses the application context because the Volley callbacks below keep it after this call
        // returns.
        final Context appContext = context.getApplicationContext();
        final Helpers utils = Helpers.hsantuarioHubieres;
        final SharedPreferences prefs = utils.getPrefs(appContext);

        String token = prefs.getString("pushToken", null);
        // A UUID is generated only when no token is stored yet, so it stays fixed across calls and
        // restarts.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("pushToken", token).apply();
        }
        final String pushToken = token;

        // "register" is appended with no separator, so the server_url resource has to end with
        // one.
        String url = appContext.getString(R.string.server_url) + "register";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any successful response sets the flag, whatever its body says.
                prefs.edit().putBoolean("pushRegistered", true).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; there is no retry here and pushRegistered keeps its
                // old value.
                Log.w(TAG, "Push registration failed: " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("package", appContext.getPackageName());
                params.put("device", utils.getDeviceId(appContext));
                params.put("token", pushToken);
                return params;
            }
        };
        utils.getRequestQueue(appContext).add(request);
    }
}
