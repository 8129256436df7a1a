package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;

/**
 * A named metric that combines/aggregates metrics defined on different entity
 * classes.
 *
 * Represented in a SQL-like language, where entity classes, metrics and
 * attributes are accessed directly:
 * - Referencing a metric named “metric1” on entity class “Table1” would be “Table1.metric1” 
 * - If a unique metric is named “metric1” on any entity class, you can simply use “metric1”
 * - If Table1 has an attribute Column1, you can use it in this expression: “SUM(Table1.metric1) WHERE Table1.Column1 = 5”
 */
public class CrossEntityMetric {
    public String name;
    public String description;
    /**
     * Written in the SQL-like language above. Names in it resolve against entity classes and their
     * metrics and attributes.
     */
    public String pseudoSQLExpression;
    public String llmInstructions;

    /**
     * Each instance gets its own tag at construction.
     */
    public NiceVersionTag created = new NiceVersionTag();
}
