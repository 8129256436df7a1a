/*
 * Plain data holder for a catalog table, covering the project and dataset it maps to, its database
 * and table name, a storage descriptor with columns, location, formats and serde settings, and the
 * partition key columns.
 */
package com.daltetra.dip.hive.catalog;

import com.daltetra.dip.coremodel.SchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSHiveCatalogTable {
    public String projectKey;
    public String datasetName;

    public String dbName;
    public String tableName;

    public static class DSSHiveCatalogTableStorageDescriptor {
        public List<SchemaColumn> columns = new ArrayList<SchemaColumn>();

        public String location;
        
        public String inputFormat;

        public String outputFormat;
        
        public String serdeName;

        public Map<String, String> serdeParams  = new HashMap<String, String>();

    }

    /**
     * Starts null until assigned, while the list and map fields start empty.
     */
    public DSSHiveCatalogTableStorageDescriptor sd;

    public List<SchemaColumn> partitionKeys = new ArrayList<SchemaColumn>();
}
