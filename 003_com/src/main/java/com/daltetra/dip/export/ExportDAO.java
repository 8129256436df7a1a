/*
 * Stores export state on disk: each export gets a folder under the exports directory that holds a
 * status.json and a data subfolder. Export ids are the user id, an underscore and a random suffix,
 * so listing can filter by user through the folder name. Public methods that read or change status
 * files are synchronized on the instance, so listing, writing and removal do not interleave within
 * one DAO.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ExportDAO {
    public File exportsFolder() {
        return ApplicationConfigurator.getFile("exports");
    }

    public File exportFolder(String exportId) {
        return ApplicationConfigurator.getFile("exports", exportId);
    }

    public File exportStatusFile(String exportId) {
        return new File(exportFolder(exportId), "status.json");
    }

    public File exportDataDir(String exportId) {
        return new File(exportFolder(exportId), "data");
    }

    /**
     * Creates the exports root at construction so later listing finds it.
     */
    public ExportDAO() throws IOException {
        File folder = exportsFolder();
        if (!folder.isDirectory()) {
            DKUFileUtils.mkdirs(folder);
        }
    }

    public synchronized List<ExportStatus> listExports(String userFilter) throws IOException {
        List<ExportStatus> out = new ArrayList<>();
        if (!exportsFolder().isDirectory()) {
            logger.warn("Export folder does not exist");
            return out;
        }

        for (File dir : exportsFolder().listFiles()) {
            if (!dir.isDirectory() || dir.isHidden()) {
                continue;
            }
            String exportId = dir.getName();
            // A prefix check on the folder name: for example, filter "alice" keeps "alice_x7" but
            // drops "alicebob_x7", and the status userId is checked again below.
            if (userFilter != null && !exportId.startsWith(userFilter + "_")) {
                continue;
            }

            File statusFile = exportStatusFile(exportId);
            if (statusFile.isFile()) {
                ExportStatus status = getStatus(exportId);
                // With no filter, every export that has a status file is kept; with a filter, the
                // parsed userId must also match exactly.
                if (userFilter != null && userFilter.equals(status.userId) || userFilter == null) {
                    out.add(status);
                }
            }
        }

        return out;
    }

    public static String generateExportId(String userId) {
        return userId + "_" + SecretKeyGenerator.generateSmall();
    }

    public synchronized void removeExport(String exportId) throws IOException {
        DKUFileUtils.forceDelete(exportFolder(exportId));
    }

    public synchronized void writeStatus(ExportStatus status) throws IOException {
        File folder = exportFolder(status.exportId);
        if (!folder.isDirectory()) {
            DKUFileUtils.mkdirs(folder);
        }
        File exportStatusFile = exportStatusFile(status.exportId);
        // Writing to a temporary file and then renaming it means readers see either the old status
        // or the complete new one, not a partly written file.
        File exportStatusFileTmp = new File(exportStatusFile.getParentFile(), exportStatusFile.getName() + ".tmp");
        JSON.prettyToFile(status, exportStatusFileTmp);
        // On Windows, renameTo fails when the target exists, so the old status is deleted first.
        if (DKUtils.isOsWindows() && exportStatusFile.exists()) {
            Files.delete(exportStatusFile.toPath());
        }
        if (!exportStatusFileTmp.renameTo(exportStatusFile)) {
            throw new IOException("Failed to update the export status");
        }
    }
    
    public synchronized ExportStatus getStatus(String exportId) throws IOException {
        File sf = exportStatusFile(exportId);
        if (sf.isFile()) {
            return JSON.parseFile(sf, ExportStatus.class);
         } else {
             throw new IOException("Unable to read export status file");
         }
    }

    private static Logger logger = Logger.getLogger("dku.dao.exports");
}
