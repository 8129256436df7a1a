package com.daltetra.dip.fs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules that select the files of a folder dataset, and the pruning of folders while they are listed. */
class FilesSelectionRulesTest {
    @Test
    void aFolderHoldingIncludedFilesIsNotPruned() {
        FilesSelectionRule tmpFolders = new FilesSelectionRule();
        tmpFolders.expr = "data/logs/**/tmp/**";
        FilesSelectionRules rules = new FilesSelectionRules();
        rules.mode = FilesSelectionRules.Mode.RULES_ALL_BUT_EXCLUDED;
        rules.excludeRules.add(tmpFolders);

        assertTrue(rules.includes("data/logs/2024/app.log"));
        assertFalse(rules.excludesPrefix("data/logs/2024"), "the folder holds an included file");
    }
}
