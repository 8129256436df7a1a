/*
 * Keeps two in-memory caches for partitioned models. The first holds one extract per base model:
 * each partition's summary plus a count of partitions per state. The second holds, per job and
 * saved model, an extract with a version and an update number. read loads an extract lazily from
 * the base model's part file. The update methods take a named lock per base model, change the
 * cached extract and write it back to that file. updateSnippet and markPartitionFailure build a
 * copy and swap it into the cache after writing, whereas updateStates edits the cached extract in
 * place. dumpAndClear writes and evicts an extract, so the next read reloads it from disk.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract.PartitionState;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract.PartitionedModelSummary;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Service;

/**
 * Thread safety rests on the concurrent maps plus the named lock taken for each write; code that
 * reads the map outside that lock, like the scan in setPartitionedNonFinalStates, sees whatever
 * the map holds at that moment.
 */
@Service
/**
 * A thread-safe service which centralizes the management of read/write operations on the PartitionedModelExtract
 * related to global models
 *
 */
public class PartitionedExtractService {

    /**
     * Its fields are final, so a new version or update number means storing a new holder through
     * set; the extract it references can still be changed.
     */
    public static class TrainedFromJobModelInfo {

        final public PartitionedModelExtract extract;
        final public int jobIdUpdate;
        final public String jobIdVersion;

        TrainedFromJobModelInfo(PartitionedModelExtract extract, String jobIdVersion, int jobIdUpdate) {
            this.extract = extract;
            this.jobIdUpdate = jobIdUpdate;
            this.jobIdVersion = jobIdVersion;
        }

        /**
         * A job's starting entry has no version and update number 0.
         */
        static TrainedFromJobModelInfo buildInitialModelInfo(PartitionedModelExtract extract) {
            return new TrainedFromJobModelInfo(extract, null, 0);
        }

    }

    /**
     * Keyed by the base model id's string form; the values are the same objects read hands out, so
     * in-place edits are visible to those callers at once.
     */
    private final ConcurrentMap<String, PartitionedModelExtract> fmiToExtract = new ConcurrentHashMap<>();

    /**
     * Keyed by job id, an underscore and the saved model's full id, as built by
     * getJobToModelInfoKey.
     */
    private final ConcurrentMap<String, TrainedFromJobModelInfo> jobToModelInfo = new ConcurrentHashMap<>();

    /**
     * Opens or creates the PartitionedModelExtract of baseFMI. When created, the states are set to PENDING.
     */
    public void createOrRetrieve(final FullModelId baseFmi, List<String> partitions) throws IOException {
        // An existing part file wins: partitions is ignored and the extract comes from the cache
        // or from disk.
        if (baseFmi.getPartFile().exists()) {
            read(baseFmi);
        } else {
            // A new extract counts every partition as PENDING, e.g. three names give PENDING=3 and
            // three PENDING summaries; it is only cached here, not written to disk.
            PartitionedModelExtract extract = new PartitionedModelExtract();
            extract.states.put(PartitionState.PENDING, partitions.size());

            for (String partition : partitions) {
                FullModelId partitionFmi = baseFmi.getModelPartition(partition);
                extract.summaries.put(partition,
                        new PartitionedModelSummary(PartitionState.PENDING, partitionFmi));
            }

            // Plain put without the base-model lock, so it replaces any extract already cached for
            // this id.
            fmiToExtract.put(baseFmi.toString(), extract);
        }
    }

    /**
     * Reads extract into memory if it isn't already and returns it
     */
    public PartitionedModelExtract read(final FullModelId baseFmi) throws IOException {
        assert baseFmi.isPartitionedBaseModel();

        PartitionedModelExtract extract = fmiToExtract.get(baseFmi.toString());
        if (extract == null) {
            // Two threads may both load from disk; putIfAbsent keeps the first stored extract and
            // the other adopts it, so all callers share one instance.
            extract = baseFmi.getPartitionedModelExtract();
            PartitionedModelExtract existing = fmiToExtract.putIfAbsent(baseFmi.toString(), extract);
            if (existing != null) {
                extract = existing;
            }
        }
        return extract;
    }

