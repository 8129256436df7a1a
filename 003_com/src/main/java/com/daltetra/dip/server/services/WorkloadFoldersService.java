/*
 * Resolves, creates and grants access to directories under the DKUApp "workload-folders" area.
 * Workload folders sit at workload-folders/<type folder>/<projectKey>/<workloadId>, and
 * project-scope folders sit at workload-folders/project-scope/<projectKey>/<prefix>. The two
 * workload methods first check that the request matches the workload's project. Each public method
 * then resolves the path and either creates the directory or requires it to exist. Finally it
 * calls FilesystemACLUtils.grantFSFullACLs for the caller before returning the directory.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class WorkloadFoldersService {

    private static final Logger logger = Logger.getLogger("dku.workloads.folders");

    /**
     * A switch expression over an enum with no default compiles only if it lists every constant,
     * so each workload type gets a subfolder. For example, AGENT_TOOL in project P with id w
     * resolves to workload-folders/agent-tools/P/w.
     */
    private File getFolderLocation(APITicketService.LocalFolderAwareWorkload workload) {
        assert workload.type != null;
        final String typeFolder =  switch (workload.type) {
            case WEBAPP -> "webapps";
            case AGENT -> "agents";
            case AGENT_TOOL -> "agent-tools";
        };
        return DKUApp.getFile("workload-folders", typeFolder, workload.projectKey, workload.workloadId);
    }

    private File getProjectScopeFolderLocation(String projectKey, String prefix) {
        // Java only checks this when assertions are enabled, so callers must still pass a
        // non-blank prefix.
        assert StringUtils.isNotBlank(prefix);
        return DKUApp.getFile("workload-folders", "project-scope", projectKey, prefix);
    }

    /**
     * Three checks run in order before any filesystem work: the ticket's original user must be the
     * caller, the ticket must carry a workload, and that workload's project must equal projectKey.
     * Any failure throws DKUSecurityException and creates nothing.
     */
    public File getOrCreateWorkloadFolder(AuthCtx authCtx, @NonNull String projectKey, APITicketService.Ticket ticket) throws Exception {
        if (!ticket.getOriginalUser().getIdentifier().equals(authCtx.getIdentifier())) {
            throw new DKUSecurityException("Unexpected ticket user mismatch");
        }
        if (ticket.localFolderAwareWorkload == null) {
            throw new DKUSecurityException("Ticket does not accept workload folders");
        }
        if (!projectKey.equals(ticket.localFolderAwareWorkload.projectKey)) {
            throw new DKUSecurityException("Project key mismatch");
        }

        File location = getFolderLocation(ticket.localFolderAwareWorkload);
        // The parent and the leaf are created by different helpers, parent first. An existing
        // directory skips both, but ACLs are still granted on every call.
        if (!location.isDirectory()) {
            DKUFileUtils.mkdirs711(location.getParentFile());
            DKUFileUtils.mkdirs700(location);
        }
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, location);
        return location;
    }

    /**
     * Takes the workload directly, with no ticket check, so the only guard is the project match.
     * It never creates anything: a missing folder logs the path and throws IOException.
     */
    public File getOtherWorkloadFolder(AuthCtx authCtx, String projectKey, APITicketService.LocalFolderAwareWorkload workload) throws Exception {
        if (!projectKey.equals(workload.projectKey)) {
            throw new DKUSecurityException("Forbidden cross-project workload folder access");
        }
        File location = getFolderLocation(workload);
        if (!location.isDirectory()) {
            logger.warn("Workload folder " + location + " does not exist");
            throw new IOException("Workload folder for this workload does not exist");
        }
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, location);
        return location;
    }

    /**
     * Runs no ticket or project check, and otherwise follows the same create-if-missing-then-grant
     * steps as the workload folder.
     */
    public File getOrCreateProjectScopeFolder(AuthCtx authCtx, @NonNull String projectKey, @NonNull String prefix) throws Exception {
        var location = getProjectScopeFolderLocation(projectKey, prefix);
        if (!location.isDirectory()) {
            DKUFileUtils.mkdirs711(location.getParentFile());
            DKUFileUtils.mkdirs700(location);
        }
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, location);
        return location;
    }
}
