package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Handler for "uploaded files" datasets.
 * This handler maps to a concrete down stream handler after creation (like a pointer to an implementation)
 *
 */
public class UploadedFilesDatasetHandler extends DelegateFSDatasetHandler {
	
	private static final DKULogger logger = DKULogger.getLogger(UploadedFilesDatasetHandler.class);
	
	// If true, the effective dataset is managed (will allow building)
	// If false, it won't be managed and won't allow build.
	private boolean forceRealDatasetAsManaged = true;

	public UploadedFilesDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
		super(authCtx, dataset);
	}
	
	/**
	 * Only takes effect for a later buildReal(); the real dataset is then not marked managed.
	 */
	public void setForFormatTestOnly() {
		this.forceRealDatasetAsManaged = false;
	}
	
	/**
	 * For uploaded files dataset, given an upload box, the data comes in a contextual "uploaded folder" during first creation.
	 * During creation, the {@link #getRealDataset()} and {@link #getRealHandler()} are the dataset that points to this uploaded folder.
	 * <br/>
	 * <br/>
	 * Because the data comes as a folder of files, the real dataset is a filesystem dataset, pointing to this folder.
	 * The {@link #executeSlowPostCreateOperations_NT()} will switch "real" data from the  {@link #getRealDataset()} to the requested dataset configuration, that is then managed by this handler.
	 * <br/>
	 * <br/>
	 * However, {@link #getRealDataset()} may also points to a custom FS to feed the upload box so in this case,
	 * The {@link #executeSlowPostCreateOperations_NT()} will rather copy/move data in the box (i.e config.uploadBoxId) in the requested dataset configuration, without transiting by the uploaded folder.
	 * 
	 */
	@Override
	protected void buildReal() throws IOException {
		BuiltinFSDatasets.UploadedFilesConfig config = this.dataset.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class);

		// The serialize/parse round trip gives a separate Dataset, so edits to subDs leave
		// this.dataset unchanged.
		Dataset subDs = Dataset.fromSerialized(this.dataset.serialize());

		// All three values are needed to target the upload connection; otherwise the real dataset
		// reads the local uploaded folder.
		if (!StringUtils.isBlank(config.getConnection()) && config.uploadedConfig != null && !StringUtils.isBlank(config.uploadFSProviderType)) {
			
			// If it has been configured, do build with the configured dataset on connection
			String providerType = config.uploadFSProviderType;
			DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(providerType);
			// The connection is put into the JSON before parsing, so the sub-dataset params carry
			// it.
			config.uploadedConfig.addProperty("connection", config.getConnection());
			DatasetHandler.DatasetParams subDsParams = (DatasetHandler.DatasetParams) JSON.parse(config.uploadedConfig, meta.paramsClass());
			subDs.setType(providerType);
			subDs.setParams(subDsParams);			
		} else {

			// Otherwise, make a filesystem dataset on the uploaded folder
			File folder = FileUploadService.datasetOrUploadBoxDir(this.dataset);
			subDs.setType("Filesystem");
			FilesystemDatasetConfig subDsConfig = new FilesystemDatasetConfig();
			subDsConfig.connection = null;
			subDsConfig.path = folder.getAbsolutePath();
			subDsConfig.previewFile = config.previewFile;
			subDsConfig.sheetName = config.sheetName;
			subDs.setParams(subDsConfig);
		}
		
		// Pass through serialize/read cycle to propagate defaults
		subDs = Dataset.fromSerialized(subDs.serialize());
		
		if (forceRealDatasetAsManaged) {
			subDs.setManaged(true);
		}
		setRealDataset(subDs);

		// The cast fails if the provider type's handler is not file-system based.
		setRealHandler((AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, getRealDataset()));
	}

	@Override
	public boolean executeFastPostCreateOperations() throws Exception {
		// Post-create work is done in executeSlowPostCreateOperations_NT
		return false;
	}

	/**
	 * Moves or copies the files of the upload box into the dataset storage: either the local dataset directory,
	 * or the FSProvider of the configured upload connection.
	 */
	@Override
	public boolean executeSlowPostCreateOperations_NT() throws Exception {
		logger.info("Executing post-create on uploaded dataset");
		// The parent's fast post-create work runs here, because the fast override returns false.
		// Its result is returned only when there is no upload box.
		boolean ret = super.executeFastPostCreateOperations();
		BuiltinFSDatasets.UploadedFilesConfig config = getDataset().getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class);
		if (config.uploadBoxId != null) {
			logger.info("There is an upload box");
			File uploadBox = FileUploadService.uploadBoxDir(config.uploadBoxId);
			final FSProvider datasetProvider;
			if (StringUtils.isNotBlank(config.uploadConnection) && StringUtils.isNotBlank(config.uploadFSProviderType)) {
				logger.info("There is a connection " + config.uploadConnection + " and fs provider type " + config.uploadFSProviderType);
				// buildReal() at line 239 reads connection, uploadFSProviderType and
				// uploadedConfig from the dataset params, so all must be set before that call.
				config.connection = config.uploadConnection;
				config.uploadConnection = null;
				logger.info("Creating target " + config.uploadFSProviderType + " FSProvider with config=" + JSON.log(config));
				// WRITE INTO the upload connection type/config
				String providerType = config.uploadFSProviderType;
				DSSConnection connection = ConnectionsDAO.get().getMandatoryConnection(authCtx, config.connection);
				(new FSProviderConnectionFactory()).prepareConnectionForProvider(providerType, authCtx, connection);
				BuiltinFSDatasets.FSDatasetMeta<DatasetHandler, DatasetHandler.DatasetParams> fsMeta = (BuiltinFSDatasets.FSDatasetMeta<DatasetHandler, DatasetHandler.DatasetParams>) DatasetHandlerFactory.getMeta(providerType);
				AbstractFSDatasetHandler.AbstractFSConfig subConfig = fsMeta.createUploadedDatasetParams(getDataset().getProjectKey(), getDataset().getName(), connection);

				// The expanded path is only logged.
				String resolvedDatasetPath = VariablesUtils.expand(getDataset().getProjectKey(), subConfig.path);
				logger.info("Effective target " + providerType + " FSProvider with config=" + JSON.log(subConfig) + " resolvedPath=" + resolvedDatasetPath);
				config.uploadedConfig = JSON.toJsonObject(subConfig);
				this.buildReal(); // the UploadedFiles uses real handler as redirect in many situations
				datasetProvider = getRealHandler().getProvider();
			} else {
				// Write into the local dataset directory
				datasetProvider = LocalFSProvider.makeFSProviderOnRoot(FileUploadService.localDatasetDir(getDataset().getProjectKey(),getDataset().getName()).getAbsolutePath());
			}
			LocalFSProvider uploadBoxProvider = LocalFSProvider.makeFSProviderOnRoot(uploadBox.getAbsolutePath());
			try {
				logger.info("Upload box is at " + uploadBoxProvider.getRoot());
				FSEnumerationResult uploadedFiles = uploadBoxProvider.enumerateRecursive("/", new FSEnumerationSettings());
				if (uploadedFiles.isSuccessful() && uploadedFiles.getPaths() != null) {
					// Local FSProvider : Move to the real location
					if (datasetProvider instanceof LocalFSProvider) {
						logger.info("Dataset stored on filesystem, moving files to final location: " + ((LocalFSProvider) datasetProvider).getRoot() );
						for (FSPath path : uploadedFiles.getPaths()) {
							// A null file list means every path in the box is transferred;
							// otherwise only listed paths are.
							if (config.files != null && !config.files.contains(path.path())) {
								logger.debug("Ignoring path " + path.path());
								continue;
							}
							File from = new File(PathUtils.concatLNT(uploadBoxProvider.getRoot(), path.path()));
							File to = new File(PathUtils.concatLNT(((LocalFSProvider) datasetProvider).getRoot(), path.path()));
							DKUFileUtils.mkdirsParent(to);

							// With a sheet name the source is copied, not moved. The cleanup below
							// then also keeps the selected files in the box.
							if(StringUtils.isNotBlank(config.sheetName)){
							  FileUtils.copyFile(from, to);
							}
							else {
								// renameTo can fail, for example across file systems. The fallback
								// copy leaves the source behind if the delete fails, with only a
								// warning.
								if (from.renameTo(to)) {
									// OK
								} else {
									// Try a copy
									logger.warn("Unable to rename " + from + " into " + to + ", trying to copy instead");
									FileUtils.copyFile(from, to);
									if (from.delete()) {
										// OK
									} else {
										logger.warn("Unable to delete (after copy) " + from);
									}
								}
							}
						}
					} else {
						// Other FSProvider : Copy files to the target one
						logger.info("Dataset not stored on filesystem, copying files to final location");
						// Create the managed target location
						getRealHandler().createManaged();

						for (FSPath path : uploadedFiles.getPaths()) {
							if (config.files != null && !config.files.contains(path.path())) {
								logger.debug("Ignoring path " + path.path());
								continue;
							}
							logger.info("Copy : " + path.path());
							// Both streams close per file. An exception stops the remaining
							// copies, but the finally block still closes both providers.
							try(InputStream is = uploadBoxProvider.read(path.path()).rawStream();
									OutputStream os = datasetProvider.write(path.path())) {
								IOUtils.copy(is, os);
							}
						}
						// HDFS permissions are applied once, after every file has been written.
						if (datasetProvider instanceof HDFSProvider) {
							HDFSPermissionsSynchronizer synchronizer = new HDFSPermissionsSynchronizer();
							synchronizer.setPermissionsOnDataset_NT(authCtx, dataset.getProjectKey(), dataset.serialize());
						}
					}

				} else {
					throw new IOException("Unable to enumerate upload box " + config.uploadBoxId);
				}
				String uploadBoxId = config.uploadBoxId;
				// The box id is cleared in params once the transfer is done; the local copy is
				// kept for the deletion below.
				config.uploadBoxId = null;
				logger.info("After params:" + JSON.log(getDataset().getParams()));
				// No file list deletes the whole box. A file list with no sheet name deletes only
				// those files. A file list with a sheet name deletes nothing.
				if (config.files == null) {
					FileUploadService.deleteUploadBox(uploadBoxId);
				// Delete the selected files
				} else if (StringUtils.isBlank(config.sheetName)){
					for (String file : config.files) {
						FileUploadService.deleteFileFromUploadBox(uploadBoxId, file);
					}
				}

				// With an upload box, true is returned whatever the parent's result was.
				return true;
			} finally {
				uploadBoxProvider.close();
				datasetProvider.close();
			}
		}
		return ret;
	}

	@Override
	public DatasetHandler.DatasetMeta<?, ?> getMeta() {
		return BuiltinFSDatasets.UPLOADED_FILES_META;
	}

	@Override
	public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
		// Requires the real handler, so buildReal() must have run first.
		DatasetTestHandler testHandler = getRealHandler().buildTestHandler();
		if (testHandler instanceof FSLikeDatasetTestHandler) {
			// Name-related lookups of the test handler go through this handler rather than the real one
			((FSLikeDatasetTestHandler) testHandler).setHandlerForName(this);
		}
		return testHandler;
	}

	@Override
	public String suggestName() {
		// The preview file gives the name, joined with "_" to the sheet name when there is one.
		// Otherwise the first plain file found in the folder is used. Returns null if the folder
		// is missing or holds only directories.
		BuiltinFSDatasets.UploadedFilesConfig config = dataset.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class);
		if (StringUtils.isNotBlank(config.previewFile)) {
			String name = DatasetHandlerFactory.nameFromFileName(config.previewFile);
			if(StringUtils.isNotBlank(config.sheetName)){
				name = name + "_" + DatasetHandlerFactory.nameFromFileName(config.sheetName);
			}
			return name;
		} else {
			File folder = FileUploadService.datasetOrUploadBoxDir(this.dataset);
			logger.debug("Suggesting name from " + folder);
			if (!folder.isDirectory()) {
				return null;
			}
			// listFiles() gives no guaranteed order, so with several files the chosen one can
			// vary.
			for (File f : folder.listFiles()) {
				logger.debug("FILE " +  f);
				if (!f.isDirectory()) {
					return DatasetHandlerFactory.nameFromFileName(f.getName());
				}
			}
			return null;
		}
	}

}
