/*
 * Holds one custom pivot aggregate: an expression and type for generic aggregates, or schema
 * columns for explode aggregates, plus an output suffix.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.SchemaColumn;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomAggregateDefinition
{
    public static final String COLUMN_VARIABLE = "${column}";
    public String name;
    public String label;
    public String suffix;

    // for generic aggregates
    public String expression;
    public String type;

    // for explode aggregates
    public SchemaColumn arrayContent;
    public SchemaColumn mapKeys;
    public SchemaColumn mapValues;
    public List<SchemaColumn> objectFields;

    public String getSuffix() {
        // A blank suffix is built from name, e.g. "avg price" gives "_avg_price"; name must then
        // be non-null.
        return StringUtils.isBlank(suffix) ? "_" + name.replaceAll("[^A-Za-z0-9_-]", "_") : suffix;
    }
}
