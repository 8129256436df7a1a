package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;

/**
 * A named aggregation of the Attributes defined on a given EntityClass.
 * 
 * Represented in a SQL-like language, where entity classes, metrics and
 * attributes are accessed directly:
 * - You can reference other metrics on the same entity, or others, by using
 * “[other metric]”
 * - If the entity has an attribute Column1, you can use it in this expression:
 * “SUM(Column1) WHERE [metric1] > 10”
 */
public class Metric {
    /**
     * Other metrics reference this one as [name] in their expressions, so a rename affects them.
     */
    public String name;
    public String description;
    public String pseudoSQLExpression;
    public String llmInstructions;

    /**
     * Each instance gets its own tag at construction.
     */
    public NiceVersionTag created = new NiceVersionTag();
}
