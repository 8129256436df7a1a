/*
 * Dataset handler that presents files stored in a managed folder as a dataset. At build time it
 * looks up the folder, takes a deep copy of the folder's resolved filesystem configuration, and
 * applies this dataset's file selection, preview, marker and variable-expansion settings to it.
 * The result is a sub-dataset with the folder's type, whose handler does the actual work through
 * the delegate base class. Clearing data is refused, and name suggestions come from the first
 * non-empty file of the delegated handler.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class FilesInFolderDatasetHandler extends DelegateFSDatasetHandler {

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private ManagedFolderDAO managedFolderDAO;

	public FilesInFolderDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
		super(authCtx, dataset);
	}

	@Override
	protected void buildReal() throws IOException {
		BuiltinFSDatasets.FilesInFolderConfig config = dataset.getParamsAs(BuiltinFSDatasets.FilesInFolderConfig.class);

		// Autowiring has to happen before the transactionService and managedFolderDAO fields are
		// used below.
		SpringUtils.getInstance().autowire(this);
		// Get the folder config
		String folderSmartId = config.getFolderSmartId();
		if (StringUtils.isBlank(folderSmartId)) {
			throw new IOException("No folder selected");
		}

		AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(dataset.getProjectKey(), folderSmartId);
		ManagedFolder odb;
		// An already attached transaction is reused. Otherwise a read transaction is opened only
		// for the lookup and closed straight after it.
		if(TransactionContext.hasAttachedTransaction()) {
			odb = managedFolderDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			try(Transaction t = transactionService.beginRead()) {
				odb = managedFolderDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
			}
		}
		AbstractFSDatasetHandler.AbstractFSConfig resolvedConfig;
		// The folder handler is opened only to read the resolved configuration, and
		// try-with-resources closes it afterwards.
		try(ManagedFolderHandler folderHandler = new ManagedFolderHandler(authCtx, odb)) {
			resolvedConfig = folderHandler.getResolvedConfig();
		}
		/* Create pseudo dataset for underlying filesystem service and append view filtering rules */
		Dataset subDataset = Dataset.fromSerialized(dataset.serialize());
		subDataset.setType(odb.getType());

		// A deep copy, so that the overrides below do not change the configuration held by the
		// folder handler.
		AbstractFSDatasetHandler.AbstractFSConfig configCopy = (AbstractFSDatasetHandler.AbstractFSConfig) JSON.deepCopy(resolvedConfig);
		configCopy.filesSelectionRules = config.filesSelectionRules;
		configCopy.previewFile = config.previewFile;
		configCopy.markerFile = config.markerFile;
		configCopy.variablesExpansionLoopConfig = config.variablesExpansionLoopConfig;

		subDataset.setParams(configCopy);

		logger.info("Build real handler with filter " + JSON.log(configCopy));

		setRealDataset(subDataset);
		setRealHandler((AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, subDataset));
	}

	@Override
	public boolean executeFastPostCreateOperations() throws Exception {
		return false;
	}

	@Override
	public DatasetHandler.DatasetMeta<?, ?> getMeta() {
		return BuiltinFSDatasets.FILES_IN_FOLDER_META;
	}

	@Override
	public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
		DatasetTestHandler testHandler = getRealHandler().buildTestHandler();
		if (testHandler instanceof FSLikeDatasetTestHandler) {
			((FSLikeDatasetTestHandler) testHandler).setHandlerForName(this);
		}
		return testHandler;
	}

	@Override
	public String suggestName() throws CodedException, DKUSecurityException {
		try {
			FSPath first = getRealHandler().getFirstNonEmptyPath();
			if (first != null) {
				// Takes the last path segment of the first non-empty file. For example,
				// "/in/2020/sales.csv" gives "sales.csv", which is passed to nameFromFileName.
				// Without such a file, the delegated handler's suggestion gets the prefix
				// "on_folder_". Any exception is logged and yields "".
				return DatasetHandlerFactory.nameFromFileName(DKUtils.lastElement(first.path().split("/")));
			} else {
				return "on_folder_" + getRealHandler().suggestName();
			}
		} catch (Exception e) {
			logger.error("Failed to build suggested name", e);
			return "";
		}
	}

	// Data must be cleared on the associated folder itself
	@Override
	public void clearAllData() throws Exception {
		throw new RuntimeException("Cannot clear a files-on-folder dataset, clear the associated folder directly");
	}

	@Override
	public void clearPartitions(List<Partition> partitions) throws Exception {
		throw new RuntimeException("Cannot clear a files-on-folder dataset, clear the associated folder directly");
	}

	@Override
	public void clearAllDataAndStructure() throws Exception {
		throw new RuntimeException("Cannot clear a files-on-folder dataset, clear the associated folder directly");
	}

	private static final Logger logger = Logger.getLogger(FilesInFolderDatasetHandler.class);
}
