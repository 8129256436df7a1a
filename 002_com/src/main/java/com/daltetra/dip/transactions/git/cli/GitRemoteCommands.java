/*
 * Runs the git command line as child processes inside one root folder to clone, fetch, pull, push,
 * merge, reset, check out and inspect repositories. Each public command builds an argument list
 * and passes it to one of the private exec helpers. Those helpers differ in two ways: whether they
 * check a remote URL against the configured Git rules, and whether they report through a log tail
 * and a GitCommandResult or return the output and throw CodedException. Helpers that reach a
 * remote look up or receive the URL, check it, and then build the process. That process carries
 * the rule's -c options, an SSH command, an optional ssh-agent loaded with the user's keys, and
 * author variables. Every process also gets the same safety -c options and GIT_ASKPASS=echo. The
 * static ssh-agent helpers and exec run short child processes that are killed after five seconds.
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
import com.daltetra.dip.git.GitCredentialsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.GitRemoteProcess;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitCommitUtils;
import com.daltetra.dip.transactions.git.jgit.JGitWrapper;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.Nullable;

/**
 * REMEMBER: This is a remote layer, so beware : you might modify files on disk
 * / local repository with such commands
 */
public class GitRemoteCommands {

    /**
     * Used only as the branch name in error messages when the caller gives none; it is never added
     * to a git command line.
     */
    static public final String DEFAULT_BRANCH_NAME = "main";
    /**
     * Used when the caller passes a null or blank remote name, for the URL lookup and in messages,
     * even though the command line itself then omits the remote.
     */
    static public final String DEFAULT_ORIGIN = "origin";
    /**
     * Keys of boolean settings read from DKUApp params. pullRebase and pushWithLogTail read them
     * and treat a missing value as true.
     */
    static public final String DKU_CORE_FS_PULL_WITH_TAGS = "dku.core.fs.pullWithTags";
    static public final String DKU_CORE_FS_PUSH_WITH_TAGS = "dku.core.fs.pushWithTags";

    /**
     * Working directory of every git process started here, the parent folder of a clone, and an
     * input to the Git rule check.
     */
    private final File rootFolder;
    /**
     * Extra local repository folders handed to the rule check. The list is empty for the public
     * constructor and filled only through forInternalLocalRepositories.
     */
    private final List<File> allowedLocalRepositories;

    /**
     * Carries an auth context together with the remote whose configured URL must pass the rule
     * check before a remote command runs.
     */
    public static class GitAuthCtxWithRemoteName {
        private final AuthCtx authCtx;
        private final String remoteName;

