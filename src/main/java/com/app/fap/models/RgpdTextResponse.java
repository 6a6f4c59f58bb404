/*
 * Wraps a single text value read from the "rgpd_text" field of a JSON response.
 */
package com.app.fap.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RgpdTextResponse {

    private String rgpdText;

    public RgpdTextResponse() {}
    public String getRgpdText() {
        return rgpdText;
    }

    public void setRgpdText(String rgpdText) {
        this.rgpdText = rgpdText;
    }

    public void populateObject(JSONObject object)
    {
        // A null object, a missing key or a JSON null leaves the current text unchanged rather
        // than clearing it.
        if (object != null) {
            if (object.has("rgpd_text") && !object.isNull("rgpd_text")) {
                try {
                    this.setRgpdText(object.getString("rgpd_text"));

                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
    }

}
