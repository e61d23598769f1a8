package com.drarorio.android.daylight_gradient.drarorio_data.xml;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code> method so that a class can change the behavior of 
 * <code>JSONObject.toString()</code>, and <code>JSONArray.toString()</code> when deciding how to serialize.
 * 
 */  
public interface JSONString {
	/**
	 * The <code>toJSONString()</code> method is used to customize serialization of an instance.
	 * 
	 * @return A JSON text containing a serialized object
	 */
	public String toJSONString();
}
