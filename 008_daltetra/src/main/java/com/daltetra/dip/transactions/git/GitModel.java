/*
 * Holds plain data types for Git results: diffs with line counts, commit logs, remotes, tracking
 * counts, branches, references and authors. All fields are public and mutable except GitAuthor's
 * name and email. Only Diff.computeStats, DKULogEntry.fromCommit and GitAuthor carry logic, and
 * GitAuthor's equality looks at the name alone.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitModel {
    public static class DiffStatEntry {
        public int addedLines;
        public int removedLines;
    }

    public static class DKUDiffEntry {
        public DiffEntry.ChangeType changeType;
        public String oldPath;
        public String newPath;
        public FileChange fileChange;
    }

    public static abstract class Diff {
        public List<DKUDiffEntry> diffEntries;
        public int addedLines = 0;
        public int removedLines = 0;
        public int changedFiles = 0;

        /**
         * Adds to the current totals instead of resetting them, so a second call doubles them.
         * E.g. entries with 3/1 and 5/0 lines give 8 added, 1 removed, 2 files. diffEntries and
         * every fileChange must be non-null.
         */
        public void computeStats() {
            for(DKUDiffEntry diffEntry : diffEntries) {
                addedLines += diffEntry.fileChange.addedLines;
                removedLines += diffEntry.fileChange.removedLines;
                changedFiles += 1;
            }
        }
    }

    public static class SingleCommitObjectDiff extends Diff {
        public String projectKey;
        public DKULogEntry commit;
    }

    public static class MultiCommitDiff extends Diff {
        public DKULogEntry commitFrom, commitTo;
    }

    public static class DKULog {
        public List<DKULogEntry> logEntries;
        public String nextCommit;
    }

    public static class GitRemote {
        public String name;
        public String url;
    }

    public static class GitFullStatus {
        public List<GitRemote> remotes;
        public GitTrackingCount trackingCount;
        public String currentBranch;
    }

    public static class GitTrackingCount {
        /**
         * Integer rather than int, so a count can be left null.
         */
        public Integer ahead;
        public Integer behind;
    }

    public static class GitBranches {
        public List<String> local = new ArrayList<>();
        public List<String> remote = new ArrayList<>();
    }

    /**
     * Inherits the line counts that computeStats sums.
     */
    public static class FileChange extends DiffStatEntry {
        public String s = "";
        public List<String> c = new ArrayList<>();
    }

    public static class DKULogEntry {
        public String author;
        public long timestamp;
        public String commitId;
        public String message;

        public static DKULogEntry fromCommit(RevCommit revCommit) {
            DKULogEntry ret = new DKULogEntry();
            ret.commitId = revCommit.getId().getName();
            // The name comes from the author line, while the time below comes from the committer
            // line, so the two can describe different moments.
            ret.author = revCommit.getAuthorIdent().getName();
            // getCommitTime is in seconds. 1000L makes the product a long, since an int product
            // would overflow past 2,147,483 seconds.
            ret.timestamp = 1000L * revCommit.getCommitTime();
            ret.message = revCommit.getFullMessage();
            return ret;
        }
    }

    public static class GitReference {
        public String remote;
        public String checkout;
        public String remotePath;
        public String lastHash;
        public Long lastTimestamp;
    }

    public static class GitAuthor {
        /**
         * Has no email, so getEmailOrName returns its name.
         */
        public static GitAuthor DALTETRA = new GitAuthor("examplecorp", null);
        
        public final String name, email;

        public GitAuthor(String name, String email) {
            // Throws NullPointerException on a null name, which equals and hashCode rely on; email
            // may be null.
            Preconditions.checkNotNull(name);
            this.name = name;
            this.email = email;
        }
        public GitAuthor(AuthCtx authCtx) {
            this(authCtx.getIdentifier(), authCtx.getUserEmail());
        }

        public String getEmailOrName() {
            // A blank or whitespace-only email falls back to the name.
            return StringUtils.isNotBlank(email) ? email : name;
        }

        /**
         * Warning: this compare only names, and not emails.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            return o instanceof GitAuthor && name.equals(((GitAuthor) o).name);
        }

        @Override
        public int hashCode() {
            // Hashes the name alone to stay consistent with equals, so two authors differing only
            // by email share one HashSet entry.
            return Objects.hash(name);
        }
    }
}
