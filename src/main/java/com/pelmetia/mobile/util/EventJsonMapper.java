/*
 * A static helper that copies each property entry into a new JSONObject. It wraps each value with
 * JSONObject.wrap and logs any entry that put rejects, so one bad property does not stop the
 * others.
 */
package com.pelmetia.mobile.util;

import com.pelmetia.mobile.analytics.EventProperties;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import timber.log.Timber;

/**
 * Turns event properties into the JSON object handed to the analytics client. Keys keep their
 * insertion order; a null value is sent as JSON null, a collection (e.g. metadata.fields) as an
 * array, a JSONObject (e.g. mdm) as it is.
 */
public final class EventJsonMapper {

    private EventJsonMapper() {
    }

    public static JSONObject toJson(EventProperties properties) {
        JSONObject json = new JSONObject();
        for (Object item : properties.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
            String key = (String) entry.getKey();
            try {
                // wrap turns null into JSONObject.NULL, so the key is kept; put(key, null) would
                // instead remove it.
                json.put(key, JSONObject.wrap(entry.getValue()));
            } catch (JSONException e) {
                // Only a non-finite number gets here; that property is left out.
                Timber.w(e, "Event property %s not sent", key);
            }
        }
        return json;
    }
}
