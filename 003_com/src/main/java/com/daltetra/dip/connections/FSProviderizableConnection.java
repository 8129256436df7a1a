/*
 * Contract for connections that can serve as a file-system provider: they list provider types,
 * decide whether managed folders are allowed, and supply custom properties for an auth context;
 * the nested classes carry dataset-name prefix and suffix rules.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;

import java.util.List;

public interface FSProviderizableConnection {
    public static class FilesBasedDatasetNamingRule {
        public String pathDatasetNamePrefix;
        public String pathDatasetNameSuffix;
    }

    public static class MetastoreAwareFilesBasedDatasetNamingRule extends FilesBasedDatasetNamingRule {
        public String metastoreTableNameDatasetNamePrefix;
        public String metastoreTableNameDatasetNameSuffix;
        public String metastoreDatabaseName;
    }

    List<String> getProviderTypes();
    boolean allowManagedFolders();
    List<AbstractSQLConnection.CustomDatabaseProperty> getDkuProperties(AuthCtx authCtx);
}
