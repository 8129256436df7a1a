/*
 * Runs the git command-line tool in the work tree of a JGit repository. buildGitCommand puts -c
 * overrides before the caller's arguments: signing is always off, and symlinks and hooks are off
 * unless app parameters, which default to true, say otherwise. buildGitProcess sets the working
 * directory and author and committer environment variables. getGitCommandResult runs the process,
 * maps a non-zero exit to a version, authentication or caller-given code by matching stderr text,
 * redacts URLs in most messages, and on success returns stderr followed by stdout.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.Nullable;

public class JGitWrapper {
    /**
     * Quoted in the error raised when git rejects an option.
     */
    public static final String GIT_MINIMUM_VERSION = "v2.12.0";

    /**
     * The work tree of this handle's repository becomes the working directory of every spawned
     * process.
     */
    protected Git git;

    public JGitWrapper(Git git) {
        this.git = git;
    }

    protected List<String> buildGitCommand(@PrintFormat String... params) {
        List<String> command = new ArrayList<>();
        command.add("git");
        // Never sign commits
        command.add("-c");
        command.add("commit.gpgsign=false");
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
            command.add("-c");
            command.add("core.symlinks=false");
        }
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
            command.add("-c");
            // Pointing hooksPath at /dev/null leaves git no hook scripts to find.
            command.add("core.hooksPath=/dev/null");
        }
        // Caller arguments follow the global options; for example ("status") with both parameters
        // at their defaults yields git -c commit.gpgsign=false -c core.symlinks=false -c
        // core.hooksPath=/dev/null status.
        command.addAll(Arrays.asList(params));
        return command;
    }

    protected ProcessBuilder buildGitProcess(GitModel.@Nullable GitAuthor author, @PrintFormat String... params) {
        logger.info("Running in " + git.getRepository().getWorkTree());
        ProcessBuilder pb = new ProcessBuilder(buildGitCommand(params));
        pb.directory(git.getRepository().getWorkTree());
        // With a null author the process inherits the parent environment's identity; blank name or
        // email values are skipped one by one.
        if (author != null) {
            if (StringUtils.isNotBlank(author.name)) {
                pb.environment().put("GIT_AUTHOR_NAME", author.name);
            }
            if (StringUtils.isNotBlank(author.email)) {
                pb.environment().put("GIT_AUTHOR_EMAIL", author.email);
            }
            JGitCommitUtils.applyCommitterEnvironmentIfConfigured(pb.environment(), author);
        }
        return pb;
    }

    protected String executeGitCommand(GitModel.GitAuthor author, GitCodes errorGitCode, String errorMessage, @PrintFormat String... params) throws CodedException {
        // Passes no repository URL, so any GitCodedException thrown carries a null repositoryUrl.
        return getGitCommandResult(buildGitProcess(author, params), null,  errorGitCode, errorMessage);
    }

    public static String getGitCommandResult(ProcessBuilder pb, @Nullable String gitRepositoryUrl, GitCodes errorGitCode, String errorMessage, @PrintFormat Object... errorFormat) throws CodedException {
        return getGitCommandResult(pb, gitRepositoryUrl, null , errorGitCode, errorMessage, errorFormat);
    }

    public static String getGitCommandResult(ProcessBuilder pb, @Nullable String gitRepositoryUrl, DKUtils.@Nullable SmartLogTailBuilder logTailBuilder, GitCodes errorGitCode, String errorMessage, @PrintFormat Object... errorFormat) throws CodedException {
        DKUtils.ExecutionResults executionResults = null;
        try {
            // The log-tail builder, when given, selects the other execution overload; otherwise
            // plain output capture is used.
            if (logTailBuilder == null) {
                executionResults = DKUtils.execAndGetOutputAndErrors(pb);
            }
            else {
                executionResults = DKUtils.execAndGetOutputAndErrors(pb, logTailBuilder);
            }

        } catch (Exception e) {
            // No execution results are available when the process could not run
            String fullErrorMessage = String.format(errorMessage, errorFormat) + ":" + e.getMessage();
            // A process that cannot be run raises a plain CodedException rather than
            // GitCodedException, so no repository URL is attached.
            throw new CodedException(errorGitCode, UrlRedactionUtils.sanitizeHttpUrls(fullErrorMessage));
        }
        if (executionResults.rv != 0) {
            // Checks run in this order and the first match wins; for example stderr holding both
            // "unknown option" and "Permission denied" reports a version error. Matches are plain
            // substrings, so any "401" in stderr counts as an authentication failure.
            if (executionResults.err.contains("unknown option")) {
                // This message carries no process output and is not passed through URL redaction.
                throw new GitCodedException(gitRepositoryUrl, GitCodes.ERR_GIT_VERSION_ERROR,
                        "Current Git version is too old. Please upgrade Git to minimum " + GIT_MINIMUM_VERSION + ".");
            }
            else if (executionResults.err.contains("Permission denied")
                    || executionResults.err.contains("could not read from remote")
                    || executionResults.err.contains("401")
                    || executionResults.err.contains("correct access rights")) {
                logger.warn("Credentials failed due to authentication");
                throw new GitCodedException(gitRepositoryUrl, GitCodes.ERR_GIT_AUTHENTICATION_FAILED, UrlRedactionUtils.sanitizeHttpUrls("Git permission denied: " + executionResults.out + "\n" + executionResults.err));
            } else {
                throw new GitCodedException(gitRepositoryUrl, errorGitCode, UrlRedactionUtils.sanitizeHttpUrls(String.format(errorMessage, errorFormat) + ": " + executionResults.out + "\n" + executionResults.err));
            }
        }
        // Stderr and stdout are joined with no separator, stderr first.
        return executionResults.err + executionResults.out;
    }


    /**
     * Coded error that also records the repository URL involved, which may be null.
     */
    public static class GitCodedException extends CodedException {
        public @Nullable String repositoryUrl;

        public GitCodedException(@Nullable String repositoryUrl, InfoMessage.MessageCode code, String info) {
            super(code, info);
            this.repositoryUrl = repositoryUrl;
        }
    }


    protected static DKULogger logger = DKULogger.getLogger("dku.jgit");
}
