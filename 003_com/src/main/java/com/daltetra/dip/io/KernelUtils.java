/*
 * Builds the PYTHONPATH and R source path for a kernel process. Non-blank extra Python library
 * paths are collected, copied into the work directory when impersonated, then the project's own
 * libraries and those of projects listed in its external-libraries.json are added, and the
 * server's PYTHONPATH is put first. Foreign project libraries are added only after a READ_CONF
 * privilege check whose transport depends on the process context. The result is written into the
 * ProcessBuilder environment when one is given and returned either way.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.intercom.t.PermissionsIntercomController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class KernelUtils {

    public static ProjectLibPathHelper.ProjectLibsPaths handlePythonAndRPath(AuthCtx authCtx, String projectKey, boolean addProjectLibs,
            Map<String, String> pythonlibs, File workDir,
            boolean impersonated, ProcessBuilder pb) throws IOException, DKUSecurityException {
        ProjectLibPathHelper.ProjectLibsPaths outputPaths = new ProjectLibPathHelper.ProjectLibsPaths();
        outputPaths.projectKey = projectKey;

        // A null map counts as empty and entries whose path is blank are dropped, so they never
        // reach PYTHONPATH.
        final Map<String, String> cleanPythonLibs = Maps.newHashMap();
        if (pythonlibs != null){
            for (Map.Entry<String,String> pythonlib: pythonlibs.entrySet()){
                final String pythonlibName = pythonlib.getKey();
                final String additionalChunk = pythonlib.getValue();
                if (StringUtils.isNotBlank(additionalChunk)){
                    cleanPythonLibs.put(pythonlibName, additionalChunk);
                }
            }
        }
        if(!cleanPythonLibs.isEmpty()) {
            // When impersonated, only directories are copied into workDir under the library name
            // and added; other entries are skipped. Otherwise every kept path is added as given.
            if(impersonated) {
                for (Map.Entry<String,String> pythonlib: cleanPythonLibs.entrySet()) {
                    final String pythonlibName = pythonlib.getKey();
                    final String additionalChunk = pythonlib.getValue();
                    final File src = new File(additionalChunk);
                    if(src.isDirectory()) {
                        File dst = new File(workDir, pythonlibName);
                        logger.debugV("Impersonation enabled, copying additional PythonPath chunk %s to %s", src, dst);
                        DKUFileUtils.copyDirectory(src, dst, EnumSet.of(DKUFileUtils.CopyDirectoryFlags.NoPreserveFileDate));
                        outputPaths.pythonPath.add(dst.getAbsolutePath());
                    }
                }
            } else {
                outputPaths.pythonPath.addAll(cleanPythonLibs.values());
            }
        }

        if (addProjectLibs) {
            // The project's own libraries are added before those of foreign projects.
            ProjectLibPathHelper.preparePathsFromProjectCopyIfNeeded(projectKey, workDir, outputPaths);

            DSSGitModel.ExternalLibraries externalLibraries;
            try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {

                RelFile externalLibrariesFile = new RelFile("projects", projectKey, "lib", "external-libraries.json");
                externalLibraries = t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
            }
            // Foreign projects are only checked and added when the project lists at least one.
            if (!externalLibraries.getNonNullLibrariesFromProjects().isEmpty()) {
                handleForeignPythonAndRPath(authCtx, workDir, outputPaths, externalLibraries);
            }
        }

        // support for user specified PYTHONPATH in DSS
        final String pythonPath = System.getenv("PYTHONPATH");
        if(StringUtils.isNotBlank(pythonPath)){
            // Index 0 puts the server's PYTHONPATH first, so it wins over the others: "/a" with
            // ["/w/lib1"] gives "/a:/w/lib1" on Unix.
            outputPaths.pythonPath.add(0, pythonPath);
        }

        // With a null pb only the computed paths are returned.
        if (pb != null) {
            pb.environment().put("PYTHONPATH", StringUtils.join(outputPaths.pythonPath, File.pathSeparator));
            pb.environment().put("DKU_SOURCE_LIB_R_PATH", StringUtils.join(outputPaths.rsrcPath, File.pathSeparator));
        }
        return outputPaths;
    }

    private static void handleForeignPythonAndRPath(AuthCtx authCtx, File workDir, ProjectLibPathHelper.ProjectLibsPaths outputPaths, DSSGitModel.ExternalLibraries externalLibraries)
            throws DKUSecurityException, IOException {
        // Requires read_conf privilege on each foreign project
        for (String foreignProjectKey : externalLibraries.getNonNullLibrariesFromProjects()) {
            // The first foreign project without READ_CONF aborts the whole call, after earlier
            // projects' libraries may already have been copied into workDir.
            if (hasReadConfProjectPrivilege_autoTxn(authCtx, foreignProjectKey)) {
                ProjectLibPathHelper.preparePathsFromProjectCopyIfNeeded(foreignProjectKey, workDir, outputPaths);
            } else {
                throw new UnauthorizedException("Cannot import libraries from project '" + foreignProjectKey + "'", "project-authorization-failure");
            }
        }
    }

    private static boolean hasReadConfProjectPrivilege_autoTxn(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {

        // The privilege check is done in-process, over a ticket-based local call or over a
        // privileged local call, depending on which process this runs in.
        switch (ClusterSelector.getContext()) {
        case APIMAIN:
        case BACKEND:
            IPermissionsService permissionsService = SpringUtils.getBean(IPermissionsService.class);
            // An attached transaction is reused; otherwise a read transaction is opened just for
            // the check.
            if (TransactionContext.hasAttachedTransaction()) {
                return permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            } else {
                TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                try (Transaction t = transactionService.beginRead()) {
                    return permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }
            }
        case CDE:
            // In this context foreign libraries are always refused, so any listed foreign project
            // ends in UnauthorizedException.
            return false;
        case DKU:
        case JEK:
            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            // Uses a single ticket of this process to call the local intercom endpoint with its
            // secret; the server checks the ticket's identity.
            try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                    TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                PermissionsIntercomController.PermissionCheckResult r = apiClient.postFormToJSON(
                        "/dip/api/tintercom/permissions/has-project-privilege", PermissionsIntercomController.PermissionCheckResult.class, "projectKey", projectKey, "privilege",
                        Privileges.ProjectLevelPrivilegeType.READ_CONF.toString());
                return r.ok;
            } catch (IOException | DKUSecurityException e) {
                throw e;
            } catch (Exception e) {
                throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
            }
        case CAK:
        case FEK:
            // Integer.parseInt throws NumberFormatException when DKU_BACKEND_PORT is unset or not
            // a number.
            int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
            try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                // The privileged client sends the serialized authCtx so the backend checks the
                // privilege for that identity.
                PermissionsIntercomController.PermissionCheckResult r = apiClient.postFormToJSON(
                        "/dip/api/intercom/permissions/has-project-privilege", PermissionsIntercomController.PermissionCheckResult.class, "authCtx", JSON.json(authCtx), "projectKey", projectKey,
                        "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString());
                return r.ok;
            }
        default:
            // An unknown process context ends in Error rather than a checked exception.
            throw new Error("DSS Process type not set, cannot check project permission");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.kernels");
}
