/*
 * Copies the library folders of a project, and of the projects it lists as external libraries,
 * into a temporary directory, then writes a JSON index of the copied paths. Both public entry
 * points read the project's external-libraries.json and bundle each foreign project first and the
 * project itself last. Every pass appends to one shared ProjectLibsPaths object, which is then
 * written to project-lib-paths.json. The non-job entry first checks read-configuration privilege
 * on each foreign project. prepareProjectLibsBundleForProject does the copying for one project and
 * opens its own read transaction.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.dataflow.AbstractJobKernelSession;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public class ProjectLibsBundler {

    /**
     * Top-level folder names under the target directory; each recorded destination path starts
     * with one of them.
     */
    public static final String PROJECT_PYTHON_LIBS = "project-python-libs";
    public static final String PROJECT_R_SRC = "project-r-src";

    /**
     * Bundles all project libs (current and depended on) into targetTmpDir
     *
     * Location of bundled content inside targetTmpDir:
     * - targetTmpDir/project-lib-paths.json contains a JSON representation of {@link ProjectLibPathHelper.ProjectLibsPaths}
     * - targetTmpDir/project-python-libs/<projectKeyOfQueriedObject> : contains the python libs
     * - targetTmpDir/project-r-src/<projectKeyOfQueriedObject> : contains the R libs
     * (where <projectKeyOfQueriedObject> is the project to populate targetTmpDir from, after first
     *  resolving the external libraries projects to add to targetTmpDir)
     */
    public static void prepareProjectLibsBundleForJob(String projectKey, File targetTmpDir) throws IOException {
        // Shared accumulator: every per-project call appends its copied paths here, and it is
        // serialized only once all copies are done.
        ProjectLibPathHelper.ProjectLibsPaths plp = new ProjectLibPathHelper.ProjectLibsPaths();
        plp.projectKey = projectKey;
        DSSGitModel.ExternalLibraries externalLibraries;
        // The transaction is closed before any copying; each per-project call below obtains its
        // own read transaction.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            RelFile externalLibrariesFile = new RelFile("projects", projectKey, "lib", "external-libraries.json");
            externalLibraries =
                    t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
        }
        // Foreign projects are bundled before the project itself, so their paths come first in the
        // index lists. A key listed twice is copied and recorded twice.
        for(String foreignProjectKey: externalLibraries.getNonNullLibrariesFromProjects()) {
            prepareProjectLibsBundleForProject(foreignProjectKey, targetTmpDir, plp);
        }
        prepareProjectLibsBundleForProject(projectKey, targetTmpDir, plp);
        // Written last, so the index lists only chunk folders that were actually copied.
        JSON.prettyToFile(plp, new File(targetTmpDir, "project-lib-paths.json"));
    }

    /**
     * Bundles all project libs (current and depended on) into targetTmpDir
     * Checks authCtx has read permission on dependent projects
     */
    public static void prepareProjectLibsBundleForNonJob(String projectKey, AuthCtx authCtx, File targetTmpDir) throws IOException, DKUSecurityException {
        ProjectLibPathHelper.ProjectLibsPaths plp = new ProjectLibPathHelper.ProjectLibsPaths();
        plp.projectKey = projectKey;

        DSSGitModel.ExternalLibraries externalLibraries;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            RelFile externalLibrariesFile = new RelFile("projects", projectKey, "lib", "external-libraries.json");
            externalLibraries = t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
        }
        // Each foreign project is checked just before it is copied. If a check throws, the earlier
        // foreign projects are already in targetTmpDir and no index file is written.
        for (String foreignProjectKey : externalLibraries.getNonNullLibrariesFromProjects()) {
            // In the CAK process type the check is sent to the backend over the intercom API,
            // using a single API ticket; authCtx is not used in this branch. Any failure,
            // including a refused privilege, surfaces as a RuntimeException.
            if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.CAK) {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = AbstractJobKernelSession.backendIntercomAPIClient(tu)) {
                    apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-project-privilege", Void.class, "projectKey", foreignProjectKey, "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }else {
                // Outside CAK, the local permissions service checks authCtx's privilege inside a
                // read transaction.
                try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
                    SpringUtils.getBean(IPermissionsService.class).checkProjectPrivileges(authCtx, foreignProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }
            }
            prepareProjectLibsBundleForProject(foreignProjectKey, targetTmpDir, plp);
        }

        prepareProjectLibsBundleForProject(projectKey, targetTmpDir, plp);
        JSON.prettyToFile(plp, new File(targetTmpDir, "project-lib-paths.json"));
    }

    /**
     * Does the per-project work for prepareProjectLibsBundleForJob and prepareProjectLibsBundleForNonJob
     */
    private static void prepareProjectLibsBundleForProject(String projectKeyToCopyFrom, File tmpDir, ProjectLibPathHelper.ProjectLibsPaths plp)
            throws IOException {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            RelFile libFolder = new RelFile("projects", projectKeyToCopyFrom, "lib");
            RelFile externalLibrariesFile = libFolder.appendChildPath("external-libraries.json");
            DSSGitModel.ExternalLibraries externalLibraries =
                    t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
            // Output filesystem rooted at tmpDir, with atomic writes and symlinks rejected.
            NativeFS outputFs = NativeFS.from(tmpDir)
                    .skipFileTypeCheck(false)
                    .atomicWrite(true)
                    .rejectSymlinks(true)
                    .build();

            // Copy from projects/<projectKeyToCopyFrom>/lib/<chunk> to
            // tmpDir/project-python-libs/<projectKeyToCopyFrom>/<chunk>
            for(String pythonPathChunk: externalLibraries.pythonPath) {
                RelFile chunkFolder = libFolder.appendChildPath(pythonPathChunk);
                if (t.isDirectory(chunkFolder)) {
                    RelFile dstDirInOutput = new RelFile(PROJECT_PYTHON_LIBS, projectKeyToCopyFrom).appendChildPath(pythonPathChunk);
                    logger.debugV("Copying project %s lib chunk %s to %s",
                            projectKeyToCopyFrom, chunkFolder, outputFs.resolve(dstDirInOutput));
                    FSUtils.newRecursiveSync()
                            .from(t, chunkFolder)
                            .to(outputFs, dstDirInOutput)
                            .run();
                    // The recorded path is relative to the bundle root, not to the local
                    // filesystem.
                    plp.pythonPath.add(dstDirInOutput.getFullPath());
                }
            }

            // Copy from projects/<projectKeyToCopyFrom>/lib/<chunk> to
            // tmpDir/project-r-src/<projectKeyToCopyFrom>/<chunk>

            for(String rsrcPathChunk: externalLibraries.rsrcPath) {
                RelFile chunkFolder = libFolder.appendChildPath(rsrcPathChunk);
                if (t.isDirectory(chunkFolder)) {
                    RelFile dstDirInOutput = new RelFile(PROJECT_R_SRC, projectKeyToCopyFrom).appendChildPath(rsrcPathChunk);
                    logger.debugV("Copying project %s lib chunk %s to %s",
                            projectKeyToCopyFrom, chunkFolder, outputFs.resolve(dstDirInOutput));
                    FSUtils.newRecursiveSync()
                            .from(t, chunkFolder)
                            .to(outputFs, dstDirInOutput)
                            .run();
                    plp.rsrcPath.add(dstDirInOutput.getFullPath());
                }
            }
        }
    }


    private static DKULogger logger = DKULogger.getLogger("dku.remoterun.projectlibs");
}
