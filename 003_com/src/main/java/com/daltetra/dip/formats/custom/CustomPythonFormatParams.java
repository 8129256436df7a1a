/*
 * Holds the settings for one use of a custom format, namely the "config" JSON handed to its
 * extractor and formatter, plus the inherited compression settings.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.google.gson.JsonObject;

public class CustomPythonFormatParams extends CompressibleFormatParams implements FormatParams {

    public JsonObject config;

    public CustomPythonFormatParams() {
        // Starting with an empty object means a freshly built instance passes an empty config
        // instead of null.
        this.config = new JsonObject();
    }
}
