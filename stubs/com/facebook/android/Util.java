/*
 * Stand-in for the Facebook Android SDK's Util (a sign-in service that is not rebuilt here):
 * parseJson reads a Graph answer, and an answer holding "error" becomes a FacebookError.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
