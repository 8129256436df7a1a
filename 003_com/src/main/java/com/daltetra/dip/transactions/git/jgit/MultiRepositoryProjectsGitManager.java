/*
 * Keeps one Git repository at the data root and one per project under projects/<key>, with the
 * per-project Git handles cached in a map that every access reaches only while holding this
 * object's lock. The commit method routes on the commit definition's item id: a blank id commits
 * to the root repository, otherwise the project repository is built or reused and committed to,
 * and either way an explicit change list wins over file patterns. A non-null commit id is then
 * announced as a CommitEvent when a PubSubService bean exists. postInit subscribes to project
 * deletion events so the cached handle of a deleted project is closed and dropped.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CommitEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeletedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.errors.EmptyCommitException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class MultiRepositoryProjectsGitManager extends JGitManager {
    /**
     * Repository opened on root by the constructor; close() closes it and sets it to null, after
     * which getGlobalGit returns null.
     */
    Git globalGit;

    /**
     * Cache of open project repositories keyed by project key; a plain HashMap, so reads and
     * writes happen only inside synchronized methods of this instance.
     */
    Map<String, Git> projectGits = new HashMap<String, Git>();

    public MultiRepositoryProjectsGitManager(File root) throws IOException {
        this.root = root;
        this.globalGit = initRepository(root, null);
    }

    String getDefaultBranch() {
        return DSSGitUtils.getDefaultBranchUnreliably();
    }

    @Override
    public void postInit() {
        PubSubService pubSub = SpringUtils.getBean(PubSubService.class);
        // Without a PubSubService no hook is registered, and a deleted project's handle stays
        // cached until invalidated or closed; buildProjectGit still reopens it once its .git
        // directory is gone.
        if (pubSub != null) {
            logger.info("Git manager registering deletion hook");
            pubSub.subscribe("project-deleted", new DSSEventListener<ProjectDeletedEvent>() {
                @Override
                public void on(ProjectDeletedEvent evt) {
                    invalidateSubGit(evt.projectKey);
                }
            });
        }
    }

    @Override
    public synchronized void invalidateSubGit(String projectKey) {
        logger.info("Removing cached git for " + projectKey);
        // An unknown key is a no-op apart from the log line; the handle is removed before being
        // closed so the cache never holds a closed Git.
        Git removedSubGit = projectGits.remove(projectKey);
        if (removedSubGit != null) {
            removedSubGit.close();
        }
    }

    /**
     * Close all sub git and remove them from cached projectGits
     */
    public synchronized void invalidateSubGits() {
        // An explicit iterator is used so each entry can be removed with it.remove() while
        // iterating, which a for-each over the map would reject with
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<String, Git>> it = projectGits.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Git> entry = it.next();
            logger.info("Removing cached git for " + entry.getKey());
            Git removedSubGit = entry.getValue();
            if (removedSubGit != null) {
                removedSubGit.close();
            }
            it.remove();
        }
    }

    @Override
    public Git getGlobalGit() {
        return globalGit;
    }

    @Override
    public SubGit getSubGit(String projectKey) throws IOException {
        // The returned SubGit wraps the cached, shared Git instance rather than a new one per
        // call, and no author is passed when the repository has to be created.
        Git projectGit = buildProjectGit(projectKey, null);
        return new SubGit(projectGit, "");
    }

    public synchronized String commit(CommitDef def) throws IOException {
        // Any CommitDef that is not a DSSCommitDef fails here with ClassCastException.
        DSSCommitDef commitDef = (DSSCommitDef) def;
        String ret = null;
        // Null, empty and whitespace-only item ids all select the root repository.
        if (StringUtils.isBlank(commitDef.itemId)) {
            // A non-null change list takes precedence over filePatterns, even when the list is
            // empty.
            if (commitDef.changes != null) {
                ret = basicCommitChanges(globalGit, root, gitProtectedFiles, commitDef.author, commitDef.message, Lists.newArrayList(commitDef.changes));
            } else {
                ret = basicCommitPatterns(globalGit, gitProtectedFiles, commitDef.author, commitDef.message, commitDef.filePatterns);
            }
        } else {
            // dealing with project git
            if (commitDef.changes != null) {
                ret = commitProjectChanges(commitDef);
            } else {
                Git projectGit = buildProjectGit(commitDef.itemId, commitDef.author);
                ret = basicCommitPatterns(projectGit, gitProtectedFiles, commitDef.author, commitDef.message, commitDef.filePatterns);
            }
        }
        try {
            // A null result means nothing was committed (for example an empty project commit), and
            // then no event is published.
            if (ret != null) {
                PubSubService pubSub = SpringUtils.getBean(PubSubService.class);
                pubSub.publish(new CommitEvent(commitDef.message, commitDef.itemId, commitDef.author, ret));
            }
        } catch (NoSuchBeanDefinitionException e) {
            // Event system is not configured, don't send the commit event
        }
        return ret;
    }

    @Override
    public synchronized void close() {
        // The null check makes a second close() skip the root repository; project handles are
        // closed and the cache emptied each time.
        if (globalGit != null) {
            globalGit.close();
            globalGit = null;
        }
        for (Git git : projectGits.values()) {
            git.close();
        }
        projectGits.clear();
    }

    /**
     * Reuses a cached handle only while projects/<key>/.git still exists on disk; otherwise it
     * drops the stale handle and reinitialises, which works because Java monitors are re-entrant
     * and invalidateSubGit locks the same object.
     */
    private synchronized Git buildProjectGit(String projectKey, GitModel.@Nullable GitAuthor gitAuthor) throws IOException {
        Git cachedGit = projectGits.get(projectKey);
        File repositoryRoot = new File(root, "projects/" + projectKey);
        if (cachedGit != null) {
            if (new File(repositoryRoot, ".git").isDirectory()) {
                return cachedGit;
            } else {
                invalidateSubGit(projectKey);
            }
        }

        Git projectGit = initRepository(new File(root, "projects/" + projectKey), gitAuthor);

        // Ensure core.excludesFile is up to date
        StoredConfig config = projectGit.getRepository().getConfig();
        // Runs only when a handle is newly opened; the config is saved only if the value differs,
        // e.g. a root of /data gives /data/.dku-projects-gitignore.
        String currentExcludesFile = config.getString("core", null, "excludesFile");
        // Provide the name of the file at the root of $DATADIR.
        String newExcludesFile = Paths.get(root.toString(), ".dku-projects-gitignore").normalize().toString();
        if (!newExcludesFile.equals(currentExcludesFile)) {
            config.setString("core", null, "excludesFile", newExcludesFile);
            config.save();
            logger.info("Updated Git excludesFile configuration for project to: " + newExcludesFile);
        }

        projectGits.put(projectKey, projectGit);
        return projectGit;
    }

    private String commitProjectChanges(DSSCommitDef def) throws IOException {
        // Every change must lie under projects/<itemId>, else Validate throws
        // IllegalArgumentException before any repository is opened or touched.
        for (RelFile rf : def.changes) {
            Validate.isTrue(new RelFile("projects", def.itemId).isAncestorOf(rf));
        }

        try {
            Git projectGit = buildProjectGit(def.itemId, def.author);
            AddCommand add = projectGit.add();
            RmCommand rm = projectGit.rm();
            // An add with setUpdate(true) stages modifications and deletions of already tracked
            // files under a path; a plain add of a directory would miss files deleted inside it.
            AddCommand update = projectGit.add().setUpdate(true);
            boolean hasRm = false, hasAdd = false, hasUpdate = false;
            for (RelFile rf : def.changes) {
                String pathRelativeToProject = rf.getFullPath();
                // Paths in the project repository are relative to its own root, e.g.
                // projects/P1/recipes/r.json becomes recipes/r.json.
                String prefix = "projects/" + def.itemId + "/";
                assert pathRelativeToProject.startsWith(prefix);
                pathRelativeToProject = pathRelativeToProject.substring(prefix.length());
                RelFile toProjectRF = RelFile.fromPath(pathRelativeToProject);

                if (!gitProtectedFiles.isProtected(toProjectRF)) {
                    File file = rf.resolve(root);
                    // Existing paths are staged for addition, missing ones for removal.
                    if (file.exists()) {
                        add.addFilepattern(pathRelativeToProject);
                        hasAdd = true;

                        if (file.isDirectory()) {
                            update.addFilepattern(pathRelativeToProject);
                            hasUpdate = true;
                        }
                    } else {
                        rm.addFilepattern(pathRelativeToProject);
                        hasRm = true;
                    }
                } else {
                    logger.info("Protected file: " + rf);
                }
            }
            // Each command runs only if it received a pattern, since JGit add and rm calls reject
            // an empty pattern list; removals are staged first, then additions, then tracked-file
            // updates.
            if (hasRm) {
                rm.call();
            }
            if (hasAdd) {
                add.call();
            }
            if (hasUpdate) {
                update.call();
            }

            CommitCommand commit = JGitCommitUtils.prepareCommit(projectGit, def.author, def.message);
            // An EmptyCommitException from this call is turned into a null result, so commit
            // publishes no event.
            RevCommit rev = commit.call();
            return rev.name();
        } catch (EmptyCommitException e) {
            logger.info("No changes to commit");
            return null;
        } catch (GitAPIException | JGitInternalException e) {
            // Git API and internal JGit failures are wrapped in a coded IOException with the
            // commit-failed code; the empty-commit case is caught first so it is not reported as a
            // failure.
            throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.git");
}
