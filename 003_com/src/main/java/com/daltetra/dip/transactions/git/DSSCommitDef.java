package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;

import java.util.Collection;
import java.util.List;

/**
 * A commit of the DSS configuration, tagged with what it is about: a project (itemId is the
 * project key), a plugin (itemId is the plugin id, or null for a single plugins repository) or the
 * rest of the configuration.
 */
public class DSSCommitDef extends CommitDef {
    public enum CommitDefType {
        GLOBAL,
        PROJECT,
        PLUGIN
    }

    public final CommitDefType type;

    public DSSCommitDef(CommitDefType type, String itemId, GitModel.GitAuthor author, String message, Collection<RelFile> changes) {
        super(itemId, author, message, changes);
        this.type = type;
    }

    public DSSCommitDef(CommitDefType type, String itemId, GitModel.GitAuthor author, String message, List<String> filePatterns) {
        super(itemId, author, message, filePatterns);
        this.type = type;
    }

    @Override
    public String toString() {
        return type + ":" + super.toString();
    }
}
