/*
 * An unchecked exception, so callers of the conversion need neither declare nor catch it.
 */
package com.drarorio.android.daylight_gradient.drarorio_data.xml;

/**
 * Thrown when a text can't be turned into JSON, for instance XML that isn't well formed.
 */
public class JSONException extends RuntimeException {

	public JSONException(String message) {
		super(message);
	}
}
