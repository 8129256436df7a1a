/*
 * Runs the git command-line tool as a child process inside one root folder to list, fetch, pull,
 * push, clone, check out and inspect refs, files and history. Each public method builds an
 * argument list and passes user-supplied names through checkNotOption so that none is read as a
 * flag. It wraps the caller's AuthCtx in a GitAuthCtx and hands both to gitExec, which returns
 * standard output or throws a CodedException, or to gitExecWithLogTail, which streams output into
 * a log tail and returns a GitCommandResult. Both first re-check the named remote's configured URL
 * against the allowed list. getProcessBuilder then prepends "git" and the "-c" options required by
 * the matching configuration rule. Clones go through gitExecCloneInFutureThread, which turns git's
 * progress percentages into FutureProgress states.
 */
package com.daltetra.dip.transactions.git.cli;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance is bound to one root folder, and every git process it starts uses that folder as
 * its working directory. Remote names, branches and relative paths therefore resolve against the
 * repository there, and for clones the folder argument is relative to it.
 */
public class GitRemoteCommands {
    
    /**
     * Only used to label error messages when no branch is given; the commands themselves leave the
     * branch out and let git pick its default.
     */
    public static final String DEFAULT_BRANCH_NAME = "main";
    /**
     * Fills in a blank remote name in messages. In setUpstream and deleteRemoteBranch it also goes
     * into the command itself, where git needs an explicit remote.
     */
    public static final String DEFAULT_ORIGIN = "origin";

	private File rootFolder;
	/**
	 * Shared by every date-based command (--shallow-since, --since, --after, --before); it writes
	 * millisecond precision and a numeric zone offset, so git receives an unambiguous instant.
	 */
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public GitRemoteCommands(File rootFolder) {
		this.rootFolder = rootFolder;
	}
	
