/*
 * Decides whether the S3-to-Trino fast path can be offered, and tells the inherited Trino copy
 * flow where each partition's files live in S3. Compatibility failures are raised as a Trino
 * fast-path exception inside one try block. As a result, each failing reason, including one from
 * the shared Trino check, ends up as a single ERROR on the status.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class S3ToTrino extends CloudToTrino<S3DatasetHandler> {
	
	public static void setCompatible(AuthCtx authCtx, Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
		final DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
		
		// Fast path is possible by default
		status.isSelectable = true;
		try {
	
			// Input must be S3-equivalent and output must be Trino; the first failing check throws
			// and skips the rest.
			if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "S3")) {
				throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Input dataset is not in S3");
			}
	
			if(outputMeta!= BuiltinSQLDatasets.TRINO_META) {
				throw new TrinoSupport.TrinoCloudFastpathImpossibleException("Output dataset is not in Trino");
			}
	
			// Look up the S3 connection of the input dataset
			final EC2Connection ec2Connection = (EC2Connection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(authCtx, inputDS, "S3");
			
			// The last step is delegated to the shared Trino support, which receives the same
			// status object.
			TrinoSupport.setCompatible(authCtx, inputDS, outputDS, status, true);
		} catch (TrinoSupport.TrinoCloudFastpathImpossibleException e) {
			status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
		}
	}
	
	@Override
	protected String getPartitionRootPath(S3DatasetHandler datasetHandler, Partition partition) throws DKUSecurityException, CodedException, IOException {
		String rootPath = datasetHandler.getInformationalRootPath();
		rootPath = rootPath.replace("s3://", "s3a://");
		while(rootPath.endsWith("/")) {
			rootPath = rootPath.substring(0, rootPath.length()-1);
		}
		String partitionPath = "/";
		if(partition != null && !partition.isNP()) {
			partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, datasetHandler.getDataset().getPartitioningSchema());
			if(!partitionPath.startsWith("/")) {
				partitionPath = "/" + partitionPath;
			}
		}
		
		return rootPath + partitionPath;
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.s3totrino");
}
