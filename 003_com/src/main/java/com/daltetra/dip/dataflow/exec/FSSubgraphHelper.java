/*
 * Finds the files behind chosen partitions of a file-based dataset. The first method builds a
 * dataset handler, delegates to the second and closes the handler when done. The second requires a
 * file-system handler, filters on the given partitions and asks the handler which files match.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.Assertions;

import java.util.List;

public class FSSubgraphHelper {
	/**
	 * The handler is built from the dataset and closed by try-with-resources, even if resolving
	 * the files throws.
	 */
	public static FilePartitioner.ResolvedFilesFilterResult getInputFiles(AuthCtx authCtx, List<Partition> inputPartitions,
			Dataset inputDS) throws Exception {
		try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, inputDS)) {
			return getInputFiles(inputPartitions, dh);
		}
	}

	public static FilePartitioner.ResolvedFilesFilterResult getInputFiles(List<Partition> inputPartitions, DatasetHandler dh)
			throws Exception {
		// Any handler that is not file-system based fails this assertion before the cast.
		Assertions.assertInstanceof(dh, AbstractFSDatasetHandler.class);
		AbstractFSDatasetHandler fid = (AbstractFSDatasetHandler) dh;
		// The input partitions are the only filter used to choose files.
		InputFilter filter = new InputFilter().withSelectedPartitions(inputPartitions);
		assert filter.getPartitionsClause() != null;
		FilePartitioner.ResolvedFilesFilterResult ret = fid.getRequiredFiles(filter);
		assert ret != null;
		return ret;
	}
}
