/*
 * Plain data types that describe git state: diffs with per-file line counts, commit log entries,
 * tags, remotes, branch lists, tracking counts and working tree status. Diff subclasses hold
 * DKUDiffEntry lists. computeStats sums each entry's FileChange counts into totals, and
 * MultiCommitDiff.summarize sorts the entries' paths into added, modified and deleted sets.
 * Several types give a rough size through estimatedFootprint, built from fixed constants plus
 * string lengths, and DKUDiffEntry adds in its FileChange's figure. Tags are built from jgit
 * RevTag or Ref objects, are flagged read-only by name prefix, and can yield a bundle id by
 * removing a prefix and an optional trailing digit suffix.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds only nested static types and has no state of its own.
 */
public class GitModel {
    public static class DiffStatEntry {
        public int addedLines;
        public int removedLines;

        /**
         * A fixed base that ignores the line counts; FileChange builds on it through super.
         */
        public long estimatedFootprint() {
            return 40;
        }

        /**
         * True only when both counters are zero; negative counts are not checked.
         */
        public boolean isEmpty() {
            return addedLines == 0 && removedLines == 0;
        }
    }

    public static class DKUDiffEntry {
        public DiffEntry.ChangeType changeType;
        public String oldPath;
        public String newPath;
        public FileChange fileChange;

        /**
         * Adds 60 in constants, the length of each path (null or empty counts as 0), 10 when
         * changeType is set, and any fileChange footprint. For example, oldPath "a.py", newPath
         * "a.py", MODIFY and no fileChange give 50+10+4+4+10 = 78.
         */
        public long estimatedFootprint() {
            long footprint = 50;
            footprint += 10;
            footprint += StringUtils.defaultIfEmpty(oldPath, "").length();
            footprint += StringUtils.defaultIfEmpty(newPath, "").length();
            if (changeType != null)
                footprint += 10;
            if (fileChange != null) {
                footprint += fileChange.estimatedFootprint();
            }
            return footprint;
        }
    }

    /**
     * A list that may hold only part of the entries; trueCount is set by the caller and starts at
     * 0. It is not kept in step with size().
     */
    public static class LimitedDKUDiffEntryList extends ArrayList<DKUDiffEntry> {
        private static final long serialVersionUID = 1L;

        private int trueCount = 0;

        public void setTrueCount(int trueCount) {
            this.trueCount = trueCount;
        }

        public int getTrueCount() {
            return trueCount;
        }
    }

    public static abstract class Diff {
        public List<DKUDiffEntry> diffEntries;
        public int addedLines = 0;
        public int removedLines = 0;
        /**
         * All three counters start at 0 and are filled only by computeStats.
         */
        public int changedFiles = 0;

        /**
         * Adds onto the current counter values instead of resetting them, and diffEntries must be
         * non-null. An entry without a fileChange still counts as a changed file but adds no
         * lines.
         */
        public void computeStats() {
            for (DKUDiffEntry diffEntry : diffEntries) {
                if (diffEntry.fileChange != null) {
                    addedLines += diffEntry.fileChange.addedLines;
                    removedLines += diffEntry.fileChange.removedLines;
                }
                changedFiles += 1;
            }
        }
    }

    public static class DiffSummary {
        /**
         * Each set starts empty, so summarize can add paths straight away; as sets, they drop
         * duplicate paths.
         */
        public Set<String> added = Sets.newHashSet();
        public Set<String> modified = Sets.newHashSet();
        public Set<String> deleted = Sets.newHashSet();
        public Set<String> authors = Sets.newHashSet();
        public Set<String> ignored = Sets.newHashSet();

        /**
         * Drops any path that contains the checkpoint folder name anywhere from added, modified
         * and deleted; authors and ignored are left as they are.
         */
        public void cleanJupyterLabCheckpointFiles() {
            Predicate<String> isCheckPoint = path -> path.contains(".ipynb_checkpoints");
            added.removeIf(isCheckPoint);
            modified.removeIf(isCheckPoint);
            deleted.removeIf(isCheckPoint);
        }
    }


