/*
 * Keeps one JSON status file per infra and agent, covering its last scan status and the providers
 * and models last observed for it. Every method is synchronized on the instance, so
 * saveObservation's read, merge and write cannot interleave with another call on this object. The
 * nested getOrNull and save calls re-enter the same lock.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraAgentStatusDAO implements MiraAgentStatusDAO {

    @Override
    public synchronized KnownAgentStatus getOrNull(String infraName, String agentId) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentScanStatusFile(infraName, agentId);
        // Returns null when no status file exists yet.
        return statusFile.isFile() ? JSON.parseFile(statusFile, KnownAgentStatus.class) : null;
    }

    @Override
    public synchronized void save(String infraName, String agentId, KnownAgentStatus status) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentScanStatusFile(infraName, agentId);
        // Parent directories are created first, so saving an agent's first status succeeds.
        DKUFileUtils.mkdirsParent(statusFile);
        JSON.prettyToFile(status, statusFile);
    }

    @Override
    public synchronized void saveObservation(
        String infraName,
        String agentId,
        long observationTimestamp,
        List<String> providerIds,
        List<String> modelIds
    ) throws IOException {
        // Starts from a blank status when none is stored.
        KnownAgentStatus status = getOrNull(infraName, agentId);
        if (status == null) {
            status = new KnownAgentStatus();
        }
        // Each timestamp only moves forward or stays equal; an older observation keeps the newer
        // stored time. The provider and model timestamps and ID lists change only when the
        // matching list is non-empty.
        if (status.lastObservedTimestamp == null || observationTimestamp >= status.lastObservedTimestamp) {
            status.lastObservedTimestamp = observationTimestamp;
        }
        if (!providerIds.isEmpty()) {
            status.lastObservedProviderIds = mergeObservedValues(status.lastObservedProviderIds, providerIds);
            if (status.lastObservedProviderTimestamp == null || observationTimestamp >= status.lastObservedProviderTimestamp) {
                status.lastObservedProviderTimestamp = observationTimestamp;
            }
        }
        if (!modelIds.isEmpty()) {
            status.lastObservedModelIds = mergeObservedValues(status.lastObservedModelIds, modelIds);
            if (status.lastObservedModelTimestamp == null || observationTimestamp >= status.lastObservedModelTimestamp) {
                status.lastObservedModelTimestamp = observationTimestamp;
            }
        }
        save(infraName, agentId, status);
    }

    /**
     * Unions old and new IDs, removes duplicates, sorts them and keeps the first 20 in sort order.
     * Old [b, a] and new [c, a] give [a, b, c]. Once 20 are stored, a new ID that sorts after them
     * is dropped.
     */
    private static List<String> mergeObservedValues(List<String> previousIds, List<String> observedIds) {
        return Stream.concat(previousIds == null ? Stream.empty() : previousIds.stream(), observedIds.stream())
            .distinct()
            .sorted()
            .limit(20)
            .toList();
    }
}
