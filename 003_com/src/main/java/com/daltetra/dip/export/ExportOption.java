/*
 * Describes one export choice: id, label, whether it can stream, and a preset config starting
 * empty.
 */
package com.daltetra.dip.export;

import com.google.gson.JsonObject;

public class ExportOption {
    public String id;
    public String label;
    public boolean canStream;
    public JsonObject predefinedConfig;

    ExportOption() {
        predefinedConfig = new JsonObject();
    }
}
