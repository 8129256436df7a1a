package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.CommitEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.DSSCommitDef;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Base class for the implementation of a GitManager
 * which will perform operations on a Git repository rooted at a particular
 * path in the DSS home.
 */
public class DSSSingleRepositoryGitManager extends SingleRepositoryGitManager {

    public DSSSingleRepositoryGitManager(File repositoryRoot) throws IOException {
        super(repositoryRoot);
    }

    @Override
    String getDefaultBranch() {
        // May return null, see DSSGitUtils.getDefaultBranchUnreliably.
        return DSSGitUtils.getDefaultBranchUnreliably();
    }

    @Override
    protected String getPath(String projectKey) {
        // Project items live under the projects folder, e.g. key "ABC" gives "projects/ABC".
        return "projects/" + projectKey;
    }

    @Override
    public String commit(CommitDef def) throws IOException {
        // Callers must pass a DSSCommitDef, otherwise the cast throws ClassCastException.
        DSSCommitDef commitDef = (DSSCommitDef)def;
        String ret = super.commit(commitDef);
        try {
            // A null result yields no event. Without a PubSubService bean, the event is dropped
            // but the commit result is still returned.
            if (ret != null) {
                PubSubService pubSub = SpringUtils.getBean(PubSubService.class);
                pubSub.publish(new CommitEvent(commitDef.message, commitDef.itemId, commitDef.author, ret));
            }
        } catch (NoSuchBeanDefinitionException e) {
            // Spring service not available, discard any notification
        }
        return ret;
    }
}
