/*
 * Scans the model versions referenced by offload storage and collects those whose project, saved
 * model or version folder no longer exists, up to a cap. The scan runs in a read transaction. It
 * walks the references once through a callback that counts each one, tests it, and asks the walk
 * to stop when the cap is reached. Saved-model lookups go through a cache that lives for one scan.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrphanedOffloadCandidateFinder {
    private static final int MAX_CLEAR_CANDIDATES = 10_000;

    private final OffloadLocalReferenceAccessor offloadLocalReferenceAccessor;
    private final TransactionService transactionService;
    private final ProjectsDAO projectsDAO;
    private final SavedModelsDAO savedModelsDAO;

    private record SavedModelKey(String projectKey, String savedModelId) {
    }

    /**
     * Remembers, for one scan, whether each saved model exists, keyed by project and model, so
     * many versions of one model cost a single DAO lookup; missing models are cached as false too.
     */
    private static class SavedModelCache {
        private final SavedModelsDAO savedModelsDAO;
        private final Map<SavedModelKey, Boolean> existsByModel = new HashMap<>();

        private SavedModelCache(SavedModelsDAO savedModelsDAO) {
            this.savedModelsDAO = savedModelsDAO;
        }

        private boolean exists(FullModelId fmi) throws IOException {
            var key = new SavedModelKey(fmi.getProjectKey(), fmi.getSavedModelID());
            var exists = existsByModel.get(key);
            if (exists == null) {
                exists = savedModelsDAO.getOrNullUnsafe(key.projectKey(), key.savedModelId()) != null;
                existsByModel.put(key, exists);
            }
            return exists;
        }
    }

    /**
     * candidateLimitReached is true only when the list reached the cap, which is also when the
     * callback asked the walk to stop.
     */
    public static class OrphanedCandidateFindReport {
        public int scannedReferences;
        public boolean candidateLimitReached;
        public final List<FullModelId> candidates = new ArrayList<>();
    }

    @Autowired
    public OrphanedOffloadCandidateFinder(OffloadLocalReferenceAccessor offloadLocalReferenceAccessor,
                                          TransactionService transactionService,
                                          ProjectsDAO projectsDAO,
                                          SavedModelsDAO savedModelsDAO) {
        this.offloadLocalReferenceAccessor = offloadLocalReferenceAccessor;
        this.transactionService = transactionService;
        this.projectsDAO = projectsDAO;
        this.savedModelsDAO = savedModelsDAO;
    }

    public OrphanedCandidateFindReport findCandidates() throws IOException {
        return findCandidates(MAX_CLEAR_CANDIDATES);
    }

    OrphanedCandidateFindReport findCandidates(int maxCandidateSize) throws IOException {
        // A cap of 0 or less is rejected because the list already holds one entry when it is first
        // compared, so such a cap would never be matched and the scan would never stop early.
        if (maxCandidateSize <= 0) {
            throw new IllegalArgumentException("maxCandidateSize must be positive");
        }
        // The transaction is closed when the method exits, so the project list and every model
        // lookup happen inside it.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return findCandidatesInReadTransaction(maxCandidateSize);
        }
    }

    private OrphanedCandidateFindReport findCandidatesInReadTransaction(int maxCandidates) throws IOException {
        var report = new OrphanedCandidateFindReport();
        var projectKeys = new HashSet<>(projectsDAO.listValidProjectKeys());
        var modelCache = new SavedModelCache(savedModelsDAO);

        offloadLocalReferenceAccessor.forEachReferencedFmiWithEarlyStopping(fmi -> {
            report.scannedReferences++;
            if (!isOrphaned(fmi, projectKeys, modelCache)) {
                return true;
            }
            report.candidates.add(fmi);
            // With a cap of 2, the second orphan sets the flag and the callback returns false so
            // the walk can stop; references that are not orphaned always return true and continue
            // it.
            report.candidateLimitReached = report.candidates.size() == maxCandidates;
            return !report.candidateLimitReached;
        });

        return report;
    }

    /**
     * Checks run cheapest first: unknown project, then a missing saved model through the cache,
     * then a missing version folder on disk.
     */
    private boolean isOrphaned(FullModelId fmi, Set<String> projectKeys, SavedModelCache modelCache) throws IOException {
        if (!projectKeys.contains(fmi.getProjectKey())) {
            return true;
        }
        if (!modelCache.exists(fmi)) {
            return true;
        }
        return !MLPaths.savedModelVersionFolder(fmi.getSavedModelProjectKey(), fmi.getSavedModelID(), fmi.getSavedModelVersionID()).isDirectory();
    }
}
