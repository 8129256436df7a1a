package com.daltetra.lambda.model.studioconfig;

import com.google.gson.JsonObject;

public class TestQuery {
    /** Name of the query */
    public String name;

    /** Content of the query */
    public JsonObject q;

    /**
     * Both values are stored as passed; q is not copied.
     */
    public TestQuery(String name, JsonObject q) {
        this.name = name;
        this.q = q;
    }
}
