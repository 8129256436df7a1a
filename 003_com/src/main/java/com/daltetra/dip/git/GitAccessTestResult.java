package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports specific steps tested by {@link GitCredentialsService#testSSHCredentialWithGitRepositories}
 */
public class GitAccessTestResult {
    /**
     * Represents the {@link ICredentialsService.SSHCredential} name or "(default DSS key)" for the default SSH key
     */
    private String credentialName;

    /**
     * Represents the Git remote URL being tested
     */
    private String repo;

    /**
     * {@code true} when we can fetch
     */
    private boolean readAccessOk = false;

    /**
     * {@code true} when we can commit
     */
    private boolean writeAccessOk = false;

    /**
     * skip repository when it doesn't match the list of remotes allowed for the user / group
     * or if there are no credential allowed to this repository
     */
    private boolean skippedByRegex = false;

    /**
     * Optional info passed along
     */
    private String message;

    /**
     * Collected along tests
     */
    private List<String> logs = new ArrayList<>();

    public GitAccessTestResult(String credentialName, String repo) {
        this.credentialName = credentialName;
        this.repo = repo;
    }

    public boolean isSkippedByRegex() {
        return skippedByRegex;
    }

    public void setSkippedByRegex(boolean skippedByRegex) {
        this.skippedByRegex = skippedByRegex;
    }

    public void setReadAccessOk(boolean ok) {
        this.readAccessOk = ok;
    }

    public void setWriteAccessOk(boolean ok) {
        this.writeAccessOk = ok;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public void log(String msg) {
        this.logs.add(msg);
    }

    /**
     * All stdout lines are logged before any stderr line, so the two streams appear as separate
     * blocks rather than in the order they were written.
     */
    public void log(GitRemoteCommands.ExecResult execResult) {
        logStream("stdout", execResult.out);
        logStream("stderr", execResult.err);
    }

    /**
     * Blank output adds nothing. Otherwise each non-blank line becomes its own entry, e.g. "
     * debug: stderr - Permission denied".
     */
    private void logStream(String label, String content) {
        if (StringUtil.isBlank(content)) { return; }
        content.lines()
                .filter(StringUtil::isNotBlank)
                .forEach(line -> log("      debug: " + label + " - " + line));
    }

    public String getCredentialName() {
        return credentialName;
    }

    public String getRepo() {
        return repo;
    }

    public boolean isReadAccessOk() {
        return readAccessOk;
    }

    public boolean isWriteAccessOk() {
        return writeAccessOk;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live list, so anything a caller adds here becomes part of this result.
     */
    public List<String> getLogs() {
        return logs;
    }

    @Override
    public String toString() {
        // Repo and logs are left out, so results for different repositories look alike here.
        return String.format("[%s] read=%s write=%s skippedByRegex=%s msg=%s",
                credentialName, readAccessOk, writeAccessOk, skippedByRegex, message);
    }

}
