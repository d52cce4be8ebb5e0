/*
 * JSON over HTTP to the family server. The base URL is the system property popporn.api.url.
 * request returns Pair(Integer status, JSONObject body or null); status 0 when the server cannot
 * be reached.
 */
package app.support;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ApiClient {
    public static final ApiClient INSTANCE = new ApiClient();

    public static String baseUrl() {
        return System.getProperty("popporn.api.url", "https://service.example");
    }

    /**
     * Any exception thrown on the way ends in Pair(0, null), so callers see the same result as for
     * an unreachable server. That includes a timeout, a bad URL, or a body that starts with "{"
     * but does not parse.
     */
    public static Pair request(Context context, String method, String path, JSONObject body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            // Pairing and login pass a null token, so they send no Authorization header.
            if (token != null)
                connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                // setDoOutput must come before getOutputStream. A null body, as every GET here
                // uses, skips the whole block and sends nothing.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more is read from the error stream, since getInputStream throws
            // for those. getErrorStream can return null, and the status is then returned with a
            // null body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject json = null;
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = in) {
                    byte[] buffer = new byte[8192];
                    for (int read = input.read(buffer); read >= 0; read = input.read(buffer))
                        bytes.write(buffer, 0, read);
                }
                String text = bytes.toString("UTF-8").trim();
                // Only text that starts with "{" is parsed. An array, plain text or an empty reply
                // gives a null body with the real status.
                json = text.startsWith("{") ? new JSONObject(text) : null;
            }
            return new Pair(status, json);
        } catch (Exception e) {
            return new Pair(0, null);
        } finally {
            // The connection is disconnected on every path, the returns inside try and catch
            // included.
            if (connection != null)
                connection.disconnect();
        }
    }
}
