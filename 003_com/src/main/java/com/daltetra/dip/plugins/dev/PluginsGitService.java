/*
 * Spring service that runs git operations on development plugins: history, commits, diffs,
 * reverts, pull, fetch, push, hard resets, and branch, remote and tag management. Most public
 * methods first call devPluginsService.checkPluginIsDev and checkPerPluginGit, then open a read or
 * write transaction from the plugin's TransactionProvider for the duration of the git work. Local
 * repository work goes through GitLocalCommands, built by getLocalGit. Operations that talk to
 * remotes or switch branches go through GitRemoteCommands, built by getRemoteGit on the plugin's
 * own root. The two revert methods run the revert first and then call commit_NT so the result is
 * recorded as a new commit.
 */
package com.daltetra.dip.plugins.dev;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.DevZoneJGitManager;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own besides the injected collaborators, so every call rebuilds its git
 * command objects from the plugin id and the configured plugin git mode.
 */
@Service
public class PluginsGitService {

    /**
     * Log category shared by all operations here; messages carry the plugin id so they can be
     * traced per plugin.
     */
    private static Logger logger = Logger.getLogger("dku.plugindev.git");

    /**
     * Supplies the dev-plugin check, the per-plugin transaction providers and the plugin root
     * directories used by both git helpers.
     */
    @Autowired
    DevPluginsService devPluginsService;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersDAO usersDAO;

