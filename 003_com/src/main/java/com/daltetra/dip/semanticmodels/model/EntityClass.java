package com.daltetra.dip.semanticmodels.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Every list starts empty and primaryKey starts as an empty Key, so a new instance holds no null
 * collections.
 */
public class EntityClass {
    public String name;
    public String description;
    public List<String> tags = new ArrayList<>();

    /* The following fields describe where the DSS entities exist */
    public Type type = Type.DATASET;
    public String datasetRef;
    public String connection;
    public String catalog;
    public String schema;
    public String table;

    public List<Attribute> attributes = new ArrayList<>();
    public List<Metric> metrics = new ArrayList<>();

    /* Filter for each instance (row) of the dataset */
    public List<SemanticModelFilter> filters = new ArrayList<>();

    /*
     * Ordered list of attributes that uniquely identify this class for all
     * related entities
     */
    public Key primaryKey = new Key();

    /*
     * A foreign key is a set of columns on a remote entity, that match this
     * entity's primary key
     */
    public List<ForeignKey> foreignKeys = new ArrayList<>();

    /**
     * New entity classes default to DATASET.
     */
    public enum Type {
        TABLE, DATASET;
    }
}
