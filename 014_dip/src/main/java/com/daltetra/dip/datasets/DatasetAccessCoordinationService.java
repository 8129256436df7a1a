/*
 * Hands out read and write locks per dataset, named by a fixed prefix plus the dataset's full
 * name, so code reading or writing a dataset's data is serialized per dataset. SQL datasets get a
 * lock that does nothing. Every other acquisition first asserts that the current thread has no
 * attached transaction. Callers release a lock by closing the returned AutoCloseableLock.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedRWLock;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DatasetAccessCoordinationService {

    private static final String DATASET_LOCK_PREFIX = "dataset.access.";

    /**
     * Its close() does nothing. It is returned for SQL datasets, so callers can use
     * try-with-resources the same way for every dataset.
     */
    private static final AutoCloseableLock NOOP_LOCK = () -> {};

    public @NonNull AutoCloseableLock acquireReadLock(@NonNull SerializedDataset sd) {
        if (DatasetInspector.isSQL(sd)) {
            // No need to lock SQL datasets
            return NOOP_LOCK;
        }
        TransactionContext.assertNoAttachedTransaction();
        return NamedRWLock.acquireRead(getDatasetLockName(sd));
    }

    public @NonNull AutoCloseableLock acquireWriteLockInterruptibly(@NonNull SerializedDataset sd) throws InterruptedException {
        if (DatasetInspector.isSQL(sd)) {
            // No need to lock SQL datasets
            return NOOP_LOCK;
        }
        TransactionContext.assertNoAttachedTransaction();
        return NamedRWLock.acquireWriteInterruptibly(getDatasetLockName(sd));
    }

    /**
     * Unlike the SerializedDataset variants, this one does no SQL check and always takes a real
     * write lock.
     */
    public @NonNull AutoCloseableLock acquireWriteLockByLocInterruptibly(DatasetLocUtils.@NonNull DatasetLoc datasetLoc) throws InterruptedException {
        TransactionContext.assertNoAttachedTransaction();
        return NamedRWLock.acquireWriteInterruptibly(getDatasetLockName(datasetLoc.getFullName()));
    }

    public static boolean isDatasetLockHeldByCurrentThread() {
        // Matches a lock on any dataset, not on one particular dataset.
        return NamedRWLock.isHeldByCurrentThread(name -> name.startsWith(DATASET_LOCK_PREFIX));
    }

    /**
     * If getFullName() returns PROJ.orders, the lock is named dataset.access.PROJ.orders, and the
     * location-based method uses the same name.
     */
    public static @NonNull String getDatasetLockName(@NonNull SerializedDataset sd) { return getDatasetLockName(sd.getFullName()); }
    private static @NonNull String getDatasetLockName(@NonNull String fullDatasetName) { return DATASET_LOCK_PREFIX + fullDatasetName; }
}
