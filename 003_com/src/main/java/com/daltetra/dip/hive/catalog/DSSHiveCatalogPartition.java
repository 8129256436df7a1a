/*
 * Plain data holder for one catalog partition: identifier, storage location and Hive name.
 */
package com.daltetra.dip.hive.catalog;

public class DSSHiveCatalogPartition {
    public String partitionId;
    public String location;
    public String hivePartitionName;
}