    public static class SingleCommitObjectDiff extends Diff {
        public String projectKey;
        public DKULogEntry commit;
        /**
         * Starts true unless a caller clears it.
         */
        public boolean isRevertable = true;
    }

    public static class MultiCommitDiff extends Diff {
        public DKULogEntry commitFrom;
        public DKULogEntry commitTo;

        /**
         * Copies both commit references and sorts each entry's path by change type: ADD puts
         * newPath in added, DELETE puts oldPath in deleted, MODIFY puts newPath in modified, and
         * RENAME acts as a delete plus an add. Renaming a to b gives deleted {a} and added {b}.
         * Any other change type, such as COPY, is skipped, and authors stays empty.
         */
        public MultiCommitDiffSummary summarize() {
            MultiCommitDiffSummary ret = new MultiCommitDiffSummary();
            ret.commitFrom = commitFrom;
            ret.commitTo = commitTo;

            for (DKUDiffEntry e : diffEntries) {
                if (e.changeType == DiffEntry.ChangeType.ADD) {
                    ret.added.add(e.newPath);
                } else if (e.changeType == DiffEntry.ChangeType.DELETE) {
                    ret.deleted.add(e.oldPath);
                } else if (e.changeType == DiffEntry.ChangeType.MODIFY) {
                    ret.modified.add(e.newPath);
                } else if (e.changeType == DiffEntry.ChangeType.RENAME) {
                    ret.deleted.add(e.oldPath);
                    ret.added.add(e.newPath);
                }
            }
            return ret;
        }
    }

    public static class MultiCommitDiffSummary extends DiffSummary {
        public DKULogEntry commitFrom;
        public DKULogEntry commitTo;
    }

    public static class DKULog {
        public List<DKULogEntry> logEntries;
        public String nextCommit;
        public int countUntil;
    }

    public static class GitRemote {
        public String name;
        public String url;
    }

    public static class GitFullStatus {
        /**
         * None of these fields is initialized here, so each stays null until assigned.
         */
        public List<GitRemote> remotes;
        public GitTrackingCount trackingCount;
        public String currentBranch;
        public String originProjectKey;
        public GitTrackingCount trackingCountWithOriginProject;
    }

    @UIModel
    public static class GitTrackingCount {
        public Integer ahead;
        public Integer behind;
    }

    /**
     * Pairs a tracking count with the origin project key it was computed against; both parts are
     * marked non-null.
     */
    public record GitTrackingCountCacheEntry(@NonNull GitTrackingCount gitTrackingCount, @NonNull String originProjectKey) {
    }

    @UIModel
    public static class GitProjectInfo {
        public String projectKey;
        public GitTrackingCount trackingCountWithOriginProject;
    }

    public static class GitBranches {
        /**
         * Both lists start empty, not null.
         */
        public List<String> local = new ArrayList<>();
        public List<String> remote = new ArrayList<>();
    }

    public static class FileChange extends DiffStatEntry {
        public String s = "";
        public List<String> c = new ArrayList<>();

        @Override
        public long estimatedFootprint() {
            long footprint = super.estimatedFootprint();
            footprint += 6;
            footprint += s.length();
            for (String x : c) {
                footprint += 4;
                if (x == null) {
                    continue;
                }
                footprint += x.length();
            }
            return footprint;
        }
    }

    public static class DKULogEntry {
        public String author;

        public long timestamp;

        public String commitId;

        public String message;
        public Set<GitTag> tags;

        /**
         * The long cast comes before the multiply, so turning commit seconds into milliseconds
         * cannot overflow int. Tags are looked up by the hex commit id, and both a null map and a
         * missing key give an empty set.
         */
        public static DKULogEntry fromCommit(RevCommit revCommit, Map<String, Set<GitTag>> tags) {
            DKULogEntry ret = new DKULogEntry();
            ret.commitId = revCommit.getId().getName();
            ret.author = revCommit.getAuthorIdent().getName();
            ret.timestamp = ((long) revCommit.getCommitTime()) * 1000;
            ret.message = revCommit.getFullMessage();
            ret.tags = tags != null ? tags.getOrDefault(ret.commitId, Collections.emptySet()) : Collections.emptySet();
            return ret;
        }
        /**
         * Only commitId is set; author, message and tags stay null and timestamp stays 0.
         */
        public static DKULogEntry fakeCommit(String commitId) {
            DKULogEntry ret = new DKULogEntry();
            ret.commitId = commitId;
            return ret;
        }

