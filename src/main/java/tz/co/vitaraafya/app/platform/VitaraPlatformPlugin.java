/*
 * Exposes native services to the web layer as a Capacitor plugin: login, logout and session
 * lookup, the offline sync queue, dispatch location tracking, biometrics, runtime permissions,
 * device location, push token registration and native map overlays. Network and storage work goes
 * to a background executor and settles the PluginCall there. Map work happens on the UI thread
 * through a lazily created VitaraMapOverlay. Calls that need a token read it from the AuthStore,
 * which login fills and logout clears. Queued sync items trigger a network-constrained
 * VitaraSyncWorker.
 */
package tz.co.vitaraafya.app.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VitaraPlatform")
public class VitaraPlatformPlugin extends Plugin {
    /**
     * Created on first use by mapOverlay() and reused for every map slot afterwards.
     */
    private VitaraMapOverlay mapOverlay;

    /** Runs the background work; idle threads end after a minute. */
    private final java.util.concurrent.ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Builds a new AuthStore on every call rather than keeping one; construction can throw I/O or
     * security exceptions, which callers turn into rejections.
     */
    private AuthStore authStore() throws java.io.IOException, java.security.GeneralSecurityException {
        return new AuthStore(getContext());
    }

    /**
     * Like authStore(), returns a fresh SyncRepository each time.
     */
    private SyncRepository syncRepo() throws java.io.IOException, java.security.GeneralSecurityException {
        return new SyncRepository(getContext());
    }

