/*
 * Base for managers that keep a global Git repository and per-prefix sub-repositories under a root
 * directory, with subclasses supplying how those are looked up or dropped. Repository setup runs
 * under a named lock built from the directory path: it creates the repository if no .git directory
 * exists, writes and commits a .gitignore listing protected files and fixed patterns, and
 * reapplies local symlink and hook settings on every open. The commit helpers stage deletions,
 * additions and updates, then commit through JGitCommitUtils. They return the commit hash, or null
 * when nothing changed, and turn Git failures into a CodedIOException with the commit-failed code.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.EmptyCommitException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.Nullable;

public abstract class JGitManager implements IGitManager {
    protected File root;
    protected ProtectedFiles gitProtectedFiles = ProtectedFiles.GIT_PROTECTED_FILES;
    /**
     * Appended after the protected-file paths when a fresh .gitignore is written.
     */
    private final String[] otherGitignored = {"*.pyc", ".coverage", ".htmlcov", ".DS_Store" , ".idea"};

    /**
     * Pairs an open Git handle with the path prefix it was fetched for.
     */
    public static class SubGit {
        public final Git git;
        public final String pathPrefix;

        public SubGit(Git git, String pathPrefix) {
            this.git = git;
            this.pathPrefix = pathPrefix;
        }
    }

    public abstract Git getGlobalGit();
    public abstract SubGit getSubGit(String pathPrefix) throws IOException;
    public abstract void invalidateSubGit(String pathPrefix);

    /**
     * A null, empty or whitespace-only prefix selects the global repository; any other prefix goes
     * to the subclass lookup, which may throw IOException.
     */
    Git getGit(String pathPrefix) throws IOException {
        if (StringUtils.isBlank(pathPrefix)) {
            return getGlobalGit();
        } else {
            SubGit subGit = getSubGit(pathPrefix);
            return subGit.git;
        }
    }

    public File getRoot() {
        return root;
    }

    /**
     * Example: "/data/proj/.git" becomes "git:/data/proj/.git".
     */
    public static String getRepositoryLockName(String dotGitFolder) {
        return "git:" + dotGitFolder;
    }

    public static String getRepositoryLockName(Git git) {
        String dotGitFolder = git.getRepository().getDirectory().getAbsolutePath();
        return getRepositoryLockName(dotGitFolder);
    }

    protected Git initRepository(File directory, GitModel.@Nullable GitAuthor gitAuthor) throws IOException {
        String lockName = getRepositoryLockName(directory.getAbsolutePath());
        // try-with-resources releases the lock even when initialisation throws.
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            return initRepositoryNoLock(directory, gitAuthor);
        }
    }

    /**
     * Null makes initRepositoryNoLock skip setInitialBranch, leaving the first branch name to
     * JGit.
     */
    String getDefaultBranch() {
        return null;
    }

    protected Git initRepositoryNoLock(File directory, GitModel.@Nullable GitAuthor gitAuthor) throws IOException {
        Git git;
        // Only a missing .git directory triggers init; otherwise the existing repository is opened
        // as it is, with no .gitignore check.
        if (!new File(directory, ".git").isDirectory()) {
            try {
                InitCommand gitInitCommand = Git.init().setBare(false).setDirectory(directory);
                String defaultBaseBranch = getDefaultBranch();
                if (StringUtils.isNotBlank(defaultBaseBranch)) {
                    gitInitCommand.setInitialBranch(defaultBaseBranch);
                }
                // The handle returned by init is closed and the repository is reopened, so both
                // branches return a handle from Git.open.
                gitInitCommand.call().close();
                git = Git.open(directory);

                File gitIgnore = new File(directory, ".gitignore");
                // An existing .gitignore is left untouched and no initial commit is made, so such
                // a new repository starts with no commits.
                if (!gitIgnore.exists()) {
                    StringBuilder gitIgnoreContent = new StringBuilder();
                    for (RelFile rf : gitProtectedFiles.list()) {
                        // One pattern per line: each protected file's full path first, then the
                        // fixed patterns.
                        gitIgnoreContent.append(rf.getFullPath() + "\n");
                    }
                    for (String i : otherGitignored) {
                        gitIgnoreContent.append(i + "\n");
                    }
                    DKUFileUtils.writeFileUTF8(gitIgnore, gitIgnoreContent.toString());
                    git.add().addFilepattern(".gitignore").call();
                    CommitCommand commit = JGitCommitUtils.prepareCommit(git, gitAuthor, "Initialize gitignore");
                    // gitAuthor may be null here, in which case prepareCommit sets no explicit
                    // author.
                    commit.call();
                }
            } catch (GitAPIException e) {
                // Only Git API failures are wrapped; an IOException from writing .gitignore
                // propagates unchanged.
                throw new IOException("Failed to initialize Git repository in " + directory, e);
            }
        } else {
            git = Git.open(directory);
        }
        // Runs for new and existing repositories alike, so these local settings are reapplied
        // every time a repository is opened here.
        GitLocalCommands gitLocalCommands = new GitLocalCommands(git);
        gitLocalCommands.disableSymlinksIfNeeded();
        gitLocalCommands.disableHooksIfNeeded();
        return git;
    }

    /**
     * Sorts each non-protected change by what is on disk: an existing path is added, an existing
     * directory is also added in update mode so deletions inside it get staged, and a missing path
     * is removed. Protected entries are skipped silently. Each command runs only if it received a
     * pattern, because JGit add and rm throw NoFilepatternException when called with none.
     */
    protected String basicCommitChanges(Git git, File root, ProtectedFiles gitProtectedFiles, GitModel.GitAuthor author, String message, List<RelFile> changes) throws IOException {
        try {
            AddCommand add = git.add();
            RmCommand rm = git.rm();
            AddCommand mod = git.add().setUpdate(true);
            boolean hasRm = false;
            boolean hasAdd = false;
            boolean hasMod = false;
            for (RelFile rf : changes) {
                if (!gitProtectedFiles.isProtected(rf)) {
                    File f = rf.resolve(root);
                    if (f.exists()) {
                        add.addFilepattern(rf.getFullPath());
                        hasAdd = true;
                        if (f.isDirectory()) {
                            mod.addFilepattern(rf.getFullPath());
                            hasMod = true;
                        }
                    } else {
                        // File deleted but may still be tracked
                        rm.addFilepattern(rf.getFullPath());
                        hasRm = true;
                    }
                }
            }
            // Removals run first, then additions, then update-mode staging for directories.
            if (hasRm) {
                rm.call();
            }
            if (hasAdd) {
                add.call();
            }
            if (hasMod) {
                mod.call();
            }
            // Reached even when every change was protected or the list was empty; the commit then
            // finds nothing staged and the result is null.
            return commitOrNull(git, author, message);
        } catch (GitAPIException | JGitInternalException e) {
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
        }
    }

    /**
     * Unlike basicCommitChanges, patterns are used as given with no protected-file filtering. A
     * status scoped to the same paths finds files deleted from the work tree but still in the
     * index (missing) and entries already staged as removed, and all of them go to one rm call.
     */
    protected String basicCommitPatterns(Git git, ProtectedFiles gitProtectedFiles, GitModel.GitAuthor author, String message, List<String> changes) throws IOException {
        try {
            AddCommand add = git.add();
            AddCommand mod = git.add().setUpdate(true);
            StatusCommand statusCommand = git.status();
            for (String pattern: changes) {
                statusCommand.addPath(pattern);
                add.addFilepattern(pattern);
                mod.addFilepattern(pattern);
            }
            Status status = statusCommand.call();
            if (!status.getMissing().isEmpty() || !status.getRemoved().isEmpty()) {
                // Deleted but may still be tracked
                RmCommand rm = git.rm();
                for (String deletedFile : Iterables.concat(status.getMissing(), status.getRemoved())) {
                    rm.addFilepattern(deletedFile);
                }
                rm.call();
            }
            // add and mod run unconditionally; with an empty pattern list they throw
            // NoFilepatternException, which ends as a CodedIOException.
            add.call();
            mod.call();
            return commitOrNull(git, author, message);
        } catch (GitAPIException | JGitInternalException e) {
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
        }
    }

    /**
     * Returns the new commit's hex id from rev.name(); only EmptyCommitException maps to null, and
     * other Git API failures propagate to the caller's wrapper.
     */
    private @Nullable String commitOrNull(Git git, GitModel.GitAuthor author, String message) throws GitAPIException {
        try {
            CommitCommand commit = JGitCommitUtils.prepareCommit(git, author, message);
            RevCommit rev = commit.call();
            return rev.name();
        } catch (EmptyCommitException e) {
            logger.info("No changes to commit");
            return null;
        }
    }

    /**
     * No-op by default.
     */
    @Override
    public void postInit() {}

    protected final static Logger logger = Logger.getLogger("dku.jgit");

    /**
     * A repository created without a first commit author.
     */
    protected Git initRepository(File repositoryRoot) throws IOException {
        // Passes a null author, so the .gitignore commit uses JGit's default identity.
        return initRepository(repositoryRoot, null);
    }
}
