/*
 * Sends JSON requests to the app's API server, whose base URL is the api_base_url string resource.
 * Every reply body comes back as a JSONObject with the HTTP status added under "_httpCode", error
 * replies included, so callers decide what counts as success.
 */
package tz.co.vitaraafya.app.platform;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.vitaraafya.app.R;

public class ApiClient {
    private final String baseUrl;

    public ApiClient(Context context) {
        this.baseUrl = context.getString(R.string.api_base_url);
    }

    public JSONObject postJson(String path, JSONObject body, String bearerToken) throws IOException, JSONException {
        return request("POST", path, body, bearerToken);
    }

    public JSONObject getJson(String path, String bearerToken) throws IOException, JSONException {
        return request("GET", path, null, bearerToken);
    }

    /** An empty body reads as an empty object, so "_httpCode" is always there. */
    private JSONObject request(String method, String path, JSONObject body, String bearerToken)
            throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (bearerToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (Scanner scanner = new Scanner(in, "UTF-8")) {
                    text = scanner.useDelimiter("\\A").hasNext() ? scanner.next().trim() : "";
                }
            }
            JSONObject result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            result.put("_httpCode", code);
            return result;
        } finally {
            conn.disconnect();
        }
    }
}
