package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * A dataset whose files Hadoop can read directly (HDFS and cloud storages), so that engines such
 * as Spark, Hive or Impala can work on them in place.
 */
public interface HDFSableDatasetHandler extends MetastoreAwareDatasetHandler {

    /** The connection the files are read through. */
    DSSConnection getHDFSAbleConnection();

    /** The root of the dataset as a URI Hadoop understands, for example "s3a://bucket/path". */
    String getFullyQualifiedRootPath() throws IOException, DKUSecurityException, CodedException, InterruptedException;

    /** The folder of a partition, as a URI Hadoop understands. */
    String getFullyQualifiedPartitionPath(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException;

    /** The root of the dataset, without the scheme and authority of the URI. */
    String getEffectiveDatasetRootWithinAuthority() throws IOException, DKUSecurityException, CodedException;

    /** The Hadoop settings the connection needs, such as credentials. */
    List<SimpleKeyValue> getFSExtraConf() throws IOException, DKUSecurityException;

    /** Adds the settings of getFSExtraConf to a Hadoop configuration. */
    void addExtraConf(Configuration conf, boolean forWrite) throws IOException, DKUSecurityException;
}
