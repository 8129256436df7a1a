package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.plugin.CustomDataset;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.LoadedJavaDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomJavaDatasetHandler extends AbstractCustomDatasetHandler<CustomJavaDatasetDesc> {
	/**
	 * Injected by the autowire call inside getRemoteDataset, not at construction, so it stays null
	 * until that first call.
	 */
	@Autowired
	private CustomJavaDatasetsService service;

	/**
	 * Null until init succeeds. A failed creation leaves it null, so the next getRemoteDataset
	 * call tries again.
	 */
	private CustomDataset remoteDataset;

	public CustomJavaDatasetHandler(AuthCtx authCtx, LoadedJavaDataset desc, @Unmodified Dataset dataset) {
		super(authCtx, desc, dataset);
	}

	private CustomDataset getRemoteDataset() throws IOException {
		if (remoteDataset == null) {
			try {
				// Must happen before service is used on the next lines, since injection is
				// deferred to this point.
				SpringUtils.getInstance().autowire(this);

				logger.info("Instantiate plugin dataset of type " + desc.getType());
				ClassLoader classLoader = service.getClassloader(desc.getType());
				CustomDataset created = (CustomDataset) new PluginClazzLoader(classLoader).loadClazz(desc.getDesc().datasetClass);

				PluginSettingsResolver.ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(desc.getType(), authCtx, dataset.getProjectKey(), params.customConfig);
				JsonObject pluginConfig = expandedPluginSettings.pluginConfig;
				JsonObject config = expandedPluginSettings.config;
				created.init(dataset.getProjectKey(), config, pluginConfig);
				// Assigned only after init returns, so a throwing init never leaves a
				// half-initialised object cached.
				remoteDataset = created;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new IOException("Failed to instantiate custom dataset", e);
			} catch (Exception e) {
				throw new IOException("Failed to init custom dataset", e);
			}
		}
		return remoteDataset;
	}

	@Override
	public void close() throws IOException {
		// Closes the plugin object only when a getRemoteDataset call created it, so close() alone
		// never instantiates the plugin.
		if (remoteDataset != null)
			remoteDataset.close();
	}

	@Override
	public DatasetHandler.DatasetMeta<?, ?> getMeta() {
		return new CustomJavaDatasetMeta((LoadedJavaDataset) desc);
	}

	@Override
	public boolean isParallelWritable() throws Exception {
		// Read from the per-type descriptor.
		return ((CustomJavaDatasetDesc) desc.desc).isParallelWritable;
	}

	@Override
	public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
		return new CustomJavaOutput(targetPartition, targetSplit);
	}

	class CustomJavaOutput implements Output {
		private Partition targetPartition;
		private int targetSplit;

		CustomJavaOutput(Partition targetPartition, int targetSplit) {
			this.targetPartition = targetPartition;
			this.targetSplit = targetSplit;
		}

		@Override
		public OutputWriter getWriter(WriteMode mode) throws IOException {
			// APPEND fails with an unchecked IllegalArgumentException, not the declared
			// IOException. Any other mode goes to the partition and split captured at
			// construction.
			if (mode == WriteMode.APPEND)
				throw new IllegalArgumentException("Unsupported APPEND mode for Custom java datasets");
			return getWriter(targetPartition, targetSplit);
		}

		private OutputWriter getWriter(Partition targetPartition, int targetSplit) throws IOException {
			// The writer receives the dataset's own schema and partitioning, not the schema the
			// plugin reports for reading.
			return getRemoteDataset().getWriter(dataset.getSchema(), dataset.getPartitioningSchema(), targetPartition, targetSplit);
		}
	}

	@Override
	protected PartitioningScheme getRemotePartitioningScheme() throws Exception {
		return getRemoteDataset().getPartitioningScheme();
	}

	@Override
	public Schema getSchema() throws Exception {
		return getRemoteDataset().getReadSchema();
	}

	@Override
	protected List<String> getRemoteListPartitions(PartitioningScheme scheme) throws Exception {
		return getRemoteDataset().listPartitions(scheme);
	}

	@Override
	protected long getRemoteCountRecords() throws Exception {
		return getRemoteDataset().getRecordsCount();
	}

	@Override
	protected long getRemotePartitionCountRecords(Partition p) throws Exception {
		// Counts come from the plugin, which is given the dataset's partitioning schema and the
		// partition.
		return getRemoteDataset().getPartitionRecordsCount(dataset.getPartitioningSchema(), p);
	}
	
	@Override
	protected @Nullable String getRemoteContentHash(Partition p) throws Exception {
		return getRemoteDataset().getContentHash(dataset.getPartitioningSchema(), p);
	}

	@Override
	protected boolean getRemotePartitionExists(PartitioningScheme scheme, Partition p) throws Exception {
		// The plugin is given the dataset's partitioning schema along with the partition.
		return getRemoteDataset().getPartitionExists(dataset.getPartitioningSchema(), p);
	}

	@Override
	protected long remotePush(ProcessorOutput output, ColumnFactory cf, RowFactory rf, long maxRecords, Partition partition) throws Exception {
		// maxRecords is passed straight to the plugin, and the return value is whatever
		// generateRows reports.
		return getRemoteDataset().generateRows(output, cf, rf, maxRecords, dataset.getPartitioningSchema(), partition);
	}

	private static Logger logger = Logger.getLogger("dku.datasets.customjava");

}
