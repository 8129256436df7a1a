/*
 * Hands out per-dataset write locks, each named "dataset.write." plus the dataset's full name,
 * through NamedLock. Both acquire methods block until the lock is free and can be interrupted. SQL
 * datasets get a no-op lock when looked up by SerializedDataset, but the lookup by DatasetLoc
 * always takes the real named lock. A SerializedDataset and a DatasetLoc with the same full name
 * map to the same lock name.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DatasetWriteCoordinationService {
	private static final String DATASET_LOCK_PREFIX = "dataset.write.";

	/**
	 * Closing this lock does nothing; it is returned so callers can use the same
	 * try-with-resources pattern for datasets that are not locked.
	 */
	private static final AutoCloseableLock NOOP_LOCK = () -> {
	};

	/**
	 * @param sd Dataset to be locked
	 */
	public @NonNull AutoCloseableLock acquireWriteLock(@NonNull SerializedDataset sd) throws InterruptedException {
		if (DatasetInspector.isSQL(sd)) {
			return NOOP_LOCK;
		}
		return NamedLock.acquireInterruptibly(getDatasetLockName(sd));
	}

	/**
	 * @param datasetLoc Dataset to be locked
	 */
	public @NonNull AutoCloseableLock acquireWriteLockByLoc(DatasetLocUtils.@NonNull DatasetLoc datasetLoc) throws InterruptedException {
		return NamedLock.acquireInterruptibly(getDatasetLockName(datasetLoc.getFullName()));
	}

	/**
	 * @param sd Dataset whose lock name is computed
	 */
	public static @NonNull String getDatasetLockName(@NonNull SerializedDataset sd) {
		return getDatasetLockName(sd.getFullName());
	}

	private static @NonNull String getDatasetLockName(@NonNull String datasetFullName) {
		return DATASET_LOCK_PREFIX + datasetFullName;
	}
}
