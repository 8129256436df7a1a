package com.amazonaws.glue.catalog.metastore;

/**
 * Stand-in for the credentials hook of the Glue Data Catalog client for the Hive metastore (not
 * served by the registries of this build). That client, which is not part of this build, finds
 * the factory class by name in its configuration and asks it for a credentials provider, through
 * a buildAWSCredentialsProvider method taking a HiveConf or a Configuration depending on its
 * version; implementations provide both.
 */
public interface AWSCredentialsProviderFactory {
}
