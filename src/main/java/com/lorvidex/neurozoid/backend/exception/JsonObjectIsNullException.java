/*
 * Checked exception each handler throws when handed a null JSON object.
 */
package com.lorvidex.neurozoid.backend.exception;

public class JsonObjectIsNullException extends Exception {

	public JsonObjectIsNullException() {
		super("Json result object is null.");
	}
}
