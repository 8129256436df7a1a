/*
 * Stores each workspace as its own JSON file under the workspaces folder, reading and writing
 * through the transaction that TransactionContext supplies for the current context. Every key is
 * turned into a path by getWorkspaceFile, so listing, reading, saving, deleting and existence
 * checks all use the same file. Reads need a read transaction, and save and delete need a write
 * transaction. The public safe and unsafe variants all funnel into getOrNull or getMandatory with
 * a boolean flag.
 */
package com.daltetra.dip.workspaces;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedWorkspacesDAO implements WorkspacesDAO {
    /**
     * Relative folder holding all workspace files; both getWorkspaceFile and listWorkspaceKeys
     * resolve against it.
     */
    public static final RelFile WORKSPACES_FOLDER = new RelFile("workspaces");

    @Override
    public List<String> listWorkspaceKeys() throws IOException {
        // The try-with-resources closes the timing context on every exit, including when listing
        // throws.
        try(var c = DSSMetrics.timeCtx("services.workspaces.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<>();
            // A missing folder yields an empty list rather than an error.
            if (t.isDirectory(WORKSPACES_FOLDER)) {
                for (RelFile workspaceFile : t.listFiles(WORKSPACES_FOLDER, ExtensionFilter.json())) {
                    String filename = workspaceFile.getLeafName();
                    // Strips the five-character suffix, so "sales.json" becomes "sales"; this
                    // relies on the filter passing only names that end in .json.
                    String workspaceKey = filename.substring(0, filename.length() - ".json".length());
                    ret.add(workspaceKey);
                }
            }
            return ret;
        }
    }

    @Override
    public List<Workspace> listWorkspaces() throws IOException {
        return listWorkspaces(false);
    }

    @Override
    public List<Workspace> listWorkspacesUnsafe() throws IOException {
        return listWorkspaces(true);
    }

    @Override
    public Workspace getOrNull(String workspaceKey, boolean unsafe) throws IOException {
        RelFile f = getWorkspaceFile(workspaceKey);
        TransactionRef t = TransactionContext.retrieveRead();
        // An absent file returns null, which getMandatory turns into NotFoundException.
        if (!t.isFile(f)) {
            return null;
        }
        // The unsafe flag picks readObjectUnsafe instead of readObject; either result goes through
        // the loop below.
        Workspace workspace = unsafe ? t.readObjectUnsafe(f, Workspace.class) : t.readObject(f, Workspace.class);
        for (Workspace.WorkspaceObject object : workspace.workspaceObjects) {
            // Each stored reference is replaced by a new ref with the same project key, type and
            // id plus this workspace's key as the last argument, so every non-null reference
            // returned carries the key of the workspace it was read from.
            if (object.reference != null) {
                object.reference = new TaggableObjectsService.TaggableObjectRef(object.reference.projectKey, object.reference.type, object.reference.id,
                        workspaceKey);
            }
        }
        return workspace;
    }

    @Override
    public Workspace getMandatory(String workspaceKey, boolean unsafe) throws IOException {
        Workspace sp = getOrNull(workspaceKey, unsafe);
        if (sp == null) {
            throw new NotFoundException("Workspace does not exist: " + workspaceKey);
        }

        return sp;
    }

    @Override
    public Workspace getMandatoryUnsafe(String workspaceKey) throws IOException {
        return getMandatory(workspaceKey, true);
    }

    @Override
    public Workspace getMandatory(String workspaceKey) throws IOException {
        return getMandatory(workspaceKey, false);
    }

    @Override
    public Workspace getOrNullUnsafe(String workspaceKey) throws IOException {
        return getOrNull(workspaceKey, true);
    }

    @Override
    public Workspace getOrNull(String workspaceKey) throws IOException {
        return getOrNull(workspaceKey, false);
    }

    @Override
    public void save(Workspace workspace) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The path comes from workspace.workspaceKey, so saving under a changed key writes a new
        // file and leaves the old one in place.
        t.writeObject(getWorkspaceFile(workspace.workspaceKey), workspace);
    }

    private List<Workspace> listWorkspaces(boolean unsafe) throws IOException {
        List<Workspace> result = new ArrayList<>();
        // Keys for which getOrNull finds no file return null and are skipped instead of failing
        // the whole list.
        for(String workspaceKey : listWorkspaceKeys()){
            Workspace workspace = getOrNull(workspaceKey, unsafe);
            if(workspace != null) {
                result.add(workspace);
            }
        }
        return result;
    }

    @Override
    public void delete(String workspaceKey) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getWorkspaceFile(workspaceKey));
    }

    @Override
    public boolean exists(String workspaceKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.exists(getWorkspaceFile(workspaceKey));
    }

    private static RelFile getWorkspaceFile(String workspaceKey) {
        // For key "sales" this gives workspaces/sales.json; the key is used exactly as given.
        return new RelFile(WORKSPACES_FOLDER, workspaceKey + ".json");
    }

}
