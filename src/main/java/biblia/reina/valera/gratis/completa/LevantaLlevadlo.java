/*
 * Splash activity that prepares the app on launch and then forwards to the next screen. onCreate
 * counts launches and creates the bundled database. When a network is available, it posts the
 * device id to a per-package JSON endpoint. saveServerConfig stores that reply in shared
 * preferences and then starts an immediate Play update check. A runnable delayed by four seconds
 * reads the permission flags and the find and state values, which the server reply may have
 * changed in the meantime, and picks one of two activities. onStart reads the install referrer
 * while it is unread, onResume reposts or skips the wait, and the stop and destroy callbacks
 * release the handler, request queue, location tracker and update listener.
 */
package biblia.reina.valera.gratis.completa;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import biblia.reina.valera.gratis.completa.cualadivinacione.PushRegistration;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.LocationResult;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class LevantaLlevadlo extends BaseActivity implements InstallReferrerStateListener, LocationTracker.Callback, InstallStateUpdatedListener {
	private final Analytics tracker = Analytics.hsantuarioHubieres;
	private final Helpers helper = Helpers.hsantuarioHubieres;
	private boolean referrerConnectionStarted;
	private boolean neverPermissions;
	/**
	 * Server-controlled switches. They are seeded from preferences, with string-resource defaults,
	 * and overwritten by saveServerConfig. A value of 1 turns on the location or state requirement
	 * in the routing check.
	 */
	private int findValue, stateValue;
	/**
	 * Set when any of the helper's autostart intents resolves to an activity on this device.
	 */
	private boolean isChinese = false;
	/**
	 * Filled only by updatePermissions; when it is not called, these flags stay false.
	 */
	private boolean hasLocationPermission,hasStatePermission,hasOverlayPermission,hasChinesePermission;
	private final Handler mHandler = new SplashHandler(this);
	private Runnable delayedRunnable;
	private SharedPreferences prefs;
	private Context context;
	private LocationTracker locationRequester;
	private RequestQueue requestQueue;
	private InstallReferrerClient referrerClient;
	/*APP UPDATE*/
	private static final int REQUEST_CODE_UPDATE = 3545;
	private AppUpdateManager appUpdateManager;
	/**
	 * Set once an immediate update flow has started. While it is true, onResume neither opens home
	 * nor reposts the delayed runnable.
	 */
	private boolean updateInProgress;

	/**
	 * The field initializer creates this handler on the main thread, so the delayed move-on runs
	 * there.
	 */
	private static class SplashHandler extends Handler {
		public SplashHandler(LevantaLlevadlo activity) {
			WeakReference<LevantaLlevadlo> mSplashController = new WeakReference<>(activity);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // No titlebar
		setContentView(R.layout.taanach_delante);
		context = this;
		helper.colorStatusBar(this,getWindow());
		ExtiendeHabiendo.splashStopped=0;
		ExtiendeHabiendo.splashCreated=true;
		prefs = helper.getPrefs(getApplicationContext());
		// Below API 23 there are no runtime permissions, so storing neverPermissions skips the
		// permission screen for good.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			prefs.edit().putBoolean("neverPermissions",true).apply();
		}
		// Launch counter: each creation of this activity adds one, so 0 on first run becomes 1.
		int timesApp = prefs.getInt("timesApp",0);
		timesApp++;
		prefs.edit().putInt("timesApp",timesApp).apply();
		neverPermissions = prefs.getBoolean("neverPermissions",false);
		// Stored values win. The string resources supply the defaults and must hold integers, or
		// parseInt throws.
		findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.find)));
		stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.state)));
		int bookTotal = prefs.getInt("bookTotal",0);
		/* PUSH */
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Stores the push payload's "Action" extra for a later screen; every launch that
			// carries extras overwrites it.
			prefs.edit().putString("ExtraData", bundle.getString("Action")).apply();
		}
		/* TRACKER ANALYTICS */
		if(tracker != null)
			tracker.trackScreen(this,"Splash");

		final Intent miuiIntent2 = new Intent("miui.intent.action.APP_PERM_EDITOR");
		miuiIntent2.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
		miuiIntent2.putExtra("extra_pkgname", getPackageName());
		// Stops at the first autostart intent that resolves, and persists the flag so other
		// screens can read it.
		for(Intent intent: helper.AUTOSTART_INTENTS){
			if(getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null){
				isChinese = true;
				prefs.edit().putBoolean("is_chinese",true).apply();
				break;
			}
		}
		final BibleDatabase mDbHelper = new BibleDatabase(getApplicationContext());
		// Runs before the network work so the database file exists when the book count is read
		// below.
		mDbHelper.createDatabase();
		if(helper.isNetworkAvailable(this)){
			if(tracker != null) {
				tracker.startSession(getApplicationContext());
				tracker.recordAppInfo(getApplicationContext());
			}
			helper.initFacebookAds(context);
			helper.initAdmob(context);
			helper.loadInterstitial(getApplicationContext());
			// The endpoint is the server base URL followed by the package name and ".json".
			final String myUrl = getResources().getString(R.string.server_url)+getPackageName()+".json";
			StringRequest backReq = new StringRequest(Request.Method.POST, myUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					String jsonStr;
					try {
						// Turns each character into its ISO-8859-1 byte as a percent escape, then
						// decodes those bytes as UTF-8. A UTF-8 body that was read as ISO-8859-1
						// therefore comes out with its multi-byte characters restored.
						jsonStr = URLEncoder.encode(response, "iso8859-1");
						jsonStr = URLDecoder.decode(jsonStr, "UTF-8");
						saveServerConfig(jsonStr);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						if(tracker != null)
							tracker.trackEvent(context,"Message", "Error", String.valueOf(e));
					}
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error){
					if(tracker != null)
						tracker.trackEvent(context,"Json", "Read", "Error: " + error);
				}
			}){
				@Override
				protected Map<String,String> getParams(){
					Map<String,String> params = new HashMap<String, String>();
					// The only POST field is the helper-encoded device id.
					params.put("request", helper.encode(helper.getDeviceId(context)));
					return params;
				}};
			// The tag lets onDestroy cancel this request through cancelAll(this) if the activity
			// goes away first.
			backReq.setTag(this);
			requestQueue = Volley.newRequestQueue(context);
			requestQueue.add(backReq);
			PushRegistration.getInstance().registrarGCM(getApplicationContext());
		}
		if(!updateInProgress) {
			delayedRunnable = new Runnable() {
				@Override
				public void run() {
					if(helper.isToolbarEnabled(context)) helper.startToolbarService(context);
					Intent nextScreen;
					// Checked when the runnable fires, not when it is posted. Example: find 1,
					// state 0 and location granted goes to DiciendoCastigo. Find 1, state 1, with
					// no overlay permission and no autostart permission, fails both branches and
					// goes to PerfectamentSanar.
					if((hasLocationPermission && hasStatePermission && hasOverlayPermission && !isChinese) || neverPermissions || (findValue == 0 && stateValue == 0) || (findValue == 0 && stateValue == 1 && hasStatePermission) || (findValue == 1 && stateValue == 0 && hasLocationPermission)) {
						nextScreen = new Intent(LevantaLlevadlo.this, DiciendoCastigo.class);
					} else if (hasLocationPermission && hasStatePermission && hasOverlayPermission && hasChinesePermission) {
						nextScreen = new Intent(LevantaLlevadlo.this, DiciendoCastigo.class);
					} else {
						nextScreen = new Intent(LevantaLlevadlo.this, PerfectamentSanar.class);
					}
					// The next screen receives every flag plus "Ref", so it knows the caller and
					// which permissions are still missing.
					nextScreen.putExtra("Perm_Location", hasLocationPermission);
					nextScreen.putExtra("Perm_State", hasStatePermission);
					nextScreen.putExtra("Perm_Overlay", hasOverlayPermission);
					nextScreen.putExtra("Perm_Chinese", hasChinesePermission);
					nextScreen.putExtra("Is_Chinese", isChinese);
					nextScreen.putExtra("Ref", "Splash");
					startActivity(nextScreen);
					// Finishing removes the splash from the back stack.
					finish();
				}
			};
			// Four-second wait. onPause removes it, and onResume posts it again with a fresh
			// delay.
			mHandler.postDelayed(delayedRunnable, 4000L);
		}
		/* Create the database */
		if(bookTotal == 0) {
			// The book count is read only while the stored total is 0; after that the saved
			// nonzero value is reused.
			mDbHelper.openDatabase();
			prefs.edit().putInt("bookTotal", mDbHelper.getBookCount()).apply();
			mDbHelper.closeDatabase();
		}
		/* Permission flags */
		if(!neverPermissions && (findValue == 1 || stateValue == 1 || (!helper.isAutostartGranted(context) && isChinese))) updatePermissions();
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		// Acts only after onStart has started a connection on a client that reports ready.
		if(referrerClient.isReady() && referrerConnectionStarted){
			if(referrerClient != null) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						// Connection established.
						ReferrerDetails response = null;
						// The referrer string is kept in "installReferer". A RemoteException only
						// skips the save, and the connection is still ended below.
						try {
							response = referrerClient.getInstallReferrer();
							if (response != null){
								final String referrer = response.getInstallReferrer();
								if (prefs != null)
									prefs.edit().putString("installReferer", referrer).apply();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						referrerClient.endConnection();
						break;
					// Each handled response code ends the connection; any other code leaves it
					// open.
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						// API not available on the current Play Store app.
						referrerClient.endConnection();
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						// Connection couldn't be established.
						referrerClient.endConnection();
						break;
				}
			}
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
	}

	/**
	 * Parses the server reply, writes each known key into preferences, then checks for an update.
	 * The keys are read in a fixed order inside one try, so a missing key stops the reads there.
	 * For example, if "toolbar" is absent, run, natives, inters, exits and find are saved, and the
	 * rest stay null and untouched. An empty object skips all writes but still reaches the update
	 * check.
	 */
	public void saveServerConfig(String response){
		SharedPreferences.Editor editor = prefs.edit();
		try {
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject.length() != 0) {
				String run = null,natives = null,inters = null,exits = null,nat = null,store = null,state= null,find = null,video = null,toolbar= null,shortcut= null,
						tool_prompt= null,call_prompt= null;
				try {
					run = String.valueOf(jsonObject.get("run"));
					natives = String.valueOf(jsonObject.get("natives"));
					inters = String.valueOf(jsonObject.get("inters"));
					exits = String.valueOf(jsonObject.get("exits"));
					find = String.valueOf(jsonObject.get("find"));
					toolbar = String.valueOf(jsonObject.get("toolbar"));
					nat = String.valueOf(jsonObject.get("nat"));
					state = String.valueOf(jsonObject.get("state"));
					store = String.valueOf(jsonObject.get("store"));
					video = String.valueOf(jsonObject.get("video"));
					shortcut = String.valueOf(jsonObject.get("shortcut"));
					tool_prompt = String.valueOf(jsonObject.get("tool_prompt"));
					call_prompt = String.valueOf(jsonObject.get("call_prompt"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//LOAD DB CONFIG
				if (run != null) {
					// Only "0" and "1" change isPurchased; any other value keeps the stored flag.
					switch (run) {
						case "0":
							editor.putBoolean("isPurchased", false).apply();
							break;
						case "1":
							editor.putBoolean("isPurchased", true).apply();
							break;
					}
				}
				if (natives != null)
					editor.putInt("natives", Integer.parseInt(natives)).apply();
				if (inters != null)
					editor.putInt("inters", Integer.parseInt(inters)).apply();
				if (exits != null)
					editor.putInt("exits", Integer.parseInt(exits)).apply();
				if (nat != null)
					editor.putInt("nat", Integer.parseInt(nat)).apply();
				if (store != null)
					editor.putInt("store", Integer.parseInt(store)).apply();
				if (video != null)
					editor.putInt("video", Integer.parseInt(video)).apply();
				if (shortcut != null)
					editor.putInt("shortcut", Integer.parseInt(shortcut)).apply();
				if (toolbar != null)
					editor.putInt("toolbar", Integer.parseInt(toolbar)).apply();
				if (tool_prompt != null)
					editor.putInt("tool_prompt", Integer.parseInt(tool_prompt)).apply();
				if (call_prompt != null)
					editor.putInt("call_prompt", Integer.parseInt(call_prompt)).apply();
				if (find != null) {
					editor.putInt("find", Integer.parseInt(find)).apply();
					// A value of 1 starts location at once, and findValue is updated so the
					// pending runnable sees the new value.
					if (find.equals("1")) {
						startLocation();
					}
					findValue = Integer.parseInt(find);
				}
				if (state != null) {
					editor.putInt("state", Integer.parseInt(state)).apply();
					// stateValue is refreshed for the same reason, before the delayed routing
					// check reads it.
					stateValue = Integer.parseInt(state);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs whether or not the JSON parsed; the update check needs API 21 or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
			// Asks Play for the current update information.
			com.google.android.play.core.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			// Checks that the platform will allow the specified type of update.
			appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
				// Only an available update that allows the immediate type starts the flow.
				// Otherwise the flag is cleared so the splash can move on.
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					// Request the update.
					try {
						// The result returns with REQUEST_CODE_UPDATE. If starting the flow
						// throws, the flag stays false.
						appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_CODE_UPDATE);
						updateInProgress = true;
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				} else {
					updateInProgress = false;
				}
			});
		}
	}

	@Override
	public void onStateUpdate(@NotNull InstallState state) {
	}

	/**
	 * Called from onCreate only when find or state is 1, or when an autostart screen exists and
	 * its permission is missing. It sets the location and state flags to true without a runtime
	 * check. Overlay uses Settings.canDrawOverlays from API 23 up. The autostart flag is read only
	 * on devices found to have an autostart screen.
	 */
	private void updatePermissions(){
		hasLocationPermission = true;
		hasStatePermission = true;
		hasOverlayPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context));
		if(isChinese) hasChinesePermission = helper.isAutostartGranted(context);
	}

	private void startLocation(){
		// Tracking starts only when coarse location is already granted; no prompt is shown here.
		if (EasyPermissions.hasPermissions(context,
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
			locationRequester = LocationTracker.getInstance();
			locationRequester.start(context, this);
		}
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		if (locationResult != null) {
			// The last fix goes into a static on ExtiendeHabiendo, where other code can read it.
			ExtiendeHabiendo.lastLocation = locationResult.getLastLocation();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The referrer is fetched only while the helper reports it unread. Setup completes
		// asynchronously in onInstallReferrerSetupFinished.
		if(helper.isInstallReferrerUnread(getApplicationContext())){
			referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
			try{
				referrerClient.startConnection(this);
				referrerConnectionStarted = true;
			}finally {
				// Because it sits in finally, this event is sent whether or not startConnection
				// succeeded.
				if(tracker != null)
					tracker.trackEvent(context,"Referer","Error","No");
			}
			// Location also starts here when find is already 1 from the stored preferences.
			if(findValue == 1)startLocation();
		}
		// The splash closes itself when this helper check returns true.
		if(helper.otocadoAcontecioApp(this)) finish();
	}

	@Override
	public void onPause(){
		super.onPause();
		if(mHandler != null)
			mHandler.removeCallbacks(delayedRunnable);
	}

	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences.Editor preferences = helper.getPrefs(getApplicationContext()).edit();
		// On every resume, stores the encoded current date under "pazMundial".
		preferences.putString("pazMundial", helper.encodeDate(helper.getTodayDate()));
		preferences.apply();
		// splashStopped is 1 only after onStop, so returning to a stopped splash goes straight
		// home instead of waiting again.
		if(ExtiendeHabiendo.splashStopped == 1 && (!updateInProgress)){
			helper.openHome(this, "Splash");
		}else if(delayedRunnable != null && !updateInProgress){
			// A pause without a stop removed the pending move on; it is posted again.
			mHandler.removeCallbacks(delayedRunnable);
			mHandler.postDelayed(delayedRunnable, 4000L);
		}
		if(helper.otocadoAcontecioApp(this)) finish();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Marks that the splash has left the screen; onCreate resets this to 0.
		ExtiendeHabiendo.splashStopped=1;
		if(locationRequester != null)
			locationRequester.stop();
		if (appUpdateManager != null)
			appUpdateManager.unregisterListener(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mHandler != null)
			mHandler.removeCallbacks(delayedRunnable);
		if(requestQueue != null)
			requestQueue.cancelAll(this);
		// Clears the app-open state that the helper keeps for this activity.
		helper.setAppOpenFromActivity(false,this);
		if(locationRequester != null)
			locationRequester.stop();
		if (appUpdateManager != null)
			appUpdateManager.unregisterListener(this);
	}
}
