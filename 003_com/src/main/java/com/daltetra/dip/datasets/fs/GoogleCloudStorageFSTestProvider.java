/*
 * Runs a connectivity check against Google Cloud Storage for one connection and reports the result
 * as string key/value metadata instead of throwing. The constructor casts the generic connection
 * and dataset config to their GCS types. test gets a client with a test user agent, lists the
 * accessible buckets only when the connection has no bucket constraint and the caller asks for it,
 * and then checks whether the bucket in use can be fetched. Failures are logged and recorded as
 * metadata entries. close does nothing, so nothing is held between calls.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.GoogleUserAgentBuilder;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GoogleCloudStorageFSTestProvider implements FSTestProvider {
	private final static String TEST_USER_AGENT = GoogleUserAgentBuilder.buildForTest();


	private final GCSConnection connection;
	private final BuiltinFSDatasets.GCSDatasetConfig config;
	private final AuthCtx authCtx;
	
	/**
	 * The casts throw ClassCastException if a connection or config of another type is passed in.
	 */
	public GoogleCloudStorageFSTestProvider(AuthCtx authCtx, DSSConnection connection, AbstractFSDatasetHandler.AbstractFSConfig config) {
		this.config = (BuiltinFSDatasets.GCSDatasetConfig) config;
		this.connection = (GCSConnection) connection;
		this.authCtx = authCtx;
	}
	
	@Override
	public void close() throws IOException {
		
	}
	
	@Override
	public Map<String, String> test(boolean listBuckets) throws IOException, CodedException {
		Map<String, String> connectionMetadata = Maps.newHashMap();
		
		final GCSclient client;
		try {
			client = connection.getClient(authCtx, TEST_USER_AGENT);
		} catch (Exception e) {
			logger.warn("Error connecting to GCS", e);
			connectionMetadata.put("couldListBuckets", "false");
			connectionMetadata.put("bucketsListError", e.getMessage());
			return connectionMetadata;
		}
		
		// With a bucket constraint set, or listBuckets false, no couldListBuckets key is written
		// at all.
		if (StringUtils.isBlank(connection.params.chbucket) && listBuckets) {
			logger.info("Listing GCS buckets");
			try {
				List<GCSclient.GCSBucket> buckets = client.listBuckets();
				if (!buckets.isEmpty()) {
					logger.info("Could list GCS buckets ");
					List<String> bucketlist = new ArrayList<String>();
					for(GCSclient.GCSBucket bucket: buckets) {
						bucketlist.add(bucket.getName());
					}
					
					connectionMetadata.put("couldListBuckets", "true");
					connectionMetadata.put("buckets", StringUtils.join(bucketlist, ","));
				} else {
					connectionMetadata.put("couldListBuckets", "false");
					connectionMetadata.put("bucketsListError", "No buckets accessible");
				}
			} catch (Exception e) {
				logger.warn("Error while listing the GCS buckets", e);
				connectionMetadata.put("couldListBuckets", "false");
				connectionMetadata.put("bucketsListError", e.getMessage());
			}
		}
		// Written even when the constraint is blank or null.
		connectionMetadata.put("constrainedBucket", connection.params.chbucket);
		
		String chbucket = connection.params.chbucket;			
		// The constraint wins over the dataset's bucket: chbucket "a" with config bucket "b"
		// checks "a"; a blank chbucket falls back to "b".
		String bucketName = StringUtils.isNotBlank(chbucket) ? chbucket : config.bucket;
		if (StringUtils.isNotBlank(bucketName)) {
			boolean bucketExists = false;
			try {
				// Existence is judged only by whether getBucket throws; its return value is
				// ignored, so any exception, including an access error, yields bucketExists
				// "false".
				client.getBucket(bucketName);
				logger.info("found managed bucket " + bucketName);
				bucketExists = true;
			} catch (Exception e) {
				logger.error("Bucket not found", e);
			}
			connectionMetadata.put("bucketExists", Boolean.toString(bucketExists));
		}
		
		return connectionMetadata;
	}

	
	private static DKULogger logger = DKULogger.getLogger("dku.fstestproviders.google");
}
