/*
 * Reads the status and data of a Method answer: getStatusCode pulls status.code, and the two data
 * getters return data only when that code is 200, otherwise showing a long toast with the text
 * getStatusCodeString picks and returning null.
 */
package com.galmebex.android.api;

import android.content.Context;
import android.widget.Toast;

import com.galmebex.android.R;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the {"status":{"code":N,"message":"..."},"data":...} answers of the API.
 */
public final class ResponseParser {

    public static final int STATUS_CODE_INTERNAL = 666;

    private ResponseParser() {
    }

    /**
     * status.code as an int (a string of digits reads too); a null answer or a missing status
     * gives 666.
     */
    public static int getStatusCode(JSONObject response) {
        if (response == null)
            return STATUS_CODE_INTERNAL;
        JSONObject status = response.optJSONObject("status");
        if (status == null)
            return STATUS_CODE_INTERNAL;
        // Because optInt parses digit strings, the "666" that Method writes into its failure
        // answer reads back as 666; a non-numeric code also falls back to 666.
        return status.optInt("code", STATUS_CODE_INTERNAL);
    }

    public static String getStatusCodeString(Context context, int code) {
        switch (code) {
        case 400:
            return context.getString(R.string.api_status_code_bad_request);
        case 401:
            return context.getString(R.string.api_status_code_unauthorized);
        case 403:
            return context.getString(R.string.api_status_code_forbidden);
        case 404:
            return context.getString(R.string.api_status_code_not_found);
        case 409:
            return context.getString(R.string.api_status_code_conflict);
        // Any other code, such as 500 or the 666 of a failed call, shows the internal-error text.
        default:
            return context.getString(R.string.api_status_code_internal);
        }
    }

    public static JSONObject getJSONObjectDataOrToastError(Context context, JSONObject response) {
        // A null return means either a failed call or a 200 answer whose data is missing or not an
        // object, so callers cannot tell the two apart by null alone.
        if (isOkOrToastError(context, response))
            return response.optJSONObject("data");
        return null;
    }

    public static JSONArray getJSONArrayDataOrToastError(Context context, JSONObject response) {
        if (isOkOrToastError(context, response))
            return response.optJSONArray("data");
        return null;
    }

    private static boolean isOkOrToastError(Context context, JSONObject response) {
        int code = getStatusCode(response);
        // Only exactly 200 counts as success; any other 2xx code is toasted as an error.
        if (code == HttpStatus.SC_OK)
            return true;
        // The context comes from getActivity() in some fragments and may be null there.
        if (context != null)
            Toast.makeText(context, getStatusCodeString(context, code), Toast.LENGTH_LONG).show();
        return false;
    }
}
