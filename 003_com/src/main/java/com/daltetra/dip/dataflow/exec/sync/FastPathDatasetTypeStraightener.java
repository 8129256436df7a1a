/*
 * Maps the FilesInFolder and UploadedFiles dataset types onto the storage underneath them, so a
 * caller can test a dataset's type, get its connection or build its file handler as if it were
 * that underlying type. isEquivalentTo and getConnectionUnsafeUnexpandedOrNull branch on the
 * dataset type in the same order, and both use getFolderOrNull to find the managed folder behind a
 * FilesInFolder dataset. getMandatoryConnectionUnsafeUnexpanded wraps the connection lookup and
 * turns a null result into an IOException.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.DelegateFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class FastPathDatasetTypeStraightener {
	
	@Autowired private ManagedFolderDAO managedFolderDAO;
	@Autowired private com.daltetra.dip.connections.ConnectionsDAO connectionsDAO;
	
	public FastPathDatasetTypeStraightener() {
		// Instances are made with new, so the DAO fields are filled here; without this call both
		// would stay null.
		SpringUtils.getInstance().autowire(this);
	}
	
	/** Returns true if the dataset type and configuration is equivalent to one of the provided
	 * type. This function handles transparently UploadedFiles and filesInFolder datasets. 
	 * For uploadeddatasets, the check is made on the target connection and not actually the 'UploadedFiles'
	 */
	public boolean isEquivalentTo(Dataset ds, String... types) {
		// Duplicate types collapse; with no types given, only the FilesInFolder and UploadedFiles
		// branches can still run.
		Set<String> accepted = Sets.newHashSet(types);
		// A direct match wins first, so passing "FilesInFolder" as an accepted type matches
		// without any folder lookup.
		if(accepted.contains(ds.getType())) {
			return true;
		} else if("FilesInFolder".equals(ds.getType())) {
			BuiltinFSDatasets.FilesInFolderConfig config = ds.getParamsAs(BuiltinFSDatasets.FilesInFolderConfig.class);
			ManagedFolder odb = getFolderOrNull(ds.getProjectKey(), config.folderSmartId);
			// A blank smart id, an unknown folder or a resolution error all give null here, and so
			// false.
			return odb != null && accepted.contains(odb.type);
		} else if("UploadedFiles".equals(ds.getType())) {
			BuiltinFSDatasets.UploadedFilesConfig config = ds.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class);
			// The connection, uploadedConfig and provider type must all be set; then only the
			// provider type is compared, for example provider "X" with types ("X", "Y") gives
			// true.
			if (StringUtils.isNotBlank(config.getConnection()) && config.uploadedConfig != null && StringUtils.isNotBlank(config.uploadFSProviderType)) {
				return accepted.contains(config.uploadFSProviderType);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public DSSConnection getConnectionUnsafeUnexpandedOrNull(AuthCtx authCtx, Dataset ds, String... types) throws IOException, DKUSecurityException {
		Set<String> accepted = Sets.newHashSet(types);
		String connectionName;
		if(accepted.contains(ds.getType())) {
			connectionName = ds.getParams().getConnection();
		} else if("FilesInFolder".equals(ds.getType())) {
			BuiltinFSDatasets.FilesInFolderConfig config = ds.getParamsAs(BuiltinFSDatasets.FilesInFolderConfig.class);
			ManagedFolder odb = getFolderOrNull(ds.getProjectKey(), config.folderSmartId);
			connectionName = (odb != null) ? odb.getParams().getConnection() : null;
		} else if("UploadedFiles".equals(ds.getType())) {
			// Unlike isEquivalentTo, no provider-type check is made here, so an UploadedFiles
			// dataset yields its connection whatever types are passed.
			connectionName = ds.getParams().getConnection();
		} else {
			connectionName = null;
		}
		// A null or blank name returns null without asking the DAO.
		if (StringUtils.isBlank(connectionName)) {
			return null;
		} else {
			return connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, connectionName);
		}
	}
	
	public DSSConnection getMandatoryConnectionUnsafeUnexpanded(AuthCtx authCtx, Dataset ds, String... types) throws IOException, DKUSecurityException {
		DSSConnection conn = getConnectionUnsafeUnexpandedOrNull(authCtx, ds, types);
		// A null from any branch, or from the DAO itself, becomes an IOException naming the
		// dataset.
		if (conn == null) {
			throw new IOException("Connection not found for dataset " + ds.getFullName());
		} else {
			return conn;
		}
	}

	private ManagedFolder getFolderOrNull(String projectKey, String smartId) {
		if (StringUtils.isNotBlank(smartId)) {
			try {
				AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, smartId);
				return managedFolderDAO.getOrNullUnsafe(loc);
			} catch (IOException e) {
				logger.warn("Unable to check type compatibility for files-in-folder dataset", e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * @return the handler associated with this dataset after resolving UploadedFiles or FilesInFolder
	 * Caller isresponsible for closing the handler
	 */
	public <T extends AbstractFSDatasetHandler> T getDatasetHandler(AuthCtx authCtx, Dataset ds) throws IOException {
		if("FilesInFolder".equals(ds.getType()) || "UploadedFiles".equals(ds.getType())) {
			// The cast relies on the factory returning a delegate for these two types; only its
			// inner handler is returned.
			DelegateFSDatasetHandler delegated = (DelegateFSDatasetHandler) DatasetHandlerFactory.build(authCtx, ds);
			// The cast to T is unchecked, so a wrong T fails later, where the caller uses the
			// result.
			return (T) delegated.getRealHandler();
		} else {
			return (T) DatasetHandlerFactory.build(authCtx, ds);
		}
	}


	private static Logger logger = Logger.getLogger("dip.sync.fast.type.compat");

}
