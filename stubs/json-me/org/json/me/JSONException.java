/*
 * Stand-in for the Java ME JSON library's JSONException (no registry serves
 * that library): the checked exception its callers catch.
 */
package org.json.me;

public class JSONException extends Exception {

	public JSONException(String message) {
		super(message);
	}
}