    /**
     * Updates the partition STATE(s) in cache and disk with the new state
     */
    public void updateStates(final FullModelId baseFmi, final PartitionState newState, final String... partitionNames) {
        // Edits the cached extract in place under the base-model lock; if nothing is cached for
        // this model, nothing is loaded or written.
        updateCacheAtomically(baseFmi, new Runnable() {

            @Override
            public void run() {
                PartitionedModelExtract extract = fmiToExtract.get(baseFmi.toString());
                if (extract != null && extract.summaries != null) {
                    // Unknown names are skipped, and a partition already in newState leaves the
                    // counters alone, so a repeated name counts once; e.g. moving one partition
                    // from PENDING to DONE turns PENDING=3, DONE=0 into PENDING=2, DONE=1.
                    for (String partitionName : partitionNames) {
                        if (extract.summaries.containsKey(partitionName)) {
                            PartitionedModelSummary summary = extract.summaries.get(partitionName);
                            if (summary != null) {
                                if (summary.state != newState) {
                                    extract.decreaseState(summary.state);
                                    summary.state = newState;
                                    extract.increaseState(newState);
                                }
                            }
                        }
                    }
                    // The file is rewritten even when no state changed.
                    dumpToFile(baseFmi, extract);
                }
            }

        });
    }

    /**
     * Updates with new summary information. The summary state is synchronized with snippet. The number per state is
     * also updated accordingly.
     */
    public void updateSnippet(final FullModelId baseFmi, final PredictionModelSnippetData snippet) {
        // Loading before taking the lock makes sure the extract is cached, since the locked
        // section looks only at the cache.
        try {
            this.read(baseFmi);
        } catch (IOException e) {
            logger.warn("Failed to read partitioned extract from model '" + baseFmi + "' and to update snippet data",
                    e);
            return;
        }

        updateCacheAtomically(baseFmi, new Runnable() {

            @Override
            public void run() {
                PartitionedModelExtract cachedExtract = fmiToExtract.get(baseFmi.toString());

                if (cachedExtract != null && cachedExtract.summaries != null
                        && cachedExtract.summaries.containsKey(snippet.partitionName)) {
                    // Works on a copy, so readers holding the cached extract keep a consistent
                    // view until the copy is swapped in.
                    PartitionedModelExtract extract = copyExtractForUpdate(cachedExtract);

                    PartitionedModelSummary oldSummary = extract.summaries.get(snippet.partitionName);
                    PartitionedModelSummary newSummary = new PartitionedModelSummary(snippet);
                    // Counters follow the snippet's state, e.g. a snippet taking a partition from
                    // PENDING to DONE moves one count from PENDING to DONE.
                    if (oldSummary.state != newSummary.state) {
                        // Update counters if state has changed
                        extract.decreaseState(oldSummary.state);
                        extract.increaseState(newSummary.state);
                    }

                    extract.summaries.put(snippet.partitionName, newSummary);
                    // Written to disk before it is cached; a failed write is only logged, so the
                    // cache can then hold data the file lacks.
                    dumpToFile(baseFmi, extract);
                    fmiToExtract.put(baseFmi.toString(), extract);
                } else {
                    // Thrown inside the lock; the lock is released and the exception reaches the
                    // caller of updateSnippet.
                    throw new IllegalStateException("Partition '" + snippet.partitionName
                            + "' not found in partitioned extract of model '" + baseFmi + "'");
                }
            }

        });
    }

