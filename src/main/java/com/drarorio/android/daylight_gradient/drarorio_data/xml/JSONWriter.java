/*
 * Holds state for subclasses only; the constructor always starts in mode 'i' and stores the given
 * writer unchecked.
 */
package com.drarorio.android.daylight_gradient.drarorio_data.xml;

import java.io.Writer;

/**
 * Base of JSONStringer: holds the writer that receives the JSON text and the writer's mode,
 * 'i' while nothing has been written and 'd' once the text is done.
 */
public class JSONWriter {

	protected char mode;

	protected Writer writer;

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}
}
