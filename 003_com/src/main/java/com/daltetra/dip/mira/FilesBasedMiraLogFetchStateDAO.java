/*
 * Keeps each agent's log fetch state as a JSON file on the local filesystem, outside the
 * transaction layer. All three methods resolve the same path from the infra name and agent id, so
 * save, getOrNull and delete act on one file per pair.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraLogFetchStateDAO implements MiraLogFetchStateDAO {

    @Override
    public LogFetchState getOrNull(String infraName, String agentId) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentLogFetchStatusFile(infraName, agentId);
        // A missing file, or a directory at that path, gives null rather than an error.
        return statusFile.isFile() ? JSON.parseFile(statusFile, LogFetchState.class) : null;
    }

    @Override
    public void save(String infraName, String agentId, LogFetchState state) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentLogFetchStatusFile(infraName, agentId);
        // Parent folders are created so the first save for an agent works.
        DKUFileUtils.mkdirsParent(statusFile);
        JSON.prettyToFile(state, statusFile);
    }

    @Override
    public void delete(String infraName, String agentId) throws IOException {
        // Deleting a state that was never saved is a no-op rather than an error.
        Files.deleteIfExists(MiraFilesAndDirectories.getAgentLogFetchStatusFile(infraName, agentId).toPath());
    }
}