    /**
     * Outcome of a log-tail command. gitExecWithLogTail adds exactly one info or fatal message and
     * always sets commandSucceeded to true or false. It fills commandError only on failure, so
     * callers must check the flag before reading the error.
     */
    public static class GitCommandResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public Boolean commandSucceeded;
        public SerializedError commandError;
    }

    /**
     * Lists the branch and tag ref names of a remote repository without cloning it, for example
     * returning "refs/heads/main" and "refs/tags/v1".
     */
    public List<String> listRefs(AuthCtx authCtx, String repositoryUrl) throws CodedException, UnauthorizedException
    {
        // GitAuthCtx.checkRemoteUrl runs before any process is built, so anything it throws stops
        // the method before git is invoked.
        GitAuthCtx ctx = GitAuthCtx.checkRemoteUrl(authCtx, repositoryUrl);
        // --heads and --tags limit output to branches and tags. --exit-code makes git exit with a
        // non-zero status when the remote has no matching refs.
        List<String> gitListRemotes = Lists.newArrayList("ls-remote","--heads","--tags","-q","--exit-code", checkNotOption(repositoryUrl));
        String output =  gitExec(ctx, gitListRemotes, GitCodes.ERR_GIT_LIST_REFS_FAILED, "Branches and tags could not be fetched from remote Git");
        // Captures everything from "refs/heads/" or "refs/tags/" to the end of the line. The
        // negative lookbehind drops lines ending in "^{}", the peeled entries git prints for
        // annotated tags: "<hash>\trefs/tags/v1" yields "refs/tags/v1", while
        // "<hash>\trefs/tags/v1^{}" is skipped.
        Pattern refPattern = Pattern.compile("(refs/(?:heads|tags)/.+)(?<!\\^\\{})$");

        List<String> refs = new ArrayList<>();
        try (Scanner scanner = new Scanner(output)) {
            // One matcher is reset for each line instead of being allocated per line.
            Matcher branchMatcher = refPattern.matcher("");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                branchMatcher.reset(line);
                // find rather than matches, because each line starts with the object hash and a
                // tab before the ref name.
                if (branchMatcher.find()) {
                   refs.add(branchMatcher.group(1));
                }
            }
        }

        return refs;
    }
	
	/**
	 * Runs "pull --rebase [remote [branch]]" and reports through a GitCommandResult instead of
	 * throwing. On failure it can also run "rebase --abort" to leave the work tree as it was
	 * before the pull.
	 */
	public GitCommandResult pullRebase(AuthCtx authCtx, String remoteName, String branchName, DKUtils.SmartLogTailBuilder logTailBuilder, boolean revertOnFail) {
		List<String> cmd = Lists.newArrayList("pull", "--rebase");
		if (StringUtils.isNotBlank(remoteName)) {
			cmd.add(checkNotOption(remoteName));
		}
		if (StringUtils.isNotBlank(branchName)) {
			// git reads the first positional argument as the repository. A branch given without a
			// remote would be taken as a remote name, so it is rejected with
			// IllegalArgumentException before anything runs.
			Preconditions.checkArgument(StringUtils.isNotBlank(remoteName), "Cannot specify the git branch name without the git remote name");
			cmd.add(checkNotOption(branchName));
		}

        // The remote is handed to GitAuthCtx so that gitExecWithLogTail can re-check that remote's
        // configured URL before pulling.
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        // Errors, including a refused remote URL, come back inside the result. The message names
        // the remote and branch, with "origin" and "main" filling blanks, for example "Git pull
        // failed on origin - main".
        GitCommandResult commandResult = gitExecWithLogTail(ctx, cmd, logTailBuilder,
                GitCodes.INFO_GIT_PULL_OK, "Successfully pulled", 
                GitCodes.ERR_GIT_PULL_FAILED,
			    "Git pull failed on " + StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN) + " - " + StringUtils.defaultIfBlank(branchName, DEFAULT_BRANCH_NAME)); 

        // by default we abort conflicting rebases, but the behavior can be overridden
        if (!commandResult.commandSucceeded && !isRemoteGitPermissionError(commandResult.commandError) && revertOnFail) {
            // This runs only when the pull failed, revertOnFail is set, and the error code is not
            // the remote-URL refusal checked by isRemoteGitPermissionError.
            try {
                List<String> cmdAbort = Lists.newArrayList("rebase", "--abort");
                // The abort is purely local, so no remote URL check is done. If it throws, for
                // instance because no rebase is in progress, the exception is dropped and the two
                // explanatory lines are not appended. The caller still gets the pull's result.
                gitExec(GitAuthCtx.noRemoteCheck(authCtx), cmdAbort, GitCodes.ERR_LOCAL_GIT_FAILED_UNSPECIFIED, "Git rebase abort failed");
                
                // The lines go into the same log tail as the pull output, so the user sees why
                // their local changes were not merged.
                logTailBuilder.appendLine("# Git pull failed on merging");
                logTailBuilder.appendLine("# Rebasing was aborted, discard your changes or perform the merge outside of DSS");
            } catch (Exception e) {
            }
        }
        return commandResult;
    }

    /**
     * Same as the five-argument form with revertOnFail set, so a conflicting rebase is always
     * aborted.
     */
    public GitCommandResult pullRebase(AuthCtx authCtx, String remoteName, String branchName, DKUtils.SmartLogTailBuilder logTailBuilder) {
        return pullRebase(authCtx, remoteName, branchName, logTailBuilder, true);
    }
	
    /**
     * Fetches the given remote, or git's default when the name is blank, and reports through a
     * GitCommandResult rather than an exception.
     */
    public GitCommandResult fetch(AuthCtx authCtx, String remoteName, DKUtils.SmartLogTailBuilder logTailBuilder) {
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("fetch");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(checkNotOption(remoteName));
        }
	    
        return gitExecWithLogTail(ctx, cmd, logTailBuilder,
                GitCodes.INFO_GIT_FETCH_OK, "Successfully fetched", 
                GitCodes.ERR_GIT_FETCH_FAILED,
			    "Git fetch failed");
    }

    /**
     * Builds "branch --set-upstream-to <remote>/<branch> <branch>". With a blank remote and branch
     * "dev" this gives "branch --set-upstream-to origin/dev dev".
     */
    public String setUpstream(AuthCtx authCtx, String remoteName, String branchName) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("branch", "--set-upstream-to");
        // The assert is only evaluated when the JVM runs with assertions enabled.
        assert StringUtils.isNotBlank(branchName);
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN);
        // The remote is checked for a leading '-' before joining. The joined value then starts
        // with the remote, and the branch itself is checked on the next line.
        cmd.add(String.format("%s/%s",checkNotOption(remoteOrigin),branchName));
        cmd.add(checkNotOption(branchName));

        // Returns git's standard output. Any failure becomes a CodedException with
        // ERR_GIT_BRANCH_UPSTREAM_FAILED.
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_BRANCH_UPSTREAM_FAILED, "Git branch failed (%s - %s)", remoteOrigin, StringUtils.defaultIfBlank(branchName, "no branch specified"));
    }

	/**
	 * Same command as push, but output is streamed into the log tail and failure is returned in
	 * the result instead of thrown.
	 */
	public GitCommandResult pushWithLogTail(AuthCtx authCtx, String remoteName, String branchName, boolean setUpstream, DKUtils.SmartLogTailBuilder logTailBuilder) {
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        List<String> cmd = getPushCmd(remoteName, branchName, setUpstream);

        return gitExecWithLogTail(ctx, cmd, logTailBuilder,
                GitCodes.INFO_GIT_PUSH_OK, "Successfully pushed", 
                GitCodes.ERR_GIT_PUSH_FAILED,
			    "Git push failed on " + StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN) + " - " + StringUtils.defaultIfBlank(branchName, DEFAULT_BRANCH_NAME));
	}

	/**
	 * Throwing variant of pushWithLogTail. It returns git's standard output, which with -v
	 * includes the remote and ref update lines.
	 */
	public String push(AuthCtx authCtx, String remoteName, String branchName, boolean setUpstream) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        List<String> cmd = getPushCmd(remoteName, branchName, setUpstream);
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_PUSH_FAILED, "Git push failed on %s - %s", StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN), StringUtils.defaultIfBlank(branchName, DEFAULT_BRANCH_NAME));
    }

    /**
     * Shared by both push methods so they send the same arguments. For example, remote "origin",
     * branch "dev" and setUpstream give "push -v --set-upstream origin dev". A blank remote also
     * drops nothing else, but git then uses its configured default.
     */
    private static List<String> getPushCmd(String remoteName, String branchName, boolean setUpstream) {
        // we always push with -v option
        List<String> cmd = Lists.newArrayList("push", "-v");
        if (setUpstream) {
            cmd.add("--set-upstream");
        }
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(checkNotOption(remoteName));
        }
        if (StringUtils.isNotBlank(branchName)) {
            cmd.add(checkNotOption(branchName));
        }
        return cmd;
    }

    /**
     * Deletes a branch on the remote with "push <remote> --delete <branch>", using "origin" when
     * no remote name is given.
     */
    public String deleteRemoteBranch(AuthCtx authCtx, String remoteName, String branchName) throws CodedException {
        // A null branch fails with NullPointerException before any remote check or process start.
        Preconditions.checkNotNull(branchName);
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN);
        List<String> cmd = getDeleteRemoteBranchCmd(remoteOrigin, branchName);
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_PUSH_FAILED, "Git push (remote branch delete) failed on %s - %s", remoteOrigin, branchName);
    }

    private static List<String> getDeleteRemoteBranchCmd(String remoteName, String branchName) {
        return Lists.newArrayList("push", checkNotOption(remoteName), "--delete", checkNotOption(branchName));
    }

    /**
     * Throwing fetch with -v. The remote and branch are appended only when non-blank. The message
     * falls back to "origin" and "no branch specified", for example "Git fetch failed (origin - no
     * branch specified)".
     */
    public String fetch(AuthCtx authCtx, String remoteName, String branchName) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.checkRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("fetch", "-v");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(checkNotOption(remoteName));
        }
        if (StringUtils.isNotBlank(branchName)) {
            cmd.add(checkNotOption(branchName));
        }
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_FETCH_FAILED, "Git fetch failed (%s - %s)", StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN), StringUtils.defaultIfBlank(branchName, "no branch specified"));
    }
    
    /**
     * Registers a new remote. Only the URL goes through the GitAuthCtx URL check, since the remote
     * does not exist yet for a name-based lookup.
     */
    public String addRemoteRepository(AuthCtx authCtx, String remoteName, String remoteUrl, boolean remoteFetch) throws CodedException, UnauthorizedException {

        GitAuthCtx ctx = GitAuthCtx.checkRemoteUrl(authCtx, remoteUrl);
        List<String> cmd = Lists.newArrayList("remote", "add", checkNotOption(remoteName), checkNotOption(remoteUrl));
        if (remoteFetch) {
            // -f makes git fetch the new remote right after adding it.
            cmd.add(3, "-f"); // inserted right before the URL
        }
        // The last format argument turns the message into "... and then fetching it" or "... and
        // not fetching it".
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_ADD_REMOTE_FAILED, 
        		"An error happened while adding the following remote: %s (%s), and %s fetching it", remoteName, remoteUrl, remoteFetch ? "then" : "not");
    }

    /**
     * The new URL, not the current one, is checked, because it is the URL that later commands on
     * this remote will reach.
     */
    public String changeRemoteURL(AuthCtx authCtx, String remoteName, String remoteUrl) throws CodedException, UnauthorizedException {
        GitAuthCtx ctx = GitAuthCtx.checkRemoteUrl(authCtx, remoteUrl);
        List<String> cmd = Lists.newArrayList("remote", "set-url", checkNotOption(remoteName), checkNotOption(remoteUrl));
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_REMOTE_SET_URL_FAILED, "An error happened while setting the URL on the following remote: %s (%s)", remoteName, remoteUrl);
    }
    
    /**
     * Removing a remote needs no URL check, so GitAuthCtx.noRemoteCheck is used.
     */
    public String removeRemoteRepository(AuthCtx authCtx, String remoteName) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("remote", "rm", checkNotOption(remoteName));
    	return gitExec(ctx, cmd, GitCodes.ERR_GIT_RM_REMOTE_FAILED, "An error happened while removing the following remote: %s", remoteName);
    }
    
    /**
     * Throwing checkout. It returns git's standard output and raises ERR_GIT_CHECKOUT_FAILED on
     * failure.
     */
    public String checkoutBranch(AuthCtx authCtx, String branchName) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("checkout", checkNotOption(branchName));
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_CHECKOUT_FAILED, "Git checkout failed on '%s'", branchName);
    }

    /**
     * Log-tail checkout. The success and failure texts both name the branch, for example
     * "Successfully switched to 'dev'".
     */
    public GitCommandResult checkoutBranch(AuthCtx authCtx, String branchName, DKUtils.SmartLogTailBuilder logTailBuilder) {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("checkout", checkNotOption(branchName));
        return gitExecWithLogTail(ctx, cmd,  logTailBuilder,
                GitCodes.INFO_GIT_CHECKOUT_BRANCH_OK, String.format("Successfully switched to '%s'", branchName),
                GitCodes.ERR_GIT_CHECKOUT_FAILED, String.format("Git checkout failed on '%s'", branchName));
    }
    
    /**
     * Names that start with "remotes/" or "refs/remotes/" get -t, so git creates a local branch
     * tracking that remote branch. For example, "remotes/origin/dev" yields a local "dev" tracking
     * "origin/dev". A null name fails with NullPointerException at startsWith.
     */
    public String checkoutBranchAndSetUpstreamIfNeeded(AuthCtx authCtx, String branchName) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("checkout");
        if (branchName.startsWith("remotes/") || branchName.startsWith("refs/remotes/")) {
            cmd.add("-t");
        }
        cmd.add(checkNotOption(branchName));
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_CHECKOUT_FAILED, "Git checkout failed on '%s'", branchName);
    }
    
    /**
     * Runs "checkout -b <branch> [commit]". When commitId is null or blank, the new branch starts
     * from the current HEAD.
     */
    public String createAndCheckoutBranch(AuthCtx authCtx, String branchName, @Nullable String commitId) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("checkout", "-b", checkNotOption(branchName));
        if (!StringUtils.isBlank(commitId)) {
            cmd.add(checkNotOption(commitId));
        }
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_BRANCH_CREATION_FAILED, "Git branch creation failed on '%s'", branchName);
    }

    /**
     * rev-parse prints the full hash followed by a newline, and trim drops the newline.
     */
    public String getHashFor(AuthCtx authCtx, String ref) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("rev-parse", checkNotOption(ref));
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_REV_PARSE_FAILED, "Git rev-parse failed on '%s'", ref).trim();
    }

    /**
     * Returns the hash of the latest commit touching the path, or an empty string if none does.
     * The path follows "--", so git always reads it as a path, which is why it is not passed
     * through checkNotOption.
     */
    public String getHashOfFile(AuthCtx authCtx, String path) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> logCmd = Lists.newArrayList("log", "-n", "1", "--pretty=format:%H", "--", path);
        return gitExec(ctx, logCmd, GitCodes.ERR_GIT_LOG_FAILED, "Git log failed on '%s'", path).trim();
    }
    
    public long getLastCommitTimestamp(AuthCtx authCtx, String path) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> logCmd = Lists.newArrayList("log", "-n", "1", "--pretty=format:%at", "--", path);
        // %at is seconds since the epoch, and *1000 turns it into milliseconds (1700000000 becomes
        // 1700000000000). If no commit touches the path the output is empty and a coded error is
        // thrown.
        String timestamp = gitExec(ctx, logCmd, GitCodes.ERR_GIT_LOG_FAILED, "Git log failed on '%s'", path).trim();
        try {
            return Long.parseLong(timestamp) * 1000;
        } catch (NumberFormatException e) {
            // The parse failure is wrapped with the same code and message as a failed git run, so
            // callers handle both cases alike.
            throw new CodedException(GitCodes.ERR_GIT_LOG_FAILED, String.format("Git log failed on '%s'", path), e);
        }
    }
    
    /**
     * Prints the short name of the checked-out branch. In detached HEAD state, git prints the
     * literal "HEAD".
     */
    public String getCurrentBranch(AuthCtx authCtx) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("rev-parse", "--abbrev-ref", "HEAD");
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_REV_PARSE_FAILED, "Git rev-parse failed on HEAD").trim();
    }

    /**
     * Clones into folderName under the root folder. The arguments are "clone <url> -q --progress",
     * then "--depth 1" when history is not copied, then "--single-branch --branch <name>" when a
     * checkout is given, then the folder.
     */
    public void clone(AuthCtx authCtx, String repositoryUrl, String checkout, String folderName, boolean copyHistory) throws CodedException, InterruptedException, UnauthorizedException {
        // The URL is checked directly because there is no remote name to look up yet.
        GitConfigurationRulesHelper.checkIfGitRemoteUrlMatchesWhitelist(authCtx, repositoryUrl);
        // --progress makes git report progress even though its stderr is not a terminal.
        // gitExecCloneInFutureThread parses these reports.
        List<String> cmd = Lists.newArrayList("clone", checkNotOption(repositoryUrl), "-q", "--progress");
        if (!copyHistory) {
            cmd.add("--depth");
            cmd.add("1");
        }
        if (StringUtils.isNotBlank(checkout)) {
            cmd.add("--single-branch");
            cmd.add("--branch");
            // --branch takes a branch or tag name rather than a full ref, so the ref is shortened
            // first.
            cmd.add(checkNotOption(GitLocalCommands.shortenRefName(checkout)));
        }
        cmd.add(checkNotOption(folderName));
        try {
            gitExecCloneInFutureThread(authCtx, cmd, this.rootFolder);
        } catch (Exception ex) {
            // The progress callback re-sets the interrupt flag when the future is aborted, so an
            // aborted clone surfaces as InterruptedException rather than a coded clone error.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException(ExceptionUtils.getMessageWithCauses(ex));
            } else {
                throw new CodedException(GitCodes.ERR_GIT_CLONE_FAILED, "Git clone was unsuccessful on '" + repositoryUrl + "'", ex);
            }
        }
    }

    /**
     * Performs a shallow ('--depth 1' or '--shallow-since') clone in the current working directory
     * 
     * @param checkout   check-out this branch or "commit-ish" (commit, tag hash)
     * @param since      history goes no older than that date, if null then 1 commit
     */
    public void shallowClone(AuthCtx authCtx, String repositoryUrl, String checkout, Date since) throws UnauthorizedException, CodedException, InterruptedException {
        // Unlike clone, this always clones into the root folder itself (".").
        GitConfigurationRulesHelper.checkIfGitRemoteUrlMatchesWhitelist(authCtx, repositoryUrl);
        List<String> gitCheckout = null;
        List<String> gitClone;
        //if checkout is a commit hash, we need a full clone
        Pattern hashPattern = Pattern.compile("^[0-9a-f]{7,}$");
        if (StringUtils.isNotBlank(checkout) && hashPattern.matcher(checkout).matches()) {
            gitClone = Lists.newArrayList("clone", "-q", "--progress", checkNotOption(repositoryUrl), ".");
            // The pattern already guarantees the value has no leading '-', so it is not passed
            // through checkNotOption.
            gitCheckout = Lists.newArrayList("checkout", checkout);
        } else {
            gitClone = Lists.newArrayList("clone", "-q", "--progress");
            // With a date, only the chosen branch is fetched, with history cut at that date.
            // Without one, only the tip commit is fetched.
            if (since != null) {
                gitClone.add("--single-branch");
                gitClone.add("--shallow-since=" + dateformat.format(since));
            } else {
                gitClone.add("--depth");
                gitClone.add("1");
            }
            if (StringUtils.isNotBlank(checkout)) {
                gitClone.add("-b");
                gitClone.add(checkNotOption(GitLocalCommands.shortenRefName(checkout)));
            }
            gitClone.add(checkNotOption(repositoryUrl));
            gitClone.add(".");
        }
        try {
            gitExecCloneInFutureThread(authCtx, gitClone, this.rootFolder);
        } catch (Exception ex) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException(ExceptionUtils.getMessageWithCauses(ex));
            } else {
                // Without a date there is no fallback, so any failure is final.
                if(since == null) {
                    throw new CodedException(GitCodes.ERR_GIT_CLONE_FAILED, "Git clone was unsuccessful on '" + repositoryUrl + "'", ex);
                }
                // if the clone with shallow-since fails, we fall back to a full clone whose history
                // is then shortened with rev-list and fetch commands.
                logger.info("It seems like your git has failed to shallow-since, we are retrying without the option");
                // The fallback only runs after a failed --shallow-since clone. It clones the full
                // history and then trims it by commit count.
                simulateShallowSinceWithOldGit(authCtx, repositoryUrl, checkout, since);
            }
        }
        // The hash checkout is run directly through getProcessBuilder, not gitExec. No remote
        // check applies, and its error carries the checkout value.
        if (gitCheckout != null) {//checkout the hash
            try {
                ProcessBuilder pb = getProcessBuilder(authCtx, gitCheckout);
                pb.directory(rootFolder);
                DKUtils.execAndGetOutputWithErrorInException(pb, "Git checkout failed"); 
            } catch (Exception ex) {
                throw new CodedException(GitCodes.ERR_GIT_CHECKOUT_FAILED, "Git checkout failed on '" + checkout + "'", ex);
            }
        }
    }

    /**
     * Simulate a shallow since with an old version of Git by pulling the whole history, finding the number of commit that will come from the date and shortening it.
     */
    private void simulateShallowSinceWithOldGit(AuthCtx authCtx, String repositoryUrl, String checkout, Date since) throws InterruptedException, CodedException, UnauthorizedException {
        // A full-history clone into the root folder comes first, because the commit count can only
        // be computed locally.
        clone(authCtx, repositoryUrl, checkout, ".", true);
        if (since != null) {
            String number = numbersOfCommitsSince(authCtx, "HEAD", since);
            // Counts the commits since the date, then fetches with that depth, so the history
            // keeps exactly those commits (at least one). For example, 12 commits since the date
            // gives fetch --depth=12.
            shortenHistory(authCtx, Math.max(1, Integer.parseInt(number)));
        }
    }
    
    /**
     * rev-list --count prints a single integer: the number of commits reachable from ref that are
     * newer than the date.
     */
    private String numbersOfCommitsSince(AuthCtx authCtx, String ref, Date since) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("rev-list", ref, "--since=" + dateformat.format(since), "--count");
        return gitExec(ctx, cmd, GitCodes.ERR_GIT_REV_LIST_FAILED, "Git rev-list failed on '%s'", ref).trim();
    }
    
    /**
     * "fetch --depth=N" makes the existing clone shallow at N commits. The extra empty format
     * argument is simply not referenced by the message.
     */
    private void shortenHistory(AuthCtx authCtx, int number) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> cmd = Lists.newArrayList("fetch", "--depth=" + number);
        gitExec(ctx, cmd, GitCodes.ERR_GIT_FETCH_FAILED, "Git fetch --depth failed", "").trim();
    }
    
    /**
     * Performs a shallow ('--depth 1') clone in the current working directory
     * @param checkout   if not null, check-out this branch or "commit-ish" (commit, tag hash)
     */
    public void shallowClone(AuthCtx authCtx, String repositoryUrl, String checkout) throws CodedException, InterruptedException, UnauthorizedException {
     shallowClone(authCtx, repositoryUrl, checkout, null);
    }

    /**
     * Lists tracked files matching a pathspec. core.quotepath=off keeps non-ASCII names unescaped,
     * and -z separates names with NUL, so names containing newlines survive. For example, "a\0b\0"
     * gives ["a", "b"], since split drops the trailing empty entry.
     */
    public List<String> listFiles(AuthCtx authCtx, String pattern) throws InterruptedException, CodedException {
        // A blank pattern would list every tracked file, so it is rejected with
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(pattern), "Project key is not specified");
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> gitLs = Lists.newArrayList("-c","core.quotepath=off","ls-files","-z","--",pattern);
        String data = gitExec(ctx, gitLs, GitCodes.ERR_GIT_LIST_FILES_FAILED, "Git ls-files failed on:%s with:%s pattern", rootFolder, pattern);
        // Blank output returns an empty list instead of the [""] that splitting an empty string
        // would produce.
        if(StringUtils.isBlank(data))
        	return Collections.emptyList();
        // The returned list is fixed-size, because it is backed by the split array.
        return Arrays.asList(data.split("\0"));
    }
    
    /**
     * Lists paths left unmerged after a conflicting merge or rebase, with one name per line of git
     * output.
     */
    public Set<String> listFilesUnmerged(AuthCtx authCtx, String subPath) throws CodedException {
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        List<String> gitLs = Lists.newArrayList("--no-pager", "diff", "--name-only", "--diff-filter=U");
        String data = gitExec(ctx, gitLs, GitCodes.ERR_GIT_LIST_FILES_FAILED, "Git ls-files conflict on:%s ", rootFolder);
        if (StringUtils.isBlank(data)) {
            return new HashSet<>();
        } else if(StringUtils.isNotBlank(subPath)) {
            // When subPath is given, its first occurrence followed by the file separator is
            // removed from each name. With subPath "proj" on a '/' system, "proj/a.txt" becomes
            // "a.txt". Duplicates collapse in the set.
            return Arrays.stream(data.split("\n")).map(val -> val.replaceFirst(subPath + File.separator, "")).collect(Collectors.toSet());        
        } else {
            return new HashSet<>(Arrays.asList(data.split("\n")));
        }
    }
    
    /**
     * Returns a list of commits id for the given date
     */
    public List<String> listCommits(AuthCtx authCtx, Date date) throws CodedException {
        // The same formatted instant is passed as both --after and --before, so git's date filters
        // decide which commits qualify. Output is one full hash per line.
        GitAuthCtx ctx = GitAuthCtx.noRemoteCheck(authCtx);
        String dateFormatted = dateformat.format(date);
        List<String> cmd = Lists.newArrayList("log", "--after=" + dateFormatted, "--before=" + dateFormatted, "--pretty=format:%H");
        String output = gitExec(ctx, cmd, GitCodes.ERR_GIT_LOG_FAILED, "Git log date failed", "").trim();
        // Blank output gives an empty immutable list rather than a list holding one empty string.
        if (StringUtils.isBlank(output)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(output.split("\n"));  
        }
    }

    /**
     * Never throws for command failures. In order, it re-checks the remote URL, builds the
     * process, echoes the command into the log tail, and runs it with output streamed into the
     * tail. The outcome is recorded in a fresh GitCommandResult.
     */
    private GitCommandResult gitExecWithLogTail(GitAuthCtx ctx, List<String> gitCommand, DKUtils.SmartLogTailBuilder logTailBuilder,
                                                GitCodes infoCode, String infoMsg, GitCodes errorCode, String errorMsg) {
        GitCommandResult ret = new GitCommandResult();
        try {
            checkIfGitRemoteMatchesWhitelist(ctx);
            ProcessBuilder pb = getProcessBuilder(ctx.authCtx, gitCommand);
            pb.directory(rootFolder);
            // The echoed line includes the injected "-c" options, so the log shows exactly what
            // ran, prefixed with "$ " like a shell prompt.
            logTailBuilder.appendLine("$ " + StringUtils.join(pb.command(), ' '));
            DKUtils.execAndLogThrows(pb, logTailBuilder);
            ret.messages.withInfo(infoCode, infoMsg);
            ret.commandSucceeded = true;
        } catch (CodedException ex) {
            ret.messages.withFatalV(ex.code, "%s: %s", errorMsg, ExceptionUtils.getMessageWithCauses(ex));
            // The stack trace is serialized unless the application is set to hide error stacks.
            ret.commandError = new SerializedError(ex, DKUApp.hideErrorStacks() ? false : true);
            ret.commandSucceeded = false;
        } catch (Exception ex) {
            ret.messages.withFatalV(errorCode, "%s: %s", errorMsg, ExceptionUtils.getMessageWithCauses(ex));
            ret.commandError = new SerializedError(ex, DKUApp.hideErrorStacks() ? false : true);
            ret.commandSucceeded = false;
        }
        return ret;
    }

    /**
     * Central point where every git invocation is allowed or refused and given its enforced
     * configuration. All "-c" options go before the subcommand because git only accepts them
     * there.
     */
    private ProcessBuilder getProcessBuilder(AuthCtx authCtx, List<String> gitCommand) throws UnauthorizedException {
        // Called first on every invocation, before the rule lookup.
        TransactionContext.warnAttachedTransaction();
        GeneralSettingsDAO.GitEnforcedConfigurationRule rule = GitConfigurationRulesHelper.getMatchingRule(authCtx);
        // The rule matched for this user can forbid git entirely, and that refusal stops every
        // command, including local ones.
        if (!rule.allowGit) {
            throw new UnauthorizedException("You are not allowed to use remote Git commands","git-denied");
        }
        List<String> finalCommand = new ArrayList<>();
        finalCommand.add("git");
        // Both settings default to true, so symlinks are checked out as plain files and repository
        // hooks do not run unless the parameters disable this.
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
            finalCommand.add("-c");
            finalCommand.add("core.symlinks=false");
        }
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
            finalCommand.add("-c");
            finalCommand.add("core.hooksPath=/dev/null");
        }
        // Rule options follow the two defaults on the command line. For a single-valued key, git
        // uses the last value given, so the rule can override those defaults.
        for (SimpleKeyValue skv : rule.gitConfigurationOptions) {
            finalCommand.add("-c");
            finalCommand.add(skv.key + "=" + skv.value);
        }
        // Added after the rule options, so this ssh command wins over any core.sshCommand the rule
        // supplies. StrictHostKeyChecking=yes refuses hosts missing from known_hosts.
        if (rule.dssControlsSSHCommand) {
            finalCommand.add("-c");
            finalCommand.add("core.sshCommand=ssh -o StrictHostKeyChecking=yes");
        }
        finalCommand.addAll(gitCommand);
        logger.info("Will execute Git command: " + StringUtils.join(finalCommand, " "));
        ProcessBuilder pb = new ProcessBuilder(finalCommand);
        // Avoid opening interactive password prompt
        pb.environment().put("GIT_ASKPASS", "echo");
        // git reads the user's global configuration from HOME, so this points git at the rule's
        // own home directory.
        if (StringUtils.isNotBlank(rule.alternateHomeDir)) {
            pb.environment().put("HOME", rule.alternateHomeDir);
        }
        return pb;
    }
    
    /**
     * Runs a clone with its output streamed into an anonymous log tail. That log tail also reports
     * clone phases as progress states on the current future.
     */
    private void gitExecCloneInFutureThread(AuthCtx authCtx, List<String> gitCommand, File dir) throws IOException, InterruptedException, UnauthorizedException {
        ProcessBuilder pb = getProcessBuilder(authCtx, gitCommand);
        pb.directory(dir);

        DKUtils.execAndLogWithErrorInException(pb, new DKUtils.SmartLogTailBuilder() {
            // Captures a phase label and a percentage of one to three digits. "Receiving objects:
            // 45% (450/1000)" gives "Receiving objects" and "45".
            Matcher percentMatcher = Pattern.compile("([^:]+): {1,3}(\\d{1,3})%").matcher("");
            String lastMessage = null;
             
            @Override
            public synchronized void appendLine(String line) {
                super.appendLine(line);
                try {
                  percentMatcher.reset(line);
                  if (percentMatcher.find()) {
                    // A new phase label pops the previous state and pushes a new one with a total
                    // of 100, so the raw percentage can be reported directly. Repeated lines for
                    // the same phase only update it.
                    if(lastMessage == null || !lastMessage.equals(percentMatcher.group(1))) {
                        FutureProgress.popState();
                        lastMessage = percentMatcher.group(1);
                        // since we don't get the total size in the clone command we will consider that 100% of what we are seeing is due to the same step
                        FutureProgress.pushState(lastMessage, 100.0, FutureProgressState.StateUnit.NONE);
                    }
                    FutureProgress.updateState(Integer.parseInt(percentMatcher.group(2)));
                  }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Git command (" + StringUtils.join(gitCommand, " ") + ") was aborted", e);
                }
            }
        });
    }

    /**
     * Returns standard output decoded as UTF-8. Every failure, including the remote check and a
     * refused rule, is rewrapped as a CodedException under errorGitCode, with errorMessage
     * formatted using errorFormat.
     */
    private String gitExec(GitAuthCtx ctx, List<String> gitCommand, GitCodes errorGitCode, String errorMessage, Object ... errorFormat) throws CodedException {
        try {
            checkIfGitRemoteMatchesWhitelist(ctx);
            ProcessBuilder pb = getProcessBuilder(ctx.authCtx, gitCommand);
            pb.directory(rootFolder);
            logger.info("Executing "  + JSON.json(gitCommand) + " in " + rootFolder);
            return new String(DKUtils.execAndGetOutputWithErrorInException(pb, null), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new CodedException(errorGitCode, String.format(errorMessage, errorFormat), ex);
        }
    }

    /**
     * Only contexts carrying a remote name are checked. The URL is read from the repository at
     * call time, so a URL changed since the GitAuthCtx was built is still caught.
     */
    private void checkIfGitRemoteMatchesWhitelist(GitAuthCtx ctx) throws UnauthorizedException, CodedException, IOException, InterruptedException {
        // Check the remote's current URL against the allowed list at the time of use
        if (ctx.remoteName != null) {
            String remoteUrl = getRemoteUrl(ctx.authCtx, ctx.remoteName);
            // A blank URL skips the check, so commands on a remote with no configured URL proceed.
            if (StringUtils.isNotBlank(remoteUrl)) {
                GitConfigurationRulesHelper.checkIfGitRemoteUrlMatchesWhitelist(ctx.authCtx, remoteUrl);
            }
        }
    }

    /**
     * Reads "remote.<name>.url" through getProcessBuilder, so this lookup is itself subject to the
     * rule's allowGit flag and enforced options.
     */
    private String getRemoteUrl(AuthCtx authCtx, String remoteName) throws UnauthorizedException, IOException, InterruptedException
    {
        Preconditions.checkNotNull(authCtx);
        Preconditions.checkNotNull(remoteName);

        ArrayList<String> gitCommand = Lists.newArrayList("config", "--get", "remote." + remoteName + ".url");
        ProcessBuilder pb = getProcessBuilder(authCtx, gitCommand);
        pb.directory(rootFolder);
        logger.info("Executing "  + JSON.json(gitCommand) + " in " + rootFolder);

        String output = new String(DKUtils.execAndGetOutputWithErrorInException(pb, null), StandardCharsets.UTF_8);
        // keep the first line and remove whitespace
        return StringUtils.deleteWhitespace(output.split("\n")[0]);
    }

    /**
     * Guards every user-supplied positional argument, so a name such as "-f" is rejected with
     * IllegalArgumentException instead of being parsed by git as a flag. A null argument passes
     * through unchanged.
     */
    private static String checkNotOption(String arg) {
        Preconditions.checkArgument(arg == null || !arg.startsWith("-"), "Git argument must not start with '-': %s", arg);
        return arg;
    }

    /**
     * True only for a non-null error whose code equals the remote-URL refusal code. Other
     * failures, and a missing error, return false.
     */
    private static boolean isRemoteGitPermissionError(SerializedError commandError) {
        return commandError != null && GitCodes.ERR_GIT_URL_DOES_NOT_MATCH_WHITELIST.getCode().equals(commandError.code);
    }

    /**
     * Static and initialized when the class loads, so every instance and static helper can log
     * before any object exists.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.gitcli");
}
