/*
 * Runs one API call as an AsyncTask: doInBackground calls callAPI, which takes the subclass's
 * getParams(), adds api_key, form-encodes the pairs and POSTs them to the address built from
 * getMethod() and getSubMethod(). The JSON answer, or a status 666 object on any failure, reaches
 * the listener through onPostExecute on the main thread. Subclasses supply only the two path parts
 * and the param map.
 */
package com.galmebex.android.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API call: POSTs its params, plus api_key, form-encoded to getURLString() in the background
 * and hands the JSON answer to the listener.
 */
public abstract class Method extends AsyncTask<Void, Void, JSONObject> {

    public static interface OnMethodResponseListener {
        void onMethodResponse(Method method, JSONObject response);
    }

    protected static final String API_KEY = "YOUR_API_KEY";

    private OnMethodResponseListener onMethodResponseListener;

    public Method(OnMethodResponseListener listener) {
        // Assigned directly: subclasses may override the setter (GetShouts ignores it).
        onMethodResponseListener = listener;
    }

    public abstract String getMethod();

    public abstract String getSubMethod();

    protected abstract Map<String, String> getParams();

    public void setOnMethodResponseListener(OnMethodResponseListener onMethodResponseListener) {
        this.onMethodResponseListener = onMethodResponseListener;
    }

    public String getURLString() {
        return System.getProperty("galmebex.api.url", "http://127.0.0.1:8480/")
                + getMethod() + "/" + getSubMethod();
    }

    /**
     * Never throws: any failure answers {"status":{"code":"666","message":...}}.
     */
    protected JSONObject callAPI() {
        HttpURLConnection connection = null;
        JSONObject json;
        try {
            Map<String, String> params = getParams();
            if (params == null)
                throw new Exception("Invalid method params");
            // Put after getParams(), so it replaces any api_key a subclass set, and the returned
            // map must accept put; otherwise the exception ends in the 666 answer.
            params.put("api_key", API_KEY);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null-valued params are left out of the body entirely rather than sent as empty
                // values.
                if (param.getValue() == null)
                    continue;
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(getURLString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is encoded to bytes first so its exact length can be declared and streamed
            // without buffering.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
            InputStream input = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            try {
                String line;
                // readLine drops line breaks, which is harmless for JSON because they can only sit
                // between tokens.
                while ((line = reader.readLine()) != null)
                    sb.append(line);
            } finally {
                reader.close();
            }
            json = new JSONObject(sb.toString());
        } catch (Exception ex) {
            // An HTTP error status makes getInputStream throw, so it lands here too, and the
            // listener sees code 666 rather than the server's own code.
            String msg = ex.getLocalizedMessage();
            if (msg == null)
                msg = ex.getMessage();
            if (msg == null)
                msg = "";
            JSONObject status = new JSONObject();
            json = new JSONObject();
            try {
                status.put("code", Integer.toString(ResponseParser.STATUS_CODE_INTERNAL));
                status.put("message", msg);
                json.put("status", status);
            } catch (JSONException ex2) {}
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return json;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return callAPI();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The result is never null, since both the try and the catch assign json; with no listener
        // it is dropped.
        if (onMethodResponseListener != null)
            onMethodResponseListener.onMethodResponse(this, result);
    }
}
