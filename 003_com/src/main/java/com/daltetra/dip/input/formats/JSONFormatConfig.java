/*
 * Holds the JSON extraction settings: root path, single-element extraction, nested array handling
 * with element and size limits, expansion depth and typing mode. Both constructors pass false to
 * the parent.
 */
package com.daltetra.dip.input.formats;

public class JSONFormatConfig extends AbstractJSONFormatConfig {
	public JSONFormatConfig() {
		super(false);
	}

	public JSONFormatConfig(boolean extractFromSingleObject, boolean flattenArrays, String rootPath) {
		super(false);
		this.extractFromSingleElement = extractFromSingleObject;
		// When flattenArrays is false, the field keeps its PRESERVE default.
		if (flattenArrays) {
			nestedArraysHandling = JSONFormatExtractor.NestedArraysHandling.FLATTEN;
		}
		this.rootPath = rootPath;
	}

	public int maxExpansionDepth = -1;
	public JSONFormatExtractor.NestedArraysHandling nestedArraysHandling = JSONFormatExtractor.NestedArraysHandling.PRESERVE;
	public boolean extractFromSingleElement;
	/** Path to the list on which we will start extracting fields **/
	public String rootPath;
	public long nestedArraysMaxElements = 100;
	public long nestedArraysMaxContentSize = 300_000;
	public boolean legacyNestedTyping = false;
}
