/*
 * Converts recursively between org.json trees and plain Java collections, so nested objects and
 * arrays become nested maps and lists, and the reverse. JSONObject.NULL and Java null stand for
 * each other in both directions.
 */
package com.rentaza.mclient.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON与Java对象互转：JSONObject对应HashMap，JSONArray对应ArrayList，其余值原样返回.
 */
public class JsonUtil {

	/**
	 * JSON转Java对象. JSONObject.NULL转为null.
	 */
	public static Object json2Object(Object json) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) json;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A HashMap keeps no key order, so the JSON object's member order is lost.
				map.put(key, json2Object(jsonObject.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// A JSON null element comes back as JSONObject.NULL and is turned into a null
				// entry in the list.
				list.add(json2Object(jsonArray.get(i)));
			}
			return list;
		}
		if (json == JSONObject.NULL) {
			return null;
		}
		return json;
	}

	/**
	 * Java对象转JSON. Map转为JSONObject，List等集合转为JSONArray，null转为JSONObject.NULL.
	 */
	public static Object object2Json(Object object) throws JSONException {
		if (object == null) {
			return JSONObject.NULL;
		}
		if (object instanceof Map) {
			JSONObject jsonObject = new JSONObject();
			for (Object o : ((Map) object).entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				// Keys go through String.valueOf; for example, an Integer key 1 becomes "1".
				jsonObject.put(String.valueOf(entry.getKey()), object2Json(entry.getValue()));
			}
			return jsonObject;
		}
		if (object instanceof Collection) {
			JSONArray jsonArray = new JSONArray();
			for (Object o : (Collection) object) {
				jsonArray.put(object2Json(o));
			}
			return jsonArray;
		}
		// Strings, numbers, booleans and anything else are returned unchanged for the caller to
		// put into JSON.
		return object;
	}
}
