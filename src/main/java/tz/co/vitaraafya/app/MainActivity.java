/*
 * The app's launcher activity: Capacitor's BridgeActivity hosting the web layer, with the native
 * VitaraPlatform plugin registered before the bridge starts.
 */
package tz.co.vitaraafya.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import tz.co.vitaraafya.app.platform.VitaraPlatformPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(VitaraPlatformPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
