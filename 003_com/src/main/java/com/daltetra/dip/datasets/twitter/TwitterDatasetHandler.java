/*
 * Exposes Twitter as a read-only dataset type by delegating all filesystem work to a separate real
 * dataset that is generated from this dataset's Twitter configuration. The nested meta class is
 * the registered descriptor: it names the type "Twitter", declares it filesystem-like and readable
 * but not writable, and builds handlers. buildReal must run before any method that reads the real
 * dataset or real handler, since it sets both.
 */
package com.daltetra.dip.datasets.twitter;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.DelegateFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetTestHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class TwitterDatasetHandler extends DelegateFSDatasetHandler {

	public static class TwitterDatasetMeta extends DatasetHandler.NonFSMeta<TwitterDatasetHandler, TwitterDatasetConfig> {

		@Override
		public String getType() {
			return "Twitter";
		}

		@Override
		public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
			return TwitterDatasetConfig.class;
		}

		@Override
		public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
			return new TwitterDatasetHandler(authCtx, dataset);
		}
		
		@Override
		public boolean isFSLike() {
			return true;
		}
		@Override
		public boolean isFS() {
			return true;
		}
		@Override
		public boolean isReadable() {
			return true;
		}
		@Override
		public boolean isWritable() {
			return false;
		}		
		@Override
		public boolean isParallelWritable() {
			return false;
		}
		
		/**
		 * Any call throws an Error instead of filling parameters, so this type cannot be filled in
		 * as a managed dataset through this method.
		 */
		@Override
		public void fillManagedDatasetParams(Dataset newDataset, DSSConnection targetConnection,
				ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings creationSettings, boolean useExistingParams) {
			throw new Error("unreachable");
		}

	}

	public static final TwitterDatasetMeta META = new TwitterDatasetMeta();

	public TwitterDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
		super(authCtx, dataset);
	}

	/**
	 * The assert only runs with assertions enabled; without it, a non-filesystem real dataset
	 * shows up as a ClassCastException on the cast below.
	 */
	@Override
	protected void buildReal() throws IOException {		
		setRealDataset(TwitterDatasetUtils.generateTwitterOutputDataset(dataset));
		assert DatasetInspector.isFS(getRealDataset());
		setRealHandler((AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, getRealDataset()));
	}

	@Override
	public DatasetHandler.DatasetMeta<?, ?> getMeta() {
		return META;
	}

	@Override
	public void checkConfiguration() throws IllegalArgumentException, IOException {
		assert(dataset.getParams() instanceof TwitterDatasetConfig);
	}

	@Override
	public String suggestName() {
		// For keywords ["java", "jvm"] the name is "twitter-java"; a null or empty list gives
		// plain "twitter".
		TwitterDatasetConfig udc = dataset.getParamsAs(TwitterDatasetConfig.class);

		if (udc.keywords != null && udc.keywords.size() > 0) {
			return "twitter-" + udc.keywords.get(0);
		} else {
			return "twitter";
		}
	}
	
	@Override
	public DatasetTestHandler buildTestHandler() throws IOException {
		// The cast requires the real handler built in buildReal to be a FilesystemDatasetHandler,
		// not just any AbstractFSDatasetHandler.
		return new FilesystemDatasetTestHandler(authCtx, (FilesystemDatasetHandler)getRealHandler(), this, getRealDataset());
	}
	
	@Override
	public boolean executeFastPostCreateOperations() throws Exception {
		createManaged();
		return false;
	}

}
