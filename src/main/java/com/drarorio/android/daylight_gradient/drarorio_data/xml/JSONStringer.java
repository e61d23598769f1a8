package com.drarorio.android.daylight_gradient.drarorio_data.xml;

import java.io.StringWriter;

/**
 * JSONStringer is an inheritor of the JSONWriter class that writes its JSON text into a String.
 */
public class JSONStringer extends JSONWriter {
	
	/**
	 * The constructor of an empty object is all that is required.
	 */
    public JSONStringer() {
        // The StringWriter collects everything the writer emits, so toString can hand it back as
        // one String.
        super(new StringWriter());
    }

    /**
     *  Method that represents the current output of the JSONStringer as a String.
     *  If the object is not in a valid state it returns null.
     *  @return A String representation of the current JSONStringer object
     */
    public String toString() {
        // Text is returned only while mode is 'd'; in any other mode callers get null and must
        // check.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
