/*
 * Decides which Git commits a filesystem transaction should produce and announces committed
 * project transactions. getCommitList splits the changed files into candidate commits through
 * GitCommitSeparator. It then filters them by the transaction's commit policy, the per-project
 * commit mode and the plugin explicit-commit setting. The projectKey field carries state between
 * calls: executeStartCommitTask clears it, getCommitList sets it when there is exactly one
 * candidate, and executeEndCommitTask publishes an event for it. The three calls must therefore
 * run in that order on one instance.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.git.IProjectCommitModeService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ProjectTransactionCommitedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DSSCommitBehavior implements ICommitBehavior {
    @Override
    public void executeStartCommitTask() {
        projectKey = null;
    }

    @Override
    public List<? extends CommitDef> getCommitList(File root, AuthCtx user, String message, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy, List<RelFile> changes) throws TransactionFailedException {
        List<DSSCommitDef> gitCommits = new ArrayList<>();
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode(), ApplicationConfigurator.getPluginGitMode());
        List<DSSCommitDef> candidateGitCommits = sep.commitDefsFromChanges(changes, new GitModel.GitAuthor(user) ,message,root);

        // A single candidate commit is treated as a project transaction
        if(candidateGitCommits.size() == 1){
            // This is set before the policy switch, so the end-of-commit event is still published
            // when the policy is NO; with zero or several candidates the field is not assigned
            // here.
            projectKey = candidateGitCommits.get(0).itemId;
        }

        try {
            switch (gitCommitPolicy) {
            // NO returns the empty list, so nothing is committed to Git.
            case NO:
                logger.infoV("Ignoring %s git commits", candidateGitCommits.size());
                break;
            // IF_AUTO keeps a project commit only in AUTO mode, while IF_NOT_ALL_EXPLICIT keeps it
            // in any mode except ALL_EXPLICIT. Under both policies global commits always pass, and
            // plugin commits pass unless plugins are in explicit commit mode.
            case IF_AUTO:
            case IF_NOT_ALL_EXPLICIT:
                IProjectCommitModeService service = SpringUtils.getBean(IProjectCommitModeService.class);
                for (DSSCommitDef candidate : candidateGitCommits) {
                    logger.info("Candidate commit "+ candidate);
                    switch (candidate.type) {
                    case GLOBAL:
                        gitCommits.add(candidate);
                        break;
                    case PROJECT:
                        IProjectCommitModeService.ProjectCommitMode pcm = service.getForProject(candidate.itemId);
                        // Example: a project in AUTO mode is kept under both policies, while a
                        // project in ALL_EXPLICIT mode is skipped under both.
                        if (pcm == IProjectCommitModeService.ProjectCommitMode.AUTO ||
                            (gitCommitPolicy == MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT &&
                             pcm != IProjectCommitModeService.ProjectCommitMode.ALL_EXPLICIT)) {
                            gitCommits.add(candidate);
                        } else {
                            logger.infoV("Ignoring git commit (project is in %s mode): %s", pcm, candidate);
                        }
                        break;
                    case PLUGIN:
                        if (ApplicationConfigurator.getGeneralSettings().pluginDevExplicitCommit) {
                            logger.infoV("Ignoring git commit (plugins are in explicit commit mode): %s", candidate);
                        } else {
                            gitCommits.add(candidate);
                        }
                        break;
                    }

                }
                break;
            case YES:
                // YES returns the separator's list itself, unfiltered.
                gitCommits = candidateGitCommits;
                break;
            }
            return gitCommits;
        } catch (IOException e) {
            throw new TransactionFailedException("Failed to determine what to commit to Git", e);
        }
    }

    @Override
    public void executeEndCommitTask(AuthCtx user, String message) {
        // The event receives the project key in both the key and name positions, together with the
        // user's identifier and the commit message.
        if(projectKey != null) {
            PubSubService notifService = SpringUtils.getBean(PubSubService.class);
            String projectName = projectKey;
            notifService.publish(new ProjectTransactionCommitedEvent(user.getIdentifier(), projectKey,
                    projectName, message));
        }
    }

    private String projectKey;

    private static final DKULogger logger = DKULogger.getLogger("dip.commitbehavior");
}
