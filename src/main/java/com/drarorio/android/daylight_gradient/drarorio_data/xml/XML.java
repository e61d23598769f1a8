/*
 * Walks the XML with Android's pull parser and builds the tree by recursion. toJSONObject hands
 * each top-level start tag to parseElement. parseElement consumes events up to the matching end
 * tag and recurses into child elements. Every parser, I/O or JSON failure leaves as the unchecked
 * JSONException carrying the original message.
 */
package com.drarorio.android.daylight_gradient.drarorio_data.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns XML text into JSON: an element becomes an object under its name, its attributes members
 * of it, repeated elements an array and text a "content" member (or the value itself when the
 * element has nothing else). Values stay strings.
 */
public class XML {

	public static JSONObject toJSONObject(String string) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(string));
			int event;
			// parseElement returns with the parser on the element's END_TAG, so the next call to
			// next moves past that tag.
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					parseElement(parser, result);
				}
			}
		} catch (XmlPullParserException | IOException | org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return result;
	}

	/**
	 * Reads the element the parser stands on, up to its end tag, into the given parent.
	 */
	private static void parseElement(XmlPullParser parser, JSONObject parent)
			throws XmlPullParserException, IOException, org.json.JSONException {
		String name = parser.getName();
		JSONObject element = new JSONObject();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				parseElement(parser, element);
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		String content = text.toString().trim();
		// element.length() is 0 only when there are no attributes and no children, so <a>x</a>
		// becomes {"a":"x"}. An empty <a/> skips this branch and becomes an empty object.
		if (content.length() > 0 && element.length() == 0) {
			parent.accumulate(name, content);
			return;
		}
		if (content.length() > 0) {
			element.put("content", content);
		}
		// accumulate turns a second <b> under the same parent into an array holding both values,
		// in document order.
		parent.accumulate(name, element);
	}
}
