/*
 * Abstract base for writers that push dataset schemas and partitions to a metastore; subclasses
 * implement the synchronize and drop operations. It also hands out one lock object for each table
 * name, shared by all instances in the process, so subclasses can serialize work on the same
 * table.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.HashMap;
import java.util.Map;

public abstract class HiveMetastoreSynchronizer implements AutoCloseable {
    /**
     * Tells the synchronizer why a single-partition synchronization was requested, so it can adapt
     * to the engine about to write.
     */
    public enum SynchronizeOneDatasetPartitionReason {
        PRESYNCHRONIZE_WRITE_BY_HS2_TARGET,
        PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET,
        OTHER
    }

    /**
     * Plain result holder for comparing a dataset with its metastore table; the fields default to
     * false.
     */
    public static class HiveSchemaCompatibility {
        public boolean unknown;
        public boolean tableExists;
        public boolean schemaCompatible;
    }

    public abstract InfoMessage.InfoMessages synchronizeOneDataset(Dataset dataset, boolean updateEmptyTables, boolean replaceSchema, SynchronizeOneDatasetPartitionReason reason, WarningsContext warnsCtx, boolean forceUpdate) throws Exception;
    public abstract void dropExternalTable(Dataset dataset) throws Exception;
    public abstract void dropTableIfExists(Dataset dataset) throws Exception;
    public abstract void dropPartitionIfExistsNoFail(Dataset dataset, Partition p) throws Exception;
    public abstract void synchronizeOneDatasetPartition(Dataset dataset, Partition p, boolean ignoreErrors, SynchronizeOneDatasetPartitionReason reason, WarningsContext warnsCtx, boolean forceUpdate) throws Exception;

    private static final Map<String, Object> tableLocks = new HashMap<>();

    /**
     * Being static and synchronized makes the lookup and insert atomic, so every caller asking for
     * the same full table name gets the same lock object.
     */
    protected static synchronized Object getTableLock(String tableFullName) {
        Object lock = tableLocks.get(tableFullName);
        if (lock == null) {
            lock = new Object();
            tableLocks.put(tableFullName, lock);
        }
        return lock;
    }

    /**
     * The default close does nothing, so subclasses without resources need not override it.
     */
    @Override
    public void close() throws Exception {
    }
}
