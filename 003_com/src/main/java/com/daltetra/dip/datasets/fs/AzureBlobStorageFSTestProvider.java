/*
 * Tests an Azure Blob connection and reports the results as string flags in a map instead of
 * throwing. It builds a service client from the connection and the global proxy settings. It lists
 * all containers only when the connection is not limited to one container and the caller asks for
 * it. It then checks whether the relevant container exists: the connection's own container if set,
 * otherwise the dataset's. Each step catches its own errors and records them as flags.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.core.http.rest.PagedIterable;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobContainerItem;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobStorageException;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AzureBlobStorageFSTestProvider implements FSTestProvider {

	private final AzureConnection connection;
	private final BuiltinFSDatasets.AzureBlobDatasetConfig config;
	private final AuthCtx authCtx;

	/**
	 * The casts throw ClassCastException if this provider is given a connection or config of
	 * another storage type.
	 */
	public AzureBlobStorageFSTestProvider(AuthCtx authCtx, DSSConnection connection, AbstractFSDatasetHandler.AbstractFSConfig config) {
		this.authCtx = authCtx;
		this.config = (BuiltinFSDatasets.AzureBlobDatasetConfig) config;
		this.connection = (AzureConnection) connection;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public Map<String, String> test(boolean listBuckets) throws DKUSecurityException, IOException {
		Map<String, String> connectionMetadata = Maps.newHashMap();
		ProxySettings proxySettings = ApplicationConfigurator.getProxySettings();
		AzureBlobModel.BlobServiceAccountHolder client = connection.getAzureBlobClient(authCtx, proxySettings);

		// Listing is skipped when the connection is limited to one container, even if listBuckets
		// is true.
		if (StringUtils.isBlank(connection.params.chcontainer) && listBuckets) {
			try {
				PagedIterable<BlobContainerItem> containerList = client.listContainers();
				List<String> containerNames = Lists.newArrayList();
				for (BlobContainerItem container : containerList) {
					containerNames.add(container.getName());
					// defaultBucket is added only if the managed default container appears among
					// the listed names.
					if (container.getName().equals(connection.params.getDefaultManagedContainer())) {
						connectionMetadata.put("defaultBucket", connection.params.getDefaultManagedContainer());
					}
					logger.debug("found container " + container.getName());
				}
				String containers = Joiner.on(",").join(containerNames);
				logger.debug("Container list : " + containers);
				connectionMetadata.put("buckets", containers);

				// An empty account leaves "buckets" as "" and does not set couldListBuckets at
				// all.
				if (!containers.isEmpty()) {
					connectionMetadata.put("couldListBuckets", "true");
				}
			} catch (BlobStorageException e) {
				connectionMetadata.put("couldListBuckets", "false");
				connectionMetadata.put("bucketsListError", "Could not list containers : " + e.getErrorCode());
				logger.error("couldn't list container", e);
			} catch (Exception e) {
				connectionMetadata.put("couldListBuckets", "false");
				connectionMetadata.put("bucketsListError", e.getMessage());
				logger.error("couldn't list container", e);
			}
		}
		// This is stored even when blank or null, because HashMap accepts null values.
		connectionMetadata.put("constrainedBucket", connection.params.chcontainer);
		try {
			String chcontainer = connection.params.chcontainer;
            String container = StringUtils.isNotBlank(chcontainer) ? chcontainer : config.container;

			// If both container names are blank, neither bucketExists nor connectionValid is set.
			// If exists() returns false, the connection is still marked valid, because the request
			// itself succeeded.
			if (StringUtils.isNotBlank(container)) {
				connectionMetadata.put("bucketExists", String.valueOf(client.getContainerReference(container).exists()));
				connectionMetadata.put("connectionValid", "true");
			}
		} catch (Exception e) {
			connectionMetadata.put("bucketExists", "false");
			connectionMetadata.put("connectionValid", "false");
			logger.info("Could not find container", e);
		}
		return connectionMetadata;
	}

	/**
	 * Uses a separate logger category from the model classes, so their output can be filtered on
	 * its own.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.fstestproviders.azure");

}
