/*
 * Catches the checked org.json exception from indented printing and rethrows it as the package's
 * unchecked JSONException, keeping only the message.
 */
package com.drarorio.android.daylight_gradient.drarorio_data.xml;

/**
 * Android's JSONObject whose pretty printing throws no checked exception.
 */
public class JSONObject extends org.json.JSONObject {

	@Override
	public String toString(int indentSpaces) {
		try {
			return super.toString(indentSpaces);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
