/*
 * Plain data holder for the changes since a previous bundle: its id and time, plus git diff and
 * log entries.
 */
package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.transactions.git.GitModel;

import java.util.ArrayList;
import java.util.List;

public class BundleChangelog {
    public String previousBundleId;

    public Long previousBundleTime;

    public List<GitModel.DKUDiffEntry> diffEntries = new ArrayList<>();
    public List<GitModel.DKULogEntry> logEntries = new ArrayList<>();

    /**
     * These counts are ordinary fields; nothing here derives them from or keeps them in step with
     * the list sizes.
     */
    public int logEntriesCount;
    public int diffEntriesCount;
}
