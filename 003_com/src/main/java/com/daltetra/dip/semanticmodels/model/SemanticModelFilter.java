package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;

/**
 * A named filter expression that can be applied when resolving or querying entities.
 */
public class SemanticModelFilter {
    public String name;
    public String description;
    public String pseudoSQLExpression;
    public String llmInstructions;

    /**
     * Each filter gets a fresh tag at construction, so created starts non-null.
     */
    public NiceVersionTag created = new NiceVersionTag();
}
