/*
 * Describes one attribute of an entity class as a public-field record: a source column or a
 * pseudo-SQL expression, plus settings for how its distinct values are supplied, indexed and
 * resolved in user requests.
 */
package com.daltetra.dip.semanticmodels.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Attribute {
    public String name;
    public String description;

    /* The Daltetra-inferred type */ 
    public String dssType;

    /**
     * Defaults to COLUMN, so new attributes read from column.
     */
    public Type type = Type.COLUMN;

    public String column;

    public String pseudoSQLExpression;

    public DistinctValuesHandlingMode distinctValuesHandlingMode = DistinctValuesHandlingMode.NONE;
    public List<String> manualValues = new ArrayList<>();

    public boolean indexDistinctValues;

    public boolean resolveInUserRequests;

    public String llmInstructions;

    public JsonObject sqlGenerationConfig = new JsonObject();

    public enum DistinctValuesHandlingMode {
        NONE, MANUAL, AUTO_INDEX
    }

    public enum Type {
        COLUMN, EXPRESSION;
    }
}