    @PluginMethod
    public void getApiVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("apiVersion", 2);
        call.resolve(ret);
    }

    /**
     * Missing credentials are rejected straight away; the network request runs on the background
     * executor so the plugin call does not block.
     */
    @PluginMethod
    public void login(PluginCall call) {
        String identifier = call.getString("identifier");
        String password = call.getString("password");
        if (identifier == null || password == null) {
            call.reject("identifier and password required");
            return;
        }
        executor.execute(() -> runLogin(identifier, password, call));
    }

    private void runLogin(String identifier, String password, PluginCall call) {
        try {
            ApiClient api = new ApiClient(getContext());
            JSONObject body = new JSONObject();
            body.put("identifier", identifier);
            body.put("password", password);
            JSONObject result = api.postJson("/api/v1/auth", body, null);
            // A response counts as a success only when the HTTP code is 2xx and the body also has
            // success true; for example 200 with success false is rejected with the server's error
            // text, or "Login failed" if there is none.
            int code = result.optInt("_httpCode", 0);
            if (code < 200 || code >= 300 || !result.optBoolean("success", false)) {
                call.reject(result.optString("error", "Login failed"));
                return;
            }
            String token = result.getString("token");
            JSONObject user = result.getJSONObject("user");
            // The session is saved before resolving, so getToken and other token-based calls can
            // see it as soon as the web layer has the result.
            authStore().saveSession(token, user);
            JSObject ret = new JSObject();
            ret.put("token", token);
            ret.put("user", user);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Login error: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void logout(PluginCall call) {
        executor.execute(() -> runLogout(call));
    }

    private void runLogout(PluginCall call) {
        // Server-side logout is best effort; local data is cleared regardless
        try {
            // Any failure in reading the token or calling the server is swallowed here so the
            // local clean-up below still runs.
            String token = authStore().getToken();
            if (token != null && !token.isEmpty()) {
                ApiClient api = new ApiClient(getContext());
                api.postJson("/api/v1/auth/logout", new JSONObject(), token);
            }
        } catch (Exception ignored) {
        }
        try {
            // Queued sync items are cleared before the session, and the call fails only if this
            // local clean-up throws.
            syncRepo().clearAll();
            authStore().clearSession();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getSession(PluginCall call) {
        executor.execute(() -> runGetSession(call));
    }

    private void runGetSession(PluginCall call) {
        try {
            String token = authStore().getToken();
            // Rejects without a network request when no token is stored; otherwise any 2xx reply
            // is passed back whole under "session".
            if (token == null || token.isEmpty()) {
                call.reject("Not authenticated");
                return;
            }
            ApiClient api = new ApiClient(getContext());
            JSONObject session = api.getJson("/api/v1/session", token);
            int code = session.optInt("_httpCode", 0);
            if (code < 200 || code >= 300) {
                call.reject(session.optString("error", "Session failed"));
                return;
            }
            JSObject ret = new JSObject();
            ret.put("session", session);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void flushSyncNow(PluginCall call) {
        executor.execute(() -> runFlushSync(call));
    }

    private void runFlushSync(PluginCall call) {
        try {
            // Flushes the queue on a background thread and returns whatever flushNow reports,
            // unchanged.
            JSONObject result = syncRepo().flushNow();
            JSObject ret = new JSObject();
            ret.put("result", result);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void enqueueSyncItem(PluginCall call) {
        String entityType = call.getString("entityType");
        String entityAction = call.getString("entityAction");
        if (entityType == null || entityAction == null) {
            call.reject("entityType and entityAction required");
            return;
        }
        try {
            // The payload is rebuilt as a JSONObject from its string form; if it is absent an
            // empty object is queued.
            JSONObject payload = call.getObject("payload") != null
                ? new JSONObject(call.getObject("payload").toString())
                : new JSONObject();
            String localId = call.getString("clientId");
            // facilityId is read only when the key is present, so an absent key enqueues null.
            Integer facilityId = call.getData().has("facilityId")
                ? call.getInt("facilityId")
                : null;
            long rowId = syncRepo().enqueue(entityType, entityAction, payload, localId, facilityId);
            // A sync job is scheduled after every enqueue, and the reply gives the new row id and
            // the pending count after the insert.
            scheduleSyncWorker();
            JSObject ret = new JSObject();
            ret.put("id", rowId);
            ret.put("pending", syncRepo().pendingCount());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getPendingSyncCount(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            ret.put("pending", syncRepo().pendingCount());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /**
     * Queues a one-off VitaraSyncWorker that WorkManager starts only once a network connection is
     * available.
     */
    private void scheduleSyncWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(VitaraSyncWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getContext()).enqueue(work);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        try {
            String token = authStore().getToken();
            JSObject ret = new JSObject();
            ret.put("token", token);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void watchDispatch(PluginCall call) {
        Integer assignmentId = call.getInt("assignmentId");
        // intervalSec defaults to 30 and goes to the service under "interval_sec"; assignmentId
        // must be present and greater than zero.
        Integer intervalSec = call.getInt("intervalSec", 30);
        if (assignmentId == null || assignmentId <= 0) {
            call.reject("assignmentId required");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission required");
            return;
        }
        Intent intent = new Intent(activity, DispatchForegroundService.class);
        intent.putExtra("assignment_id", assignmentId);
        intent.putExtra("interval_sec", intervalSec != null ? intervalSec : 30);
        // From Android O on, a service started from here must be launched with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopDispatch(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        Intent intent = new Intent(activity, DispatchForegroundService.class);
        // Stopping goes through a normal startService carrying the stop action, which the service
        // receives as a new intent.
        intent.setAction("tz.co.vitaraafya.app.DISPATCH_STOP");
        activity.startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void setBiometricEnabled(PluginCall call) {
        // A missing or null "enabled" is stored as false.
        Boolean enabled = call.getBoolean("enabled", false);
        try {
            authStore().setBiometricEnabled(enabled != null && enabled);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void unlockWithBiometric(PluginCall call) {
        // The activity must be a FragmentActivity before biometrics are checked;
        // BiometricHelper.prompt then settles the call.
        if (!(getActivity() instanceof FragmentActivity)) {
            call.reject("Activity unavailable");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (!BiometricHelper.canAuthenticate(activity)) {
            call.reject("Biometric not available");
            return;
        }
        BiometricHelper.prompt(activity, call);
    }

    @PluginMethod
    public void ensurePermissions(PluginCall call) {
        JSONArray kinds = call.getArray("kinds");
        if (kinds == null) {
            call.reject("kinds array required");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        // Missing permissions go in one request with code 9000; unknown kinds are skipped.
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (int i = 0; i < kinds.length(); i++) {
            String kind = kinds.optString(i);
            String perm = permissionForKind(kind);
            if (perm == null) continue;
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 9000);
        }
        // Resolves as soon as the request is sent, without waiting for the user's answer.
        call.resolve();
    }

    /**
     * Maps a kind name to a permission, or to null for unknown names and for notifications below
     * API 33 or bluetooth below API 31, where no runtime permission is requested.
     */
    private String permissionForKind(String kind) {
        if ("camera".equals(kind)) return Manifest.permission.CAMERA;
        if ("microphone".equals(kind)) return Manifest.permission.RECORD_AUDIO;
        if ("location".equals(kind)) return Manifest.permission.ACCESS_FINE_LOCATION;
        if ("notifications".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.POST_NOTIFICATIONS;
        }
        if ("bluetooth".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Manifest.permission.BLUETOOTH_CONNECT;
        }
        return null;
    }

    /**
     * The overlay is attached to the WebView's parent so maps sit over the web content; it stays
     * null if the bridge, the WebView or a ViewGroup parent is missing, and later calls try again.
     */
    private VitaraMapOverlay mapOverlay() {
        if (mapOverlay == null && getBridge() != null && getBridge().getWebView() != null) {
            android.view.ViewParent parent = getBridge().getWebView().getParent();
            if (parent instanceof ViewGroup) {
                mapOverlay = new VitaraMapOverlay((ViewGroup) parent);
                mapOverlay.setPinMovedListener((slotId, lat, lng) -> postPinMoved(slotId, lat, lng));
            }
        }
        return mapOverlay;
    }

    @Override
    protected void handleOnPause() {
        if (mapOverlay != null) {
            mapOverlay.pauseAll();
        }
    }

    @Override
    protected void handleOnResume() {
        if (mapOverlay != null) {
            mapOverlay.resumeAll();
        }
    }

    @PluginMethod
    public void mountMap(PluginCall call) {
        // Every argument has a default, and slotId falls back to "vitara-map", the same default
        // the other map calls use.
        String slotId = call.getString("slotId", "vitara-map");
        Integer x = call.getInt("x", 0);
        Integer y = call.getInt("y", 0);
        Integer width = call.getInt("width", 300);
        Integer height = call.getInt("height", 250);
        Double lat = call.getDouble("lat", -6.369);
        Double lng = call.getDouble("lng", 34.8888);
        Float zoom = call.getFloat("zoom", 12f);
        Boolean draggable = call.getBoolean("draggablePin", false);
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        // Views must be created on the UI thread, so both the lazy overlay setup and the mount
        // happen inside runOnUiThread.
        activity.runOnUiThread(() -> {
            VitaraMapOverlay overlay = mapOverlay();
            if (overlay == null) {
                call.reject("Map overlay unavailable");
                return;
            }
            overlay.mount(slotId, x, y, width, height, lat, lng, zoom,
                    draggable != null && draggable,
                    () -> call.resolve());
        });
    }

    @PluginMethod
    public void setMapCenter(PluginCall call) {
        String slotId = call.getString("slotId", "vitara-map");
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        Float zoom = call.getFloat("zoom", 14f);
        if (lat == null || lng == null) {
            call.reject("lat and lng required");
            return;
        }
        // A slot whose map has not loaded yet is ignored by setCenter, but the call still
        // resolves.
        getBridge().executeOnMainThread(() -> {
            VitaraMapOverlay overlay = mapOverlay();
            if (overlay == null) {
                call.reject("Map overlay unavailable");
                return;
            }
            overlay.setCenter(slotId, lat, lng, zoom);
            call.resolve();
        });
    }

    @PluginMethod
    public void setMapMarkers(PluginCall call) {
        String slotId = call.getString("slotId", "vitara-map");
        com.getcapacitor.JSArray markers = call.getArray("markers");
        if (markers == null) {
            call.reject("markers required");
            return;
        }
        getBridge().executeOnMainThread(() -> {
            try {
                // The Capacitor array is copied into a plain JSONArray through its string form, and
                // any JSONException from setMarkers becomes a rejection.
                JSONArray arr = new JSONArray(markers.toString());
                VitaraMapOverlay overlay = mapOverlay();
                if (overlay == null) {
                    call.reject("Map overlay unavailable");
                    return;
                }
                overlay.setMarkers(slotId, arr);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void destroyMap(PluginCall call) {
        String slotId = call.getString("slotId", "vitara-map");
        // Resolves even when the overlay or the slot does not exist; views are removed on the UI
        // thread.
        getBridge().executeOnMainThread(() -> {
            VitaraMapOverlay overlay = mapOverlay();
            if (overlay != null) {
                overlay.destroy(slotId);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void getCurrentLocation(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission not granted");
            return;
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(activity);
        CancellationTokenSource cts = new CancellationTokenSource();
        // Asks for one high-accuracy fix; a null location is rejected separately from a task
        // failure.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
                .addOnSuccessListener(location -> {
                    if (location == null) {
                        call.reject("Location unavailable");
                        return;
                    }
                    JSObject ret = new JSObject();
                    ret.put("lat", location.getLatitude());
                    ret.put("lng", location.getLongitude());
                    ret.put("accuracy", location.getAccuracy());
                    call.resolve(ret);
                })
                .addOnFailureListener(e -> call.reject(e.getMessage(), e));
    }

    @PluginMethod
    public void registerDeviceToken(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.isEmpty()) {
            call.reject("token required");
            return;
        }
        // The empty-token check happens on the calling thread and the network work on a background
        // executor.
        executor.execute(() -> runRegisterDeviceToken(call, token));
    }

    private void runRegisterDeviceToken(PluginCall call, String token) {
        try {
            String bearer = authStore().getToken();
            if (bearer == null || bearer.isEmpty()) {
                call.reject("Not authenticated");
                return;
            }
            ApiClient api = new ApiClient(getContext());
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("platform", "android");
            // The device is identified by the platform's ANDROID_ID together with the push token
            // and the fixed platform "android".
            body.put("device_id", android.provider.Settings.Secure.getString(
                    getContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
            JSONObject result = api.postJson("/api/v1/notifications/device", body, bearer);
            int code = result.optInt("_httpCode", 0);
            if (code < 200 || code >= 300) {
                call.reject(result.optString("error", "Device register failed"));
                return;
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    // Notifies the web layer that the draggable pin was moved
    private void postPinMoved(String slotId, double lat, double lng) {
        String js = "window.dispatchEvent(new CustomEvent('vitara-map-pin',{detail:{slotId:"
                + JSONObject.quote(slotId) + ",lat:" + lat + ",lng:" + lng + "}}));";
        getBridge().getWebView().post(() -> getBridge().eval(js, null));
    }
}