    /**
     * Records an update failure in a partition's snippet train info, leaving its PartitionState
     * and the counters unchanged; if the extract cannot be read, this is logged and the call ends.
     */
    public void markPartitionFailure(final FullModelId baseFmi, final FullModelId partitionFmi,
            final Exception updateException) {
        try {
            this.read(baseFmi);
        } catch (IOException e) {
            logger.warn("Failed to read partitioned extract from model '" + baseFmi + "' and to update snippet data",
                    e);
            return;
        }

        updateCacheAtomically(baseFmi, new Runnable() {

            @Override
            public void run() {
                PartitionedModelExtract cachedExtract = fmiToExtract.get(baseFmi.toString());

                if (cachedExtract != null && cachedExtract.summaries != null
                        && cachedExtract.summaries.containsKey(partitionFmi.getPartitionName())) {
                    PartitionedModelExtract extract = copyExtractForUpdate(cachedExtract);
                    // The summary is copied too, because its snippet is about to be edited and the
                    // copied extract still shares the cached summary objects.
                    PartitionedModelSummary summary = copySummaryForUpdate(
                            cachedExtract.summaries.get(partitionFmi.getPartitionName()));

                    // Only missing fields are filled, so an existing snippet keeps its id and
                    // other train info.
                    if (summary.snippet.fullModelId == null) {
                        summary.snippet.fullModelId = partitionFmi.toString();
                    }

                    if (summary.snippet.trainInfo == null) {
                        summary.snippet.trainInfo = new ModelTrainInfo();
                    }
                    // Only the snippet's train info says FAILED; the summary keeps its previous
                    // PartitionState.
                    summary.snippet.trainInfo.state = ModelTrainState.FAILED;
                    summary.snippet.trainInfo.failure = new APIError("Partition snippet update failed",
                            "Could not retrieve or persist partition snippet: "
                                    + ExceptionUtils.getMessageWithCauses(updateException));
                    extract.summaries.put(partitionFmi.getPartitionName(), summary);
                    dumpToFile(baseFmi, extract);
                    fmiToExtract.put(baseFmi.toString(), extract);
                } else {
                    throw new IllegalStateException("Partition '" + partitionFmi.getPartitionName()
                            + "' not found in partitioned extract of model '" + baseFmi + "'");
                }
            }

        });
    }

    /**
     * Copies the maps of an extract so that the cached extract isn't mutated by the update
     */
    private static PartitionedModelExtract copyExtractForUpdate(PartitionedModelExtract cachedExtract) {
        // Only the maps are new; the summaries and other values are shared with the cached
        // extract, so callers must replace a summary rather than edit it.
        PartitionedModelExtract extract = new PartitionedModelExtract();

        if (cachedExtract.states != null) {
            extract.states.putAll(cachedExtract.states);
        }

        if (cachedExtract.summaries != null) {
            extract.summaries.putAll(cachedExtract.summaries);
        }

        if (cachedExtract.versions != null) {
            extract.versions.putAll(cachedExtract.versions);
        }

        return extract;
    }

    private static PartitionedModelSummary copySummaryForUpdate(PartitionedModelSummary cachedSummary) {
        // A missing snippet becomes an empty one; otherwise a JSON deep copy keeps edits out of
        // the cached snippet.
        PredictionModelSnippetData snippet = cachedSummary.snippet == null ? new PredictionModelSnippetData()
                : JSON.deepCopy(cachedSummary.snippet);
        return new PartitionedModelSummary(snippet, cachedSummary.state);
    }

    /**
     * Set the .part state of all partitions which are neither DONE nor FAILED to `stateIfNotDone`
     */
    public void setPartitionedNonFinalStates(FullModelId baseFmi, PartitionState stateIfNotDone) {
        // Scans the cache without the lock and loads nothing from disk, so a model that is not
        // cached is left untouched.
        PartitionedModelExtract extract = fmiToExtract.get(baseFmi.toString());
        List<String> notDonePartitions = new ArrayList<>();

        if (extract != null) {
            for (Map.Entry<String, PartitionedModelSummary> elem : extract.summaries.entrySet()) {
                // E.g. summaries A=DONE, B=PENDING, C=FAILED with ABORTED as the target change
                // only B to ABORTED.
                if (elem.getValue().state != PartitionState.DONE && elem.getValue().state != PartitionState.FAILED) {
                    notDonePartitions.add(elem.getKey());
                }
            }
        }

        if (!notDonePartitions.isEmpty()) {
            // The change goes through updateStates, which takes the lock and rewrites the part
            // file.
            updateStates(baseFmi, stateIfNotDone, notDonePartitions.toArray(new String[0]));
        }
    }

    /**
     * Returns the number of partitions in a global model which has the specified states (possibly multiple)
     */
    int getNumPartitionsWithStates(FullModelId baseFmi, PartitionState... states) throws IOException {
        int count = 0;

        // Loads the extract if needed; a state missing from the counters adds 0 and a state passed
        // twice adds twice, e.g. DONE=3, FAILED=1 gives 4 for (DONE, FAILED).
        PartitionedModelExtract extract = this.read(baseFmi);
        if (extract != null) {
            for (PartitionState state : states) {
                Integer stateCount = extract.states.get(state);

                if (stateCount != null) {
                    count += stateCount.intValue();
                }
            }
        }

        return count;
    }

