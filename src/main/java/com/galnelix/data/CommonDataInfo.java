/*
 * Wraps one JSON object as a HashMap tree: toMap and toValue turn nested objects into HashMaps,
 * arrays into Lists and JSON null into Java null, so the record holds only standard collections
 * and can go through Serializable. The getters convert back: getString, getJSONObject and
 * getJSONArray rebuild JSON from the stored maps and lists, while getHashMapByKey and getHashMap
 * hand out the live maps. doHttpStaff turns a JSON array into one record per object element.
 */
package com.galnelix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条服务器数据记录。JSON对象存为HashMap，数组存为List，以便序列化保存和随Intent传递
 */
public class CommonDataInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> map;

	public CommonDataInfo() {
		map = new HashMap<String, Object>();
	}

	/**
	 * 不是JSON对象时得到空记录
	 */
	public CommonDataInfo(String json) {
		// Sets an empty map first, so a parse failure leaves an empty record rather than a null
		// map.
		this();
		try {
			map = toMap(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * null得到空记录
	 */
	public CommonDataInfo(HashMap<String, Object> map) {
		this.map = map == null ? new HashMap<String, Object>() : map;
	}

	public CommonDataInfo(JSONObject json) {
		map = toMap(json);
	}

	public static List<CommonDataInfo> doHttpStaff(JSONArray array) {
		List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			// Elements that are not objects are skipped, so [{"a":1}, 5, {"b":2}] gives two
			// records.
			if (json != null) {
				list.add(new CommonDataInfo(json));
			}
		}
		return list;
	}

	/**
	 * 文本形式的值；对象和数组为其JSON文本；没有时为null
	 */
	@SuppressWarnings("rawtypes")
	public String getString(String key) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Map) {
			return new JSONObject((Map) value).toString();
		}
		if (value instanceof List) {
			return new JSONArray((List) value).toString();
		}
		// Scalars use their own toString: a stored 5 gives "5" and true gives "true".
		return value.toString();
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public boolean getBoolean(String key) {
		Object value = map.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Falls back on text parsing, so the string "TRUE" is true, while a missing key or any
		// other text is false.
		return Boolean.parseBoolean(getString(key));
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getHashMapByKey(String key) {
		Object value = map.get(key);
		// toMap builds every nested object as a HashMap, so this matches parsed objects; a value
		// holding JSON text gives null.
		if (value instanceof HashMap) {
			return (HashMap<String, Object>) value;
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public JSONArray getJSONArray(String key) {
		Object value = map.get(key);
		if (value instanceof List) {
			return new JSONArray((List) value);
		}
		// A string value is parsed as JSON text, so a field sent as an encoded array still works;
		// text that is not an array gives null.
		if (value instanceof String) {
			try {
				return new JSONArray((String) value);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public JSONObject getJSONObject(String key) {
		Object value = map.get(key);
		if (value instanceof Map) {
			return new JSONObject((Map) value);
		}
		if (value instanceof String) {
			try {
				return new JSONObject((String) value);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * 数据本身（不是副本）
	 */
	public HashMap<String, Object> getHashMap() {
		return map;
	}

	@Override
	public String toString() {
		return new JSONObject(map).toString();
	}

	private static HashMap<String, Object> toMap(JSONObject json) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			result.put(key, toValue(json.opt(key)));
		}
		return result;
	}

	private static Object toValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.opt(i)));
			}
			return list;
		}
		// The key is kept with a null value, so getString returns null for it just as for a
		// missing key.
		if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
