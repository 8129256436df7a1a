/*
 * Wraps a JGit repository handle with local operations: config tweaks, log and diff queries,
 * revert and merge helpers, branch, tag and status reads, and git gc. Most reads go through JGit's
 * Repository and RevWalk. Revert, merge-continue, commit, gc and the version probe instead run a
 * git executable through the inherited process helpers. Log, diff and merge-base results are
 * tagged via getTagsByCommitId, which lists and parses every tag again on each call. Tag creation
 * and removal, clean, status and repository-state reads hold a named lock derived from the
 * repository; the other methods take no lock here.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.git.BaseDiffBuilder;
import com.daltetra.dip.git.JGitLogBuilder;
import com.daltetra.dip.git.ObjectSpecificDiffBuilder;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.RemoteListCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeResult;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jspecify.annotations.Nullable;

public class GitLocalCommands extends JGitWrapper {
    
    /**
     * Threshold compared through GitVersion.compareTo with the value returned by getGitVersion;
     * for example 2.46.3 compares below it and 2.47.1 above it.
     */
    public static final GitVersion MIN_GIT_VERSION_FOR_GC_NO_DETACH = new GitVersion(2, 47, 0);

    /**
     * Used with matches(), so the whole trimmed output must fit: the three numeric groups must
     * follow "git version" directly, anything after the patch number is absorbed by the trailing
     * .*, and a two-part version such as "git version 2.43" does not match.
     */
    private static final Pattern GIT_VERSION_PATTERN = Pattern.compile("git version (\\d+)\\.(\\d+)\\.(\\d+).*");

    public GitLocalCommands(Git git) {
        super(git);
    }

    /**
     * Runs only when the platform parameter is on, which is its default. The config is written
     * only when core.symlinks currently reads true (true when unset), so repeated calls do not
     * rewrite the config file. With core.symlinks false, git checks symbolic links out as plain
     * files holding the link text.
     */
    public void disableSymlinksIfNeeded() throws IOException {
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
            StoredConfig config = git.getRepository().getConfig();
            if (config.getBoolean("core", null, "symlinks", true)) {
                config.setBoolean("core", null, "symlinks", false);
                config.save();
            }
        }
    }

    /**
     * Pointing core.hooksPath at /dev/null leaves git with no hooks directory to run scripts from.
     * An unset hooksPath reads as null, which differs from "/dev/null", so the first call writes
     * and saves it. Later calls find it already set and skip the save.
     */
    public void disableHooksIfNeeded() throws IOException {
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
            StoredConfig config = git.getRepository().getConfig();
            if (!"/dev/null".equals(config.getString("core", null, "hooksPath"))) {
                config.setString("core", null, "hooksPath", "/dev/null");
                config.save();
            }
        }
    }

    /**
     * Builds a text diff between two in-memory strings rather than between repository objects.
     */
    public GitModel.FileChange getStringDiff(String base, String target) throws IOException {
        return new BaseDiffBuilder(git).diffStrings(base, target);
    }

    /**
     * A root commit has no parent to restore, so only commits with at least one parent are offered
     * for revert. Merge commits pass this test and are rejected separately in revertSingleCommit.
     */
    public static boolean isRevertable(RevCommit commit) {
        return commit.getParentCount() > 0;
    }

    /**
     * Resolves the id, parses the commit inside a RevWalk closed on return, and attaches its tags.
     * It then fills diffEntries before computeStats, because the stats are derived from those
     * entries.
     */
    public GitModel.SingleCommitObjectDiff singleCommitDiff(String commitId) throws IOException, GitAPIException {
        GitModel.SingleCommitObjectDiff ret = new GitModel.SingleCommitObjectDiff();
        ObjectId commit = git.getRepository().resolve(commitId);
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit revCommit = revWalk.parseCommit(commit);
            ret.commit = GitModel.DKULogEntry.fromCommit(revCommit, getTagsByCommitId());
            ret.isRevertable = isRevertable(revCommit);
            BaseDiffBuilder diffBuilder = new BaseDiffBuilder(git);
            ret.diffEntries = diffBuilder.diffSingleCommit(null, revCommit);
            ret.computeStats();
        }
        return ret;
    }

    /**
     * Pages by asking the builder for one entry more than requested. With count 20, a 21st entry
     * proves more history exists: its id becomes nextCommit and it is dropped, so 20 entries are
     * returned. A shorter result leaves nextCommit unset. A blank since passes a null start commit
     * to the builder.
     */
    public GitModel.DKULog getLog(List<String> paths, String since, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log for paths " + paths);
        ObjectId sinceCommit = StringUtils.isNotBlank(since) ? git.getRepository().resolve(since) : null;
        JGitLogBuilder le = new JGitLogBuilder(git, getTagsByCommitId());
        log.logEntries = le.build(sinceCommit, count + 1, paths);
        if (!log.logEntries.isEmpty() && log.logEntries.size() == count + 1) {
            log.nextCommit = log.logEntries.get(count).commitId;
            log.logEntries.remove(count);
        }
        return log;
    }

    /**
     * Both bounds are mandatory: a blank value skips resolution and leaves the id null, so a blank
     * or unresolvable from or to ends in RefNotFoundException before any log is built.
     */
    public GitModel.DKULog getLog(String path, String from, String to) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log for path " + path);
        ObjectId fromCommit = StringUtils.isNotBlank(from) ? git.getRepository().resolve(from) : null;
        ObjectId toCommit = StringUtils.isNotBlank(to) ? git.getRepository().resolve(to) : null;

        if (fromCommit == null) {
            throw new RefNotFoundException("Could not resolved commit from '" + from + "'");
        }
        if (toCommit == null) {
            throw new RefNotFoundException("Could not resolved commit to '" + to + "'");
        }

        JGitLogBuilder le = new JGitLogBuilder(git, getTagsByCommitId());
        log.logEntries = le.build(fromCommit, toCommit, path);
        return log;
    }

    /**
     * Unlike the ranged getLog, a non-blank reference or since that does not resolve returns an
     * empty log instead of throwing. A blank one stays null and is passed as such. Paging uses the
     * same count + 1 probe as getLog.
     */
    public GitModel.DKULog getLogSince(List<String> paths, String reference, String since, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log since " + since);
        ObjectId referenceCommit = null;
        if (StringUtils.isNotBlank(reference)) {
            referenceCommit = git.getRepository().resolve(reference);
            if (referenceCommit == null) {
                return log;
            }
        }

        ObjectId sinceCommit = null;
        if (StringUtils.isNotBlank(since)) {
            sinceCommit = git.getRepository().resolve(since);
            if (sinceCommit == null) {
                return log;
            }
        }
        JGitLogBuilder logBuilder = new JGitLogBuilder(git, getTagsByCommitId());

        log.logEntries = logBuilder.buildSince(referenceCommit, sinceCommit, count + 1, paths);
        if (!log.logEntries.isEmpty() && log.logEntries.size() == count + 1) {
            log.nextCommit = log.logEntries.get(count).commitId;
            log.logEntries.remove(count);
        }
        return log;
    }

    /**
     * No extra-entry probe here: the builder receives count as is and reports countUntil itself,
     * which is copied into the log next to the entries. Non-blank refs that do not resolve yield
     * an empty log.
     */
    public GitModel.DKULog getLogUntil(List<String> paths, String reference, String until, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log until " + until);
        ObjectId referenceCommit = null;
        if (StringUtils.isNotBlank(reference)) {
            referenceCommit = git.getRepository().resolve(reference);
            if (referenceCommit == null) {
                return log;
            }
        }

        ObjectId untilCommit = null;
        if (StringUtils.isNotBlank(until)) {
            untilCommit = git.getRepository().resolve(until);
            if (untilCommit == null) {
                return log;
            }
        }
        JGitLogBuilder logBuilder = new JGitLogBuilder(git, getTagsByCommitId());
        JGitLogBuilder.LogsUntil logsUntil = logBuilder.buildUntil(referenceCommit, untilCommit, count, paths);
        log.logEntries = logsUntil.logEntries;
        log.countUntil = logsUntil.countUntil;

        return log;
    }

    /**
     * Resolves both the commit and, through the ^{tree} suffix, the tree it points to. The commit
     * is used only for the commitTo header, and only the tree is handed to the diff builder.
     * commitFrom stays unset in this single-ended variant.
     */
    public GitModel.MultiCommitDiff diff(String to, TreeFilter tf, boolean nameOnly) throws IOException, GitAPIException {

        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();

        ObjectId toCommit = git.getRepository().resolve(to);
        ObjectId toTree = git.getRepository().resolve(to + "^{tree}");

        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            Map<String, Set<GitModel.GitTag>> tagsByCommitId = getTagsByCommitId();

            diff.commitTo = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(toCommit), tagsByCommitId);

            logger.infoV("Getting `git diff %s` toCommit=%s toTree=%s", to, toCommit, toTree);

            ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
            diff.diffEntries = diffBuilder.diffObjectTrees(tf, toTree, nameOnly);
            diff.computeStats();
        }
        return diff;
    }

    /**
     * Resolves each side twice, once as a commit for the header entries and once as a tree for the
     * diff. The tag map is fetched once and shared by both header entries.
     */
    public GitModel.MultiCommitDiff diff(String from, String to, TreeFilter tf, boolean nameOnly) throws IOException, GitAPIException {

        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();

        ObjectId fromCommit = git.getRepository().resolve(from);
        ObjectId toCommit = git.getRepository().resolve(to);
        ObjectId fromTree = git.getRepository().resolve(from + "^{tree}");
        ObjectId toTree = git.getRepository().resolve(to + "^{tree}");

        try (RevWalk revWalk = new RevWalk(git.getRepository())) {

            Map<String, Set<GitModel.GitTag>> tagsByCommitId = getTagsByCommitId();
            diff.commitFrom = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(fromCommit), tagsByCommitId);
            diff.commitTo = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(toCommit), tagsByCommitId);

            logger.infoV("Getting diff (%s..%s) fromCommit=%s toCommit=%s fromTree=%s toTree=%s", from, to, fromCommit, toCommit, fromTree, toTree);

            ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
            diff.diffEntries = diffBuilder.diffObjectTrees(tf, fromTree, toTree, nameOnly);
            diff.computeStats();
        }
        return diff;
    }

    /**
     * With RevFilter.MERGE_BASE and both commits marked as starts, the walk's first result is a
     * best common ancestor. Disjoint histories give no result and the method returns null; the
     * early return still closes the walk.
     */
    public String mergeBase(String from, String to) throws IOException, GitAPIException {
        String res;
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit commitA = revWalk.parseCommit(git.getRepository().resolve(from));
            RevCommit commitB = revWalk.parseCommit(git.getRepository().resolve(to));

            revWalk.setRevFilter(RevFilter.MERGE_BASE);
            revWalk.markStart(commitA);
            revWalk.markStart(commitB);

            Map<String, Set<GitModel.GitTag>> tagsByCommitId = getTagsByCommitId();

            RevCommit commit = revWalk.next();
            if (commit == null) {
                return null;
            }
            res = GitModel.DKULogEntry.fromCommit(commit, tagsByCommitId).commitId;

        }
        return res;
    }

    /**
     * Diffs the working copy through the tree filter. The result has no commit headers, only
     * entries and the stats computed from them.
     */
    public GitModel.MultiCommitDiff workingCopyDiff(TreeFilter tf) throws IOException {
        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();
        ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
        diff.diffEntries = diffBuilder.diffWorkingCopy(tf);
        diff.computeStats();
        return diff;
    }

    /**
     * With paths added, checkout copies those paths' content from the start point into the index
     * and working tree without moving HEAD or switching branches.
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
        // Returns the ref's own target without peeling, so an annotated tag yields the tag
        // object's hash, unlike getCommitHashFromRef. An unknown ref ends in an IOException.
        Ref found = git.getRepository().findRef(ref);
        if (found == null) {
            throw new IOException("Unknown reference '" + ref + "'");
        }
        return found.getObjectId().getName();
    }

    /**
     * Returns the commit hash for a given reference dereferenced.
     * It means that if the reference points to an annotated tag,
     * the returned object is the commit the tag points to.
     */
    public String getCommitHashFromRef(String ref) throws IOException {
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            RevCommit commit = walk.parseCommit(git.getRepository().findRef(ref).getObjectId());
            return commit.getName();
        }
    }

    public InfoMessage.InfoMessages revertSingleCommit(GitModel.GitAuthor author, String hash) throws IOException, InterruptedException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            // A non-null return from resolve is required for parseCommit here; parsing happens
            // inside the walk so parent links are available below.
            RevCommit revCommit = revWalk.parseCommit(git.getRepository().resolve(hash));

            if (!isRevertable(revCommit)) {
                throw new IllegalArgumentException("You can't revert this commit");
            }

            RevCommit parentCommit = revCommit.getParent(0);

            // Parents from getParent are not yet parsed, so their headers are loaded before the
            // merger reads them.
            revWalk.parseHeaders(parentCommit);
            RevCommit headCommit = revWalk.parseCommit(git.getRepository().resolve("HEAD"));

            logger.info("Evaluating merge of " + revCommit + " into " + headCommit);
            // The true flag makes this an in-core merge, so the conflict check runs in memory and
            // does not touch the index or working tree.
            ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(git.getRepository(), true);
            merger.setWorkingTreeIterator(new FileTreeIterator(git.getRepository()));
            // Three-way merge with the reverted commit as base, HEAD as ours and its parent as
            // theirs. This applies the inverse of the commit onto HEAD, which is what revert
            // computes. A path both sides changed differently becomes a conflict.
            merger.setBase(revCommit.getTree());

            boolean mergeSuccess = merger.merge(new AnyObjectId[] {headCommit, parentCommit});
            if (!mergeSuccess) {
                // failed() covers failures from a dirty index or working tree, which in-core
                // merging does not raise, hence the exception.
                if (merger.failed()) {
                    throw new IllegalStateException("Should not happen with in-core mergers");
                }
                // Each conflicting path becomes its own fatal message, so the caller gets the full
                // list rather than just the first conflict.
                for (Map.Entry<String, MergeResult<?>> e: merger.getMergeResults().entrySet()) {
                    if (e.getValue().containsConflicts()) {
                        ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Conflict in " + e.getKey());
                    }
                }
            }
        }

        logger.info("Revert check result: " + JSON.log(ret));
        logger.info("Verify if the commit is a merge commit");
        // Reverting a merge commit would require choosing a mainline parent, so merge commits are
        // refused. The check runs after the dry merge, so its messages add to any conflict
        // messages.
        if (isMergeCommit(hash)) {
            ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_MERGE_COMMIT, "Commit '" + hash + "' is a merge commit");
        }

        // The real revert runs only when no check produced a fatal message. --no-commit leaves the
        // inverse changes staged for a separate commit. --strategy=resolve matches the merge
        // strategy used in the dry check above.
        if (!ret.anyFatal()) {
            try {
                executeGitCommand(author, GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Git revert single commit command failed", "revert", "--no-commit", "--strategy=resolve", hash);
            } catch (Throwable e) {
                logger.error("Single commit revert failed, aborting:" + ExceptionUtils.getMessageWithCauses(e));
                try {
                    executeGitCommand(author, GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Git revert abort command failed", "revert", "--abort");
                    ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, ExceptionUtils.getMessageWithCauses(e));
                } catch (CodedException ex) {
                    ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }
        return ret;
    }

    public boolean isMergeCommit(String commitHash) throws IOException {
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            ObjectId commitId = git.getRepository().resolve(commitHash);
            if (commitId == null) {
                throw new IllegalArgumentException("Commit " + commitHash + " not found");
            }
            RevCommit commit = revWalk.parseCommit(commitId);
            return commit.getParentCount() > 1;
        }
    }

    /**
     * The range hash..HEAD reverts every commit after hash up to HEAD, newest first, without
     * committing. On success the staged changes bring the content back to that revision. On
     * failure it aborts and rethrows the original error; if the abort itself throws, that
     * exception propagates instead.
     */
    public void revertToRevision(GitModel.GitAuthor author, String hash) throws CodedException {
        logger.info("Reverting to revision " + hash);
        try {
            executeGitCommand(author, GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Git revert to revision command failed", "revert", "--no-commit", hash + "..HEAD");
        } catch (Throwable e) {
            logger.error("Revert to revision failed, aborting:" + ExceptionUtils.getMessageWithCauses(e));
            executeGitCommand(author, GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Git revert to revision command failed", "revert", "--abort");
            throw e;
        }
    }

    /**
     * git merge --continue needs a commit message, so MERGE_MSG in the git directory is made
     * non-blank first. An existing non-blank message is kept, while a missing file or one holding
     * only whitespace gets the default. core.editor=true makes git's editor step run the true
     * command, which exits at once and accepts the message unchanged.
     */
    public void mergeContinue(GitModel.GitAuthor author, String defaultCommitMessage) throws IOException, CodedException {
        File gitDir = git.getRepository().getDirectory();
        String mergeMsgPath = gitDir.getAbsolutePath() + "/MERGE_MSG";
        File mergeMsgFile = new File(mergeMsgPath);
        Path path = Paths.get(mergeMsgPath);
        if (mergeMsgFile.exists()) {
            String commitMessage = new String(Files.readAllBytes(path)).trim();
            if (commitMessage.isEmpty()) {
                Files.write(path, defaultCommitMessage.getBytes());
            }
        } else {
            Files.write(path, defaultCommitMessage.getBytes());
        }
        executeGitCommand(author, GitCodes.ERR_GIT_MERGE_FAILED, "Git merge continue failed", "-c", "core.editor=true", "merge", "--continue");
    }

    /**
     * Commits through the git executable, so the author passed to the helper is applied there;
     * failures are reported under the merge-failed code.
     */
    public void commit(GitModel.GitAuthor author, String message) throws CodedException {
        executeGitCommand(author, GitCodes.ERR_GIT_MERGE_FAILED, "Git merge commit failed", "commit", "-m", message);
    }

    /**
     * The pattern is matched relative to the working tree root.
     */
    public void addFile(String file) throws GitAPIException {
        git.add().addFilepattern(file).call();
    }

    /**
     * Each remote contributes its name and only its first configured URL.
     */
    public List<GitModel.GitRemote> listRemotes() throws GitAPIException {
        List<GitModel.GitRemote> ret = new ArrayList<>();
        RemoteListCommand command = git.remoteList();
        for(RemoteConfig config : command.call()) {
            GitModel.GitRemote grm = new GitModel.GitRemote();
            grm.name = config.getName();
            grm.url = getProperURL(config);
            ret.add(grm);
        }
        return ret;
    }

    public boolean hasRemoteWithAuth() throws GitAPIException, URISyntaxException {
        for (GitModel.GitRemote remote: listRemotes()) {
            if (remote.url != null && remote.url.toLowerCase().startsWith("http")) {
                URIBuilder uri = new URIBuilder(remote.url);
                String userInfo = uri.getUserInfo();
                if (StringUtils.isNotEmpty(userInfo)){
                    return true;
                }
            }
        }
        return false;
    }

    private String getProperURL(RemoteConfig config) {
        // Only the first configured URL is used
        return ((URIish) config.getURIs().get(0)).toString();
    }

    /**
     * Short names, for example refs/heads/main becomes main.
     */
    public List<String> listLocalBranches() throws GitAPIException {
        List<String> ret = new ArrayList<>();
        ListBranchCommand command = git.branchList();
        for(Ref ref : command.call()) {
            ret.add(shortenRefName(ref.getName()));
        }
        return ret;
    }

    /**
     * Ahead and behind counts against the current branch's configured upstream. Without an
     * upstream, BranchTrackingStatus.of returns null and both fields keep their defaults.
     */
    public GitModel.GitTrackingCount getGitTrackingCount() throws IOException {
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
        GitModel.GitTrackingCount gitTrackingCount = new GitModel.GitTrackingCount();

        if (trackingStatus != null) {
            gitTrackingCount.ahead = trackingStatus.getAheadCount();
            gitTrackingCount.behind = trackingStatus.getBehindCount();
        }
        return gitTrackingCount;
    }

    /**
     * For refs/remotes/origin/main, shortening the remote name gives main; otherwise the ref is
     * only shortened to origin/main.
     */
    public List<String> listRemoteBranches(boolean shortenRemoteNames) throws GitAPIException {
        List<String> ret = new ArrayList<>();
        ListBranchCommand command = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE);
        for(Ref ref : command.call()) {
            ret.add(shortenRemoteNames ? shortenRemoteBranchName(ref.getName()) : shortenRefName(ref.getName()));
        }
        return ret;
    }

    public String getCurrentBranch() throws IOException {
        return git.getRepository().getBranch();
    }

    /**
     * The name is expanded to its full ref, refs/heads/<name>. With force, a branch not merged
     * into HEAD is deleted too instead of being refused.
     */
    public void deleteLocalBranch(String branchName, boolean forceDelete) throws GitAPIException {
        Preconditions.checkNotNull(branchName);
        // refs/heads/my-branch
        deleteBranchCommand("refs", "heads", branchName).setForce(forceDelete).call();
    }

    /**
     * A null or blank remote name falls back to origin. Only the local remote-tracking ref is
     * deleted; the branch on the server is untouched.
     */
    public void deleteRemoteBranch(@Nullable String remoteName, String branchName, boolean forceDelete) throws GitAPIException {
        Preconditions.checkNotNull(branchName);
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, "origin");
        // refs/remotes/origin/my-branch
        deleteBranchCommand("refs", "remotes", remoteOrigin, branchName).setForce(forceDelete).call();
    }

    /**
     * Joins the segments with "/", for example ("refs", "heads", "dev") gives refs/heads/dev.
     */
    private DeleteBranchCommand deleteBranchCommand(String... path) {
        return git.branchDelete().setBranchNames(Joiner.on("/").join(path));
    }

    /**
     * Returns the full upstream ref of the current branch, or null when none is configured.
     */
    public String getRemoteTrackingBranch() throws IOException {
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
        return trackingStatus==null ? null : trackingStatus.getRemoteTrackingBranch();
    }

    /**
     * Discards all index and working-tree changes and moves the current branch to ref. JGit errors
     * are wrapped in the reset-failed code.
     */
    public void hardResetTo(String ref) throws CodedException {
        try {
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
        } catch (GitAPIException ex) {
            throw new CodedException(GitCodes.ERR_GIT_RESET_FAILED, "Could not reset local repository to reference '" + ref + "'", ex);
        }
    }

    /**
     * Removes untracked files and directories. Force also lets the clean delete untracked
     * directories that are git repositories themselves. Ignored files stay, since ignored cleaning
     * is not enabled.
     */
    public void cleanUntrackedFiles() throws CodedException {
        try {
            git.clean().setCleanDirectories(true).setForce(true).call();
        } catch (GitAPIException ex) {
            throw new CodedException(GitCodes.ERR_GIT_CLEAN_FAILED, "Could not clean untracked files and directories", ex);
        }
    }

    /**
     * Null-tolerant wrapper, so callers can pass a ref name that may be absent.
     */
    public static String shortenRefName(String name) {
        return name != null ? Repository.shortenRefName(name) : null;
    }

    /**
     * Uses the repository's configured remotes to strip the refs/remotes/<remote>/ prefix; null
     * passes through.
     */
    public String shortenRemoteBranchName(String name) {
        return name != null ? git.getRepository().shortenRemoteBranchName(name) : null;
    }

    /**
     * An annotated tag ref points to a tag object and is built from the RevTag. A lightweight tag
     * points straight at a commit and is built from the ref and that commit. Tags on trees or
     * blobs give null, and every caller skips them.
     */
    private GitModel.GitTag newGitTagOrNull(RevWalk walk, Ref tagRef) throws IOException {
        RevObject obj = walk.parseAny(tagRef.getObjectId());
        if (obj instanceof RevTag) {
            return new GitModel.GitTag((RevTag) obj);
        } else if (obj instanceof RevCommit) {
            return new GitModel.GitTag(tagRef, (RevCommit) obj);
        } else {
            return null;
        }
    }

    /**
     * Opens one RevWalk for all tags so objects parsed once are reused within the call; null
     * results from non-commit tags are dropped.
     */
    public Set<GitModel.GitTag> getTags() throws GitAPIException, IOException {
        List<Ref> tagRefs = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Set<GitModel.GitTag> tags = new HashSet<>();
            for (Ref tagRef: tagRefs) {
                GitModel.GitTag gitTag = newGitTagOrNull(walk, tagRef);
                if (gitTag != null) {
                    tags.add(gitTag);
                }
            }
            return tags;
        }
    }

    /**
     * Both predicates must accept a tag for it to be kept. They never receive null: a missing
     * name, or a tag without annotations or with a null message, is passed as an empty string.
     */
    public Set<GitModel.GitTag> getFilteredTags(Predicate<String> nameFilter, Predicate<String> messageFilter) throws GitAPIException, IOException {
        List<Ref> tagRefs = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Set<GitModel.GitTag> tags = new HashSet<>();
            for (Ref tagRef: tagRefs) {
                GitModel.GitTag tag = newGitTagOrNull(walk, tagRef);
                if (tag != null
                        && nameFilter.apply(StringUtils.defaultIfEmpty(tag.name, ""))
                        && messageFilter.apply(StringUtils.defaultIfEmpty(tag.annotations != null ? tag.annotations.message : "", ""))) {
                    tags.add(tag);
                }
            }
            return tags;
        }
    }

    /**
     * Groups tags by the commit they mark, so several tags on one commit share a key. The map is
     * rebuilt from the full tag list on every call.
     */
    public Map<String, Set<GitModel.GitTag>> getTagsByCommitId() throws GitAPIException, IOException {
        return getTags().stream().collect(Collectors.groupingBy(ref -> ref.commitId, Collectors.mapping(ref -> ref, Collectors.toSet())));
    }

    /**
     * findBranchesReachableFrom returns the refs in the tested list from which the commit can be
     * reached. Only HEAD is tested, so the result is true exactly when the tag's commit is HEAD or
     * one of its ancestors.
     */
    public boolean canReachFromHead(GitModel.GitTag tag) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Ref head = git.getRepository().findRef("HEAD");
            List<Ref> tested = new ArrayList<>();
            tested.add(head);
            ObjectId commit = git.getRepository().resolve(tag.commitId);
            return !RevWalkUtils.findBranchesReachableFrom(walk.parseCommit(commit), walk, tested).isEmpty();
        }
    }

    /**
     * Runs under the repository's named lock. A non-blank reference is resolved and parsed as a
     * commit, so a tag name resolves to its commit; a blank one leaves the target unset, so the
     * tag command targets HEAD. An empty author email falls back to the author name, and a blank
     * message is not set.
     */
    public void addTag(GitModel.GitAuthor author, String name, String message, String reference) throws IOException, GitAPIException {
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            TagCommand tag = git.tag();
            if (StringUtils.isNotBlank(reference)) {
                ObjectId commit = git.getRepository().resolve(reference);
                try (RevWalk revWalk = new RevWalk(git.getRepository())) {
                    RevCommit revCommit = revWalk.parseCommit(commit);
                    tag.setObjectId(revCommit);
                }
            }
            tag.setName(name);
            tag.setTagger(new PersonIdent(author.name, StringUtils.defaultIfEmpty(author.email, author.name)));
            if (StringUtils.isNotBlank(message)) {
                tag.setMessage(message);
            }
            tag.call();
        }
    }

    /**
     * Deletes the tag under the same named lock that addTag holds.
     */
    public void removeTag(String name) throws GitAPIException {
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            git.tagDelete().setTags(name).call();
        }
    }

    /**
     * Looks up the full ref refs/tags/<name>, so a branch with the same name does not count.
     */
    public boolean tagExists(String name) throws IOException {
        return git.getRepository().findRef("refs/tags/" + name) != null;
    }

    /**
     * Unlike cleanUntrackedFiles, directories are not cleaned and JGit errors are not wrapped. The
     * call runs under the repository lock.
     */
    public void clean() throws GitAPIException {
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            git.clean().call();
        }
    }

    /**
     * The process builder only supplies the command line and directory; execution goes through
     * ExecBuilder. Both output streams are logged at INFO with a git-gc[scope] prefix. A null
     * timeout adds no limit. --no-detach keeps gc in the foreground, so the exit code covers the
     * whole run. pruneExpire is passed verbatim as --prune=<value>. A non-zero exit becomes an
     * IllegalStateException.
     */
    public void runGC(String scope, @Nullable Long timeoutMs, String pruneExpire) throws Exception {
        final File workTree = Objects.requireNonNull(git.getRepository().getWorkTree(), "Missing git worktree");
        final String noDetachOption = "--no-detach";
        ProcessBuilder pb = buildGitProcess(null, "gc", noDetachOption, "--prune=" + pruneExpire);
        List<String> gitCommand = pb.command();

        logger.infoV("Executing git gc (%s) in %s with command: %s (timeoutMs=%s, pruneExpire=%s)", scope, workTree, String.join(" ", gitCommand), timeoutMs != null ? String.valueOf(timeoutMs) : "disabled", pruneExpire);
        final DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                .withArgs(gitCommand)
                .withCwd(pb.directory())
                .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withLineContext("git-gc[" + scope + "]");
        if (timeoutMs != null) {
            execBuilder.withTimeout(timeoutMs);
        }
        final int rv = execBuilder.exec();
        if (rv != 0) {
            throw new IllegalStateException("git gc failed for " + scope + " (exit " + rv + ")");
        }
    }

    /**
     * Runs git --version and uses stdout, falling back to stderr when stdout is empty. For
     * example, "git version 2.47.1" yields major 2, minor 47, patch 1. A non-zero exit or text the
     * pattern does not match raises IllegalStateException.
     */
    public GitVersion getGitVersion() throws Exception {
        final ProcessBuilder pb = buildGitProcess(null, "--version");
        final DKUtils.ExecutionResults executionResults = DKUtils.execAndGetOutputAndErrors(pb);
        if (executionResults.rv != 0) {
            throw new IllegalStateException("git --version failed with exit " + executionResults.rv + ": " + executionResults.err);
        }
        final String versionOutput = StringUtils.defaultIfEmpty(executionResults.out, executionResults.err).trim();
        final Matcher matcher = GIT_VERSION_PATTERN.matcher(versionOutput);
        if (!matcher.matches()) {
            throw new IllegalStateException("Unrecognized git version output: " + versionOutput);
        }
        return new GitVersion(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3))
        );
    }

    /**
     * Immutable numeric version. Comparison goes field by field, so 2.47.0 is above 2.9.5 because
     * 47 > 9, where a string comparison would put it below.
     */
    public static final class GitVersion implements Comparable<GitVersion>  {

        public final int major;
        public final int minor;
        public final int patch;

        public GitVersion(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public int compareTo(GitVersion other) {
            if (this.major != other.major) return Integer.compare(this.major, other.major);
            if (this.minor != other.minor) return Integer.compare(this.minor, other.minor);
            return Integer.compare(this.patch, other.patch);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }

    /**
     * Returns the first matching tag in the order the tag list command yields, not by date or
     * history. It returns null when no tag matches.
     */
    public GitModel.GitTag findLastTag(Predicate<GitModel.GitTag> tagFilter) throws GitAPIException, IOException {
        List<Ref> tagRefs = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            for (Ref tagRef: tagRefs) {
                GitModel.GitTag gitTag = newGitTagOrNull(walk, tagRef);
                if (gitTag != null && tagFilter.apply(gitTag)) {
                    return gitTag;
                }
            }
            return null;
        }
    }

    /**
     * Walks history back from the resolved commit and stops at the first commit carrying a tag the
     * filter accepts. Tags that fail to parse are dropped from the map. When several tags on one
     * commit match, the newest annotation timestamp wins, and tags without annotations count as 0.
     * For example, a lightweight v1 and an annotated v1.1 stamped 500 on the same commit give
     * v1.1. It returns null when no ancestor matches.
     */
    public GitModel.GitTag findLastTag(String hash, Predicate<GitModel.GitTag> tagFilter) throws GitAPIException, IOException {
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            RevCommit commit = walk.parseCommit(git.getRepository().resolve(hash));

            Map<String, List<GitModel.GitTag>> tagRefsByCommitId = git.tagList().call().stream()
                    .map(t -> {
                        try {
                            return newGitTagOrNull(walk, t);
                        } catch (IOException e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(tag -> tag.commitId, Collectors.toList()));

            // The same walk parsed the tags above; the start is marked only afterwards, so the
            // iteration covers the commit and its ancestors.
            walk.markStart(commit);
            for (RevCommit currentCommit : walk) {
                if (tagRefsByCommitId.containsKey(currentCommit.getName())) {
                    List<GitModel.GitTag> gitTags = tagRefsByCommitId.get(currentCommit.getName()).stream()
                            .filter(gitTag -> gitTag != null && tagFilter.apply(gitTag))
                            .sorted((t1, t2) -> Long.compare(t2.annotations != null ? t2.annotations.timestamp : 0, t1.annotations != null ? t1.annotations.timestamp : 0))
                            .collect(Collectors.toList());
                    if (!gitTags.isEmpty()) {
                        logger.infoV("Found tags for commit %s: %s. Selecting the most recent: %s",
                                currentCommit.getName(),
                                gitTags.stream().map(t -> t.name).collect(Collectors.joining(", ")),
                                gitTags.get(0).name);
                        return gitTags.get(0);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Copies each category of JGit's status into the model under the repository lock, so a locked
     * writer cannot change the working tree mid-scan.
     */
    public GitModel.GitWorkingTreeStatus getStatus() throws GitAPIException {
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            Status status = git.status().call();

            GitModel.GitWorkingTreeStatus wtStatus = new GitModel.GitWorkingTreeStatus();
            wtStatus.hasUncommittedChanges = status.hasUncommittedChanges();
            wtStatus.clean = status.isClean();

            wtStatus.added = status.getAdded();
            wtStatus.changed = status.getChanged();
            wtStatus.removed = status.getRemoved();
            wtStatus.missing = status.getMissing();
            wtStatus.modified = status.getModified();
            wtStatus.conflicting = status.getConflicting();
            wtStatus.untracked = status.getUntracked();
            wtStatus.untrackedFolders = status.getUntrackedFolders();
            return wtStatus;
        }
    }

    /**
     * Reads the repository state under the repository lock, for example SAFE, MERGING or
     * REVERTING.
     */
    public RepositoryState getRepositoryStatus() {
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock ignored = NamedLock.acquire(lockName)) {
            return git.getRepository().getRepositoryState();
        }
    }

    /**
     * Counts commits on each side, capped by maxCommits: counting stops as soon as a side reaches
     * the cap. With maxCommits 100 and 250 local-only commits, ahead is 100. A cap of zero or less
     * still stops after the first commit, giving 1 when that side has any. A ref that does not
     * resolve raises IllegalArgumentException.
     */
    public GitModel.GitTrackingCount computeAheadBehindWithRemote(String localRef, String remoteRef, int maxCommits) throws IOException {

        Repository repo = git.getRepository();

        ObjectId local = repo.resolve(localRef);
        ObjectId remote = repo.resolve(remoteRef);

        if (local == null || remote == null) {
            throw new IllegalArgumentException("One of the refs could not be resolved: " + localRef + ", " + remoteRef);
        }

        GitModel.GitTrackingCount count = new GitModel.GitTrackingCount();
        count.ahead = 0;
        count.behind = 0;

        try (RevWalk walk = new RevWalk(repo)) {

            // Commits that are in local but not in remote (ahead)
            walk.markStart(walk.parseCommit(local));
            walk.markUninteresting(walk.parseCommit(remote));
            for (@SuppressWarnings("unused") RevCommit c : walk) {
                count.ahead++;
                if (count.ahead >= maxCommits) {
                    break;
                }
            }

            // Commits that are in remote but not in local (behind)
            walk.reset();
            walk.markStart(walk.parseCommit(remote));
            walk.markUninteresting(walk.parseCommit(local));
            for (@SuppressWarnings("unused") RevCommit c : walk) {
                count.behind++;
                if (count.behind >= maxCommits) {
                    break;
                }
            }
        }

        return count;
    }
}
