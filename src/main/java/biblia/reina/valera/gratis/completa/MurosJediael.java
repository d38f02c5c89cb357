/*
 * Runs the subscription screen. onCreate starts a BillingProcessor with this class as its handler,
 * and the buy button only launches a subscription after onBillingInitialized has set billingReady
 * and the network and billing service are available. A finished purchase comes back through
 * onActivityResult to the processor and then to onProductPurchased. That method stores an encoded
 * record and the isPurchased flag in the shared preferences and calls
 * PushRegistration.registrarGCM. It then shows a dialog that schedules a relaunch and ends the
 * process. onDestroy releases the processor.
 */
package biblia.reina.valera.gratis.completa;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import biblia.reina.valera.gratis.completa.cualadivinacione.PushRegistration;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class MurosJediael extends BaseActivity implements BillingProcessor.IBillingHandler {

    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers utils = Helpers.hsantuarioHubieres;
    private Context context;
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    /**
     * Static, so every instance shares it; onCreate reassigns it from resources, and both click
     * listeners read it when tapped.
     */
    private static String productId;
    private BillingProcessor billingProcessor;
    private String deviceId;
    /**
     * Stays false until the billing callback onBillingInitialized runs; until then buy taps do
     * nothing.
     */
    private boolean billingReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.negociareis_nosotros);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        activity = this;

        utils.colorStatusBar(this, getWindow());

        if (analytics != null) analytics.trackScreen(this, "Subscription");

        productId = getResources().getString(R.string.product_id);
        String googlePlayKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
        String merchantId = getResources().getString(R.string.merchant_id);
        prefs = utils.getPrefs(context);
        // Read once here, before the listener is attached; onProductPurchased is the only place in
        // this class that sets it to true.
        boolean removeAds = prefs.getBoolean("isPurchased", false);
        deviceId = utils.getDeviceId(context);
        prefs.edit().putInt("removeAds", 1).apply();

        // Passing this as the handler routes initialization, purchase and error callbacks back to
        // the IBillingHandler methods below.
        billingProcessor = new BillingProcessor(this, googlePlayKey, merchantId, this);
        billingProcessor.initialize();

        Button buyNow = findViewById(R.id.buy);

        // A purchase stored earlier disables the button for the rest of this screen's life.
        if (removeAds) {
            buyNow.setEnabled(false);
        }

        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks must pass; otherwise the tap is dropped without any message to the
                // user.
                if (utils.isNetworkAvailable(context) && billingReady) {
                    // The billing service must also report support for subscription updates, or
                    // nothing is launched.
                    if (BillingProcessor.isIabServiceAvailable(context) && billingProcessor.isSubscriptionUpdateSupported()) {
                        billingProcessor.subscribe(activity, productId);
                    }
                }
            }
        });

        TextView gotoGPlay = findViewById(R.id.gplay);
        gotoGPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (utils.isNetworkAvailable(context)) {
                    // With productId "p" the link ends in "?sku=p&package=" plus this app's
                    // package name; taps while offline are ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName()));
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onProductPurchased(@NonNull String s, @Nullable TransactionDetails transactionDetails) {
        // Null details mean nothing is stored, tracked or shown.
        if (transactionDetails != null) {
            long purchaseTimeMillis = transactionDetails.purchaseInfo.purchaseData.purchaseTime.getTime();
            String purchasedToken = transactionDetails.purchaseInfo.purchaseData.purchaseToken;
            String timePurchased = String.valueOf(transactionDetails.purchaseInfo.purchaseData.purchaseTime);
            String signature = transactionDetails.purchaseInfo.signature;
            String expiryTime = String.valueOf(purchaseTimeMillis);
            // Six fields are joined with "|" in this order: device id, product id, token, purchase
            // time text, the purchase time in milliseconds as digits, and signature.
            String purchaseData = deviceId + "|" + s + "|" + purchasedToken + "|" + timePurchased + "|" + expiryTime + "|" + signature;

            SharedPreferences.Editor editor = prefs.edit();
            // The record is saved only in the form produced by utils.encode.
            editor.putString("purchaseInfo", utils.encode(purchaseData));
            // The next onCreate reads this flag and disables the buy button.
            editor.putBoolean("isPurchased", true);
            editor.apply();

            PushRegistration.getInstance().registrarGCM(this);

            if (analytics != null)
                analytics.trackEvent(context, "Subscription", "Result", "Success");

            // The dialog comes last, after the preferences edit has been applied.
            showReloadDialog();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, @Nullable Throwable throwable) {
        // When throwable is null, string concatenation records "Error: null". The error code i is
        // not reported.
        if (analytics != null)
            analytics.trackEvent(context, "Subscription", "Result", "Error: " + throwable);

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
        billingReady = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor gets the result first, because purchase callbacks depend on it; only
        // results it does not handle reach super.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog cannot be cancelled, so its confirm button is the only way out, and that button
     * ends the process.
     */
    private void showReloadDialog() {
        final Dialog reloadDialog = new Dialog(context);
        reloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.nergalsareze_cabrito, null);

        Button confirm = layout.findViewById(R.id.subscription_reload_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadDialog.dismiss();

                // Schedule a relaunch shortly after the process exits
                Intent mStartActivity = new Intent(MurosJediael.this, LevantaLlevadlo.class);
                // FLAG_CANCEL_CURRENT replaces any pending intent already made with this request
                // code for the same target.
                int mPendingIntentId = 3432456;
                PendingIntent mPendingIntent = PendingIntent.getActivity(MurosJediael.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (mgr != null) {
                    // The RTC alarm fires on wall-clock time 100 ms from now and does not wake the
                    // device. If there is no AlarmManager, the process still exits but is not
                    // relaunched.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                }

                // The whole process ends here, not just this activity, so the relaunched app
                // starts fresh.
                System.exit(0);
            }
        });

        reloadDialog.setContentView(layout);
        reloadDialog.setCancelable(false);
        reloadDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes through onBackPressed so that it plays the same slide transition.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super, which finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that failed before the processor was assigned.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, ExtraData is reset to an empty string.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
