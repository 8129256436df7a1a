package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;

import java.util.Collection;
import java.util.List;

/**
 * One Git commit to make: either the exact list of changed files, or file patterns to stage when
 * the changes are not known one by one (changes is then null).
 */
public class CommitDef {
    /** Which repository or part of it the commit goes to; null for the global one */
    public final String itemId;
    public final GitModel.GitAuthor author;
    public final String message;
    public final Collection<RelFile> changes;
    public final List<String> filePatterns;

    public CommitDef(String itemId, GitModel.GitAuthor author, String message, Collection<RelFile> changes) {
        this.itemId = itemId;
        this.author = author;
        this.message = message;
        this.changes = changes;
        this.filePatterns = null;
    }

    public CommitDef(String itemId, GitModel.GitAuthor author, String message, List<String> filePatterns) {
        this.itemId = itemId;
        this.author = author;
        this.message = message;
        this.changes = null;
        this.filePatterns = filePatterns;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[itemId=" + itemId + " message=" + message
                + (changes != null ? " changes=" + changes : " filePatterns=" + filePatterns) + "]";
    }
}
