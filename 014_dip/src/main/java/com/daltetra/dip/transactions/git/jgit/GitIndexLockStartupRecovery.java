/*
 * Finds the Git repositories kept under the application's base folder and deletes any leftover
 * .git/index.lock in each of them, once at backend start. recoverAtBackendStartup first reads an
 * on/off parameter. getManagedRepositoryRoots then builds a deduplicated, ordered list of
 * repository roots from fixed subfolders, and their layout depends on the Git mode and the plugin
 * Git mode. recoverRepositoryRoots walks that list. Directories and lock files are always tested
 * without following symbolic links, and a failure on one repository is logged without stopping the
 * others.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses managed Git repositories on the backend-start event and removes any residual .git/index.lock.
 */
public final class GitIndexLockStartupRecovery {
    /**
     * Parameter key read with a default of true, so recovery runs unless the parameter is
     * explicitly set to false.
     */
    static final String ENABLED_PROPERTY = "dku.core.fs.recoverStaleGitIndexLocksAtStartup";

    private static final DKULogger logger = DKULogger.getLogger("dip.git-startup-recovery");

    private GitIndexLockStartupRecovery() {
    }

    /** Startup-event entry point. */
    public static void recoverAtBackendStartup() {
        boolean enabled = DKUApp.getParams().getBoolParam(ENABLED_PROPERTY, true);
        if (!enabled) {
            logger.info("Git index lock startup recovery is disabled by " + ENABLED_PROPERTY);
            return;
        }

        recoverRepositoryRoots(getManagedRepositoryRoots());
    }

    /**
     * Resolves the base folder and both Git modes from ApplicationConfigurator and delegates to
     * the overload below.
     */
    static List<File> getManagedRepositoryRoots() {
        return getManagedRepositoryRoots(ApplicationConfigurator.getBaseFolderF(),
                ApplicationConfigurator.getGitMode(), ApplicationConfigurator.getPluginGitMode());
    }

    static List<File> getManagedRepositoryRoots(File baseFolder, DSSGitModel.GitMode gitMode,
            DSSGitModel.PluginGitMode pluginGitMode) {
        // Keyed by canonical path, so a repository reached by two routes is listed once. Insertion
        // order puts config first, then projects, code environments, libraries, static files,
        // plugins and merge requests.
        Map<String, File> roots = new LinkedHashMap<>();
        File configRoot = new File(baseFolder, "config");
        addRepositoryRoot(roots, configRoot);
        // In PROJECT mode, each direct subdirectory of config/projects that holds its own .git is
        // a separate repository, alongside config itself.
        if (gitMode == DSSGitModel.GitMode.PROJECT) {
            addDirectRepositoryChildren(roots, new File(configRoot, "projects"));
        }

        addRepositoryRoot(roots, new File(baseFolder, "code-envs/desc"));
        addRepositoryRoot(roots, new File(baseFolder, "lib/R"));
        addRepositoryRoot(roots, new File(baseFolder, "lib/python"));
        addRepositoryRoot(roots, new File(baseFolder, "local/static"));

        File pluginsDevRoot = new File(baseFolder, "plugins/dev");
        // GLOBAL plugin mode treats plugins/dev as one repository; any other mode looks for a
        // repository in each plugin directory directly beneath it.
        if (pluginGitMode == DSSGitModel.PluginGitMode.GLOBAL) {
            addRepositoryRoot(roots, pluginsDevRoot);
        } else {
            addDirectRepositoryChildren(roots, pluginsDevRoot);
        }

        // Merge request repositories sit two levels down, as
        // merge_requests/projects/<project>/<child>.
        addMergeRequestRepositories(roots, new File(baseFolder, "merge_requests/projects"));
        return new ArrayList<>(roots.values());
    }

    static void recoverRepositoryRoots(Collection<File> repositoryRoots) {
        for (File repositoryRoot : repositoryRoots) {
            File indexLock = new File(new File(repositoryRoot, ".git"), "index.lock");
            Path indexLockPath = indexLock.toPath();
            // Skips roots with no lock, and also skips a lock that is a symbolic link or a
            // directory, because NOFOLLOW_LINKS reports those as not regular files.
            if (!Files.isRegularFile(indexLockPath, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try {
                // Attributes are read before deleting because the size and modification time are
                // needed for the log message and can no longer be read once the file is gone.
                BasicFileAttributes attributes =
                        Files.readAttributes(indexLockPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // deleteIfExists does not throw if the lock disappeared after the check above.
                Files.deleteIfExists(indexLockPath);
                // Age is clamped at zero, so a lock whose modification time is 5000 ms in the
                // future logs ageMs=0 rather than -5000.
                logger.info("Recovered stale Git index lock at backend startup [repository="
                        + canonicalPath(repositoryRoot) + " lock=" + canonicalPath(indexLock) + " size="
                        + attributes.size() + " ageMs="
                        + Math.max(0, System.currentTimeMillis() - attributes.lastModifiedTime().toMillis()) + "]");
            } catch (IOException e) {
                // An I/O failure is logged for this repository only, and the loop moves on to the
                // next root.
                logger.error("Unable to recover stale Git index lock at backend startup [repository="
                        + canonicalPath(repositoryRoot) + " lock=" + canonicalPath(indexLock) + "]", e);
            }
        }
    }

    private static void addDirectRepositoryChildren(Map<String, File> roots, File parent) {
        if (!isDirectoryWithoutFollowingLinks(parent)) {
            return;
        }
        // listFiles returns null if the directory cannot be read, in which case nothing is added.
        File[] children = parent.listFiles(GitIndexLockStartupRecovery::isDirectoryWithoutFollowingLinks);
        if (children != null) {
            for (File child : children) {
                addRepositoryRoot(roots, child);
            }
        }
    }

    private static void addMergeRequestRepositories(Map<String, File> roots, File projectsRoot) {
        if (!isDirectoryWithoutFollowingLinks(projectsRoot)) {
            return;
        }
        File[] projectDirectories =
                projectsRoot.listFiles(GitIndexLockStartupRecovery::isDirectoryWithoutFollowingLinks);
        if (projectDirectories != null) {
            for (File projectDirectory : projectDirectories) {
                addDirectRepositoryChildren(roots, projectDirectory);
            }
        }
    }

    private static void addRepositoryRoot(Map<String, File> roots, File root) {
        // Both the root and its .git must be real directories, so a root whose .git is a regular
        // file or a link is not collected.
        if (isDirectoryWithoutFollowingLinks(root) && isDirectoryWithoutFollowingLinks(new File(root, ".git"))) {
            // putIfAbsent keeps the first File seen for a given canonical path.
            roots.putIfAbsent(canonicalPath(root), root);
        }
    }

    private static boolean isDirectoryWithoutFollowingLinks(File directory) {
        return Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Falls back to the absolute path when canonicalisation fails, so map keys and log messages
     * are still produced.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
