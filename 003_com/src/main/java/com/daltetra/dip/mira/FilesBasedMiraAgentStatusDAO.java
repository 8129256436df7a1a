/*
 * Reads and writes one agent's scan status as a JSON file on the local filesystem, without going
 * through the transaction layer. Both methods resolve the same path from the infra name and agent
 * id, so what save writes for a pair is what getOrNull later reads.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraAgentStatusDAO implements MiraAgentStatusDAO {

    @Override
    public KnownAgentStatus getOrNull(String infraName, String agentId) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentScanStatusFile(infraName, agentId);
        // A missing file, or a directory at that path, gives null rather than an error.
        return statusFile.isFile() ? JSON.parseFile(statusFile, KnownAgentStatus.class) : null;
    }

    @Override
    public void save(String infraName, String agentId, KnownAgentStatus status) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentScanStatusFile(infraName, agentId);
        // The parent folders are created first so the first save for a new agent does not fail.
        DKUFileUtils.mkdirsParent(statusFile);
        JSON.prettyToFile(status, statusFile);
    }
}
