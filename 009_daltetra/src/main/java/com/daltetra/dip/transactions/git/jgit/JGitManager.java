/*
 * Base for JGit-backed repository managers. Subclasses supply the global repository and the
 * per-namespace sub-repositories, and getGit chooses between them from the namespace.
 * initRepository creates a non-bare repository on demand and seeds a .gitignore from the protected
 * files plus a fixed list of extra patterns. The two commit helpers stage a set of paths in a
 * given repository's index, commit them under the given author and return the new commit id. Any
 * JGit failure in those helpers is rethrown as a coded commit-failed IOException. The root and
 * protectedFiles fields are shared with subclasses, and initRepository reads protectedFiles.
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
	 * Repository used when getGit receives a blank namespace.
	 */
	public abstract Git getGlobalGit();
	/**
	 * Repository plus path prefix for a non-blank namespace; getGit uses only its git part.
	 */
	public abstract SubGit getSubGit(String namespace) throws IOException;
	public abstract void invalidateSubGit(String namespace);
    public abstract String tagSubGit(String namespace, String tagName, String tagMessage, String commitId) throws GitAPIException, IOException;
	
	/**
	 * A null, empty or whitespace-only namespace selects the global repository; anything else goes
	 * through getSubGit, whose IOException propagates.
	 */
	Git getGit(String namespace) throws IOException {
		if (StringUtils.isBlank(namespace)) {
			return getGlobalGit();
		} else {
			return getSubGit(namespace).git;
		}
	}
	
	/**
	 * Immutable pairing of a namespace repository with its path prefix; both fields are set once
	 * in the constructor.
	 */
	public static class SubGit {
    	public final Git git;
    	public final String pathPrefix;

        public SubGit(Git git, String path) {
            this.git = git;
            this.pathPrefix = path;
        }
    }

	/**
	 * Root directory of the managed files, exposed through getRoot; subclasses are expected to set
	 * it.
	 */
	protected File root;
    /**
     * Files kept out of commits and written into a newly created .gitignore.
     */
    protected ProtectedFiles protectedFiles = new ProtectedFiles();

    public File getRoot() {
        return root;
    }

    /**
     * Init Git repository within the given directory.
     */
    protected Git initRepository(File repositoryRoot) throws IOException {

        // An existing .git directory means the repository is reused as is; only a missing one
        // triggers git init.
        if (!new File(repositoryRoot, ".git").isDirectory()) {
            try {
                // The Git handle returned by init is closed at once because the repository is
                // reopened with Git.open at the end.
                Git.init()
                        .setBare(false)
                        .setDirectory(repositoryRoot)
                        .call()
                        .close();
            } catch (GitAPIException e) {
                throw new IOException("Failed to initialize Git repository in " + repositoryRoot, e);
            }
        }
        File gitIgnore = new File(repositoryRoot, ".gitignore");
        // The .gitignore is generated only when absent, so an existing one is never overwritten.
        if (!gitIgnore.exists()) {
            StringBuilder gitIgnoreContent = new StringBuilder();
            for (RelFile rf : protectedFiles.list()) {
                // The .gitignore entry is left out of its own content so that the file itself is
                // not ignored.
                if (!".gitignore".equals(rf.getFullPath())) {
                    gitIgnoreContent.append(rf.getFullPath() + "\n");
                }
            }
            for (String i : otherGitignored) {
                gitIgnoreContent.append(i + "\n");
            }
            DKUFileUtils.writeFileUTF8(gitIgnore, gitIgnoreContent.toString());
        }

        // The returned Git keeps the repository open, and the caller owns that handle.
        return Git.open(repositoryRoot);
    }

    /**
     * Extra ignore patterns appended after the protected files, one per line.
     */
    private String[] otherGitignored = {
            "*.pyc",
            ".coverage",
            ".htmlcov",
            ".DS_Store",
            ".idea"
    };

    /**
     * Intentionally empty hook from IGitManager.
     */
    @Override
    public void postInit() {

    }


    /**
     * Stages exactly the listed changes and commits them, returning the commit id.
     */
    protected String basicCommitChanges(Git git,
    									File root,
                                        ProtectedFiles protectedFiles,
                                        GitModel.GitAuthor author,
                                        String message,
                                        List<RelFile> changes) throws IOException {
        try {
            // Git add and rm commands
            AddCommand add = git.add();
            RmCommand rm = git.rm();
            // Tracks whether any pattern was given, so that an add or rm command with no file
            // pattern, which JGit rejects, is never run.
            boolean hasRm = false;
            boolean hasAdd = false;

            // For each file, update the git index
            // delete file if it does not exists, add it it if does exists.
            for (RelFile rf : changes) {
                // Protected files are skipped entirely, neither added nor removed.
                if (!protectedFiles.isProtected(rf)) {
                    // Presence on disk decides the action: for example, an existing a/x.json is
                    // staged with add, while a deleted a/y.json is staged with rm.
                    if (rf.resolve(root).exists()) {
                        add.addFilepattern(rf.getFullPath());
                        hasAdd = true;
                    } else {
                        rm.addFilepattern(rf.getFullPath());
                        hasRm = true;
                    }
                }
            }

            // Removals are staged before additions.
            if (hasRm) rm.call();
            if (hasAdd) add.call();

            // Commit
            CommitCommand commit = git.commit();
            // The committer identity comes from the repository configuration; only the author is
            // set here, using getEmailOrName as the e-mail.
            commit.setAuthor(author.name, author.getEmailOrName());
            commit.setMessage(message);
            RevCommit rev = commit.call();
            // rev.name() is the hexadecimal SHA-1 of the new commit.
            return rev.name();

        } catch (GitAPIException | JGitInternalException e) {
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
        }
    }

    /**
     * Stages everything matching the path patterns, including deletions, then commits and returns
     * the commit id.
     */
    protected String basicCommitPatterns(Git git,
            ProtectedFiles protectedFiles,
            GitModel.GitAuthor author,
            String message,
            List<String> patterns) throws IOException {
        try {
            // Git add and update commands, and status to find deleted files
            AddCommand add = git.add();
            // With update set, add only restages tracked files, picking up their modifications and
            // deletions; the plain add above also takes new files.
            AddCommand mod = git.add().setUpdate(true);
            StatusCommand statusCommand = git.status();

            // For each pattern, register it on the status, add and update commands
            for (String pattern : patterns) {
                // The status is restricted to the same patterns, so only deletions under them are
                // found.
                statusCommand.addPath(pattern);
                add.addFilepattern(pattern);
                mod.addFilepattern(pattern);
            }
            Status status = statusCommand.call();
            // Missing means deleted on disk but still in the index; removed means already staged
            // as removed. Both are passed to an explicit rm.
            if (!status.getMissing().isEmpty() || !status.getRemoved().isEmpty()) {
                RmCommand rm = git.rm();
                for (String deletedFile : Iterables.concat(status.getMissing(), status.getRemoved())) {
                    rm.addFilepattern(deletedFile);
                }
                rm.call();
            }
            // The plain add runs before the update pass.
            add.call();
            mod.call();

            // Commit
            CommitCommand commit = git.commit();
            commit.setAuthor(author.name, author.getEmailOrName());
            commit.setMessage(message);
            RevCommit rev = commit.call();
            return rev.name();

        } catch (GitAPIException | JGitInternalException e) {
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
        }
    }

    protected static final Logger logger = Logger.getLogger("dku.jgit");
}
