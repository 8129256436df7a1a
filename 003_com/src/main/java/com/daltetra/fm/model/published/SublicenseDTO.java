package com.daltetra.fm.model.published;

import com.google.gson.JsonObject;

/**
 * The sublicense content is kept as a raw Gson JsonObject, with no typed fields.
 */
public class SublicenseDTO {

    public String id;
    public String label;

    /** A JSON object containing the actual sublicense data */
    public JsonObject sublicense;

}
