/*
 * Holds a flat map of strings whose JSON form is the map itself. It overrides toJson and fromJson,
 * so the annotation scanning of the base class plays no part.
 */
package com.peldenix.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MapBean extends AbsJsonBean {
    private Map<String, String> mMap;

    public MapBean() {
        super();
        mMap = new HashMap<String, String>();
    }

    /**
     * super(json) runs the overridden fromJson before this body, and fromJson creates and fills
     * mMap. mMap has no initializer, so that content is kept; the null check covers empty or
     * unparsable text.
     */
    public MapBean(String json) {
        super(json);
        if (mMap == null) {
            mMap = new HashMap<String, String>();
        }
    }

    /**
     * Scans the entries in hash order and returns the first key holding val, or null if none does;
     * val must not be null.
     */
    public String queryKeyFromVal(String val) {
        for (String key : mMap.keySet()) {
            if (val.equals(mMap.get(key)))
                return key;
        }
        return null;
    }

    public void put(String key, String val) {
        mMap.put(key, val);
    }

    public String get(String key) {
        return mMap.get(key);
    }

    public Set<String> keys() {
        return mMap.keySet();
    }

    public int size() {
        return mMap.size();
    }

    public void remove(String key) {
        mMap.remove(key);
    }

    public Map<String, String> getMap() {
        return mMap;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        if (mMap == null) {
            return null;
        }
        json = new JSONObject();
        Iterator<String> keys = mMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                json.put(key, mMap.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        if (mMap == null) {
            mMap = new HashMap<String, String>();
        }
        Iterator<String> keys = json.keys();
        String key;
        String val;
        while (keys.hasNext()) {
            key = keys.next();
            // Every value is stored as its toString: the number 5 becomes "5", and a nested object
            // becomes its JSON text.
            val = json.opt(key).toString();
            mMap.put(key, val);
        }

    }
}
