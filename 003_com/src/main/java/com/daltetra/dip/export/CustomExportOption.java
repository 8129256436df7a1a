/*
 * Mutable holder of one export option; config starts empty and compression starts as NONE.
 */
package com.daltetra.dip.export;

import com.google.gson.JsonObject;

public class CustomExportOption {
	public String id;
	public String label;
	public JsonObject config = new JsonObject();
	public ExportParams.CompressionMethod compression = ExportParams.CompressionMethod.NONE;
}
