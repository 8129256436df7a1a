/*
 * Describes a table for JSON transfer. It holds name, type and parameters, the columns and
 * partition columns, the serde and its properties, the input and output formats, the location, the
 * table type and the partitions. Every field starts as an empty string or an empty collection. The
 * with methods change the object and return this for chaining.
 */
package com.daltetra.hproxy.model.hive;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class TableSchema {
	public String name = "";
    public String type = "";
	public Map<String,String> parameters = Maps.newHashMap();
	public List<ColumnSchema> columns = Lists.newArrayList();
    public List<ColumnSchema> partitionColumns = Lists.newArrayList();
	public String serde = "";
	public Map<String,String> serdeProps = Maps.newHashMap();
	public String inputFormat = "";
	public String outputFormat = "";
    public String location = "";
    public String tableType = "";
    
    public List<PartitionSchema> partitions = Lists.newArrayList();
    
    public TableSchema withLocation(String location) {
        this.location = location;
        return this;
    }
    
    /**
     * Adds a partition column with only its name set, so its type stays the empty string.
     */
    public TableSchema withPartitionKey(String name) {
        this.partitionColumns.add(new ColumnSchema().withName(name));
        return this;
    }
    
    public TableSchema withPartition(PartitionSchema partition) {
        this.partitions.add(partition);
        return this;
    }
    
    /**
     * Replaces the list with the caller's own list, so a later withPartition appends to that
     * caller's list.
     */
    public TableSchema withPartitions(List<PartitionSchema> partitions) {
        this.partitions = partitions;
        return this;
    }
    
}
