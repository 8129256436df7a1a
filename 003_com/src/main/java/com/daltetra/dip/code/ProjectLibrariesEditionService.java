/*
 * Makes sure a project's library zone holds a python folder, an R folder and an
 * external-libraries.json, creating whatever is missing. The autocomplete method scans an existing
 * listing and only opens a write transaction as the logged-in user when something is absent. It
 * then creates the missing items, re-reads the listing and commits. The public generate method
 * works in the caller's transaction and leaves the commit to the caller.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectLibrariesEditionService {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FolderEditorService folderEditorService;

    /**
     * Names are matched exactly and case-sensitively, so "r" does not count as "R". If all three
     * are present, the given list is returned unchanged and no transaction is opened.
     */
    public List<FolderEditorService.FolderContent> autocompleteProjectLibrariesContent_NT(AuthCtx authCtx, String projectKey, List<FolderEditorService.FolderContent> originalContent) throws Exception {
        boolean pythonExists = false;
        boolean rExists = false;
        boolean elJsonExists = false;
        
        for (FolderEditorService.FolderContent fc: originalContent) {
            if ("external-libraries.json".equals(fc.name)) {
                elJsonExists = true;
            } else if ("python".equals(fc.name)) {
                pythonExists = true;
            } else if ("R".equals(fc.name)) {
                rExists = true;
            }
        }

        if (!pythonExists || !rExists || !elJsonExists) {
            try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                generateProjectLibrariesContent(rwt, projectKey, pythonExists, rExists, elJsonExists);
                RelFile zonePath = GlobalCodeZone.LIB.getPath(projectKey);
                // Listed inside the same transaction before commit, so the returned content
                // includes the new items.
                originalContent = folderEditorService.getFolderContent(zonePath, rwt);
                rwt.commit("Initialized library content for " + projectKey);
            }
        }
        
        return originalContent;
    }
    
    /**
     * All flags are false, so every item is checked against storage and created if missing;
     * nothing is committed here.
     */
    public void generateProjectLibrariesContent(RWTransactionRef rwt, String projectKey) throws Exception {
        generateProjectLibrariesContent(rwt, projectKey, false, false, false);
    }
    
    /**
     * A true flag skips the storage check for an item the caller already saw. An item is created
     * only when its flag is false and storage lacks it, so repeated calls add nothing twice. The
     * JSON file is created empty, then filled with a pretty-printed default ExternalLibraries.
     */
    private void generateProjectLibrariesContent(RWTransactionRef rwt, String projectKey, boolean pythonExists, boolean rExists, boolean elJsonExists) throws Exception {
        RelFile zonePath = GlobalCodeZone.LIB.getPath(projectKey);
        
        if (!pythonExists && !folderEditorService.existsFolderContent(zonePath, "python", rwt)) {
            folderEditorService.addFolderContent(zonePath, "python", true, rwt);
        }
        
        if (!rExists && !folderEditorService.existsFolderContent(zonePath, "R", rwt)) {
            folderEditorService.addFolderContent(zonePath, "R", true, rwt);
        }
        
        if (!elJsonExists && !folderEditorService.existsFolderContent(zonePath, "external-libraries.json", rwt)) {
            String json = JSON.pretty(new DSSGitModel.ExternalLibraries());
            folderEditorService.addFolderContent(zonePath, "external-libraries.json", false, rwt);
            folderEditorService.setFolderContent(zonePath, "external-libraries.json", json, rwt);
        }
    }
}
