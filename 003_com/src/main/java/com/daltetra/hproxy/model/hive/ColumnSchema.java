/*
 * One column of a table schema; withName and withType set a field and return this, so calls chain.
 */
package com.daltetra.hproxy.model.hive;

public class ColumnSchema {
    public String name = "";
    public String type = "";
    public String comment;
    public boolean partition;

    public ColumnSchema withName(String name) {
        this.name = name;
        return this;
    }
    
    public ColumnSchema withType(String type) {
        this.type = type;
        return this;
    }
}
