/*
 * Turns an org.json object into plain Java collections by recursion: toMap walks the keys, and
 * toValue turns each value into a map, a list or itself. The LinkedHashMap keeps the JSONObject
 * iterator's key order.
 */
package com.prideren.android.httphelper.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONParseUtil {

    /**
     * The object as a map; nested objects and arrays become maps and lists, JSON null becomes null.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A null object gives an empty map, not null.
        if (object == null) return map;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.opt(i)));
            return list;
        }
        // The JSONObject.NULL sentinel becomes Java null; strings, numbers and booleans pass
        // through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
