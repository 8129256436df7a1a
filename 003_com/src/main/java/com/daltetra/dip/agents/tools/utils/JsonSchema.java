package com.daltetra.dip.agents.tools.utils;

import java.util.LinkedHashMap;

/** Very simple support for JSON schema, with minimal supports for subset of features in 2020-12 */
public class JsonSchema extends JsonSchemaElement {
    public String $schema = "https://json-schema.org/draft/2020-12/schema";
    public String $id;
    public String title;

    /**
     * Root object schema whose empty LinkedHashMap keeps properties in insertion order when
     * serialized.
     */
    public static JsonSchema newObject(String id, String title) {
        JsonSchema ret = new JsonSchema();
        ret.$id=id;
        ret.title=title;
        ret.type = Type.object;
        ret.properties = new LinkedHashMap<>();
        return ret;
    }
}
