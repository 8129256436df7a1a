/*
 * Chooses the stream writer for a dataset handler. A handler that builds its own stream output
 * always takes precedence. For an unpartitioned dataset the choice is, in order, a filesystem
 * writer, a SQL writer when both state queries are configured, or a generic writer. A partitioned
 * dataset must have a single time dimension. It then gets the multi-partition variant of the same
 * three choices, driven by a target partition computer.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.NonNull;

public class StreamWriterFactory {
    /**
     * Computes target partitions from the current timestamp in the local timezone.
     */
    public static StreamWriter build(AuthCtx authCtx, @NonNull DatasetHandler datasetHandler, String sourceId, int splitId) throws Exception {
    	return build(authCtx, datasetHandler, sourceId, splitId, CurrentTimestampTargetPartitionComputer.ComputationTimezone.LOCAL);
    }

	public static StreamWriter build(AuthCtx authCtx, @NonNull DatasetHandler datasetHandler, String sourceId, int splitId,
									 CurrentTimestampTargetPartitionComputer.ComputationTimezone computationTimezone) throws Exception {
    if ((datasetHandler instanceof StreamWritableDatasetHandler)) {
    	 return ((StreamWritableDatasetHandler) datasetHandler).buildStreamOutput(sourceId, splitId);
        }
        PartitioningScheme scheme = datasetHandler.getDataset().getPartitioningSchema();
        // A null scheme counts as unpartitioned, so no partition computer is built.
        if (scheme == null || !scheme.isPartitioned()) {
            if (canFSBased(datasetHandler)) {
                return new UnpartitionedFSBasedStreamWriter(authCtx, (AbstractFSDatasetHandler)datasetHandler, sourceId, splitId);
            } else if (canSQLBased(authCtx, datasetHandler)) {
                return new UnpartitionedSQLBasedStreamWriter(authCtx, (AbstractSQLTableDatasetHandler)datasetHandler, sourceId, splitId);
            } else {
                return new UnpartitionedStreamWriter(authCtx, datasetHandler, sourceId, splitId);
            }
        }
        // Only partitioned datasets reach here; a computer built from the scheme and the timezone
        // is passed to the general overload.
        return build(authCtx, datasetHandler, sourceId, splitId, new CurrentTimestampTargetPartitionComputer(scheme, computationTimezone));
    }

    /**
     * Makes the same selection with a caller-supplied partition computer. The computer is ignored
     * for unpartitioned datasets and for handlers that build their own stream output.
     */
    public static StreamWriter build(AuthCtx authCtx, @NonNull DatasetHandler datasetHandler, String sourceId, int splitId, TargetPartitionComputer targetPartitionComputer) throws Exception {
        if ((datasetHandler instanceof StreamWritableDatasetHandler)) {
        	return ((StreamWritableDatasetHandler) datasetHandler).buildStreamOutput(sourceId, splitId);
        }
        PartitioningScheme scheme = datasetHandler.getDataset().getPartitioningSchema();
        if (scheme == null || !scheme.isPartitioned()) {
            if (canFSBased(datasetHandler)) {
                return new UnpartitionedFSBasedStreamWriter(authCtx, (AbstractFSDatasetHandler)datasetHandler, sourceId, splitId);
            } else if (canSQLBased(authCtx, datasetHandler)) {
                return new UnpartitionedSQLBasedStreamWriter(authCtx, (AbstractSQLTableDatasetHandler)datasetHandler, sourceId, splitId);
            } else {
                return new UnpartitionedStreamWriter(authCtx, datasetHandler, sourceId, splitId);
            }
        }
        // Rejects datasets with several dimensions, and those whose single dimension is not a time
        // dimension.
        if (!scheme.isSingleDimension() || scheme.getSingleTimeDimension()==null) {
            throw new UnsupportedOperationException("Cannot stream to dataset with discrete partition dimensions");
        }
        // Filesystem handlers are checked before SQL ones, in the same order as the unpartitioned
        // case.
        if (canFSBased(datasetHandler)) {
            return new MultiPartitionsFSBasedStreamWriter(authCtx, (AbstractFSDatasetHandler)datasetHandler, sourceId, splitId, targetPartitionComputer);
        } else if (canSQLBased(authCtx, datasetHandler)) {
            return new MultiPartitionsSQLBasedStreamWriter(authCtx, (AbstractSQLTableDatasetHandler)datasetHandler, sourceId, splitId, targetPartitionComputer);
        } else {
            return new MultiPartitionsStreamWriter(authCtx, datasetHandler, sourceId, splitId, targetPartitionComputer);
        }
    }

    private static boolean canFSBased(DatasetHandler dh) {
        return dh instanceof AbstractFSDatasetHandler;
    }

	/**
	 * A SQL table without both state queries falls back to the generic writer.
	 */
	private static boolean canSQLBased(AuthCtx authCtx, DatasetHandler dh) throws DKUSecurityException {
		return dh instanceof AbstractSQLTableDatasetHandler && SQLBasedStreamWriter.hasStreamStateWriteQuery(authCtx, (AbstractSQLTableDatasetHandler)dh);
	}
}