    /**
     * Saves the read/write extract on disk and clears it
     */
    public void dumpAndClear(final FullModelId baseFmi) {
        updateCacheAtomically(baseFmi, new Runnable() {

            @Override
            public void run() {
                // Writes whatever is cached, skipping the write if nothing is, then evicts it so
                // the next read reloads the file.
                PartitionedModelExtract extract = fmiToExtract.get(baseFmi.toString());
                dumpToFile(baseFmi, extract);
                fmiToExtract.remove(baseFmi.toString());
            }

        });
    }

    /**
     * Persists to the base model's part file; I/O errors are logged and swallowed, so callers go
     * on as if the write succeeded.
     */
    private void dumpToFile(FullModelId baseFmi, PartitionedModelExtract extract) {
        if (extract != null) {
            try {
                baseFmi.savePartFile(extract);
            } catch (IOException ex) {
                logger.warn("Failed to update partitioned train extract: ", ex);
            }
        }
    }

    /**
     * Acquires a named lock based on the fmi before calling the runnable
     */
    private static void updateCacheAtomically(FullModelId baseFmi, Runnable runnable) {
        // One lock per base model id, so updates to different models do not block each other;
        // try-with-resources releases it even when the runnable throws, and that exception then
        // propagates.
        String lockName = "ml.partitioned.cache.fmi." + baseFmi;
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            runnable.run();
        }
    }

    /**
     * Name of the lock callers must hold around createIfNeeded; it uses the saved model's full
     * name, while the cache key uses its full id.
     */
    public static String getJobLockName(String jobId, SavedModel sm) {
        return String.format("ml.partitioned.cache.job.%s.%s", jobId, sm.getFullName());
    }

    /**
     * Returns the key of jobToModelInfo
     */
    private static String getJobToModelInfoKey(String jobId, SavedModel sm) {
        return jobId + "_" + sm.getFullId();
    }

    /**
     * Creates (exactly once) a TrainedFromJobModelInfo which holds the extract for the job and saved model
     */
    public boolean createIfNeeded(String jobId, SavedModel sm, FullModelId sourceModelFmi) throws IOException {
        String lockName = getJobLockName(jobId, sm);
        // Checked only with assertions enabled; the check-then-put below relies on this lock to
        // create one entry per job and saved model.
        assert NamedLock.isHeldByCurrentThread(lockName);

        TrainedFromJobModelInfo trainedFromJobModelInfo = jobToModelInfo.get(getJobToModelInfoKey(jobId, sm));
        if (trainedFromJobModelInfo == null) {
            PartitionedModelExtract extract;
            // Starts from the source model's extract when one is given, otherwise from an empty
            // one.
            if (sourceModelFmi != null) {
                extract = sourceModelFmi.getPartitionedModelExtract();
            } else {
                extract = new PartitionedModelExtract();
            }

            trainedFromJobModelInfo = TrainedFromJobModelInfo.buildInitialModelInfo(extract);
            jobToModelInfo.put(getJobToModelInfoKey(jobId, sm), trainedFromJobModelInfo);
            // true means this call created the entry; false means one already existed and was left
            // as it was.
            return true;
        }

        return false;
    }

    /**
     * Returns null when neither createIfNeeded nor set has stored an entry for this job and saved
     * model.
     */
    public TrainedFromJobModelInfo get(String jobId, SavedModel sm) {
        return jobToModelInfo.get(getJobToModelInfoKey(jobId, sm));
    }

    /**
     * Replaces any entry with a new holder unconditionally and does not check the job lock.
     */
    public void set(String jobId, SavedModel sm, PartitionedModelExtract extract, String jobIdVersion, int jobIdUpdate) {
        jobToModelInfo.put(getJobToModelInfoKey(jobId, sm),
                new TrainedFromJobModelInfo(extract, jobIdVersion, jobIdUpdate));
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.analysis.prediction.part.cache");

}