        /**
         * author and commitId are dereferenced directly, so both must be non-null; only message
         * tolerates null. Tags are not counted.
         */
        public long estimatedFootprint() {
            long footprint = 50;
            footprint += 10;
            footprint += author.length();
            footprint += commitId.length();
            footprint += StringUtils.defaultIfEmpty(message, "").length();

            return footprint;
        }
    }
    /**
     * Same contract as LimitedDKUDiffEntryList: trueCount is set by the caller and is independent
     * of size().
     */
    public static class LimitedDKULogEntryList extends ArrayList<DKULogEntry> {
        private static final long serialVersionUID = 1L;

        private int trueCount = 0;

        public void setTrueCount(int trueCount) {
            this.trueCount = trueCount;
        }

        public int getTrueCount() {
            return trueCount;
        }
    }

    public static class GitReference {
        public String remote;
        public String checkout;
        public String remotePath;
        public String remoteLogin;
        public String remotePassword;
        public String lastHash;
        public Long lastTimestamp;
        public Set<String> conflictingFiles;
        public Set<String> resolvedFiles;
        public String faultyHash; // when an auto-merge has failed, this field contains the hash that we could not merge
        public boolean isDirty;
        /**
         * Passes only the remote URL to UrlRedactionUtils; remotePath and the credential fields
         * are not involved.
         */
        public String getSanitizedRemoteUrl() {
            return UrlRedactionUtils.sanitizeHttpUrls(remote);
        }
    }

    public static class GitAuthor {
        public static GitAuthor DALTETRA = new GitAuthor("system", null);
        public final String name;
        public final String email;

        public GitAuthor(String name, String email) {
            // Null names are rejected with a NullPointerException, because equals and hashCode
            // dereference name.
            Preconditions.checkNotNull(name);
            this.name = name;
            this.email = email;
        }

        public GitAuthor(AuthCtx authCtx) {
            // The context's identifier becomes the name and its user email becomes the email.
            this(authCtx.getIdentifier(), authCtx.getUserEmail());
        }

