/*
 * One partition: its location and key list. withKeys stores the caller's list itself rather than a
 * copy, so later changes to that list show here.
 */
package com.daltetra.hproxy.model.hive;

import com.google.common.collect.Lists;

import java.util.List;

public class PartitionSchema {
    public String location = "";
    public List<String> keys = Lists.newArrayList();
    
    public PartitionSchema withLocation(String location) {
        this.location = location;
        return this;
    }
    
    public PartitionSchema withKeys(List<String> keys) {
        this.keys = keys;
        return this;
    }
    
}
