/*
 * Built either from explicit values or straight from an answer's JSON; both fields are set once
 * and only read afterwards.
 */
package com.app.fap.models;

import org.json.JSONObject;

/**
 * The server's envelope: a state (true when the request succeeded) and its message.
 */
public class Result {

    private boolean stateSuccess;
    private String message;

    public Result(boolean stateSuccess, String message) {
        this.stateSuccess = stateSuccess;
        this.message = message;
    }

    /**
     * Reads {"state": true|false, "message": "..."}; a missing state is a failure.
     */
    public Result(JSONObject object) {
        // A missing message gives an empty string, so getMessage never returns null for answers
        // read from JSON.
        this(object.optBoolean("state", false), object.optString("message", ""));
    }

    public boolean isStateSuccess() {
        return stateSuccess;
    }

    public String getMessage() {
        return message;
    }
}
