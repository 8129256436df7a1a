/*
 * Holds the user's plugin configuration as free-form JSON next to the inherited compression
 * settings; it starts as an empty object, so config is never null unless replaced.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.google.gson.JsonObject;

public class CustomJavaFormatParams extends CompressibleFormatParams implements FormatParams {

    public JsonObject config = new JsonObject();
}