        /**
         * Returns the email only when it has non-whitespace characters; otherwise returns the
         * name.
         */
        public String getEmailOrName() {
            return StringUtils.isNotBlank(email) ? email : name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else {
                // Identity rests on name alone, so two authors with the same name but different
                // emails are equal; hashCode matches this.
                return o instanceof GitAuthor && this.name.equals(((GitAuthor) o).name);
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    public static class GitTagAnnotations {

        public final String message;
        public final long timestamp;
        public final String authorName;
        public final String authorEmail;

        public GitTagAnnotations(RevTag revTag) {
            this.message = revTag.getFullMessage();

            PersonIdent tagIdent = revTag.getTaggerIdent();
            // Converting to epoch seconds and multiplying drops any sub-second part, so 1.5 s
            // becomes 1000 ms. The zone does not change the resulting epoch value.
            this.timestamp = tagIdent.getWhenAsInstant().atZone(tagIdent.getZoneId()).toEpochSecond() * 1000L;
            this.authorName = tagIdent.getName();
            this.authorEmail = tagIdent.getEmailAddress();
        }
        @Override
        public String toString() {
            return "GitTagAnnotations{" +
                    "message='" + message + '\'' +
                    ", timestamp=" + timestamp +
                    ", authorName='" + authorName + '\'' +
                    ", authorEmail='" + authorEmail + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GitTagAnnotations that = (GitTagAnnotations) o;
            // Compares all four fields, the same ones that hashCode hashes.
            return Objects.equals(message, that.message) &&
                    Objects.equals(timestamp, that.timestamp) &&
                    Objects.equals(authorEmail, that.authorEmail) &&
                    Objects.equals(authorName, that.authorName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(authorName, authorEmail, timestamp, message);
        }
    }

    public static class GitTag {
        public final String commitId;
        public final String shortName;
        public final String name;
        public final GitTagAnnotations annotations;
        public final boolean readOnly;

        public static final String DSS_TAG_PREFIX = "dss-";
        /**
         * The prefixes are built from "dss-", giving "dss-version-", "dss-branched-" and
         * "dss-bundle-", so each of them also passes isReadOnly.
         */
        public static final String DSS_VERSION_TAG_PREFIX = DSS_TAG_PREFIX + "version-";
        public static final String BRANCH_TAG_PREFIX = DSS_TAG_PREFIX + "branched-";
        public static final String BUNDLE_TAG_PREFIX = DSS_TAG_PREFIX + "bundle-";

        /**
         * Matches a hyphen followed by seven hyphen-separated digit groups of lengths 4, 2, 2, 2,
         * 2, 2 and 3.
         */
        private static final String BUNDLE_TAG_TIMESTAMP_SUFFIX_REGEX = "-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{3}";
        /**
         * The lazy first group takes as little as it can, so a trailing suffix, when present, goes
         * to the optional group and is left out of group 1.
         */
        private static final Pattern BUNDLE_TAG_PATTERN = Pattern.compile("^(.+?)(?:" + BUNDLE_TAG_TIMESTAMP_SUFFIX_REGEX + ")?$");

        public GitTag(RevTag revTag) {
            // For annotated tags the id is that of the tagged object, read through getObject.
            this.commitId = revTag.getObject().getName();
            this.name = revTag.getTagName();
            this.shortName = Repository.shortenRefName(revTag.getTagName());
            this.readOnly = isReadOnly(shortName);
            this.annotations = new GitTagAnnotations(revTag);
        }

        /**
         * For lightweight tags the commit comes from the caller, and annotations stay null.
         */
        public GitTag(Ref ref, RevCommit revCommit) {
            this.commitId = revCommit.getName();
            this.name = ref.getName();
            this.shortName = Repository.shortenRefName(ref.getName());
            this.readOnly = isReadOnly(shortName);
            this.annotations = null;
        }

        public static boolean isReadOnly(String shortName) {
            return shortName.startsWith(DSS_TAG_PREFIX);
        }

        /**
         * For projectKey "P" and shortName "dss-bundle-P-v1-1111-22-33-44-55-66-777", the
         * remainder "v1-1111-22-33-44-55-66-777" gives "v1", and "dss-bundle-P-v1" also gives
         * "v1". A wrong prefix gives null, and so does an empty remainder, because .+? needs at
         * least one character.
         */
        public @Nullable String getTagBundleId(@NonNull String projectKey) {
            String expectedPrefix = BUNDLE_TAG_PREFIX + projectKey + "-";
            if (shortName.startsWith(expectedPrefix)) {
                Matcher matcher = BUNDLE_TAG_PATTERN.matcher(shortName.substring(expectedPrefix.length()));
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "GitTag{" +
                    "commitId='" + commitId + '\'' +
                    ", shortName='" + shortName + '\'' +
                    ", name='" + name + '\'' +
                    ", annotations=" + annotations +
                    ", readOnly=" + readOnly +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GitTag gitTag = (GitTag) o;
            // shortName and readOnly are left out because both are derived from name, so hashCode
            // still agrees with equals even though it hashes shortName.
            return Objects.equals(annotations, gitTag.annotations) &&
                    Objects.equals(commitId, gitTag.commitId) &&
                    Objects.equals(name, gitTag.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(commitId, shortName, name, annotations);
        }
    }

    public static class GitWorkingTreeStatus {
        /**
         * The path sets below are not initialized here and stay null until assigned.
         */
        public boolean clean;
        public boolean hasUncommittedChanges;
        public Set<String> added;
        public Set<String> changed;
        public Set<String> removed;
        public Set<String> missing;
        public Set<String> modified;
        public Set<String> conflicting;
        public Set<String> untracked;
        public Set<String> untrackedFolders;
    }
}
