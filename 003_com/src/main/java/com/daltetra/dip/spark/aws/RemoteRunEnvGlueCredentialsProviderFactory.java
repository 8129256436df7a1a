package com.daltetra.dip.spark.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.glue.catalog.metastore.AWSCredentialsProviderFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * Glue catalog hook that hands out the remote-run credentials provider. Each build returns a new
 * instance, and that instance holds no state.
 */
public class RemoteRunEnvGlueCredentialsProviderFactory implements AWSCredentialsProviderFactory {
    // Both variants are provided so the factory works with either version of the Glue client interface
    public AWSCredentialsProvider buildAWSCredentialsProvider(HiveConf hiveConf) {
        return new RemoteRunEnvCredentialsProvider();
    }

    public AWSCredentialsProvider buildAWSCredentialsProvider(Configuration configuration) {
        return new RemoteRunEnvCredentialsProvider();
    }
}
