package com.daltetra.dip.partitioning;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;

/**
 * Pushes the rows of a recipe subgraph's single source dataset into a processor output on the
 * calling thread. Filesystem datasets are read partition by partition, limited to the source
 * partitions selected for this subgraph. Any other dataset type falls back to the generic pusher.
 * The constructor only stores the auth context, DAO and subgraph that each push uses.
 */
public class FromFSActivitySingleThreadPusher {

	public FromFSActivitySingleThreadPusher(AuthCtx authCtx, DatasetsDAO dao, RecipeRunnableSubgraph subgraph) {
		this.authCtx = authCtx;
		this.dao = dao;
		this.subgraph = subgraph;
	}

	private AuthCtx authCtx;
	private DatasetsDAO dao;
	private RecipeRunnableSubgraph subgraph;

	public void push(ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
		// getSingleSource expects the recipe to have exactly one input dataset.
		FlowDataset fds = GraphUtils.getSingleSource(subgraph.getRecipe());
		Dataset dataset = fds.getMandatory(dao);
		DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset);
		if (handler instanceof AbstractFSDatasetHandler) {
			try(AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) handler) {

				// The filter restricts getRequiredFiles to the partitions chosen for this source
				// in the subgraph.
				InputFilter filter = new InputFilter().withSelectedPartitions(subgraph.getSourcePartitions(fds));
				FilePartitioner.ResolvedFilesFilterResult result;
				result = fsdh.getRequiredFiles(filter);
				for (FilePartition partition : result.matchingFilePartitions) {
					// A fresh extractor with the dataset schema is built for each partition. The
					// rows of every partition go to the same output, in the order of
					// matchingFilePartitions.
					FormatExtractor formatExtractor = FormatFactory.buildExtractor(dataset.getFormatType(), dataset.getFormatParams(), authCtx, dataset.getProjectKey());
					formatExtractor.setSchema(dataset.getSchema(), false);
					StreamsInputSplit split = fsdh.getSplitForPartition(partition);
					formatExtractor.run(split, out, cf, rf);
				}
			}
		} else {
			// Here the handler serves only for the type test, so it is closed before the generic
			// pusher reads the dataset.
			handler.close();
			UniversalSingleThreadPusher.push(authCtx, dataset, out, cf, rf);
		}
	}

}
