/*
 * Sends one POST whose body is the given text as UTF-8 JSON, and turns a 200 reply into a
 * JSONObject on a background thread. It then reports the outcome on the main thread through
 * HttpCallback. doInBackground stores any failure text in error and returns null. onPostExecute
 * reads that null and calls back with state -1 and the error, or with state 0, "ok" and the
 * object. As an AsyncTask, each instance is started once with execute().
 */
package http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** POST 请求：发送 data，解析服务器返回的 JSON，在主线程回调 */
public class HttpTask extends AsyncTask<Void, Void, JSONObject> {
    private final String url;
    private final String data;
    private final HttpCallback callback;
    /**
     * Written by doInBackground and read later by onPostExecute; AsyncTask runs the two in that
     * order, so no lock guards it.
     */
    private String error;

    public HttpTask(String url, String data, HttpCallback callback) {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                // A null data still sends a request, with an empty body.
                out.write(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status other than 200 fails; a 204 reply, for example, yields the error "HTTP
            // 204".
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            }
            // A body that is not a JSON object throws here, and the catch below turns that
            // exception's text into the error.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            error = e.toString();
            return null;
        } finally {
            // Runs on success, HTTP error and exception alike, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            callback.onResult(0, "ok", result);
        } else {
            callback.onResult(-1, error, null);
        }
    }
}
