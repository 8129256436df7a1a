package com.daltetra.dip.git;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregate result for a single Git repository, including a set of {@link GitAccessTestResult} results
 * coming from all its {@link ICredentialsService.SSHCredential}
 */
public class GitRepositoryTestResult {

    /**
     * Git remote URL
     */
    private String repositoryUrl;

    /**
     * {@code true} when at least one credential can fetch & commit
     */
    private boolean overallSuccess = false;

    /**
     * {@code true} if the blocking rules prevent the use of the repository
     */
    private boolean blockedByRules = false;

    /**
     * Message related with the ignore origins
     */
    private String blockedMessage;

    /**
     * Result of performing actual read/write on a repository, only for the default DSS key
     */
    public GitAccessTestResult defaultKeys;

    /**
     * Entries keep insertion order and are never deduplicated, so adding the same credential
     * result twice lists it twice.
     */
    private List<GitAccessTestResult> keyResults = new ArrayList<>();

    public GitRepositoryTestResult(String repository) {
        this.repositoryUrl = repository;
    }

    public void addResult(GitAccessTestResult result) {
        keyResults.add(result);
    }

    public void addResults(List<GitAccessTestResult> results) {
        keyResults.addAll(results);
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public boolean isBlockedByRules() {
        return blockedByRules;
    }

    public void setBlockedByRules(boolean blockedByRules) {
        this.blockedByRules = blockedByRules;
    }

    public String getBlockedMessage() {
        return blockedMessage;
    }

    public void setBlockedMessage(String blockedMessage) {
        this.blockedMessage = blockedMessage;
    }

    /**
     * Returns the live list, so callers can change it.
     */
    public List<GitAccessTestResult> getKeyResults() {
        return keyResults;
    }

    public boolean isOverallSuccess() {
        return overallSuccess;
    }

    /**
     * Nothing in this class derives overallSuccess from keyResults. It stays false unless a caller
     * sets it.
     */
    public void setOverallSuccess(boolean overallSuccess) {
        this.overallSuccess = overallSuccess;
    }

}
