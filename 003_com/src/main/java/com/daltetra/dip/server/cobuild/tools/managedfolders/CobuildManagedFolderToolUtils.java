/*
 * Builds the label of a managed folder for tool lifecycle messages. It resolves the smart id,
 * checks READ_CONF and folder access, and loads the folder in a read transaction. For a folder
 * owned by another project, the owning project key is placed before the display name. Any failure
 * along the way, from resolution, permissions or lookup, yields the raw smart id instead, so
 * callers always get a string. The markdown-link variant wraps that label in a MANAGED_FOLDER link
 * target.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class CobuildManagedFolderToolUtils {

    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ManagedFolderDAO managedFolderDAO;

    String getManagedFolderNameForLifeCycle(CobuildTool.ToolExecutionContext context, String managedFolderSmartId) {
        try (Transaction ignored = transactionService.beginRead()) {
            // Resolution happens inside the try block, so a malformed smart id also falls back to
            // the raw id instead of throwing.
            AnyLoc folderLoc = AnyLoc.resolveSmart(context.projectKey(), managedFolderSmartId);
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoManagedFolderReadUseAccess(context.authCtx(), folderLoc, context.projectKey());
            ManagedFolder folder = managedFolderDAO.getMandatoryUnsafe(folderLoc);
            // Example: from project "MAIN", a folder owned by "OTHER" with display name "Inputs"
            // is labelled "OTHER.Inputs", while a folder owned by "MAIN" is labelled just
            // "Inputs".
            if (context.projectKey().equals(folderLoc.getProjectKey())) {
                return folder.getDisplayName();
            } else {
                return folderLoc.getProjectKey() + "." + folder.getDisplayName();
            }
        } catch (Exception ignored) {
            // Fall back to the raw smart id when the folder cannot be resolved or accessed
            return managedFolderSmartId;
        }
    }

    String getManagedFolderMarkdownLinkForLifeCycle(CobuildTool.ToolExecutionContext context, String managedFolderSmartId) {
        // The link text is the resolved label, or the raw id on failure. The link target always
        // uses the raw smart id as given.
        return "[%s](MANAGED_FOLDER:%s)".formatted(getManagedFolderNameForLifeCycle(context, managedFolderSmartId), managedFolderSmartId);
    }
}
