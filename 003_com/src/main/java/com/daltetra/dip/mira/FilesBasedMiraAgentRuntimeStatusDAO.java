/*
 * Keeps each agent's runtime status as a JSON file at a per-agent path from
 * MiraFilesAndDirectories. A read gives null when no file exists. A write goes to a temporary file
 * that is then renamed over the target, so a finished file is never partly written. Bulk deletion
 * treats each subdirectory of the infra's agents directory as an agent.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraAgentRuntimeStatusDAO implements MiraAgentRuntimeStatusDAO {

    @Override
    public @Nullable MiraAgentRuntimeStatus getOrNull(String infraName, String agentId) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentRuntimeStatusFile(infraName, agentId);
        // Returns null when the path is missing or is not a regular file (for example a
        // directory).
        return statusFile.isFile() ? JSON.parseFile(statusFile, MiraAgentRuntimeStatus.class) : null;
    }

    @Override
    public void save(String infraName, String agentId, MiraAgentRuntimeStatus status) throws IOException {
        File statusFile = MiraFilesAndDirectories.getAgentRuntimeStatusFile(infraName, agentId);
        DKUFileUtils.mkdirsParent(statusFile);

        // The temporary file is created in the target's own directory, so the move below stays
        // within one file system.
        Path temporaryFile = Files.createTempFile(statusFile.getParentFile().toPath(), "runtime-status-", ".tmp");
        try {
            JSON.prettyToFile(status, temporaryFile.toFile());
            try {
                // Replaces the status file in one atomic step where supported. Otherwise it falls
                // back to a plain replacing move.
                Files.move(temporaryFile, statusFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporaryFile, statusFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file no longer exists, so this is a no-op.
            // When writing or moving fails, it removes the leftover file.
            Files.deleteIfExists(temporaryFile);
        }
    }

    @Override
    public void delete(String infraName, String agentId) throws IOException {
        DKUFileUtils.delete(MiraFilesAndDirectories.getAgentRuntimeStatusFile(infraName, agentId));
    }

    @Override
    public void deleteForInfra(String infraName) throws IOException {
        File agentsFolder = MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName);
        // listFiles returns null when the directory is missing or cannot be read, which is treated
        // as nothing to delete. Each subdirectory name is used as an agent id.
        File[] agentFolders = agentsFolder.listFiles(File::isDirectory);
        if (agentFolders == null) {
            return;
        }
        for (File agentFolder : agentFolders) {
            DKUFileUtils.delete(MiraFilesAndDirectories.getAgentRuntimeStatusFile(infraName, agentFolder.getName()));
        }
    }
}
