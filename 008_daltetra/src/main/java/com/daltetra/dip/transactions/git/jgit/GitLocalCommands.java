/*
 * Local Git operations over a JGit handle inherited from JGitWrapper: diffs, paged history, path
 * checkout, reverts, remotes, branches, tracking counts and hard reset. Most methods resolve a
 * revision string through the repository, then either call a JGit porcelain command or pass parsed
 * commits and trees to the diff and log builders. Results are returned as GitModel or InfoMessage
 * objects. Reverts are first tried as an in-memory merge, and only a clean result is passed on to
 * executeGitCommand to run the real git revert. The class keeps no state of its own beyond the
 * inherited handle.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.git.BaseDiffBuilder;
import com.daltetra.dip.git.JGitLogBuilder;
import com.daltetra.dip.git.ObjectSpecificDiffBuilder;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.RemoteListCommand;
import org.eclipse.jgit.api.RemoteRemoveCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.Sequence;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeResult;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class GitLocalCommands extends JGitWrapper {
    

    public GitLocalCommands(Git git) {
        super(git);
    }

    public GitModel.SingleCommitObjectDiff singleCommitDiff(String commitId) throws IOException {
        GitModel.SingleCommitObjectDiff ret = new GitModel.SingleCommitObjectDiff();
        
        // resolve accepts any revision expression, such as a full hash, a branch name or HEAD~1,
        // and returns the matching object id.
        ObjectId commit = git.getRepository().resolve(commitId);

        // try-with-resources closes the RevWalk, which frees the objects it parsed once the commit
        // has been turned into model data.
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit revCommit = revWalk.parseCommit(commit);
            ret.commit = GitModel.DKULogEntry.fromCommit(revCommit);
            BaseDiffBuilder diffBuilder = new BaseDiffBuilder(git);
            ret.diffEntries = diffBuilder.diffSingleCommit(null, revCommit);
            ret.computeStats();
        }
        return ret;
    }

    /**
     * Pages through history: the since argument is the cursor, and the returned nextCommit is the
     * cursor for the next page.
     */
    public GitModel.DKULog getLog(List<String> paths, String since, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log for paths " + paths);
        ObjectId sinceCommit = StringUtils.isNotBlank(since) ? git.getRepository().resolve(since) : null;
        
        JGitLogBuilder le = new JGitLogBuilder(git);
        // One more entry than requested is fetched only to learn whether another page exists.
        log.logEntries = le.build(sinceCommit, count+1, paths);
        
        // With count=20, 21 entries are requested; if 21 come back, entry 20 becomes nextCommit
        // and is dropped, so 20 are returned. If only 15 come back, nextCommit stays unset.
        if (!log.logEntries.isEmpty() && log.logEntries.size() == count +1) { // we got extra commit
            log.nextCommit = log.logEntries.get(count).commitId;
            log.logEntries.remove(count);
        }
        return log;
    }
    
    public GitModel.MultiCommitDiff diff(String from, String to, TreeFilter tf) throws IOException, GitAPIException {
        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();
        ObjectId fromCommit = git.getRepository().resolve(from);
        ObjectId toCommit = git.getRepository().resolve(to);
        // The ^{tree} suffix peels each commit to its root tree. The commit ids feed the log
        // entries, and the tree ids feed the object diff.
        ObjectId fromTree = git.getRepository().resolve(from + "^{tree}");
        ObjectId toTree = git.getRepository().resolve(to + "^{tree}");
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            diff.commitFrom = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(fromCommit));
            diff.commitTo = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(toCommit));
            logger.infoV("Getting diff (%s..%s) fromCommit=%s toCommit=%s fromTree=%s toTree=%s", from, to, fromCommit, toCommit, fromTree, toTree);
            ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
            diff.diffEntries = diffBuilder.diffObjectTrees(tf, fromTree, toTree);
            diff.computeStats();
        }
        return diff;
    }
    
    /**
     * Compares the working copy, filtered by tf, without resolving any commit; no commit entries
     * are filled in.
     */
    public GitModel.MultiCommitDiff workingCopyDiff(TreeFilter tf) throws IOException {
        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();
        ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
        diff.diffEntries = diffBuilder.diffWorkingCopy(tf);
        return diff;
    }

    /**
     * Each listed path is restored from the hash start point into the index and working tree. The
     * current branch is not switched.
     */
    public void checkout(String hash, List<String> paths) throws GitAPIException {
        CheckoutCommand command = git.checkout();
        command.setStartPoint(hash);
        for (String path: paths) {
            command.addPath(path);
        }
        command.call();
    }
    
    public String getHashOf(String ref) throws IOException {
        // findRef returns null for an unknown ref, so an unknown ref ends in an
        // IOException here.
        Ref found = git.getRepository().findRef(ref);
        if (found == null) {
            throw new IOException("Unknown reference '" + ref + "'");
        }
        return found.getObjectId().getName();
    }
    
    /**
     * Dry-runs the revert of one commit as an in-core merge, and runs the real revert only if that
     * merge reports no conflicting path.
     */
    public InfoMessage.InfoMessages revertSingleCommit(GitModel.GitAuthor author, String hash) throws IOException, InterruptedException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        
        RevCommit revCommit = null;
        try(RevWalk revWalk = new RevWalk(git.getRepository())) {
            revCommit = revWalk.parseCommit(git.getRepository().resolve(hash));
            // Only the first parent is used as the revert target.
            RevCommit parentCommit = revCommit.getParent(0);
            // Parents returned by getParent are not parsed yet, so the parent's headers are loaded
            // before it is merged.
            revWalk.parseHeaders(parentCommit);
            RevCommit headCommit = revWalk.parseCommit(git.getRepository().resolve("HEAD"));
            logger.info("Evaluating merge of " + revCommit + " into " + headCommit);
            
            // The true argument makes the merger in-core, so the trial merge writes nothing to the
            // repository or working tree.
            ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(git.getRepository(), true);
            merger.setWorkingTreeIterator(new FileTreeIterator(git.getRepository()));
            // Merging HEAD and the parent over the reverted commit as base applies the reverse of
            // that commit's change to HEAD. This is what a revert means.
            merger.setBase(revCommit.getTree());
            if (!merger.merge(headCommit, parentCommit)) { // conflicts happened or failure
                if(merger.failed())
                    throw new IllegalStateException("Should not happen with in-core mergers");

                // Each path whose merge result holds conflicts adds one fatal message, so several
                // conflicting files give several messages.
                for (Map.Entry<String, MergeResult<? extends Sequence>> e : merger.getMergeResults().entrySet()) {
                    if (e.getValue().containsConflicts()) {
                        ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Conflict in " + e.getKey());
                    }
                }
            }
        }
        logger.info("Revert check result: " + JSON.json(ret));
        // Any fatal message stops the real revert; the messages are still returned for the caller
        // to show.
        if (!ret.anyFatal()) {
            // --no-commit leaves the reverted changes staged but uncommitted, and
            // --strategy=resolve matches the strategy used in the trial merge.
            executeGitCommand(author, "revert", "--no-commit", "--strategy=resolve", hash);
        }
        return ret;
    }

    public void revertToRevision(GitModel.GitAuthor author, String hash) throws IOException, InterruptedException {
        // The range hash..HEAD reverts every commit after hash up to HEAD, leaving the combined
        // undo uncommitted. The commit hash itself is kept.
        executeGitCommand(author, "revert", "--no-commit", hash+"..HEAD");
    }

    public List<GitModel.GitRemote> listRemotes() throws GitAPIException {
        List<GitModel.GitRemote> ret = new ArrayList<GitModel.GitRemote>();
        RemoteListCommand command = git.remoteList();
        for (RemoteConfig config: command.call()) {
            GitModel.GitRemote grm = new GitModel.GitRemote();
            grm.name = config.getName();
            grm.url = getProperURL(config);
            ret.add(grm);
        }
        return ret;
    }
    
    /**
     * Only the first configured URI of a remote is reported, so each remote is assumed to have at
     * least one.
     */
    private String getProperURL(RemoteConfig config) {
        return config.getURIs().get(0).toString();
    }

    public void addRemote(String name, String url) throws URISyntaxException, GitAPIException {
        RemoteAddCommand command = git.remoteAdd();
        command.setName(name);
        // URIish parses the url first, so a malformed url throws URISyntaxException before the
        // remote is added.
        command.setUri(new URIish(url));
        command.call();
    }

    public void removeRemote(String name) throws GitAPIException {
        RemoteRemoveCommand command = git.remoteRemove();
        command.setName(name);
        command.call();
    }
    
    public List<String> listLocalBranches() throws GitAPIException {
        List<String> ret = new ArrayList<>();
        ListBranchCommand command = git.branchList();
        for (Ref ref: command.call()) {
            // Strips the ref prefix, for example refs/heads/main becomes main.
            ret.add(shortenRefName(ref.getName()));
        }
        return ret;
    }

    public GitModel.GitTrackingCount getGitTrackingCount() throws IOException {
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
        GitModel.GitTrackingCount gitTrackingCount = new GitModel.GitTrackingCount();

        // BranchTrackingStatus.of returns null when the current branch has no upstream; the counts
        // are then left as the new object holds them.
        if (trackingStatus != null) {
            gitTrackingCount.ahead = trackingStatus.getAheadCount();
            gitTrackingCount.behind = trackingStatus.getBehindCount();
        }
        return gitTrackingCount;
    }

    public List<String> listRemoteBranches(boolean shortenRemoteNames) throws GitAPIException {
        List<String> ret = new ArrayList<>();
        ListBranchCommand command = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE);
        for (Ref ref: command.call()) {
            // For refs/remotes/origin/dev, shortenRefName gives origin/dev, while
            // shortenRemoteBranchName also drops the remote name and gives dev.
            ret.add(shortenRemoteNames ? shortenRemoteBranchName(ref.getName()) : shortenRefName(ref.getName()));
        }
        return ret;
    }

    public String getCurrentBranch() throws IOException {
        // JGit returns the short branch name, or the commit id when HEAD is detached.
        return git.getRepository().getBranch();
    }

    public void deleteLocalBranch(String branchName, boolean forceDelete) throws GitAPIException {
        Preconditions.checkNotNull(branchName);
        deleteBranchCommand("refs", "heads", branchName)
            .setForce(forceDelete)
            .call();
    }
    
    public void deleteRemoteBranch(@Nullable String remoteName, String branchName, boolean forceDelete) throws GitAPIException {
        Preconditions.checkNotNull(branchName);
        // A null or blank remote name falls back to origin, so (null, "dev") deletes
        // refs/remotes/origin/dev. Only this local remote-tracking ref is removed.
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, "origin");
        deleteBranchCommand("refs", "remotes", remoteOrigin, branchName)
            .setForce(forceDelete)
            .call();
    }
    
    /**
     * Joins the parts with slashes into a full ref name, for example refs, heads and main become
     * refs/heads/main.
     */
    private DeleteBranchCommand deleteBranchCommand(String... path) {
        return git.branchDelete().setBranchNames(Joiner.on("/").join(path));
    }

    public String getRemoteTrackingBranch() throws IOException {
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
        return trackingStatus == null ? null : trackingStatus.getRemoteTrackingBranch();
    }

    public void hardResetTo(String ref) throws CodedException {
        try {
            // A hard reset moves the current branch to ref and overwrites both the index and the
            // working tree, so uncommitted changes are lost.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
        } catch (GitAPIException ex) {
            // The JGit failure is rethrown as a CodedException carrying the reset error code, with
            // the original exception kept as the cause.
            throw new CodedException(GitCodes.ERR_GIT_RESET_FAILED, "Could not reset local repository to reference '" + ref + "'", ex);
        }
    }
    
    
    /**
     * Null-safe static wrapper: it needs no repository and passes null through.
     */
    public static String shortenRefName(String name) {
        return name != null ? Repository.shortenRefName(name) : null;
    }
    
    /**
     * Unlike shortenRefName, this needs the repository, because which prefix counts as a remote
     * name depends on the configured remotes.
     */
    public String shortenRemoteBranchName(String name) {
        return name != null ? git.getRepository().shortenRemoteBranchName(name) : null;
    }

}
