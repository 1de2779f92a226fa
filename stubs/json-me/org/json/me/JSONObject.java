/*
 * Stand-in for the Java ME JSON library's JSONObject (no registry serves
 * that library), with only the members the MIDlet calls. Parsing is handed
 * on to org.json; getString gives any value's text form, as the ME library does.
 */
package org.json.me;

public class JSONObject {

	private final org.json.JSONObject json;

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (RuntimeException e) {
			throw new JSONException("not a JSON object: " + e.getMessage());
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	static Object get(Object value) throws JSONException {
		if (value == null) {
			throw new JSONException("no such value");
		}
		return value;
	}

	public boolean isNull(String key) {
		return json.isNull(key);
	}

	public String getString(String key) throws JSONException {
		return get(json.opt(key)).toString();
	}

	public long getLong(String key) throws JSONException {
		try {
			return json.getLong(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		Object value = get(json.opt(key));
		if (!(value instanceof org.json.JSONArray)) {
			throw new JSONException(key + " is not an array");
		}
		return new JSONArray((org.json.JSONArray) value);
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		return object(json.opt(key), key);
	}

	/** The value as an object, for this and JSONArray.getJSONObject. */
	static JSONObject object(Object value, String name) throws JSONException {
		if (!(get(value) instanceof org.json.JSONObject)) {
			throw new JSONException(name + " is not an object");
		}
		return new JSONObject((org.json.JSONObject) value);
	}
}
