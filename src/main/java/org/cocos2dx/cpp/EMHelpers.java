/*
 * Converts org.json trees into plain Java collections by recursion. jsonToMap walks an object's
 * keys, and toJava turns each value: nested objects become maps and arrays become lists in index
 * order.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMHelpers {
    /**
     * Turns a JSON object into a map; nested objects become maps and arrays become lists.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // Other values, JSONObject.NULL among them, pass through unchanged, so a JSON null stays
        // the NULL sentinel rather than Java null.
        return value;
    }
}
