/*
 * Keeps per-agent operational metrics fetch state as pretty-printed JSON files, using java.io
 * directly and not the transaction layer, so each write takes effect at once. getOrNull returns
 * null when no file exists, save creates missing parent folders, and delete ignores an absent
 * file. resetWatermarks walks every agent data folder under every infrastructure data folder and
 * either deletes the state or removes only its WEEK entry.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.OperationalMetricsFetchState;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraOperationalMetricsFetchStateDAO {

    public OperationalMetricsFetchState getOrNull(String infraName, String agentId) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentOperationalMetricsFetchStatusFile(infraName, agentId);
        return statusFile.isFile() ? JSON.parseFile(statusFile, OperationalMetricsFetchState.class) : null;
    }

    public void save(String infraName, String agentId, OperationalMetricsFetchState state) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentOperationalMetricsFetchStatusFile(infraName, agentId);
        // Parent folders are created first so the first save for a new agent does not fail.
        DKUFileUtils.mkdirsParent(statusFile);
        JSON.prettyToFile(state, statusFile);
    }

    public void delete(String infraName, String agentId) throws IOException {
        Files.deleteIfExists(MiraFilesAndDirectories.getAgentOperationalMetricsFetchStatusFile(infraName, agentId).toPath());
    }

    /**
     * When allTimeBuckets is true, the whole state file is deleted; when false, only the WEEK
     * entry is removed. Agents without a state file are left unchanged in both cases.
     */
    public void resetWatermarks(boolean allTimeBuckets) throws IOException {
        for (File infraFolder : DKUFileUtils.listSubfoldersOf(MiraFilesAndDirectories.INFRAS_DATA_DIRECTORY)) {
            for (File agentFolder : DKUFileUtils.listSubfoldersOf(MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraFolder.getName()))) {
                if (allTimeBuckets) {
                    delete(infraFolder.getName(), agentFolder.getName());
                } else {
                    // Only the weekly watermark is reset
                    OperationalMetricsFetchState state = getOrNull(infraFolder.getName(), agentFolder.getName());
                    // The file is rewritten only when state exists and a WEEK entry was really
                    // removed, which avoids needless writes.
                    if (state != null && state.queryEndExclusive.remove(TimeBucket.WEEK) != null) {
                        save(infraFolder.getName(), agentFolder.getName(), state);
                    }
                }
            }
        }
    }
}
