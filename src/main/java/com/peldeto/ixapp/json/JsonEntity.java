/*
 * Base for Gson-mapped model objects: every conversion uses one static Gson from JsonFactory, so
 * only @Expose fields are mapped and the custom date, string and raw-data rules apply. Parsing
 * yields null instead of throwing for empty input, malformed JSON or a class cast failure, so
 * callers must check for null.
 */
package com.peldeto.ixapp.json;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peldeto.ixapp.log.applog.Log;

import java.util.List;

public class JsonEntity {

    /**
     * Same marker as JsonFactory.STRING_NULL: a String field holding it is written as an explicit
     * JSON null, while a real null field is left out.
     */
    public static final String NULL = "@null";
    public static final String TAG = JsonEntity.class.toString();
    /**
     * Built once when the class loads and shared by all subclasses and threads.
     */
    protected static final Gson mJsonSerializer = JsonFactory.buildGsonSerializer();

    public String toJson() {
        return toJson(this);
    }

    public static JsonEntity fromJson(String json, Class<? extends JsonEntity> entityClass) {

        Gson gson = getSerializer();
        JsonEntity rv = null;

        // A null or empty string returns null without calling Gson.
        if (!TextUtils.isEmpty(json)) {
            try {
                rv = gson.fromJson(json, entityClass);
            } catch (ClassCastException e) {
                // Only these two exceptions are logged and turned into null; any other exception
                // from Gson reaches the caller.
                Log.w(TAG, String.format("Could not parse string %s to Json object. Error: %s.", json, e.getMessage()));
            } catch (JsonSyntaxException e) {
                Log.w(TAG, String.format("Could not parse string %s to Json object. Error: %s.", json, e.getMessage()));
            }
        }

        return rv;
    }

    public static String toJson(JsonEntity target) {
        return getSerializer().toJson(target);
    }

    public static String toJson(List<JsonEntity> target) {
        return getSerializer().toJson(target);
    }
    
    protected static Gson getSerializer(){
        return mJsonSerializer;
    }
}
