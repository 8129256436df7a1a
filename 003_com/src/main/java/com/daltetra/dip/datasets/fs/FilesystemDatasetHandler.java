/*
 * Gives a dataset access to files on a local or mounted filesystem. getConnection picks the
 * connection: the named one, or, when no name is configured, a new FsConnection rooted at "/".
 * getProviderInternal expands project variables in that connection's root and, when no path is
 * passed, in the configured dataset path. It then asks FSProviderFactory for a "Filesystem"
 * provider and pairs it with that path. checkConfiguration and getRoot work on the provider the
 * base class returns from getProvider or getTypedProvider, so a provider or connection failure
 * surfaces as an exception from these methods.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class FilesystemDatasetHandler extends DirectoryAwareFSDatasetHandler<FilesystemDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler {

	public FilesystemDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
		super(authCtx, dataset);
		logger.info("Building Filesystem handler connection=" + resolvedConfig.connection + " path=" +resolvedConfig.path);
	}

	@Override
	public FSProviderAndPath getProviderInternal(String path) throws IOException, DKUSecurityException, CodedException {
		FsConnection connection = (FsConnection) getConnection();
		// The expanded root is written back onto the connection object returned just above, so the
		// factory below receives the expanded value.
		connection.params.root = VariablesUtils.expand(dataset.getProjectKey(), connection.params.root);
		
		// An explicit path is used exactly as passed. Only the configured path is run through
		// variable expansion.
		String providerPath = (path != null) ? path : VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.path);

		FSProvider provider = FSProviderFactory.getProvider("Filesystem", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, connection);
		
		return new FSProviderAndPath(provider, providerPath);
	}

	@Override
	protected DSSConnection getConnection() throws IOException, DKUSecurityException {
		// A blank name (null, empty or whitespace only) selects a new default connection rooted at
		// "/", so the dataset path resolves from the filesystem root.
		if(StringUtils.isBlank(resolvedConfig.connection)) {
			FsConnection connection = new FsConnection();
			connection.params.root = "/";
			return connection;
		} else {
			// A named connection is looked up for the current auth context and must be an
			// FsConnection.
			return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, FsConnection.class);
		}
	}

	public void prepareConnectionForWrite() throws IOException, DKUSecurityException {
		// Each call resolves the connection again through getConnection before preparing it.
		getConnection().prepareConnectionForProvider();
	}

	@Override
	public void checkConfiguration() throws IOException, DKUSecurityException, CodedException {
		// Validation works only by side effect: any error raised while building the provider
		// propagates to the caller.
		getProvider(); // Just get the provider
	}
	
	@Override
	public DatasetMeta<?, ?> getMeta() {
		return BuiltinFSDatasets.FS_META;
	}	

	public File getRoot() throws IOException, DKUSecurityException, CodedException {
		// For a single-file dataset the file name is appended to the provider root. For example,
		// root "/data" and file "a.csv" give "/data/a.csv".
		if(isSingleFile())
			return new File(this.getTypedProvider().getRoot(), getSingleFile());
		else
			return new File(this.getTypedProvider().getRoot());
	}

	@Override
	public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
		// The root is reported as an absolute path, including the file name for single-file
		// datasets.
		return getRoot().getAbsolutePath();
	}
	
	@Override
	public DatasetTestHandler buildTestHandler() throws IOException {
		return new FilesystemDatasetTestHandler(authCtx, this, this, dataset);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.datasets.file");
}
