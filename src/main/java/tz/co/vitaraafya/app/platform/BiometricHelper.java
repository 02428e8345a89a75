/*
 * Biometric unlock on androidx.biometric: the system prompt hands the saved session's token back
 * once the user is recognised.
 */
package tz.co.vitaraafya.app.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import tz.co.vitaraafya.app.R;

public final class BiometricHelper {
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    public static boolean canAuthenticate(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Settles the call: resolves {token} on success, rejects with the prompt's error text on an
     * error or cancel, and rejects without prompting when unlock is off or no session is saved.
     */
    public static void prompt(FragmentActivity activity, PluginCall call) {
        String token;
        try {
            AuthStore store = new AuthStore(activity);
            if (!store.isBiometricEnabled()) {
                call.reject("Biometric unlock not enabled");
                return;
            }
            token = store.getToken();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
            return;
        }
        if (token == null) {
            call.reject("No saved session");
            return;
        }
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_title))
                .setNegativeButtonText(activity.getString(R.string.biometric_cancel))
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build();
        activity.runOnUiThread(() -> new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        JSObject ret = new JSObject();
                        ret.put("token", token);
                        call.resolve(ret);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        call.reject(errString.toString());
                    }
                }).authenticate(info));
    }
}
