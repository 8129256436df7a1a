/*
 * Tests a Databricks volume connection and returns its findings as string flags for the caller.
 * When the connection pins no volume and listing is requested, it first lists the volumes of the
 * connection's catalog and schema and records either the names or the error. It then checks the
 * target volume (the pinned one, otherwise the dataset's) with a catalog read, or with no target
 * it only checks that the service answers. The result keys use "bucket" names for volumes.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.core.error.platform.NotFound;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.catalog.VolumeInfo;
import com.daltetra.dss.shadelibdatabricks.com.databricks.sdk.service.catalog.VolumesAPI;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DatabricksVolumeFSTestProvider implements FSTestProvider {

    private final DatabricksVolumeConnection connection;
    private final BuiltinFSDatasets.DatabricksVolumeDatasetConfig config;
    private final AuthCtx authCtx;

	public DatabricksVolumeFSTestProvider(AuthCtx authCtx, DSSConnection connection, AbstractFSDatasetHandler.AbstractFSConfig config) {
        this.authCtx = authCtx;
        this.config = (BuiltinFSDatasets.DatabricksVolumeDatasetConfig) config;
        this.connection = (DatabricksVolumeConnection) connection;
    }

    @Override
    public void close() throws IOException {
        // no-op
    }

    /**
     * Listing failures are caught and recorded. A NotFound on the volume read counts as an answer.
     * Any other exception from the reads propagates, so "connectionValid" is set to "true" only
     * when the method reaches its end.
     */
    @Override
    public Map<String, String> test(boolean listVolumes) throws IOException, CodedException, DKUSecurityException {
        Map<String, String> connectionMetadata = Maps.newHashMap();

        VolumesAPI volumesClient = new VolumesAPI(connection.getApiClient(authCtx));
		String chvolume = this.connection.params.chvolume;

        if (StringUtils.isBlank(chvolume) && listVolumes) {
            // List volumes to test connection
            logger.info("Listing volumes");
            try {
				List<String> volumes = new ArrayList<>();
                for (VolumeInfo volume : volumesClient.list(this.connection.params.catalog, this.connection.params.schema)) {
                    volumes.add(volume.getName());
                }
				connectionMetadata.put("couldListBuckets", "true");
				// Volume names joined with commas, e.g. "a,b" for two volumes.
				connectionMetadata.put("buckets", StringUtils.join(volumes, ","));
                logger.info("Listed " + volumes.size() + " volumes");
			} catch (Exception e) {
	            connectionMetadata.put("couldListBuckets", "false");
				connectionMetadata.put("bucketsListError", e.getMessage());
                logger.info("Can't list volumes: " + e.getMessage(), e);
            }
        }

		// if no volume selected, test the connection itself
        String volumeName = StringUtils.isNotBlank(chvolume) ? chvolume : this.config.volume;
		connectionMetadata.put("constrainedBucket", this.connection.params.chvolume);

        if (StringUtils.isBlank(volumeName)) {
            logger.info("No volume specified, only checking connection");
			try {
				// Reads a volume name expected not to exist, only to get a reply from the service.
				// NotFound is that expected reply; any other exception ends the test.
				volumesClient.read("main.default.notarealvolume");
			} catch (NotFound e) {
				// This is the expected answer
				logger.info("Databricks replied");
			}
        } else {
			boolean volumeExists = false;
			logger.info("Checking volume " + volumeName);
			try {
				// Reads the volume by its full "catalog.schema.volume" name; only NotFound marks
				// it as missing.
				volumesClient.read(String.format("%s.%s.%s", this.connection.params.catalog, this.connection.params.schema, volumeName));
				volumeExists = true;
			} catch (NotFound e) {
				volumeExists = false;
				logger.info("error checking whether volume exists: " + volumeName, e);			}

			connectionMetadata.put("bucketExists", Boolean.toString(volumeExists));
            
        }
        
        connectionMetadata.put("connectionValid", "true");
        return connectionMetadata;
    }

	private static DKULogger logger = DKULogger.getLogger("dku.fstestproviders.databricksVolume");

}
