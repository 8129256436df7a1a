/*
 * Keeps project folders as one JSON file per id in a global "project_folders" directory, going
 * through the transaction bound to the current context. Reads use the context's read transaction,
 * while save and delete need its write transaction. The file name is the id plus ".json", so list
 * recovers each id from a file name and loads it through getMandatory.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.dao.ProjectFoldersDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedProjectFoldersDAO extends AbstractGlobalDAO<ProjectFolder> implements ProjectFoldersDAO {
    private static final String PROJECT_FOLDER_TYPE = "project_folder";
    private static final String PROJECT_FOLDER_DIR = "project_folders";

    @Override
    protected ProjectFolder getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        // A missing file gives null instead of an exception.
        if (!t.isFile(file)) return null;
        ProjectFolder folder = unsafe
                ? t.readObjectUnsafe(file, ProjectFolder.class)
                : t.readObject(file, ProjectFolder.class);
        // The id comes from the requested id, not from the file's content, so the returned object
        // always matches its file name.
        folder.id = id;
        return folder;
    }

    protected List<ProjectFolder> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile dir = getDAODir();
        List<ProjectFolder> folders = new ArrayList<>();
        // A missing directory yields an empty list rather than an error.
        if (!tr.exists(dir)) return folders;
        for (RelFile file : tr.listFiles(dir, FileFilter.json())) {
            try {
                // For example, "alpha.json" gives the id "alpha".
                String projectFolderId = StringUtils.removeEnd(file.getLeafName(), ".json");
                ProjectFolder folder = getMandatory(projectFolderId, unsafe);
                folders.add(folder);
            } catch (Exception e) {
                logger.error("Failed to read project folder file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return folders;
    }

    @Override
    protected String getType() {
        return PROJECT_FOLDER_TYPE;
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDAOFile(id));
    }

    private RelFile getDAODir() {
        return RelFile.global(PROJECT_FOLDER_DIR);
    }

    protected RelFile getDAOFile(String id) {
        // A null or blank id throws IllegalArgumentException before any path is built, so save
        // also fails for a folder without an id.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Project folder's id not specified");
        return new RelFile(getDAODir(), id + ".json");
    }

    @Override
    public void save(ProjectFolder folder) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The folder's id decides which file is written.
        RelFile file = getDAOFile(folder.id);
        tr.writeObject(file, folder);
    }
}
