package com.daltetra.dip.semanticmodels.model;

/**
 * A custom relationship between 2 entity classes.
 */
public class CustomRelationship {
    public String name;
    public String description;

    /* Names of the entity classes in the relationship */
    public String firstEntity;
    /**
     * Like firstEntity, this holds an entity class name, so renaming that class means updating
     * this field too.
     */
    public String secondEntity;

    /* The logical PseudoSQL expression describing the relationship */
    public String pseudoSQLExpression;
}
