// Stand-in for the host engine's module call: the JS call's JSON parameters and its callback,
// here a BiConsumer standing for JS function(ret, err).
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BiConsumer;

public class UZModuleContext {

    private final JSONObject params;

    private BiConsumer<JSONObject, JSONObject> callback;

    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, JSONObject> callback) {
        this.params = params;
        this.callback = callback;
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        callBack(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callBack(ret, err, delete);
    }

    /** A true delete drops the callback after this call, as the engine does for one-shot calls. */
    private void callBack(JSONObject ret, JSONObject err, boolean delete) {
        BiConsumer<JSONObject, JSONObject> target = callback;
        if (delete) {
            callback = null;
        }
        if (target != null) {
            target.accept(ret, err);
        }
    }
}
