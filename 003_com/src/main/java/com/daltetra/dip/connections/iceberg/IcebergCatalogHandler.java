package com.daltetra.dip.connections.iceberg;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;

import java.util.List;

/**
 * Contract for one kind of Iceberg catalog: validate its configuration, build a Catalog, and
 * supply the catalog, Hadoop and Spark properties, credential and impersonation flags, and extra
 * Spark driver jars needed to reach it, plus a guessed OAuth2 endpoint.
 */
public interface IcebergCatalogHandler {
    void checkConfiguration();

    Catalog newCatalog();

    List<AbstractSQLConnection.CustomDatabaseProperty> getCatalogProperties(final IcebergConnection.SerializableIcebergCredentials fullCredentials);

    List<AbstractSQLConnection.CustomDatabaseProperty> getHadoopProperties();

    boolean impersonateHadoopUser();

    List<AbstractSQLConnection.CustomDatabaseProperty> getSparkProperties(final String dssAlias);

    boolean addCredentialsHadoopProperties();

    List<String> getAdditionalSparkDriverJars();

    String guessOauth2Endpoint(final boolean allowInsecureHttps);
}
