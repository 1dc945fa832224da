/*
 * Runs one HTTP exchange on AsyncTask's background thread and passes the reply text to callback
 * from onPostExecute. doInBackground rewrites the url through serverUrl, sets the method and
 * headers, writes an optional body (built by multipart when a file is given) and reads the whole
 * reply with read. Any exception gives a null result. That includes an HTTP error status, which
 * makes getInputStream throw. The connection is disconnected in every case.
 */
package com.qq.e.union.tools.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.qq.e.union.tools.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one HTTP request off the main thread and hands the reply's text, or null when the request
 * fails, to callback on the main thread. The arguments of execute are the url alone (a GET); the
 * url, method, headers and JSON body; or those and a file, which uploads the body's top-level
 * fields and the file as multipart/form-data.
 */
public class FeedbackTask extends AsyncTask<Object, Void, String> {

    /**
     * Assign before execute. It is read only in onPostExecute, on the main thread, and when it is
     * null the result is dropped.
     */
    public FeedbackCallback callback;

    public interface FeedbackCallback {
        void onResult(String result);
    }

    @Override
    protected String doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            // A params[0] that is not a String throws ClassCastException, which the catch below
            // turns into a null result.
            connection = (HttpURLConnection) new URL(serverUrl((String) params[0])).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // With the url alone the method is GET; any longer argument list must carry the method
            // in params[1].
            connection.setRequestMethod(params.length > 1 ? (String) params[1] : "GET");
            if (params.length > 2 && params[2] != null) {
                for (Map.Entry<?, ?> header : ((Map<?, ?>) params[2]).entrySet()) {
                    connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
                }
            }
            if (params.length > 3 && params[3] != null) {
                String body = params[3].toString();
                // A fifth argument switches to multipart. params[3] must then be a JSONObject and
                // params[4] a File, or a cast throws and the result is null. The Content-Type set
                // here replaces one from the headers map, because it is set after them.
                if (params.length > 4) {
                    // The boundary is "----gdt" followed by the current millisecond count.
                    String boundary = "----gdt" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(boundary, (JSONObject) params[3], (File) params[4]);
                }
                // getOutputStream throws a ProtocolException unless doOutput was set first.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the return in the try and after the catch, so every path releases the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * When the system property tools.server is set (http://127.0.0.1:8080, say), it replaces the
     * scheme and host of the url.
     */
    private static String serverUrl(String url) {
        String server = System.getProperty("tools.server");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        return server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    /**
     * Each top-level field of the JSON object is a form field, and the file's text the part "file".
     */
    private static String multipart(String boundary, JSONObject fields, File file) throws Exception {
        StringBuilder body = new StringBuilder();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is appended through its toString, so a nested object or array is sent as
            // JSON text.
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(key)
                    .append("\"\r\n\r\n").append(fields.get(key)).append("\r\n");
        }
        // The whole file is read into memory and sent as one text/plain part. It is followed by
        // the closing boundary, which ends in "--".
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(file.getName()).append("\"\r\nContent-Type: text/plain\r\n\r\n")
                .append(FileUtils.readFile(file)).append("\r\n--").append(boundary).append("--\r\n");
        return body.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The reply is always decoded as UTF-8, whatever charset its headers name.
        return out.toString("UTF-8");
    }
}
