package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;

/**
 * Hands out per-dataset locks to protect local dataset writes.
 */
@Service
public class DatasetWriteCoordinationService {
    private static final String DATASET_LOCK_PREFIX = "dataset.write.";
    private static final AutoCloseableLock NOOP_LOCK = () -> { };

    /**
     * Return a lock that can be used to protect a write to the dataset.
     * SQL datasets get a no-op lock; other datasets get a named per-dataset lock.
     */
    @Nonnull
    public AutoCloseableLock acquireWriteLock(@Nonnull SerializedDataset sd) throws InterruptedException {
        // SQL datasets skip per-dataset locking entirely; closing the returned lock does nothing.
        if (DatasetInspector.isSQL(sd)) {
            return NOOP_LOCK;
        } else {
            return NamedLock.acquireInterruptibly(getDatasetLockName(sd));
        }
    }

    @Nonnull
    public AutoCloseableLock acquireWriteLockByLoc(@Nonnull DatasetLocUtils.DatasetLoc datasetLoc) throws InterruptedException {
        // Always takes the named lock, with no SQL check. It uses the same name as
        // acquireWriteLock for a dataset with the same full name, so both methods contend on one
        // lock.
        return NamedLock.acquireInterruptibly(getDatasetLockName(datasetLoc.getFullName()));
    }

    /** Return a unique lock name per dataset, designed to be passed to NamedLock.acquire*() */
    @Nonnull
    public static String getDatasetLockName(@Nonnull SerializedDataset sd) {
        return getDatasetLockName(sd.getFullName());
    }

    @Nonnull
    private static String getDatasetLockName(@Nonnull String datasetFullName) {
        // The prefix keeps dataset write locks apart from other NamedLock names.
        return DATASET_LOCK_PREFIX + datasetFullName;
    }
}
