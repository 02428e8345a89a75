package tz.co.vitaraafya.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import tz.co.vitaraafya.stubs.AndroidKeyStoreProvider;
import tz.co.vitaraafya.stubs.ApiServer;

/** Starts the stand-in API server where the app's setting points, launches MainActivity, calls the plugin as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected static final String LOGIN = "{identifier:'asha',password:'s3cret'}";
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    private int callbackId;

    @Before
    public void launch() throws Exception {
        AndroidKeyStoreProvider.install();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        server = new ApiServer(URI.create(activity.getString(R.string.api_base_url)).getPort(), "asha:s3cret:Asha M.");
    }

    /** Each test has a new Application; WorkManager keeps the old one's instance in statics. */
    @After
    public void tearDown() throws Exception {
        server.stop();
        WorkManagerImpl.setDelegate(null);
        Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        workManager.set(null, null);
    }

    protected String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{callbackId:'" + id + "',pluginId:'VitaraPlatform',methodName:'" + method + "',options:" + options + "}");
        return id;
    }

    /** The reply Capacitor evaluates in the WebView for call id. */
    protected JSONObject reply(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 1000; i++) {
            idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(reply.getString("callbackId"))) {
                    return reply;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to call " + id);
    }

    protected JSONObject resolved(String method, String options) throws Exception {
        JSONObject reply = reply(post(method, options));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }

    protected String rejected(String method, String options) throws Exception {
        JSONObject reply = reply(post(method, options));
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** The device reports a GPS fix at (-6.8, 39.28), 8 m accurate, at time ms. */
    protected void reportFix(long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.8);
        fix.setLongitude(39.28);
        fix.setAccuracy(8f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(time * 1_000_000L);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }
}