    /**
     * Reads history under a read transaction with an empty list as the first argument, passing
     * since and count through unchanged. It has no checkPerPluginGit call, so it also runs in
     * GLOBAL mode, where getLocalGit opens the shared plugins root.
     */
    public GitModel.DKULog getLog_NT(String pluginId, String since, int count) throws IOException, GitAPIException {
        devPluginsService.checkPluginIsDev(pluginId);
        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            return getLocalGit(pluginId).getLog(new ArrayList<String>(), since, count);
        }
    }

    /**
     * Commits through the transaction provider rather than through JGit directly. The commit
     * definition is typed PLUGIN, takes its author from the auth context, and its path list holds
     * only ".".
     */
    public void commit_NT(AuthCtx authCtx, String pluginId, String commitMessage) throws IOException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();
        
        logger.info("Committing local changes of " + pluginId);
        
        TransactionProvider pluginTransactionProvider = devPluginsService.getTransactionProvider(pluginId);
        pluginTransactionProvider.performDirectCommit(new DSSCommitDef(DSSCommitDef.CommitDefType.PLUGIN, pluginId,
                new GitModel.GitAuthor(authCtx), commitMessage,  Lists.newArrayList(".")));
    }

    /**
     * Returns the diff of uncommitted working-copy changes; the null argument is passed to
     * workingCopyDiff as is.
     */
    public GitModel.MultiCommitDiff getCommitDiff(String pluginId) throws IOException {        
    	checkPerPluginGit();
    	devPluginsService.checkPluginIsDev(pluginId);
    	logger.info("Getting working-copy diff for " + pluginId);
        return getLocalGit(pluginId).workingCopyDiff(null);
    }

    /**
     * Neither checks that the plugin is dev nor opens a transaction; it only guards the git mode
     * before delegating to the local commands.
     */
    public GitModel.SingleCommitObjectDiff getSingleCommitDiff(String pluginId, String commitId) throws IOException, GitAPIException {
        checkPerPluginGit();
    	return getLocalGit(pluginId).singleCommitDiff(commitId);
    }

    /**
     * Delegates the from/to comparison to the local commands with a null third argument and false,
     * under the same mode guard and without a transaction.
     */
    public GitModel.MultiCommitDiff getObjectDiff(String pluginId, String from, String to) throws IOException, GitAPIException {
        checkPerPluginGit();
        return getLocalGit(pluginId).diff(from, to, null, false);
    }


    /**
     * Validates the hash before touching the repository, so a value like "HEAD~1" or "A1B2" throws
     * a SecurityException and nothing is reverted. After the revert, commit_NT records it and runs
     * its own dev-plugin check.
     */
    public void revertPluginToRevision_NT(AuthCtx authCtx, String pluginId, String hash) throws IOException, CodedException {
        checkPerPluginGit();

        logger.info("Reverting plugin " + pluginId + " to " + hash);
        checkHash(hash);

        getLocalGit(pluginId).revertToRevision(new GitModel.GitAuthor(authCtx), hash);
        logger.info("Revert: revert done, committing it: ");
        commit_NT(authCtx, pluginId, "Reverted plugin " + pluginId + " to " + hash);
    }

    /**
     * Returns the revert's messages to the caller whether or not a commit follows.
     */
    public InfoMessage.InfoMessages revertSingleCommit_NT(AuthCtx authCtx, String pluginId, String hash) throws IOException, InterruptedException {
        checkPerPluginGit();
        logger.info("Reverting single revision: " + pluginId + ": " + hash);

        InfoMessage.InfoMessages ret = getLocalGit(pluginId).revertSingleCommit(new GitModel.GitAuthor(authCtx), hash);
        // A fatal message means the revert did not complete, so committing is skipped and the
        // caller gets the messages to display instead.
        if (!ret.anyFatal()) {
            logger.info("Revert: revert done, committing it: ");
            commit_NT(authCtx, pluginId, "Reverted commit " + hash + " from plugin " + pluginId);
        }
        return ret;
    }

    /**
     * Holds a write transaction for the whole pull, since a rebase rewrites files in the plugin's
     * working tree; output goes to the supplied log tail builder.
     */
    public GitRemoteCommands.GitCommandResult pullRebase_NT(String pluginId, String remoteName, String branchName, AuthCtx authCtx,
			DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (RWTransaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            logger.info("Git pull for plugin: " + pluginId);
            return getRemoteGit(pluginId).pullRebase(authCtx, remoteName, branchName, logTailBuilder);
        }

    }    
    
    /**
     * Uses a write transaction, like pull, and returns the remote command's result along with its
     * log tail.
     */
    public GitRemoteCommands.GitCommandResult fetch_NT(String pluginId, String remoteName, AuthCtx authCtx,
            DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (RWTransaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            logger.info("Git fetch for plugin: " + pluginId);
            return getRemoteGit(pluginId).fetch(authCtx, remoteName, logTailBuilder);
        }

    }    

    /**
     * Works out push defaults from local state under a read transaction before delegating to the
     * remote commands.
     */
    public GitRemoteCommands.GitCommandResult push_NT(AuthCtx authCtx, String pluginId, String remoteName, String branchName,
            DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        GitLocalCommands localGit;
        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            logger.info("Git push for plugin: " + pluginId);
            localGit = getLocalGit(pluginId);

            // set upstream if not defined
            boolean setUpstream = StringUtils.isEmpty(localGit.getRemoteTrackingBranch());

            // Blank arguments fall back to local state. For example, with branchName "" on branch
            // "main", no tracking branch and remoteName null, this pushes main to "origin" with
            // setUpstream true.
            branchName = StringUtils.defaultIfBlank(branchName, localGit.getCurrentBranch());
            remoteName = StringUtils.defaultIfBlank(remoteName, "origin");

            return getRemoteGit(pluginId).pushWithLogTail(authCtx, remoteName, branchName, setUpstream, logTailBuilder);
        }
    }

    /**
     * Fetches before resetting so the remote-tracking ref used as the reset target is up to date.
     */
    public void resetToUpstream_NT(AuthCtx authCtx, String pluginId, String remoteName, String branchName)
            throws IOException, CodedException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            logger.info("Git reset to upstream: " + pluginId);
            // avoid trouble if branch is already in the form <remote>/<branch>
            branchName = GitLocalCommands.shortenRefName(branchName);
            getRemoteGit(pluginId).fetch(authCtx, remoteName, branchName);
            // With remote "origin" and branch "dev" the target is "origin/dev"; if either is
            // blank, "@{upstream}" resolves to the current branch's configured upstream instead.
            if (StringUtils.isNotBlank(remoteName) && StringUtils.isNotBlank(branchName))
                getLocalGit(pluginId).hardResetTo(remoteName + "/" + branchName);
            else
                getLocalGit(pluginId).hardResetTo("@{upstream}");
        }
    }    

    /**
     * Discards every uncommitted change in the plugin's working tree by hard-resetting to the
     * current commit.
     */
    public void resetToHead_NT(String pluginId) throws IOException, CodedException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            logger.info("Git reset to HEAD: " + pluginId);
            getLocalGit(pluginId).hardResetTo("HEAD");
        }
    }    
    
    /**
     * Gathers branch, remotes and tracking count from one GitLocalCommands instance inside one
     * read transaction; it has no dev-plugin check.
     */
    public GitModel.GitFullStatus getFullStatus_NT(String pluginId) throws IOException, GitAPIException {
    	checkPerPluginGit();
    	GitModel.GitFullStatus st = new GitModel.GitFullStatus();
    	
        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            GitLocalCommands localGit = getLocalGit(pluginId);
            
            st.currentBranch = localGit.getCurrentBranch();
            st.remotes = localGit.listRemotes();
            st.trackingCount = localGit.getGitTrackingCount();
        }
    	return st;
    }

    /**
     * Skips checkPerPluginGit, so in GLOBAL mode it lists the remotes of the shared plugins
     * repository.
     */
    public List<GitModel.GitRemote> listRemotes_NT(String pluginId) throws IOException, GitAPIException {
        devPluginsService.checkPluginIsDev(pluginId);

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            return getLocalGit(pluginId).listRemotes();
        }
    }

    public String getCurrentBranch_NT(String pluginId) throws IOException {
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
        	return getLocalGit(pluginId).getCurrentBranch();
        }
    }

    /**
     * Calls listRemoteBranches with false here, while listAvailableBranches_NT and
     * setUpstreamForLocalBranches_NT pass true.
     */
    public GitModel.GitBranches listBranches_NT(String pluginId) throws GitAPIException, IOException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            GitModel.GitBranches branches = new GitModel.GitBranches();
            logger.info("List branches for plugin: " + pluginId);

            GitLocalCommands localGit = getLocalGit(pluginId);
            branches.local = localGit.listLocalBranches();
            branches.remote = localGit.listRemoteBranches(false);

            return branches;
        }
    }

    public Set<String> listAvailableBranches_NT(String pluginId) throws GitAPIException, IOException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            logger.info("List available branches for plugin: " + pluginId);

            GitLocalCommands localGit = getLocalGit(pluginId);
            // A set merges local and remote names, so a branch present in both appears once.
            Set<String> branches = new HashSet<>(localGit.listLocalBranches());
            branches.addAll(localGit.listRemoteBranches(true));
            // Drops any "HEAD" entry that the remote listing may return.
            branches.remove("HEAD");
            return branches;
        }
    }    
    
    /**
     * Checks only that the arguments are non-blank; there is no dev-plugin check, mode guard or
     * transaction.
     */
    public void deleteLocalBranch_NT(String pluginId, String branchName, boolean forceDelete) throws IOException, GitAPIException {
        Preconditions.checkArgument(StringUtils.isNotBlank(pluginId));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        logger.info(String.format("Delete local branch %s for project %s", branchName, pluginId));
        GitLocalCommands localGit = getLocalGit(pluginId);
        localGit.deleteLocalBranch(branchName, forceDelete);

        
    }

    /**
     * Removes the branch through the local commands first, then, only when deleteRemotely is set,
     * deletes it on the remote. Returns the remote command's result string, or null when nothing
     * was deleted remotely.
     */
    public String deleteRemoteBranch_NT(AuthCtx authCtx, String pluginId, String branchName, boolean forceDelete, boolean deleteRemotely, String remoteName) throws IOException, CodedException, GitAPIException {
        Preconditions.checkArgument(StringUtils.isNotBlank(pluginId));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        	logger.info(String.format("Delete remote branch %s for project %s", branchName, pluginId));
        getLocalGit(pluginId).deleteRemoteBranch(remoteName, branchName, forceDelete);
        if (deleteRemotely) {
        	return getRemoteGit(pluginId).deleteRemoteBranch(authCtx, remoteName, branchName);
        } else {
        	return null;
        }
    }

    /**
     * commitId may be null and is passed through to the remote commands, which create the branch
     * and check it out in one step.
     */
    public String createBranch_NT(AuthCtx authCtx, String pluginId, String branchName, @Nullable String commitId) throws IOException, CodedException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        logger.info("Git create branch for plugin: " + pluginId);
        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            return getRemoteGit(pluginId).createAndCheckoutBranch(branchName, commitId);
        }
    }    
    
    /**
     * Switching branches rewrites the working tree, so this takes a write transaction like the
     * other branch-changing operations.
     */
    public String checkoutBranch_NT(AuthCtx authCtx, String pluginId, String branchName) throws IOException, InterruptedException, CodedException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        logger.info("Git switch branch for plugin: " + pluginId);
        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            return getRemoteGit(pluginId).checkoutBranch(branchName);
        }
    }

    /**
     * Linear search of the configured remotes by exact name; returns null when no remote has that
     * name.
     */
    public String getRepository_NT(String pluginId, String remoteName) throws IOException, GitAPIException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            for (GitModel.GitRemote remote : getLocalGit(pluginId).listRemotes()) {
                if (remote.name.equals(remoteName)) {
                    return remote.url;
                }
            }
            return null;
        }
    }

    /**
     * Works as an upsert: an existing remote with that name gets its URL changed, otherwise a new
     * remote is added. The remote-side call's string result is returned either way.
     */
    public String addOrSetRepository_NT(String pluginId, String remoteName, String remoteUrl, AuthCtx authCtx)
            throws IOException, CodedException, GitAPIException, UnauthorizedException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            for (GitModel.GitRemote remote : getLocalGit(pluginId).listRemotes()) {
                if (remote.name.equals(remoteName)) {
                    logger.info("Git set remote url for plugin: " + pluginId);
                    return getRemoteGit(pluginId).changeRemoteURL(authCtx, remoteName, remoteUrl);
                }
            }
            
            logger.info("Git add remote for plugin: " + pluginId);
            return getRemoteGit(pluginId).addRemoteRepository(authCtx, remoteName, remoteUrl, true);
        }
    }

    public void setUpstreamForLocalBranches_NT(AuthCtx authCtx, String remoteName, String pluginId) throws IOException, GitAPIException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()) {
            GitLocalCommands localGit = getLocalGit(pluginId);
            
            List<String> branches = localGit.listLocalBranches();
            // Keeps only local branches whose names also appear in the remote list; for example,
            // local [main, wip] and remote [main, dev] leave just main.
            branches.retainAll(localGit.listRemoteBranches(true));
            for (String b : branches) {
                try {
                    getRemoteGit(pluginId).setUpstream(authCtx, remoteName, b);
                } catch (CodedException e) {
                	logger.warn("Could not set upstream for branch " + b);
                }
            }
            
            logger.info("Git set branches upstream for plugin: " + pluginId);
        }
    }
    
    /**
     * Takes a write transaction and returns the remote command's result string.
     */
    public String removeRemoteRepository_NT(String pluginId, String remoteName, AuthCtx authCtx) throws IOException, CodedException {
        devPluginsService.checkPluginIsDev(pluginId);
        checkPerPluginGit();

        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginWrite(authCtx)) {
            logger.info("Git rm remote for plugin: " + pluginId);
            return getRemoteGit(pluginId).removeRemoteRepository(remoteName);
        }
    }

    /**
     * In GLOBAL mode this opens the shared plugins root, otherwise the plugin's own directory.
     * Methods that call checkPerPluginGit never reach the GLOBAL branch because that check throws
     * first.
     */
    private GitLocalCommands getLocalGit(String pluginId) throws IOException {
    	File pluginRoot = (ApplicationConfigurator.getPluginGitMode() == DSSGitModel.PluginGitMode.GLOBAL)
    			? DevPluginsService.getPluginsRoot()
    			: devPluginsService.getPluginRoot(pluginId);

    	try (JGitManager gitManager = new DevZoneJGitManager(pluginRoot)) {
    		Git git = gitManager.getGlobalGit();
    		return new GitLocalCommands(git);
    	}
    }

    /**
     * Unlike getLocalGit, this ignores the git mode and always roots the remote commands at the
     * plugin's own directory.
     */
    private GitRemoteCommands getRemoteGit(String pluginId) {
        return new GitRemoteCommands(devPluginsService.getPluginRoot(pluginId));
    }

    /**
     * Only lowercase hexadecimal characters pass: "a1b2c3" is accepted, while "A1B2" or "HEAD^"
     * throw a SecurityException.
     */
    private void checkHash(String hash) {
        if (!hash.matches("^[0-9a-f]*$")) {
            throw new SecurityException("Illegal hash: " + hash);
        }
    }

    /**
     * Package-private so other classes in this package can apply the same guard; throws
     * IllegalArgumentException whenever plugin git is in GLOBAL mode.
     */
    static void checkPerPluginGit() {
        if (ApplicationConfigurator.getPluginGitMode() == DSSGitModel.PluginGitMode.GLOBAL) {
            throw new IllegalArgumentException("Cannot perform this action: DSS Git for plugins is in global mode");
        }
    }
    
    /**
     * Tag operations run without dev-plugin check, mode guard or transaction; the tag author comes
     * from the auth context and the reference is passed through unchanged.
     */
    public void addTag_NT(AuthCtx author, String pluginId, String name, String message, String reference) throws IOException, GitAPIException {
    	GitLocalCommands localGit = getLocalGit(pluginId);
    	
    	localGit.addTag(new GitModel.GitAuthor(author), name, message, reference);
    }
    
    /**
     * Deletes the named tag through the local commands.
     */
    public void removeTag_NT(String pluginId, String name) throws IOException, GitAPIException {
    	GitLocalCommands localGit = getLocalGit(pluginId);
    	
    	localGit.removeTag(name);
    }
    
    /**
     * Returns the local commands' tag map, keyed by commit id, with each key's set of tags.
     */
    public Map<String, Set<GitModel.GitTag>> listTagsByCommitId(String pluginId) throws  Exception {
    	GitLocalCommands localGit = getLocalGit(pluginId);
    	
    	return localGit.getTagsByCommitId();
    }
}
