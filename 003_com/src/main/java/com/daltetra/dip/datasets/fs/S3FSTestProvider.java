/*
 * Probes an S3 connection and returns what it found as a map of string flags. When the connection
 * has no fixed bucket and listing is requested, it lists bucket names; then it checks whether the
 * effective bucket (chbucket, else the dataset bucket) exists. Listing failures and AWS service
 * errors on the existence check are stored in the map, but other errors propagate and leave
 * connectionValid unset.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.exception.AwsServiceException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.Bucket;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class S3FSTestProvider implements FSTestProvider {
    private final EC2Connection connection;
    private final BuiltinFSDatasets.S3DatasetConfig config;
    private final AuthCtx authCtx;

    /**
     * The casts throw ClassCastException if given a non-S3 config or non-EC2Connection connection.
     */
    public S3FSTestProvider(AuthCtx authCtx, DSSConnection connection, AbstractFSDatasetHandler.AbstractFSConfig config) {
        this.authCtx = authCtx;
        this.config = (BuiltinFSDatasets.S3DatasetConfig) config;
        this.connection = (EC2Connection) connection;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public Map<String, String> test(boolean listBuckets) throws IOException, CodedException, DKUSecurityException {
        Map<String, String> connectionMetadata = Maps.newHashMap();
        S3Client s3Client = connection.getS3Client(authCtx);
        String chbucket = connection.params.chbucket;
        // Listing is skipped when the connection pins a bucket, since only that bucket can be used
        // anyway.
        if (StringUtils.isBlank(chbucket) && listBuckets) {
            logger.info("Listing buckets");
            try {
                List<Bucket> buckets = s3Client.listBuckets().buckets();
                List<String> bucketsList = new ArrayList<>(buckets.size());
                for (Bucket bucket : buckets) {
                    bucketsList.add(bucket.name());
                }
                connectionMetadata.put("couldListBuckets", "true");
                connectionMetadata.put("buckets", StringUtils.join(bucketsList, ","));
                logger.info("Listed " + buckets.size() + " buckets");
            } catch (Exception e) {
                // A listing failure does not fail the test; couldListBuckets is "false" and the
                // message is kept for display.
                connectionMetadata.put("couldListBuckets", "false");
                connectionMetadata.put("bucketsListError", e.getMessage());
                logger.info("Can't list buckets: " + e.getMessage(), e);
            }
        }
        String bucketName = StringUtils.isNotBlank(chbucket) ? chbucket : config.bucket;
        // Stored even when chbucket is null or blank, so callers can see whether the connection
        // constrains the bucket.
        connectionMetadata.put("constrainedBucket", connection.params.chbucket);
        if (StringUtils.isBlank(bucketName)) {
            logger.info("No bucket specified, only checking connection");
            // Check that we are at least able to connect to the given endpoint
            ConnectionsTestService.checkS3BucketExists(s3Client, "__dku_test_bucket");
        } else {
            boolean bucketExists = false;
            try {
                // An AWS service error here is treated as "bucket not found" and reported as
                // bucketExists "false" rather than failing the test.
                bucketExists = ConnectionsTestService.checkS3BucketExists(s3Client, bucketName);
            } catch (AwsServiceException e) {
                logger.info("Error checking whether bucket exists: " + bucketName, e);
            }
            connectionMetadata.put("bucketExists", Boolean.toString(bucketExists));
        }
        // Reached only when no exception escaped the steps above.
        connectionMetadata.put("connectionValid", "true");
        return connectionMetadata;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fstestproviders.s3");
}
