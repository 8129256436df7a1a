/*
 * Builds lists of absolute Python and R source folders from a project's library area, and from the
 * libraries of other projects it imports, for code that runs against those libraries. Chunk names
 * come from the external-libraries.json file under the project's lib folder, and each chunk is
 * resolved against that folder. The "without copy" methods point straight into the config tree and
 * need the read transaction's root to be a real directory. The copy method instead syncs chunks
 * into a work directory when impersonation is enabled or the config is not on disk. Results are
 * appended to a ProjectLibsPaths that is passed along or returned.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProjectLibPathHelper {

    /**
     * Result holder whose lists start empty so helpers can append to them; entries are absolute
     * paths in the order they were added.
     */
    public static class ProjectLibsPaths {
        public String projectKey;
        public List<String> pythonPath = new ArrayList<>();
        public List<String> rsrcPath = new ArrayList<>();
    }

    /**
     * Needs a read transaction in the current context. It fails with IOException before reading
     * anything when the root does not resolve to a directory, because the resolved paths would not
     * name real files. Only the given project is covered and no privilege is checked here.
     */
    public static ProjectLibsPaths prepareLocalProjectPathsWithoutCopy(String projectKey) throws IOException, DKUSecurityException {
        TransactionRef t = TransactionContext.retrieveRead();
        boolean localConfigIsARealFolder = t.resolve(RelFile.root()).isDirectory();
        if (!localConfigIsARealFolder) throw new IOException("Cannot prepare paths from project without copy when config is not a real on-disk folder");

        ProjectLibsPaths ret = new ProjectLibsPaths();
        ret.projectKey = projectKey;
        preparePathsFromProjectWithoutCopy(projectKey, ret);
        return ret;
    }

    /**
     * Local paths are collected first, then the paths of every imported project; the imported ones
     * are placed in front. Example: local gives [A], P1 gives [B], P2 gives [C], so the result is
     * [B, C, A]. Each imported project needs READ_CONF for authCtx, and a refusal aborts the whole
     * call.
     */
    public static ProjectLibsPaths preparePathsWithoutCopy(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {

        ProjectLibsPaths ret = prepareLocalProjectPathsWithoutCopy(projectKey);

        ProjectLibsPaths otherProjectPaths = new ProjectLibsPaths();
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile libFolder = getProjectLibRootPath(projectKey);
        RelFile externalLibrariesFile = libFolder.appendChildPath("external-libraries.json");
        // The local external-libraries.json is read again here only to get the keys of the
        // imported projects.
        DSSGitModel.ExternalLibraries externalLibraries = t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);

        for (String foreignProjectKey : externalLibraries.getNonNullLibrariesFromProjects()) {
            ((IPermissionsService)SpringUtils.getBean(IPermissionsService.class)).checkProjectPrivileges(authCtx, foreignProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            preparePathsFromProjectWithoutCopy(foreignProjectKey, otherProjectPaths);
        }

        // Inserting at index 0 keeps the imported paths in their own order ahead of the local
        // ones.
        ret.pythonPath.addAll(0, otherProjectPaths.pythonPath);
        ret.rsrcPath.addAll(0, otherProjectPaths.rsrcPath);
        return ret;
    }

    /**
     * Relative config path projects/<key>/lib; the key is used as given.
     */
    public static RelFile getProjectLibRootPath(String projectKey) {
        return new RelFile("projects", projectKey, "lib");
    }

    /**
     * Appends to the holder without clearing it, so several projects can accumulate into one
     * result. Null and empty chunk names are skipped. A chunk is added without checking that its
     * folder exists.
     */
    private static void preparePathsFromProjectWithoutCopy(String projectKeyToCopyFrom, ProjectLibsPaths outputAbsolutePaths) throws IOException{
        logger.debug("Preparing (no copy) paths from project " + projectKeyToCopyFrom);
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile libFolder = getProjectLibRootPath(projectKeyToCopyFrom);
        RelFile externalLibrariesFile = libFolder.appendChildPath("external-libraries.json");
        DSSGitModel.ExternalLibraries externalLibraries = t.readObjectDefault(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);

        for(String pythonPathChunk : externalLibraries.pythonPath) {
            if(!StringUtils.isEmpty(pythonPathChunk)) {
                File chunkFolder = t.resolve(libFolder.appendChildPath(pythonPathChunk));
                outputAbsolutePaths.pythonPath.add(chunkFolder.getAbsolutePath());
            }
        }

        for(String rsrcPathChunk : externalLibraries.rsrcPath) {
            if(!StringUtils.isEmpty(rsrcPathChunk)) {
                File chunkFolder = t.resolve(libFolder.appendChildPath(rsrcPathChunk));
                outputAbsolutePaths.rsrcPath.add(chunkFolder.getAbsolutePath());
            }
        }
    }

    /**
     * Copy the external library chunks in specific directories, and adds those directories in `outputAbsolutePaths` pythonPath and rsrcPath
     * Each project library is copied to:
     *   -- work_dir/project-python-libs/project-key/lib-chunk-1/module-name/...
     *                                                 /lib-chunk-2/module2-name/...
     * The sub directories that needs to be added to the pythonPath differ bw the actual directory containing python module files.
     */
    public static void preparePathsFromProjectCopyIfNeeded(String projectKeyToCopyFrom, File workDir, ProjectLibsPaths outputAbsolutePaths) throws IOException{
        // Reuses the current transaction or begins a read one at YOLO isolation;
        // try-with-resources closes it when the method ends.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            boolean localConfigIsARealFolder = t.resolve(RelFile.root()).isDirectory();
            RelFile libRoot = GlobalCodeZone.LIB.getPath(projectKeyToCopyFrom);
            RelFile externalLibrariesFile = libRoot.appendChildPath("external-libraries.json");

            // A missing file only logs a warning and leaves an empty definition, so no paths are
            // added for this project.
            DSSGitModel.ExternalLibraries externalLibraries = new DSSGitModel.ExternalLibraries();
            if (t.isFile(externalLibrariesFile)) {
                externalLibraries = t.readObject(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
            } else {
                logger.warn("External libraries file not found: " + externalLibrariesFile);
            }
            if(logger.isTraceEnabled()) {
                logger.trace("External libs definition for " + projectKeyToCopyFrom + ": " + JSON.log(externalLibraries));
            }

            // Per-project destination folders are created up front, even when nothing ends up
            // being copied into them.
            File destPythonFolderPath = DKUFileUtils.getWithin(workDir, "project-python-libs", projectKeyToCopyFrom);
            if (!destPythonFolderPath.exists()) {
                destPythonFolderPath.mkdirs();
            }

            File destRFolderPath = DKUFileUtils.getWithin(workDir, "project-r-src", projectKeyToCopyFrom);

            if (!destRFolderPath.exists()) {
                destRFolderPath.mkdirs();
            }

            // These file systems are the sync targets: atomic writes, symlinks rejected, file
            // types checked.
            NativeFS destPythonLibFolderFS = NativeFS.from(destPythonFolderPath).skipFileTypeCheck(false).atomicWrite(true).rejectSymlinks(true).build();
            NativeFS destRLibFolderFS = NativeFS.from(destRFolderPath).skipFileTypeCheck(false).atomicWrite(true).rejectSymlinks(true).build();

            for(String pythonPathChunk : externalLibraries.getNonNullPythonPaths()) {
                RelFile chunkFolder = libRoot.appendChildPath(pythonPathChunk);
                // With impersonation off and the config on disk, the source folder is used as is,
                // with no existence check. Otherwise the chunk is copied only if it is a directory
                // in the transaction, and is silently left out if not. Example: chunk "python"
                // with impersonation on becomes <workDir>/project-python-libs/<key>/python.
                if (!SpringUtils.getBean(IImpersonationResolverService.class).isEnabled() && localConfigIsARealFolder) {
                    // impersonation not enabled, no need to copy, just point to the lib of the project itself
                    outputAbsolutePaths.pythonPath.add(t.resolve(chunkFolder).getAbsolutePath());
                } else if (t.isDirectory(chunkFolder)) {
                    File dst = DKUFileUtils.getWithin(destPythonLibFolderFS.getRoot(), pythonPathChunk);
                    logger.debugV("Copying project %s lib chunk %s to %s", projectKeyToCopyFrom, chunkFolder, dst);
                    // SKIP_UNLESS_HASH_CHANGED lets repeated calls on the same workDir rewrite
                    // only files whose content changed. The target subpath equals the chunk name,
                    // so it matches dst.
                    FSUtils.newRecursiveSync().from(t, libRoot.appendChildPath(pythonPathChunk)).to(destPythonLibFolderFS, pythonPathChunk).overwriteMode(FSUtils.OverwriteMode.SKIP_UNLESS_HASH_CHANGED).run();
                    outputAbsolutePaths.pythonPath.add(dst.getAbsolutePath());
                }
            }

            // R source chunks follow the same rules, copied under project-r-src instead.
            for(String rsrcPathChunk : externalLibraries.getNonNullRSrcPaths()) {
                RelFile chunkFolder = libRoot.appendChildPath(rsrcPathChunk);
                if (!SpringUtils.getBean(IImpersonationResolverService.class).isEnabled() && localConfigIsARealFolder) {
                    // impersonation not enabled, no need to copy, just point to the lib of the project itself
                    outputAbsolutePaths.rsrcPath.add(t.resolve(chunkFolder).getAbsolutePath());
                } else if (t.isDirectory(chunkFolder)) {
                    File dst = DKUFileUtils.getWithin(destRLibFolderFS.getRoot(), rsrcPathChunk);
                    logger.debugV("Copying project %s lib chunk %s to %s", projectKeyToCopyFrom, chunkFolder, dst);
                    FSUtils.newRecursiveSync().from(t, libRoot.appendChildPath(rsrcPathChunk)).to(destRLibFolderFS, rsrcPathChunk).overwriteMode(FSUtils.OverwriteMode.SKIP_UNLESS_HASH_CHANGED).run();
                    outputAbsolutePaths.rsrcPath.add(dst.getAbsolutePath());
                }
            }
        }
    }

    public static File getGlobalLibPath() {
        // Built by string concatenation from the DIP_HOME variable at each call.
        return new File(System.getenv("DIP_HOME")+"/lib/python");
    }

    public static File getDaltetraLibPath() {
        // Outside dev mode the result is <install>/python/daltetra.
        String installDir = System.getenv("DKUINSTALLDIR");
        // Any value of DEV_MODE, even an empty one, switches to the source-tree layout,
        // <install>/src/main/python/daltetra.
        if (null != System.getenv("DEV_MODE")) {
            installDir += "/src/main";
        }
        return new File(installDir+"/python/daltetra");
    }

    public static File getDaltetraApiLibPath() {
        // Same layout rule as getDaltetraLibPath, ending in python/dataikuapi.
        String installDir = System.getenv("DKUINSTALLDIR");
        if (null != System.getenv("DEV_MODE")) {
            installDir += "/src/main";
        }
        return new File(installDir+"/python/dataikuapi");
    }

    /**
     * Shared by all methods here; the trace call is guarded so JSON.log runs only when trace is
     * on.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.code.projectLibs");
}
