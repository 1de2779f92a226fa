/*
 * Stand-in for the Java ME JSON library's JSONArray (no registry serves
 * that library), with only the members the MIDlet calls, on org.json.
 */
package org.json.me;

public class JSONArray {

	private final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return JSONObject.object(json.opt(index), "[" + index + "]");
	}
}
