package tz.co.vitaraafya.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class SessionTest extends BridgeTest {
    @Test
    public void reportsApiVersion() throws Exception {
        assertEquals(2, resolved("getApiVersion", "{}").getInt("apiVersion"));
    }

    @Test
    public void signsInRegistersDeviceAndSignsOut() throws Exception {
        JSONObject login = resolved("login", LOGIN);
        String token = login.getString("token");
        assertEquals("Asha M.", login.getJSONObject("user").getString("name"));
        assertEquals(token, resolved("getToken", "{}").getString("token"));
        assertEquals("asha", resolved("getSession", "{}").getJSONObject("session")
                .getJSONObject("user").getString("identifier"));

        resolved("registerDeviceToken", "{token:'abc'}");
        JSONObject device = server.devices.get("asha").get(0);
        assertEquals("abc", device.getString("token"));
        assertEquals("android", device.getString("platform"));

        resolved("logout", "{}");
        assertFalse(server.sessions.containsKey(token));
        assertTrue(resolved("getToken", "{}").isNull("token"));
        assertEquals("Not authenticated", rejected("getSession", "{}"));
    }

    @Test
    public void rejectsBadCredentialsAndMissingArguments() throws Exception {
        assertEquals("Invalid identifier or password", rejected("login", "{identifier:'asha',password:'nope'}"));
        assertEquals("identifier and password required", rejected("login", "{identifier:'asha'}"));
        assertEquals("token required", rejected("registerDeviceToken", "{token:''}"));
    }

    @Test
    public void unlocksWithFingerprintOnlyWhenEnabled() throws Exception {
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        sensor.setCanAuthenticate(false);
        assertEquals("Biometric not available", rejected("unlockWithBiometric", "{}"));
        sensor.setCanAuthenticate(true);
        String token = resolved("login", LOGIN).getString("token");
        assertEquals("Biometric unlock not enabled", rejected("unlockWithBiometric", "{}"));

        resolved("setBiometricEnabled", "{enabled:true}");
        String unlock = showPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(token, reply(unlock).getJSONObject("data").getString("token"));

        unlock = showPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("Too many attempts", reply(unlock).getJSONObject("error").getString("message"));
    }

    private String showPrompt() throws Exception {
        String id = post("unlockWithBiometric", "{}");
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
        return id;
    }
}
