package com.daltetra.dip.semanticmodels.model;

/**
 * A foreign key is a set of columns on a remote/child entity, that match this
 * entity's (parent) primary key
 */
public class ForeignKey {
    public String referencedEntity;
    /**
     * Unlike EntityClass.primaryKey, this is not initialised, so it is null until set.
     */
    public Key key;
}
