/*
 * Base for Git managers that create or open a working-tree repository and turn a transaction's
 * changes into a JGit commit. Subclasses supply one repository for the whole root and one per
 * namespace, and getGit picks between them by whether the namespace is blank. initRepository
 * serializes setup per absolute path through the shared static lock map. initRepositoryNoLock then
 * creates the repository and a .gitignore when they are absent before opening it. Both commit
 * helpers stage removals, additions and updates with separate JGit commands and return the new
 * commit's id as a hex string.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.revwalk.RevCommit;

public abstract class JGitManager implements IGitManager {
    /**
     * Lock objects keyed by absolute repository path. The map is static, so every manager instance
     * initializing the same directory synchronizes on the same object.
     */
    protected static Map<String, Object> locks = new ConcurrentHashMap<>();
    protected File root;

    /**
     * Source of the paths written into a newly generated .gitignore.
     */
    protected ProtectedFiles protectedFiles = new ProtectedFiles();

    /**
     * Extra patterns appended after the protected paths whenever a .gitignore is generated.
     */
    private String[] otherGitignored = new String[] {
            "*.pyc", ".coverage", ".htmlcov", ".DS_Store", ".idea"
    };

    /**
     * A Git repository together with the path prefix of a namespace within it
     */
    public static class SubGit {
        public final Git git;
        public final String pathPrefix;

        public SubGit(Git git, String prefix) {
            this.git = git;
            this.pathPrefix = prefix;
        }
    }

    public abstract Git getGlobalGit();

    public abstract SubGit getSubGit(String namespace) throws IOException;

    public abstract void invalidateSubGit(String namespace);

    /**
     * A null, empty or whitespace-only namespace selects the global repository. Any other
     * namespace goes through getSubGit, which may throw IOException.
     */
    Git getGit(String namespace) throws IOException {
        if (StringUtils.isBlank(namespace)) {
            return getGlobalGit();
        } else {
            return getSubGit(namespace).git;
        }
    }

    public abstract String tagSubGit(String projectKey, String name, String author, String message) throws GitAPIException, IOException;

    public File getRoot() {
        return root;
    }

    protected Git initRepository(File repositoryRoot) throws IOException {
        String path = repositoryRoot.getAbsolutePath();
        // putIfAbsent keeps the first object registered for a path, so concurrent callers for that
        // path synchronize on it.
        locks.putIfAbsent(path, new Object());
        try {
            synchronized (locks.get(path)) {
                return initRepositoryNoLock(repositoryRoot);
            }
        } finally {
            // The entry is removed on both normal return and exception.
            locks.remove(path);
        }
    }

    protected Git initRepositoryNoLock(File repositoryRoot) throws IOException {
        // Init runs only when no .git directory exists. The handle returned by init is closed at
        // once because the repository is reopened below with Git.open.
        if (!new File(repositoryRoot, ".git").isDirectory()) {
            try {
                Git.init().setBare(false).setDirectory(repositoryRoot).call().close();
            } catch (GitAPIException e) {
                throw new IOException("Failed to initialize Git repository in " + repositoryRoot, e);
            }
        }
        File gitIgnore = new File(repositoryRoot, ".gitignore");
        // An existing .gitignore is never rewritten. A new one lists each protected path except
        // .gitignore itself, then the extra patterns, one per line.
        if (!gitIgnore.exists()) {
            StringBuilder gitIgnoreContent = new StringBuilder();
            for (RelFile rf : protectedFiles.list()) {
                if (!".gitignore".equals(rf.getFullPath()))
                    gitIgnoreContent.append(rf.getFullPath() + "\n");
            }
            for (String i : otherGitignored) {
                gitIgnoreContent.append(i + "\n");
            }
            DKUFileUtils.writeFileUTF8(gitIgnore, gitIgnoreContent.toString());
        }

        Git git = Git.open(repositoryRoot);

        // Symlink and hook settings are adjusted on every open, including for repositories that
        // already existed.
        GitLocalCommands gitLocalCommands = new GitLocalCommands(git);
        gitLocalCommands.disableSymlinksIfNeeded();
        gitLocalCommands.disableHooksIfNeeded();

        return git;
    }

    /**
     * Effectively perform a Git commit
     *
     */
    protected String basicCommitChanges(Git git, File root, ProtectedFiles protectedFiles, GitModel.GitAuthor author, String message,
            List<RelFile> changes) throws IOException {
        try {
            AddCommand add = git.add();
            RmCommand rm = git.rm();
            AddCommand update = git.add().setUpdate(true);
            boolean hasRm = false;
            boolean hasAdd = false;
            boolean hasUpdate = false;

            // Each non-protected change is routed by its state on disk. An existing path is added;
            // a missing one is passed to rm. For example, changes [a.txt existing, b.txt deleted,
            // dir existing as a directory] give add a.txt and dir, rm b.txt, and an update pass on
            // dir.
            for (RelFile rf : changes) {
                if (!protectedFiles.isProtected(rf)) {
                    File file = rf.resolve(root);
                    if (file.exists()) {
                        add.addFilepattern(rf.getFullPath());
                        hasAdd = true;
                        // A plain add does not stage deletions of tracked files, so directories
                        // also get an update-mode add, which stages deletions inside them.
                        if (file.isDirectory()) {
                            update.addFilepattern(rf.getFullPath());
                            hasUpdate = true;
                        }
                    } else {
                        rm.addFilepattern(rf.getFullPath());
                        hasRm = true;
                    }
                }
            }

            // JGit rejects add and rm calls that have no file patterns, so each command runs only
            // if it received one. Removals are staged first, then additions, then updates.
            if (hasRm)
                rm.call();
            if (hasAdd)
                add.call();
            if (hasUpdate)
                update.call();

            CommitCommand commit = git.commit();
            // The author's email slot falls back to the name when getEmailOrName finds no email.
            commit.setAuthor(author.name, author.getEmailOrName());
            commit.setMessage(message);
            RevCommit rev = commit.call();
            return rev.name();
        } catch (GitAPIException | JGitInternalException e) {
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED,
                                       "Unable to commit transaction", e);
        }
    }

    protected String basicCommitPatterns(Git git, ProtectedFiles protectedFiles, GitModel.GitAuthor author, String message,
            List<String> patterns) throws IOException {
        try {
            // Removals, additions and modifications are staged by separate commands
            AddCommand add = git.add();
            AddCommand mod = git.add().setUpdate(true);

            // Status is limited to the same patterns, so only missing or removed files under them
            // reach rm.
            StatusCommand statusCommand = git.status();
            for (String pattern : patterns) {
                statusCommand.addPath(pattern);
                add.addFilepattern(pattern);
                mod.addFilepattern(pattern);
            }
            Status status = statusCommand.call();

            // rm is built only when status reports deletions, because it needs at least one
            // pattern.
            if (!status.getMissing().isEmpty() || !status.getRemoved().isEmpty()) {
                RmCommand rm = git.rm();
                for (String deletedFile : Iterables.concat(status.getMissing(), status.getRemoved())) {
                    rm.addFilepattern(deletedFile);
                }
                rm.call();
            }
            // add stages new and changed files matching the patterns. mod, in update mode,
            // restages tracked files under them.
            add.call();
            mod.call();

            CommitCommand commit = git.commit();
            commit.setAuthor(author.name, author.getEmailOrName());
            commit.setMessage(message);
            RevCommit rev = commit.call();
            return rev.name();
        } catch (GitAPIException | JGitInternalException e) {
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED,
                                       "Unable to commit transaction", e);
        }
    }

    /**
     * No-op hook; subclasses may override it.
     */
    @Override
    public void postInit() {

    }

    protected static final Logger logger = Logger.getLogger("dku.jgit");

}
