/*
 * Records a CompletionHandler's outcome for tests. success and failed hold the JSON of the last
 * value passed, and each progress update is appended. done() turns true once either outcome
 * arrives.
 */
package com.prideren.testing;

import com.google.gson.Gson;
import com.prideren.jsapi.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A CompletionHandler that keeps what it was given, as JSON.
 */
public class RecordingHandler implements CompletionHandler {

    public final List<String> progress = new ArrayList<>();
    public volatile String success;
    public volatile String failed;

    private static String json(Object value) {
        // Null becomes "null", as success() with no value does, so done() is true even for a null
        // outcome.
        return value == null ? "null" : new Gson().toJson(value);
    }

    public boolean done() {
        return success != null || failed != null;
    }

    @Override
    public void success() {
        success = "null";
    }

    @Override
    public void success(Object responseData) {
        success = json(responseData);
    }

    @Override
    public void success(Object result, HashMap<String, Object> extrasHashMap) {
        // The extras are dropped; only the result is recorded.
        success = json(result);
    }

    @Override
    public void failed(Object errorData) {
        failed = json(errorData);
    }

    @Override
    public void setProgressData(Object data) {
        progress.add(json(data));
    }
}
