package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.CommitEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Implements the GitManager to operate on DevZone-Specific concepts
 */
public class DevZoneJGitManager extends DSSSingleRepositoryGitManager {

    public DevZoneJGitManager(File root) throws IOException {
        super(root);
    }

    /**
     * If there is no existing repository at the root, we also create an initial commit containing
     * all the files in the repository, .dku-protected files excluded.
     * 
     * @see JGitManager#initRepositoryNoLock
     */
    @Override
    protected Git initRepository(File repositoryRoot, GitModel.@Nullable GitAuthor gitAuthor) throws IOException {
        String lockName = JGitManager.getRepositoryLockName(repositoryRoot.getAbsolutePath());
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            // Must be checked before initRepositoryNoLock, which creates the .git directory.
            boolean newGitRepo = !(new File(repositoryRoot, ".git")).isDirectory();
            Git git = super.initRepositoryNoLock(repositoryRoot, gitAuthor);
            if (newGitRepo) {
                // The item id is the name of the repository root folder.
                String itemId = this.root.getName();
                // Without an explicit author, use the current auth context, or DALTETRA as a last resort
                GitModel.GitAuthor effectiveAuthor = resolveInitCommitAuthor(gitAuthor);
                DSSCommitDef commitDef = new DSSCommitDef(DSSCommitDef.CommitDefType.GLOBAL, itemId, effectiveAuthor,
                        String.format("Initialized new Git repository: %s", itemId), Lists.newArrayList("."));
                // Commits everything under "." except gitProtectedFiles.
                String commitRet;
                try {
                    commitRet = basicCommitPatterns(git, gitProtectedFiles, commitDef.author, commitDef.message, commitDef.filePatterns);
                } catch (IOException | RuntimeException e) {
                    git.close();
                    throw e;
                }
                try {
                    PubSubService pubSub = SpringUtils.getBean(PubSubService.class);
                    pubSub.publish(new CommitEvent(commitDef.message, commitDef.itemId, commitDef.author, commitRet));
                } catch (NoSuchBeanDefinitionException e) {
                    // Spring service not available, discard any notification
                }
            }
            return git;
        }    
    }

    /**
     * Fallback order: explicit author, then the current auth context, then DALTETRA.
     */
    private GitModel.GitAuthor resolveInitCommitAuthor(GitModel.@Nullable GitAuthor gitAuthor) {
        if (gitAuthor != null) {
            return gitAuthor;
        }
        AuthCtx authCtx = AuditContextBase.getAuthContext();
        if (authCtx != null) {
            return new GitModel.GitAuthor(authCtx);
        } else {
            return GitModel.GitAuthor.DALTETRA;
        }
    }

    @Override
    protected String getPath(String id) {
        // We do not use path nesting for dev zone 
        return id;
    }
    
    protected static final Logger logger = Logger.getLogger("dku.git.devzone");

}
