/*
 * Decides whether metastore synchronization applies, at two levels: isSynchronizationPossible
 * checks the global synchronization target and, for HiveServer2, cluster Hive availability, while
 * synchronizationRequested checks one dataset and its connection. The dataset check opens a
 * dataset handler in try-with-resources to read the connection's sync mode and resolved Hive table
 * schema. It returns a SynchronizationRequestedStatus whose reason is set whenever synchronization
 * is not requested.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class MetastoreSynchronizationUtils {
	/** Return whether a synchronization is possible with the configuration (HS2, ...) which takes no account of connections' parameters */
	public static boolean isSynchronizationPossible(ClusterSettings clusterSettings) {
		final GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		// Only the HIVESERVER2 target depends on the cluster settings; the other two targets are
		// always possible.
		switch (gs.metastoreCatalogsSettings.synchronizeTo.flavor) {
		case AWS_GLUE:
			return true;
		case DSS_INTERNAL:
			return true;
		case HIVESERVER2:
			return HiveConfigurator.isHiveInstalled() && clusterSettings.getHiveSettings().enabled;
		default:
			// Any other flavor value fails hard instead of returning false.
			throw new Error("unreachable");
		}
	}
	
	/**
	 * The reason stays null when requested is true; only notRequested sets it.
	 */
	public static class SynchronizationRequestedStatus {
		public boolean requested;
		public String reason;
		private static SynchronizationRequestedStatus requested() {
			SynchronizationRequestedStatus ret = new SynchronizationRequestedStatus();
			ret.requested = true;
			return ret;
		}
		private static SynchronizationRequestedStatus notRequested(String reason) {
			SynchronizationRequestedStatus ret = new SynchronizationRequestedStatus();
			ret.requested = false;
			ret.reason = reason;
			return ret;
		}
	}
	
	/** Return whether the dataset enables metastore synchronization, and the underlying connection supports it  */
	public static SynchronizationRequestedStatus synchronizationRequested(AuthCtx authCtx, Dataset ds) throws IOException {
		// HDFS configs are checked first; the mode is read from the HDFS connection's
		// hiveSynchronizationMode.
		if (ds.getParams() instanceof HDFSDatasetHandler.Config) {
			final HDFSDatasetHandler.Config params = ds.getParamsAs(HDFSDatasetHandler.Config.class);
			if (params.metastoreSynchronizationEnabled) {
				// The handler is built only to reach its connection and resolved table reference,
				// and is closed on every return.
				try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {
					if (handler.getConnection().params.hiveSynchronizationMode == HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
						HiveServer2HiveMetastoreSynchronizer.logger.info("Hive Metastore sync is disabled on connection '" + handler.getConnection().name + "'");
						return SynchronizationRequestedStatus.notRequested("Metastore sync disabled on connection");
					}
					// Without a schema in the resolved table reference there is no database to
					// write to, so synchronization is declined.
					if (StringUtils.isBlank(handler.getResolvedHiveTableRef(false).getSchemaNullIfBlank())) {
						return SynchronizationRequestedStatus.notRequested("No fallback database name defined on connection");
					}
					return SynchronizationRequestedStatus.requested();
				}
			}
		} else if (ds.getParams() instanceof AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig) {
			final AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig metastoreAwareDatasetParams = ds.getParamsAs(AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig.class);
			if (metastoreAwareDatasetParams.metastoreSynchronizationEnabled) {
				try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {
					// The handler is assumed to be a BlobLikeDatasetHandler here; another handler
					// type would fail with a ClassCastException.
					DSSConnection conn = ((BlobLikeDatasetHandler)handler).getConnection();
					final HDFSConnection.HiveSynchronizationMode mode;
					// Each supported blob connection type exposes the same
					// metastoreSynchronizationMode field on its own params class, so the type is
					// matched one by one.
					if (conn instanceof EC2Connection) {
						mode = ((EC2Connection) conn).params.metastoreSynchronizationMode;
					} else if (conn instanceof AzureConnection) {
						mode = ((AzureConnection) conn).params.metastoreSynchronizationMode;
					} else if (conn instanceof GCSConnection) {
						mode = ((GCSConnection) conn).params.metastoreSynchronizationMode;
					} else {
						// An unknown connection type is an error rather than a plain "not
						// requested".
						throw new IOException("Unexpected connection type: " + conn.getClass() + " for dataset " + ds.getFullName());
					}
					if (mode == HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
						HiveServer2HiveMetastoreSynchronizer.logger.info("Metastore sync is disabled on connection '" + conn.name + "'");
						return SynchronizationRequestedStatus.notRequested("Metastore sync disabled on connection");
					}
					if (StringUtils.isBlank(handler.getResolvedHiveTableRef(false).getSchemaNullIfBlank())) {
						return SynchronizationRequestedStatus.notRequested("No fallback database name defined on connection");
					}
					return SynchronizationRequestedStatus.requested();
				}
			}
		}
		// Reached both for datasets with sync disabled and for configs of other types, so both get
		// the same reason.
		return SynchronizationRequestedStatus.notRequested("Connection is not compatible with a metastore");
	}
}
