package com.daltetra.dip.connections;

/**
 * Implemented by connections whose database can serve as a JDBC application DB holding a cluster
 * metastore.
 */
public interface MetastoreDBBasedConnection {
    /**
     * The name of the database that can be used as a jdbc app DB which holds
     * cluster metastore
     */
    String getDatabaseName();
}