        public GitAuthCtxWithRemoteName(AuthCtx authCtx, String remoteName) {
            this.authCtx = authCtx;
            // A null, empty or all-space name becomes "origin", so getRemoteUrl always has a
            // remote to look up.
            this.remoteName = StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN);
        }
    }

    /**
     * Shared formatter for the dates passed to --shallow-since, --since, --after and --before. It
     * gives the pattern's date and time with milliseconds, followed by a numeric zone offset such
     * as +0100.
     */
    final private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Permits no extra local repositories, so only the rule helper's own logic decides access.
     */
    public GitRemoteCommands(File rootFolder) {
        this(rootFolder, Collections.emptyList());
    }

    private GitRemoteCommands(File rootFolder, List<File> allowedLocalRepositories) {
        this.rootFolder = rootFolder;
        // List.copyOf makes an unmodifiable list, so later changes to the caller's list or array
        // do not change what is allowed.
        this.allowedLocalRepositories = List.copyOf(allowedLocalRepositories);
    }

    /**
     * The varargs array is wrapped by Arrays.asList and then copied by the private constructor.
     */
    public static GitRemoteCommands forInternalLocalRepositories(File rootFolder, File... repositories) {
        return new GitRemoteCommands(rootFolder, Arrays.asList(repositories));
    }

    /**
     * Returns the enforced rule that matches the URL, or null, and throws when the URL is refused.
     * Methods that only need the check ignore the returned rule.
     */
    private GeneralSettingsDAO.@Nullable GitEnforcedConfigurationRule checkRepositoryAccess(AuthCtx authCtx,
            String remoteURL) throws UnauthorizedException, CodedException {
        return GitConfigurationRulesHelper.getMatchingRuleOrThrow(authCtx, remoteURL,
                rootFolder,
                allowedLocalRepositories);
    }

    /**
     * Outcome of the log-tail helpers. On success it holds one info message and commandSucceeded
     * is true. On failure it holds a fatal message and the serialized exception. commandError
     * stays null on success.
     */
    public static class GitCommandResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        /**
         * False by default, so a result is a success only when a helper set it after git ran
         * without throwing.
         */
        public boolean commandSucceeded;
        public SerializedError commandError;
    }

    /**
     * Lists the branch and tag refs of a URL without needing a configured remote, because the URL
     * is checked and used directly. With --exit-code, git exits with status 2 when no matching
     * refs are found.
     */
    public List<String> listRefs(AuthCtx authCtx, String repositoryUrl) throws CodedException {
        final ArrayList<String> gitListRemotes = Lists.newArrayList("ls-remote", "--heads", "--tags", "-q",
                "--exit-code", repositoryUrl);

        // Runs in rootFolder, but ls-remote only reads the URL given on the command line.
        String output = gitExecWithRemoteURLAndSecurityCheck(authCtx, repositoryUrl, gitListRemotes,
                GitCodes.ERR_GIT_LIST_REFS_FAILED, "Branches and tags could not be fetched from remote Git");

        // Captures a ref path that starts with refs/heads/ or refs/tags/ and runs to the end of
        // the line. The lookbehind drops peeled tag lines ending in ^{}. For example,
        // "<hash>\trefs/tags/v1" gives "refs/tags/v1", while "<hash>\trefs/tags/v1^{}" gives
        // nothing.
        final Pattern refPattern = Pattern.compile("(refs/(?:heads|tags)/.+)(?<!\\^\\{})$");
        List<String> refs = new ArrayList<>();
        try(Scanner scanner = new Scanner(output)) {
            // One matcher is reused for every line through reset, instead of a new matcher per
            // line.
            final Matcher branchMatcher = refPattern.matcher("");
            String line;
            while(scanner.hasNextLine()) {
                line = scanner.nextLine();
                branchMatcher.reset(line);
                // find rather than matches, because the hash and tab before the ref are not part
                // of the pattern.
                if(branchMatcher.find()) {
                    refs.add(branchMatcher.group(1));
                }
            }
        }
        return refs;
    }

    /**
     * Turns a short branch name into a full ref: "dev" gives "refs/heads/dev". Anything already
     * starting with "refs/", such as "refs/tags/v1", is returned unchanged.
     */
    public static String getFullBranchName(String branchName) {
        return branchName.startsWith("refs/") ? branchName : "refs/heads/" + branchName;
    }

    /**
     * Pulls with rebase in one of three modes, chosen in order: a named branch, a commit hash, or
     * neither. A hash is ignored when a branch is also given. Before a hash or branch is added,
     * the remote name must be non-blank, otherwise Preconditions throws IllegalArgumentException.
     */
    public GitCommandResult pullRebase(AuthCtx authCtx, String remoteName, String branchName, String hash,
            DKUtils.SmartLogTailBuilder logTailBuilder,
            boolean revertOnFail) {
        // ctx uses "origin" for a blank remote name, so the rule check always runs, while cmd only
        // names the remote when the caller gave one.
        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("pull", "--rebase");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(remoteName);
        }

        // Defaults to true when the setting is absent.
        boolean withTags = DKUApp.getParams().getBoolParam(DKU_CORE_FS_PULL_WITH_TAGS,
                true);

        if (StringUtils.isNotBlank(branchName)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(remoteName),
                    "Cannot specify the git branch name without the git remote name");
            // With remote "origin" and branch "dev" the command becomes "pull --rebase origin
            // refs/heads/dev", followed by "--tags" when the setting is on.
            cmd.add(getFullBranchName(branchName));
            if (withTags) {
                cmd.add("--tags");
            }
        } else if (StringUtils.isNotBlank(hash)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(remoteName),
                    "Cannot specify the hash  without the git remote name");
            // A hash is passed as given, so git pulls that commit from the remote.
            cmd.add(hash);
        } else {
            // With no branch or hash, tags are fetched in a separate command before the plain
            // pull. Its GitCommandResult is not kept, so a failed tag fetch does not stop the pull
            // that follows.
            if (withTags) {
                logTailBuilder.appendLine("# Git fetch tags");
                final List<String> cmdPullTags = Lists.newArrayList("fetch", "--tags");
                gitExecWithLogTailWithRemoteNameAndSecurityCheck(ctx,
                        cmdPullTags,
                        logTailBuilder, GitCodes.INFO_GIT_PULL_OK, "Successfully pulled",
                        GitCodes.ERR_GIT_PULL_FAILED,
                        String.format("Git fetch tags failed on %s",
                                StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN)));

            }
        }

        // The main pull. Its result is what the caller receives, whatever happened to the tag
        // fetch.
        GitCommandResult commandResult = gitExecWithLogTailWithRemoteNameAndSecurityCheck(ctx, cmd,
                logTailBuilder,
                GitCodes.INFO_GIT_PULL_OK, "Successfully pulled",
                GitCodes.ERR_GIT_PULL_FAILED,
                String.format("Git pull failed on %s - %s", StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN),
                        StringUtils.defaultIfBlank(branchName, DEFAULT_BRANCH_NAME)));

        // On failure, abort the rebase to leave the repository in a clean state
        if (!commandResult.commandSucceeded) {
            // The abort is skipped when the failure came from the rule check, because git never
            // ran in that case. It is also skipped when the caller passed revertOnFail false.
            if (!isRemoteGitPermissionError(commandResult.commandError) && revertOnFail) {
                try {
                    final List<String> cmdAbort = Lists.newArrayList("rebase", "--abort");
                    // rebase --abort works only on the local repository, so it uses the helper
                    // that neither looks up a remote nor checks rules.
                    gitExecWithoutRemoteNameNorSecurityCheck(
                            true, cmdAbort,
                            GitCodes.ERR_LOCAL_GIT_FAILED_UNSPECIFIED,
                            "Git rebase abort failed");
                    // These lines are written only if the abort returned normally. A thrown abort
                    // failure jumps to the catch, and the log tail then holds only the pull
                    // failure.
                    logTailBuilder.appendLine("# Git pull failed on merging");
                    logTailBuilder.appendLine("# Rebasing was aborted, discard your changes or perform the merge outside of DSS");
                } catch (Exception e) {
                    // Ignored: the pull failure is already reported in the result
                }
            }
        }
        return commandResult;
    }

    /**
     * Branch-only form: no hash, and a failed rebase is always aborted.
     */
    public GitCommandResult pullRebase(AuthCtx authCtx, String remoteName, String branchName,
            DKUtils.SmartLogTailBuilder logTailBuilder) {
        return pullRebase(authCtx, remoteName, branchName, null, logTailBuilder, true);
    }

    /**
     * Fetches every branch of the remote. The -p option prunes remote-tracking refs whose branches
     * were deleted on the remote.
     */
    public GitCommandResult fetch(AuthCtx authCtx, String remoteName, DKUtils.SmartLogTailBuilder logTailBuilder) {
        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("fetch");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(remoteName);
        }
        cmd.add("-p");
        return gitExecWithLogTailWithRemoteNameAndSecurityCheck(ctx, cmd,
                logTailBuilder,
                GitCodes.INFO_GIT_FETCH_OK, "Successfully fetched", GitCodes.ERR_GIT_FETCH_FAILED,
                "Git fetch failed");
    }

    public GitCommandResult merge(AuthCtx authCtx, String remoteName, String branchToMerge,
            DKUtils.SmartLogTailBuilder logTailBuilder) {
        // Merges a local ref, so no rule check is done. With remote "origin" and branch "dev" the
        // command becomes "merge origin/dev", which uses the remote-tracking ref from the last
        // fetch.
        List<String> cmd = Lists.newArrayList("merge");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(remoteName + "/" + branchToMerge);
        } else {
            cmd.add(branchToMerge);
        }
        return gitExecWithLogTailWithoutRemoteNameNorSecurityCheck(true, cmd, logTailBuilder, GitCodes.INFO_GIT_MERGED_OK,
                "Successfully merged", GitCodes.ERR_GIT_MERGE_FAILED, "Git merged failed");
    }

    public GitCommandResult deleteBranch(String branchName, DKUtils.SmartLogTailBuilder logTailBuilder) {
        // -D deletes the local branch even when it is not merged. This is local only, so there is
        // no rule check.
        List<String> cmd = Lists.newArrayList("branch", "-D", branchName);
        return gitExecWithLogTailWithoutRemoteNameNorSecurityCheck(true, cmd, logTailBuilder, GitCodes.INFO_GIT_MERGED_OK,
                "Successfully merged", GitCodes.ERR_GIT_MERGE_FAILED, "Git merged failed");
    }


    /**
     * Hard-resets the working tree to a ref, discarding local changes. It runs through the
     * remote-checking helper, so the remote must be configured and its URL allowed even though
     * reset itself does not contact it.
     */
    public GitCommandResult reset(AuthCtx authCtx, String remoteName, String branchToMerge, DKUtils.SmartLogTailBuilder logTailBuilder) {
        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("reset", "--hard");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(remoteName + "/" + branchToMerge);
        } else {
            cmd.add(branchToMerge);
        }
        return gitExecWithLogTailWithRemoteNameAndSecurityCheck(ctx, cmd, logTailBuilder, GitCodes.INFO_GIT_RESET_OK,
                "Successfully reset", GitCodes.ERR_GIT_RESET_FAILED, "Git reset failed");
    }


    public void setUpstream(AuthCtx authCtx, String remoteName, String branchName) throws CodedException {
        // This command does not require interaction with underlying files but may
        // require remote access (looking at remote branches names) so we are not
        // necessarily in a transaction: please do not call it from a transaction
        // thread !

        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        // With remote blank and branch "dev" the final command is "branch --set-upstream-to
        // origin/dev dev".
        final List<String> cmd = Lists.newArrayList("branch", "--set-upstream-to");
        // A Java assert, which is evaluated only when assertions are enabled for the JVM.
        assert StringUtils.isNotBlank(branchName);
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN);
        cmd.add(String.format("%s/%s", remoteOrigin, branchName));
        cmd.add(branchName);
        // Goes through the rule check because the remote's URL is looked up and checked before git
        // runs. Any output is discarded, and failures arrive as CodedException.
        gitExecWithRemoteNameAndSecurityCheck(
                ctx, cmd,
                GitCodes.ERR_GIT_BRANCH_UPSTREAM_FAILED,
                "Git branch failed (%s - %s)", remoteOrigin,
                StringUtils.defaultIfBlank(branchName, "no branch specified"));
    }

    /**
     * Same push as push(), but failures are reported in the returned result and the log tail.
     * --follow-tags also pushes annotated tags reachable from the pushed commits, unless the
     * setting is false.
     */
    public GitCommandResult pushWithLogTail(AuthCtx authCtx, String remoteName, String branchName,
            boolean setUpstream,
            DKUtils.SmartLogTailBuilder logTailBuilder) {
        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        List<String> cmd = getPushCmd(remoteName, branchName, setUpstream);
        if(DKUApp.getParams().getBoolParam(DKU_CORE_FS_PUSH_WITH_TAGS, true)) {
            cmd.add("--follow-tags");
        }
        return gitExecWithLogTailWithRemoteNameAndSecurityCheck(ctx, cmd, logTailBuilder,
                GitCodes.INFO_GIT_PUSH_OK, "Successfully pushed",
                GitCodes.ERR_GIT_PUSH_FAILED,
                String.format("Git push failed on %s - %s",
                        StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN),
                        StringUtils.defaultIfBlank(branchName, DEFAULT_BRANCH_NAME)));
    }

    /**
     * Returns git's output and throws CodedException on failure. Unlike pushWithLogTail, it never
     * adds --follow-tags.
     */
    public String push(AuthCtx authCtx, String remoteName, String branchName, boolean setUpstream)
            throws CodedException {
        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        final List<String> cmd = getPushCmd(remoteName, branchName, setUpstream);
        return gitExecWithRemoteNameAndSecurityCheck(ctx, cmd,
                GitCodes.ERR_GIT_PUSH_FAILED, "Git push failed on %s - %s",
                StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN),
                StringUtils.defaultIfBlank(branchName, DEFAULT_BRANCH_NAME));
    }

    /**
     * Remote "origin", branch "dev" and setUpstream give "push -v --set-upstream origin
     * refs/heads/dev". With both names blank, it is only "push -v" and git picks the remote and
     * branch itself.
     */
    private static List<String> getPushCmd(String remoteName, String branchName, boolean setUpstream) {
        List<String> cmd = Lists.newArrayList("push", "-v");
        if (setUpstream) {
            cmd.add("--set-upstream");
        }
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(remoteName);
        }
        if (StringUtils.isNotBlank(branchName)) {
            cmd.add(getFullBranchName(branchName));
        }
        return cmd;
    }


    public String deleteRemoteBranch(AuthCtx authCtx, String remoteName, String branchName)
            throws CodedException {
        // Throws NullPointerException for a null branch before any git process is started.
        Preconditions.checkNotNull(branchName);

        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN);
        // The branch name is used as given, without getFullBranchName, so "dev" gives "push origin
        // --delete dev".
        List<String> cmd = getDeleteRemoteBranchCmd(remoteOrigin, branchName);
        return gitExecWithRemoteNameAndSecurityCheck(ctx, cmd,
                GitCodes.ERR_GIT_PUSH_FAILED, "Git push (remote branch delete) failed on %s - %s",
                remoteOrigin, branchName);
    }


    private static List<String> getDeleteRemoteBranchCmd(String remoteName, String branchName) {
        return Lists.newArrayList("push", remoteName, "--delete", branchName);
    }

    /**
     * Fetches one optional branch of one optional remote. It returns git's output instead of a
     * GitCommandResult, and blank arguments are simply left out.
     */
    public String fetch(AuthCtx authCtx, String remoteName, String branchName)
            throws CodedException {
        GitAuthCtxWithRemoteName ctx = new GitAuthCtxWithRemoteName(authCtx, remoteName);
        List<String> cmd = Lists.newArrayList("fetch", "-v");
        if (StringUtils.isNotBlank(remoteName)) {
            cmd.add(remoteName);
        }
        if (StringUtils.isNotBlank(branchName)) {
            cmd.add(branchName);
        }
        return gitExecWithRemoteNameAndSecurityCheck(ctx, cmd, GitCodes.ERR_GIT_FETCH_FAILED,
                "Git fetch failed (%s - %s)", StringUtils.defaultIfBlank(remoteName, DEFAULT_ORIGIN),
                StringUtils.defaultIfBlank(branchName, "no branch specified"));
    }

    /*
     * Need to add remote repository to allow any further operations to be performed
     * over pull / push etc.
     */
    public String addRemoteRepository(AuthCtx authCtx, String remoteName, String remoteUrl, boolean remoteFetch)
            throws CodedException, UnauthorizedException {
        // Arguments start as "remote add <name> <url>".
        final List<String> cmd = Lists.newArrayList("remote", "add", remoteName, remoteUrl);
        if (remoteFetch) {
            // Inserting at index 3 places -f between the name and the URL. With -f, git fetches
            // the new remote at once, so the process needs the rule-driven credentials and goes
            // through the URL-checking helper.
            cmd.add(3, "-f");
            return gitExecWithRemoteURLAndSecurityCheck(
                    authCtx, remoteUrl, cmd, GitCodes.ERR_GIT_ADD_REMOTE_FAILED,
                    "An error happened while adding the following remote: %s (%s), and then fetching it",
                    remoteName, remoteUrl);
        } else {
            // Without a fetch, the URL is still checked first, but the add itself is a local
            // config change and runs without credentials.
            checkRepositoryAccess(authCtx, remoteUrl);
            return gitExecWithoutRemoteNameNorSecurityCheck(
                    true, cmd,
                    GitCodes.ERR_GIT_ADD_REMOTE_FAILED,
                    "An error happened while adding the following remote: %s (%s), without fetching it",
                    remoteName, remoteUrl);
        }
    }

    public String changeRemoteURL(AuthCtx authCtx, String remoteName, String remoteUrl)
            throws CodedException, UnauthorizedException {
        // Check the new URL against the configured Git rules
        checkRepositoryAccess(authCtx, remoteUrl);
        // Only rewrites the local config. The check above matters because later remote commands
        // will read this URL back with getRemoteUrl.
        final List<String> cmd = Lists.newArrayList("remote", "set-url", remoteName, remoteUrl);
        return gitExecWithoutRemoteNameNorSecurityCheck(
                true, cmd,
                GitCodes.ERR_GIT_REMOTE_SET_URL_FAILED,
                "An error happened while setting the URL on the following remote: %s (%s)", remoteName,
                remoteUrl);
    }

    public String removeRemoteRepository(String remoteName) throws CodedException {
        // Local config change only, so any remote name is passed straight to git with no rule
        // check.
        List<String> cmd = Lists.newArrayList("remote", "rm", remoteName);
        return gitExecWithoutRemoteNameNorSecurityCheck(true, cmd, GitCodes.ERR_GIT_RM_REMOTE_FAILED,
                "An error happened while removing the following remote: %s", remoteName);
    }

    public String checkoutBranch(String branchName) throws CodedException {
        // Throws CodedException on failure. The overload below reports through a log tail instead.
        List<String> cmd = Lists.newArrayList("checkout", branchName);
        return gitExecWithoutRemoteNameNorSecurityCheck(
                true, cmd,
                GitCodes.ERR_GIT_CHECKOUT_FAILED,
                "Git checkout failed on '%s'", branchName);
    }

    /**
     * Same checkout as above, but the result and the command line are written to the log tail and
     * no exception is thrown.
     */
    public GitCommandResult checkoutBranch(String branchName, DKUtils.SmartLogTailBuilder logTailBuilder) {
        List<String> cmd = Lists.newArrayList("checkout", branchName);
        return gitExecWithLogTailWithoutRemoteNameNorSecurityCheck(true, cmd, logTailBuilder,
                GitCodes.INFO_GIT_CHECKOUT_BRANCH_OK, String.format("Successfully switched to '%s'", branchName),
                GitCodes.ERR_GIT_CHECKOUT_FAILED, String.format("Git checkout failed on '%s'", branchName));
    }

    public String createAndCheckoutBranch(String branchName, @Nullable String commitHash) throws CodedException {

        // With branch "feature" and commit "abc1234" the command becomes "checkout -b feature
        // abc1234". A blank or null hash starts the branch from HEAD.
        List<String> cmd = Lists.newArrayList("checkout", "-b", branchName);

        if (!StringUtils.isBlank(commitHash)) {
            cmd.add(commitHash);
        }

        return gitExecWithoutRemoteNameNorSecurityCheck(true, cmd,
                GitCodes.ERR_GIT_BRANCH_CREATION_FAILED, "Git branch creation failed on '%s'", branchName);
    }

    public String getHashFor(String ref) throws CodedException {
        // Prints the full hash of the ref. trim removes git's trailing newline.
        List<String> cmd = Lists.newArrayList("rev-parse", ref);
        return gitExecWithoutRemoteNameNorSecurityCheck(true, cmd, GitCodes.ERR_GIT_REV_PARSE_FAILED,
                        "Git rev-parse failed on '%s'", ref)
                        .trim();
    }

    public String getHashOfFile(String path) throws CodedException {
        // %H prints the full hash of the newest commit that touched the path. The output is empty
        // when no commit touched it.
        final List<String> logCmd = Lists.newArrayList("log", "-n", "1", "--pretty=format:%H", "--", path);
        return gitExecWithoutRemoteNameNorSecurityCheck(true, logCmd, GitCodes.ERR_GIT_LOG_FAILED,
                "Git log failed on '%s'", path)
                .trim();
    }

    public long getLastCommitTimestamp(String path) throws CodedException {
        final List<String> logCmd = Lists.newArrayList("log", "-n", "1", "--pretty=format:%at", "--", path);
        // %at is in epoch seconds and is turned into milliseconds (1700000000 becomes
        // 1700000000000). Empty output, for a path never committed, throws a coded error.
        final String timestamp = gitExecWithoutRemoteNameNorSecurityCheck(true, logCmd, GitCodes.ERR_GIT_LOG_FAILED,
                        "Git log failed on '%s'", path)
                .trim();
        try {
            return Long.parseLong(timestamp) * 1000L;
        } catch (NumberFormatException e) {
            throw new CodedException(GitCodes.ERR_GIT_LOG_FAILED, String.format("Git log failed on '%s'", path), e);
        }
    }

    public String getCurrentBranch() throws CodedException {
        // Prints the current branch's short name, or the word HEAD when HEAD is detached.
        List<String> cmd = Lists.newArrayList("rev-parse", "--abbrev-ref", "HEAD");
        return gitExecWithoutRemoteNameNorSecurityCheck(true, cmd, GitCodes.ERR_GIT_REV_PARSE_FAILED,
                        "Git rev-parse failed on HEAD")
                        .trim();
    }

    /**
     * Clones into rootFolder/folderName. The URL is checked here and again when the process is
     * built.
     */
    public void clone(AuthCtx authCtx, String repositoryUrl, String checkout, String folderName, boolean copyHistory)
            throws CodedException, InterruptedException, UnauthorizedException {
        checkRepositoryAccess(authCtx, repositoryUrl);

        // --progress makes git report progress even though its stderr is not a terminal. The log
        // tail built in gitExecCloneInFutureThread needs those lines to update FutureProgress,
        // while -q silences the other messages.
        final List<String> cmd = Lists.newArrayList("clone", repositoryUrl, "-q", "--progress");
        if (!copyHistory) {
            // With no history wanted, only the tip commit of each fetched branch is cloned.
            cmd.add("--depth");
            cmd.add("1");
        }
        if (StringUtils.isNotBlank(checkout)) {
            // Naming a checkout restricts the clone to that branch or tag. shortenRefName turns a
            // full ref name into the short form that --branch takes.
            cmd.add("--single-branch");
            cmd.add("--branch");
            cmd.add(GitLocalCommands.shortenRefName(checkout));
        }

        // Added last, because git clone takes the repository and then the target directory.
        cmd.add(folderName);

        try {
            gitExecCloneInFutureThread(
                    authCtx,
                    repositoryUrl, cmd, rootFolder, GitCodes.ERR_GIT_CLONE_FAILED,
                    "Git clone was unsuccessful on '" + UrlRedactionUtils.sanitizeHttpUrls(repositoryUrl) + "'");
        } catch (Exception ex) {
            // The exception is catched only to check if we are interrupted, so we can
            // convert it in an InteruptedException
            if (Thread.currentThread().isInterrupted()) {
                // Any failure seen while the thread's interrupt flag is set is reported as an
                // interruption, with the causes' messages kept.
                throw new InterruptedException(ExceptionUtils.getMessageWithCauses(ex));
            } else {
                throw ex;
            }
        }
    }

    /**
     * Clones into rootFolder itself (the "." target), so rootFolder must be empty or missing for
     * git to accept it.
     */
    public void shallowClone(AuthCtx authCtx, String repositoryUrl, String checkout, Date since)
            throws UnauthorizedException, CodedException, InterruptedException {
        // Check if remote is whitelisted or not
        checkRepositoryAccess(authCtx, repositoryUrl);

        List<String> gitCheckout = null;
        List<String> gitClone;
        // Any checkout made only of seven or more lowercase hex digits counts as a commit hash.
        // Such a value cannot be given to clone -b.
        final Pattern hashPattern = Pattern.compile("^[0-9a-f]{7,}$");
        if (StringUtils.isNotBlank(checkout) && hashPattern.matcher(checkout).matches()) {
            // For a hash, the full history is cloned so that the commit can be checked out
            // afterwards.
            gitClone = Lists.newArrayList("clone", "-q", "--progress", repositoryUrl, ".");
            gitCheckout = Lists.newArrayList("checkout", checkout);
        } else {
            gitClone = Lists.newArrayList("clone", "-q", "--progress");
            // A since date keeps only commits newer than the date, on the single branch being
            // cloned. Without a date, the depth is one commit.
            if (since != null) {
                gitClone.add("--single-branch");
                gitClone.add("--shallow-since=" + dateformat.format(since));
            } else {
                gitClone.add("--depth");
                gitClone.add("1");
            }
            if (StringUtils.isNotBlank(checkout)) {
                // Without a checkout, no -b is added and git clones the remote's default branch.
                gitClone.add("-b");
                gitClone.add(GitLocalCommands.shortenRefName(checkout));
            }
            gitClone.add(repositoryUrl);
            gitClone.add(".");
        }

        try {
            // execute clone
            gitExecCloneInFutureThread(authCtx, repositoryUrl, gitClone, rootFolder, GitCodes.ERR_GIT_CLONE_FAILED,
                    "Git clone was unsuccessful on '" + UrlRedactionUtils.sanitizeHttpUrls(repositoryUrl) + "'");
        } catch (Exception ex) {
            // The exception is catched only to check if we are interrupted, so we can
            // convert it in an InteruptedException
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException(ExceptionUtils.getMessageWithCauses(ex));
            } else if (since != null) {
                // This can happen with old version of Git
                logger.info("It seems like your git has failed to shallow-since, we are retrying without the option");
                simulateShallowSinceWithOldGit(authCtx, repositoryUrl, checkout, since);
            } else
                throw ex;
        }

        // Perform checkout if required
        if (gitCheckout != null) {
            // The checkout is run through the remote-checking builder, so it gets the same rule
            // options and author environment as the clone. It runs in rootFolder, where the clone
            // placed the files.
            try (GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(authCtx,
                        repositoryUrl, gitCheckout)) {
                ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
                pb.directory(rootFolder);
                JGitWrapper.getGitCommandResult(pb, repositoryUrl,
                        GitCodes.ERR_GIT_CHECKOUT_FAILED,
                        "Git checkout failed on '" + checkout + "'");
            } catch (CodedException ex) {
                // Coded errors keep their own code and message. Anything else is wrapped as a
                // checkout failure.
                throw ex;
            } catch (Exception ex) {
                throw new CodedException(
                        GitCodes.ERR_GIT_CHECKOUT_FAILED,
                        "Git checkout failed on '" + checkout + "'",
                        ex);
            }
        }
    }

    /**
     * Used when --shallow-since fails. It makes a full clone into rootFolder, counts the commits
     * on HEAD newer than the date, then fetches with that depth so the repository becomes shallow.
     * For example, a count of 12 gives "fetch --depth=12".
     */
    private void simulateShallowSinceWithOldGit(AuthCtx authCtx, String repositoryUrl, String checkout, Date since)
            throws InterruptedException, CodedException, UnauthorizedException {
        // The "." target clones into rootFolder itself, and copyHistory true is needed so the
        // count covers all history.
        clone(authCtx, repositoryUrl, checkout, ".", true);
        if (since != null) {
            String numberStr = numbersOfCommitsSince("HEAD", since);
            // Output that is not a number throws NumberFormatException. No commit since the date
            // still keeps one, as git refuses --depth=0.
            int number = Math.max(1, Integer.parseInt(numberStr));
            // Fetching with --depth on a full clone shortens the history to that many commits from
            // each tip.
            final List<String> cmd = Lists.newArrayList("fetch", "--depth=" + number);
            gitExecWithoutRemoteNameNorSecurityCheck(true, cmd, GitCodes.ERR_GIT_FETCH_FAILED,
                    "Git fetch --depth failed");
        }
    }

    private String numbersOfCommitsSince(String ref, Date since) throws CodedException {
        // --count prints one number, the count of commits reachable from ref and newer than the
        // date.
        List<String> cmd = Lists.newArrayList("rev-list", ref, "--since=" + dateformat.format(since), "--count");
        return gitExecWithoutRemoteNameNorSecurityCheck(true, cmd, GitCodes.ERR_GIT_REV_LIST_FAILED,
                "Git rev-list failed on '%s'", ref)
                .trim();
    }

    /**
     * Shallow clone of depth 1, or a full clone followed by a checkout when checkout looks like a
     * hash.
     */
    public void shallowClone(AuthCtx authCtx, String repositoryUrl, String checkout) throws CodedException, InterruptedException, UnauthorizedException {
        shallowClone(authCtx, repositoryUrl, checkout, null);
    }

    public List<String> listFiles(String pattern) throws CodedException {
        // A blank pattern throws IllegalArgumentException before git runs.
        Preconditions.checkArgument(StringUtils.isNotBlank(pattern),
                "Project key is not specified");
        // core.quotepath=off keeps non-ASCII names as raw bytes instead of octal escapes. -z ends
        // each name with NUL instead of a newline, so names that contain newlines survive.
        final List<String> gitLs = Lists.newArrayList("-c", "core.quotepath=off", "ls-files", "-z", pattern);
        final String data = gitExecWithoutRemoteNameNorSecurityCheck(
                true, gitLs, GitCodes.ERR_GIT_LIST_FILES_FAILED,
                "Git ls-files failed on:%s with:%s pattern", rootFolder, pattern);
        if (StringUtils.isBlank(data)) {
            return Collections.emptyList();
        } else {
            // For output "a\0b\0", split gives [a, b], because String.split drops trailing empty
            // strings.
            return Arrays.asList(data.split("\0"));
        }
    }

    public Set<String> listFilesUnmerged(String subPath) throws CodedException {
        // --diff-filter=U lists only paths with unresolved merge conflicts. --no-pager stops git
        // from starting a pager.
        final List<String> gitLs = Lists.newArrayList("--no-pager", "diff", "--name-only", "--diff-filter=U");
        final String data = gitExecWithoutRemoteNameNorSecurityCheck(
                true, gitLs, GitCodes.ERR_GIT_LIST_FILES_FAILED,
                "Git ls-files conflict on:%s ", rootFolder);
        if (StringUtils.isBlank(data)) {
            return new HashSet<>();
        } else {
            if(StringUtils.isNotBlank(subPath)) {
                // For example, "proj/a.txt" with subPath "proj" becomes "a.txt". Each line is
                // turned into a name and duplicates collapse in the set.
                return Arrays.stream(data.split("\n"))
                        .map((val) -> val.replaceFirst(subPath + File.separator, ""))
                        .collect(Collectors.toSet());
            } else {
                // Without a sub-path, names are returned as git printed them, relative to the
                // repository root.
                return new HashSet<>(Arrays.asList(data.split("\n")));
            }
        }
    }

    public List<String> listCommits(Date date) throws CodedException {
        String dateFormatted = dateformat.format(date);
        // The same formatted instant is used as both the --after and the --before bound. %H prints
        // one full hash per commit, one per line.
        List<String> cmd = Lists.newArrayList("log", "--after=" + dateFormatted,
                "--before=" + dateFormatted,
                "--pretty=format:%H");
        String output = gitExecWithoutRemoteNameNorSecurityCheck(
                true, cmd, GitCodes.ERR_GIT_LOG_FAILED, "Git log date failed").trim();
        // No matching commit gives empty output and an empty list, instead of a list holding one
        // empty string.
        if (StringUtils.isBlank(output)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(output.split("\n"));
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Private helpers
    //////////////////////////////////////////////////////////////////////

    private GitCommandResult gitExecWithLogTailWithRemoteNameAndSecurityCheck(GitAuthCtxWithRemoteName ctx,
            List<String> gitCommand, DKUtils.SmartLogTailBuilder logTailBuilder,
            GitCodes infoCode, String infoMsg, GitCodes errorCode, String errorMsg) {
        // Never throws. Every failure, including a missing remote URL or a refused URL, is turned
        // into a fatal message and a SerializedError in the result. The log tail is written in
        // order: the full command line prefixed with "$ ", then git's output, and the info message
        // is added only after git succeeds.
        GitCommandResult ret = new GitCommandResult();
        try {
            // SECURITY CHECK: we search if there is a whitelist and check if remote url
            // matches this whitelist
            String remoteURL = getRemoteURLAndCheckIfItMatchesWhitelist(ctx);
            // Try-with-resources closes the GitRemoteProcess as soon as git finishes, whether it
            // succeeded or failed. That process holds the ssh-agent pid and socket when an agent
            // was started.
            try (GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(ctx.authCtx, remoteURL,
                    gitCommand)) {
                ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
                pb.directory(rootFolder);
                logTailBuilder.appendLine("$ " + StringUtils.join(pb.command(), ' '));
                JGitWrapper.getGitCommandResult(pb, ctx.remoteName, logTailBuilder, errorCode, errorMsg);
            }
            ret.messages.withInfo(infoCode, infoMsg);
            ret.commandSucceeded = true;
        } catch (Exception ex) {
            ret.messages.withFatalV(errorCode, "%s: %s", errorMsg, ExceptionUtils.getMessageWithCauses(ex));
            // Stacks and log tails are included in the serialized error unless DKUApp is set to
            // hide them.
            ret.commandError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(),
                    !DKUApp.hideLogTails());
            ret.commandSucceeded = false;
        }
        return ret;
    }

    private GitCommandResult gitExecWithLogTailWithoutRemoteNameNorSecurityCheck(boolean iHaveCheckedThatIAmNotDoingRemoteAccess,
            List<String> gitCommand, DKUtils.SmartLogTailBuilder logTailBuilder,
            GitCodes infoCode, String infoMsg, GitCodes errorCode, String errorMsg) {
        // Local counterpart of the helper above: there is no remote lookup or rule check, and a
        // null remote is passed to JGitWrapper. Failures become a fatal result instead of an
        // exception.
        GitCommandResult ret = new GitCommandResult();
        try {
            ProcessBuilder pb = getProcessBuilderWithoutRemoteURLNorSecurityCheck(iHaveCheckedThatIAmNotDoingRemoteAccess, gitCommand);
            pb.directory(rootFolder);
            logTailBuilder.appendLine("$ " + StringUtils.join(pb.command(), ' '));
            JGitWrapper.getGitCommandResult(pb, null, logTailBuilder, errorCode, errorMsg);
            ret.messages.withInfo(infoCode, infoMsg);
            ret.commandSucceeded = true;
        } catch (Exception ex) {
            ret.messages.withFatalV(errorCode, "%s: %s", errorMsg, ExceptionUtils.getMessageWithCauses(ex));
            ret.commandError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(),
                    !DKUApp.hideLogTails());
            ret.commandSucceeded = false;
        }
        return ret;
    }

    private String gitExecWithRemoteNameAndSecurityCheck(GitAuthCtxWithRemoteName ctx, List<String> gitCommand,
            GitCodes errorGitCode, @PrintFormat String errorMessage, Object... errorFormat)
            throws CodedException {
        // Looks up the remote's configured URL, checks it, then runs git with the matching rule's
        // options. CodedException passes through unchanged. Any other exception, such as
        // UnauthorizedException or InterruptedException, becomes a CodedException with the
        // formatted message after URL sanitizing. For example, "Git push failed on %s - %s" with
        // "origin" and "main" gives "Git push failed on origin - main".
        try {
            // SECURITY CHECK: we search if there is a whitelist and check if remote url
            // matches this whitelist
            String remoteURL = getRemoteURLAndCheckIfItMatchesWhitelist(ctx);
            try (GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(ctx.authCtx, remoteURL,
                    gitCommand)) {
                ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
                pb.directory(rootFolder);
                // The logged arguments go through sanitizeHttpUrls, which is also applied to every
                // other logged command and wrapped message here.
                logger.info("Executing " + UrlRedactionUtils.sanitizeHttpUrls(JSON.log(gitCommand)) + " in " + rootFolder);
                return JGitWrapper.getGitCommandResult(pb, remoteURL, errorGitCode, errorMessage, errorFormat);
            }
        } catch (CodedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CodedException(errorGitCode,
                    UrlRedactionUtils.sanitizeHttpUrls(String.format(errorMessage, errorFormat)), ex);
        }
    }

    public String gitExecWithRemoteURLAndSecurityCheck(AuthCtx authCtx, String remoteURL, List<String> gitCommand,
            GitCodes errorGitCode, @PrintFormat String errorMessage, Object... errorFormat)
            throws CodedException {
        // Public, and takes the URL directly instead of reading it from a configured remote.
        // listRefs and addRemoteRepository use it for URLs that no remote holds yet.
        try {
            try (GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(authCtx, remoteURL,
                    gitCommand)) {
                ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
                pb.directory(rootFolder);
                logger.info("Executing " + UrlRedactionUtils.sanitizeHttpUrls(JSON.log(gitCommand)) + " in " + rootFolder);
                return JGitWrapper.getGitCommandResult(pb, remoteURL, errorGitCode, errorMessage, errorFormat);
            }
        } catch (CodedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CodedException(errorGitCode,
                    UrlRedactionUtils.sanitizeHttpUrls(String.format(errorMessage, errorFormat)), ex);
        }
    }


    private String gitExecWithoutRemoteNameNorSecurityCheck(boolean iHaveCheckedThatIAmNotDoingRemoteAccess, List<String> gitCommand,
            GitCodes errorGitCode, @PrintFormat String errorMessage, Object... errorFormat)
            throws CodedException {
        // Only building the process is wrapped in the try. Errors from running git come from
        // JGitWrapper's own CodedException, which this method declares.
        ProcessBuilder pb;
        try {
            pb = getProcessBuilderWithoutRemoteURLNorSecurityCheck(iHaveCheckedThatIAmNotDoingRemoteAccess, gitCommand);

        } catch (Exception ex) {
            throw new CodedException(errorGitCode,
                    UrlRedactionUtils.sanitizeHttpUrls(String.format(errorMessage, errorFormat)), ex);
        }
        pb.directory(rootFolder);
        logger.info("Executing " + UrlRedactionUtils.sanitizeHttpUrls(JSON.log(gitCommand)) + " in " + rootFolder);
        return JGitWrapper.getGitCommandResult(pb, null, errorGitCode, errorMessage, errorFormat);
    }


    private ProcessBuilder getProcessBuilderWithoutRemoteURLNorSecurityCheck(boolean iHaveCheckedThatIAmNotDoingRemoteAccess,
            final List<String> gitCommand) {
        // A Java assert, evaluated only when assertions are enabled. Otherwise the flag has no
        // effect.
        assert iHaveCheckedThatIAmNotDoingRemoteAccess;
        // Called before every process is built here, so a call made while a transaction is
        // attached to the thread is reported.
        TransactionContext.warnAttachedTransaction();
        List<String> finalCommand = new ArrayList<>();
        finalCommand.add("git");
        // The safety -c options must come before the subcommand, because git reads -c only ahead
        // of it.
        addCoreSafetiesToGitCommand(finalCommand);
        finalCommand.addAll(gitCommand);
        logger.info("Will execute Git command: " + UrlRedactionUtils.sanitizeHttpUrls(StringUtils.join(finalCommand, " ")));

        ProcessBuilder pb = new ProcessBuilder(finalCommand);

        // Piping the environement
        pb.environment().put("GIT_ASKPASS", "echo");

        return pb;
    }


    /*
     * We directly spawn the Git command line here, with the configuration and
     * credentials matching the remote URL.
     */
    private GitRemoteProcess getProcessBuilderWithRemoteURLAndSecurityCheck(AuthCtx authCtx, String remoteURL,
            final List<String> gitCommand) throws UnauthorizedException, CodedException {
        // The order of arguments is: git, the safety options, the rule's -c options, the SSH
        // command, then the caller's subcommand. Every -c must come before the subcommand.
        TransactionContext.warnAttachedTransaction();

        // Fails if the remote URL is not allowed by the configured Git rules
        GeneralSettingsDAO.GitEnforcedConfigurationRule rule = checkRepositoryAccess(authCtx, remoteURL);

        List<String> finalCommand = new ArrayList<>();
        finalCommand.add("git");
        addCoreSafetiesToGitCommand(finalCommand);
        Map<String, String> agentEnv = null;

        if (rule != null) {
            // Each key/value pair becomes "-c key=value", in the rule's list order.
            for(SimpleKeyValue skv : rule.gitConfigurationOptions) {
                finalCommand.add("-c");
                finalCommand.add(skv.key + "=" + skv.value);
            }
            if (rule.dssControlsSSHCommand) {
                // StrictHostKeyChecking=yes makes ssh refuse hosts whose key is not already known.
                // IdentitiesOnly=no lets ssh also try keys held by an agent.
                if (rule.isPerUserSSHKeysDisabled()) {
                    finalCommand.add("-c");
                    finalCommand.add("core.sshCommand=ssh -o StrictHostKeyChecking=yes -o IdentitiesOnly=no");
                } else {
                    GitCredentialsService gitCredentialsService = SpringUtils.getBean(GitCredentialsService.class);
                    TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                    // The read transaction is open only while the user's SSH credentials for this
                    // URL are loaded. It is closed before git runs.
                    try (Transaction t = transactionService.beginRead()){
                        // Loading SSH credentials specified by the user
                        List<ICredentialsService.SSHCredential> userGitCredentialsForRepo = gitCredentialsService.getUserGitCredentialsForRepo(authCtx, remoteURL);
                        // A user with no stored key gets the plain SSH command, and no agent is
                        // started.
                        if (userGitCredentialsForRepo.isEmpty()) {
                            finalCommand.add("-c");
                            finalCommand.add("core.sshCommand=ssh -o StrictHostKeyChecking=yes -o IdentitiesOnly=no");
                        } else {
                            // Uses the same options as the other branches. The keys reach ssh
                            // through the agent, whose SSH_AUTH_SOCK is put into the git
                            // environment further down.
                            StringBuilder sshCmd = new StringBuilder("ssh -o StrictHostKeyChecking=yes -o IdentitiesOnly=no");

                            ExecResult execResult = startSshAgent();
                            agentEnv = parseSshAgentEnv(execResult);
                            String sshAuthSock = agentEnv.get("SSH_AUTH_SOCK");
                            // Keys are loaded one at a time. A key that fails is logged and
                            // skipped, and the remaining keys are still tried.
                            for (ICredentialsService.SSHCredential credential : userGitCredentialsForRepo) {
                                try {
                                    addKeyToAgent(credential.sshPrivateKey.secret, credential.sshPassphrase.secret, sshAuthSock);
                                } catch (IOException | InterruptedException | RuntimeException e) {
                                    logger.warn("Failed to load SSH key '" + credential.getKeyname()+ "' into the ssh-agent. The key will be skipped.", e);
                                }
                            }
                            finalCommand.add("-c");
                            finalCommand.add("core.sshCommand=" + sshCmd);
                        }
                    } catch (IOException | InterruptedException e) {
                        // When the agent cannot start or its output cannot be read, no
                        // core.sshCommand is added and git runs with its default ssh. agentEnv
                        // then stays null unless it was set before the failure.
                        logger.warn("Couldn't load the SSH credentials", e);
                    }
                }
            }
        }
        finalCommand.addAll(gitCommand);
        logger.info("Will execute Git command: " + UrlRedactionUtils.sanitizeHttpUrls(StringUtils.join(finalCommand, " ")));

        ProcessBuilder pb = new ProcessBuilder(finalCommand);

        // Piping the environement
        pb.environment().put("GIT_ASKPASS", "echo");

        // Git author
        GitModel.GitAuthor author = new GitModel.GitAuthor(authCtx);
        if (StringUtils.isNotBlank(author.name)) {
            pb.environment().put("GIT_AUTHOR_NAME", author.name);
        }
        if (StringUtils.isNotBlank(author.email)) {
            pb.environment().put("GIT_AUTHOR_EMAIL", author.email);
        }

        JGitCommitUtils.applyCommitterEnvironmentIfConfigured(pb.environment(), author);

        // Replacing HOME changes which global git configuration the process reads.
        if (rule != null && StringUtils.isNotBlank(rule.alternateHomeDir)) {
                pb.environment().put("HOME", rule.alternateHomeDir);
        }

        if (agentEnv != null) {
            pb.environment().putAll(agentEnv);
        }

        // The agent pid and socket are null when no agent was started. Every caller closes this
        // object with try-with-resources.
        return new GitRemoteProcess(pb,
                agentEnv != null ? agentEnv.get("SSH_AGENT_PID") : null,
                agentEnv != null ? agentEnv.get("SSH_AUTH_SOCK") : null);
    }

    /* ------------------------------------------------------------ */

    public static ExecResult addKeyToAgent(
            String privateKeyPem,
            String sshPassphrase,
            String sshAuthSock)
            throws IOException, InterruptedException {

        // Feeds one private key to an agent through "ssh-add -", which reads the key from stdin.
        // SSH_AUTH_SOCK tells ssh-add which agent to use.
        Path askPassScript = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("ssh-add", "-");

            Map<String, String> env = pb.environment();
            env.put("SSH_AUTH_SOCK", sshAuthSock);

            String hangingCmdRootCause = "Unknown";
            // SSH_ASKPASS_REQUIRE=force makes ssh-add ask the askpass program even without a
            // terminal. The passphrase reaches the script through an environment variable instead
            // of the command line. With no passphrase, no script is made, and ssh-add blocks on a
            // protected key until exec's five second limit.
            if (sshPassphrase != null && !sshPassphrase.isBlank()) {
                // Create askpass script
                askPassScript = createAskPassScript();
                env.put("SSH_ASKPASS", askPassScript.toAbsolutePath().toString());
                env.put("SSH_ASKPASS_REQUIRE", "force");
                env.put("DKU_PASSPHRASE", sshPassphrase);

                // Fallback envs (some versions need DISPLAY even with askpass)
                env.put("DISPLAY", ":0");
                // Replaces the generic cause given in exec's timeout message, because a wrong
                // passphrase makes ssh-add prompt again.
                hangingCmdRootCause = "ssh-add is blocked, likely waiting for a passphrase because the provided passphrase is incorrect";
            }

            // The key text always ends with a newline before it is written to ssh-add's stdin.
            String key = privateKeyPem.endsWith("\n") ? privateKeyPem : privateKeyPem + "\n";
            ExecResult res = exec(pb, key, hangingCmdRootCause);

            // A nonzero exit code becomes an IOException that carries both output streams. The
            // caller logs it and skips that key.
            if (res.rv != 0) {
                throw new IOException(
                        "ssh-add failed (exit " + res.rv + ")\n"
                                + "stdout:\n" + res.out + "\n"
                                + "stderr:\n" + res.err);
            }
            return res;
        } finally {
            // The script holds no secret itself, but it is removed in finally whether ssh-add
            // succeeded, failed or timed out. A failed delete is ignored.
            if (askPassScript != null) {
                try {
                    Files.deleteIfExists(askPassScript);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static Path createAskPassScript() throws IOException {
        // createTempFile gives a unique name in the system temporary folder.
        Path script = Files.createTempFile("ssh-askpass-", ".sh");
        // The script prints the DKU_PASSPHRASE variable, which addKeyToAgent sets in ssh-add's
        // environment and which the script inherits.
        String content = "#!/bin/sh\n" +
                "echo \"$DKU_PASSPHRASE\"\n";
        Files.writeString(script, content, StandardCharsets.UTF_8);
        // Marked executable so that ssh-add can run it as SSH_ASKPASS.
        script.toFile().setExecutable(true);
        return script;
    }


    public static ExecResult startSshAgent() throws IOException, InterruptedException {
        // -s prints Bourne-shell variable assignments. -t 1800 sets the default key lifetime to
        // 1800 seconds, which is 30 minutes. The agent forks into the background and this process
        // exits, so exec's five second wait is enough.
        ProcessBuilder pb = new ProcessBuilder("ssh-agent", "-s", "-t", "1800");
        ExecResult res = exec(pb, null, "unknown");
        if (res.rv != 0) {
            throw new IOException(
                    "ssh-agent failed (exit " + res.rv + ")\n"
                            + "stdout:\n" + res.out + "\n"
                            + "stderr:\n" + res.err
            );
        }
        return res;
    }

    public static Map<String, String> parseSshAgentEnv(ExecResult res) throws IOException {
        Map<String, String> env = new HashMap<>();
        // For output like "SSH_AUTH_SOCK=/tmp/s; export SSH_AUTH_SOCK; SSH_AGENT_PID=42; export
        // SSH_AGENT_PID;", splitting on ";" and trimming gives "SSH_AUTH_SOCK=/tmp/s" and
        // "SSH_AGENT_PID=42". Every other piece is ignored.
        for (String part : res.out.split(";")) {
            String line = part.trim();
            if (line.startsWith("SSH_AUTH_SOCK=")) {
                env.put("SSH_AUTH_SOCK", stripShellValue(line.substring("SSH_AUTH_SOCK=".length())));
            } else if (line.startsWith("SSH_AGENT_PID=")) {
                env.put("SSH_AGENT_PID", stripShellValue(line.substring("SSH_AGENT_PID=".length())));
            }
        }
        // Both variables are needed: the socket lets ssh-add and git's ssh reach the agent, and
        // the pid is passed to GitRemoteProcess. If either is missing, an IOException is thrown
        // with the raw output.
        if (!env.containsKey("SSH_AUTH_SOCK") || !env.containsKey("SSH_AGENT_PID")) {
            throw new IOException(
                    "ssh-agent output did not contain expected variables\n"
                            + "stdout:\n" + res.out
            );
        }
        return env;
    }

    private static String stripShellValue(String value) {
        String v = value.trim();
        // Removes one pair of matching outer quotes: "'abc'" gives abc. A value with unmatched
        // quotes is kept as it is.
        if ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))) {
            v = v.substring(1, v.length() - 1);
        }
        return v;
    }

    /**
     * Exit code and the full text of stdout and stderr from exec, each decoded as UTF-8.
     */
    public static class ExecResult {
        public final int rv;
        public final String out;
        public final String err;
        ExecResult(int rv, String out, String err) {
            this.rv = rv;
            this.out = out;
            this.err = err;
        }
    }

    /**
     * Starts a process, optionally writes stdin and waits for it to finish.
     */
    static ExecResult exec(ProcessBuilder pb, @Nullable String stdin, String hangingCmdRootCause)
            throws IOException, InterruptedException {

        // Writing stdin and then closing the writer closes the process's stdin, so a reader such
        // as ssh-add sees the end of input and stops reading.
        Process p = pb.start();
        // If stdin is null we close it (so that a command awaiting stdin won't wait indefinitely)
        if (stdin != null) {
            try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
                w.write(stdin);
            }
        } else {
            p.getOutputStream().close();
        }

        // Timeout: If the process does not finish after five seconds, it is killed and an error is raised
        final boolean finished = p.waitFor(5, TimeUnit.SECONDS);
        if (!finished) {
            // The process is killed before the error is raised. The RuntimeException is caught by
            // the per-key catch in the remote builder, so a hanging ssh-add only skips that key.
            p.destroyForcibly();
            throw new RuntimeException(
                    "The command took more than 5 seconds to respond, most likely due to an interactive prompt." +
                            " Probable cause: " + hangingCmdRootCause
            );
        }

        String out;
        String err;
        // Both streams are read only after the process has ended, each to its end.
        try (InputStream stdout = p.getInputStream();
             InputStream stderr = p.getErrorStream()) {
            out = new String(stdout.readAllBytes(), StandardCharsets.UTF_8);
            err = new String(stderr.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The process has already ended, so this waitFor returns its exit code at once.
        int rv = p.waitFor();
        return new ExecResult(rv, out, err);
    }

    /* ------------------------------------------------------------ */
    private void addCoreSafetiesToGitCommand(List<String> gitCommand) {
        // commit.gpgsign=false is always set, so commits never try to sign. The two settings below
        // default to true. core.symlinks=false makes git check out symlinks as plain files holding
        // the link text. core.hooksPath=/dev/null points hooks at a path with no hook scripts, so
        // none run.
        gitCommand.add("-c");
        gitCommand.add("commit.gpgsign=false");
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
            gitCommand.add("-c");
            gitCommand.add("core.symlinks=false");
        }
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
            gitCommand.add("-c");
            gitCommand.add("core.hooksPath=/dev/null");
        }
    }

    /**
     * We directly spawn the Git command line here to ensure the right credentials.
     *
     * @throws CodedException
     */
    private void gitExecCloneInFutureThread(AuthCtx authCtx,
            String remoteURL, final List<String> gitCommand, final File dir, GitCodes gitCodes, String errorMessage)
            throws UnauthorizedException, CodedException {
        // Return the ProcessBuilder after Whitelist check
        try (GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(authCtx,
                    remoteURL, gitCommand)) {
            // The process runs in dir, which the clone methods set to rootFolder. For shallowClone
            // the "." target therefore means rootFolder itself.
            ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
            pb.directory(dir);
            JGitWrapper.getGitCommandResult(pb, remoteURL,
                    new DKUtils.SmartLogTailBuilder() {
                        // Matches progress lines such as "Receiving objects:  45% (9/20)". Group 1
                        // is the phase, "Receiving objects", and group 2 is the percentage, 45.
                        // One to three spaces may follow the colon.
                        final Matcher percentMatcher = Pattern.compile("([^:]+): {1,3}(\\d{1,3})%").matcher("");
                        String lastMessage = null;

                        @Override
                        public synchronized void appendLine(String line) {
                            super.appendLine(line);
                            try {
                                percentMatcher.reset(line);
                                if (percentMatcher.find()) {
                                    // A new phase pops the previous progress state and pushes one
                                    // with a maximum of 100. Further lines of the same phase only
                                    // update the value.
                                    if (lastMessage == null || !lastMessage.equals(percentMatcher.group(1))) {
                                        FutureProgress.popState();
                                        lastMessage = percentMatcher.group(1);
                                        FutureProgress.pushState(lastMessage, 100.0, FutureProgressState.StateUnit.NONE);
                                    }
                                    FutureProgress.updateState(Integer.parseInt(percentMatcher.group(2)));
                                }
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored before the RuntimeException stops
                                // the clone. The catch in clone or shallowClone then sees the flag
                                // and rethrows an InterruptedException.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException("Git command (" + StringUtils.join(gitCommand, " ") + ") was aborted",
                                        e);
                            }
                        }
                    }, gitCodes, errorMessage);
        }
    }


    /**
     * Gets the URL of the remote and checks it against the rules matching it.
     *
     * @param ctx
     * @return the remote URL
     * @throws UnauthorizedException
     * @throws InterruptedException
     * @throws CodedException
     */
    public String getRemoteURLAndCheckIfItMatchesWhitelist(GitAuthCtxWithRemoteName ctx)
            throws UnauthorizedException, InterruptedException, CodedException {
        // A Java assert, evaluated only when assertions are enabled. GitAuthCtxWithRemoteName
        // already replaces a blank name with "origin".
        assert ctx.remoteName != null;
        String remoteUrl = getRemoteUrl(ctx.authCtx, ctx.remoteName);
        if (StringUtils.isBlank(remoteUrl)) {
            // A remote with no URL cannot be checked, so it is refused with the "no-remote-url"
            // reason instead of running git unchecked.
            throw new UnauthorizedException("Remote URL is null, cannot check security", "no-remote-url");
        }

        checkRepositoryAccess(ctx.authCtx, remoteUrl);

        return remoteUrl;
    }

    private String getRemoteUrl(AuthCtx authCtx, String remoteName) throws CodedException {
        Preconditions.checkNotNull(authCtx);
        Preconditions.checkNotNull(remoteName);
        // For remote "origin" this reads the remote.origin.url config key. It runs locally without
        // a rule check, because it only reads config.
        ArrayList<String> gitCommand = Lists.newArrayList("config", "--get", "remote." + remoteName + ".url");


        // Return the ProcessBuilder
        ProcessBuilder pb = getProcessBuilderWithoutRemoteURLNorSecurityCheck(true, gitCommand);

        // Piping the project folder
        pb.directory(rootFolder);
        logger.info("Executing " + UrlRedactionUtils.sanitizeHttpUrls(JSON.log(gitCommand)) + " in " + rootFolder);
        String output = JGitWrapper.getGitCommandResult(pb, null, GitCodes.ERR_GIT_GET_REMOTE_FAILED, "Git config get remote failed");
        // Remove the final '\n' from the output
        return StringUtils.deleteWhitespace(output.split("\n")[0]);
    }

    // Tells whether the pull failed because the remote URL is not allowed by the Git rules
    private static boolean isRemoteGitPermissionError(SerializedError commandError) {
        // True only when a failure exists and its code equals the code for a URL refused by the
        // Git rules. pullRebase uses it to skip the rebase abort.
        return (commandError != null) && GitCodes.ERR_GIT_URL_DOES_NOT_MATCH_WHITELIST.getCode().equals(commandError.code);
    }

    /**
     * One static logger under the "dku.gitcli" name, shared by every instance and by the static
     * helpers.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.gitcli");
}
