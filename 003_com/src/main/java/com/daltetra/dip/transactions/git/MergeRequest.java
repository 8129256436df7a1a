/*
 * Describes a merge request between two branches or projects, covering its state, the branches and
 * projects involved, its event history, the commit hashes recorded around the merge and the files
 * that first conflicted.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.UrlRedactionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MergeRequest {

    // Merge request id and status
    public int			id;
    /**
     * New requests start as OPENED.
     */
    public Status		status = Status.OPENED;

    // Title and description of merge request
    public String		title;
    public Type 		type;
    public BranchToMergeType		branchToMergeType;
    public String		description;
    public String baseBranch;
    public String branchToMerge;
    /**
     * Marked transient, so Java serialization and any JSON mapper that honours the modifier leave
     * this field out.
     */
    public transient String baseProject;
    public String projectToMerge;
    public String gitReference;
    public List<MergeRequestEvent> events = new ArrayList<>();

    // Commits recorded around the merge
    public String baseBranchCommitBeforeMerging;
    public boolean refreshedBranchAfterMerge;
    public String branchToMergeCommitBeforeMerging;
    public String mergeCommitHash;

    /**
     * Starts empty rather than null, as the events list does.
     */
    public Set<String> initialConflictingFiles = new HashSet<>();

    public enum Status {OPENED, MERGED, DELETED}
    public enum Type {PROJECT, LIB}
    public enum BranchToMergeType {PROJECT, LOCAL, REMOTE}

    @Override
    public String toString() {
        // The Git reference passes through sanitizeHttpUrls before it is printed; the commit
        // hashes, the refresh flag and the conflicting files are left out of the output.
        return "MergeRequest{" +
                "id=" + id +
                ", status=" + status +
                ", title='" + title + '\'' +
                ", type=" + type +
                ", branchToMergeType=" + branchToMergeType +
                ", description='" + description + '\'' +
                ", baseProject='" + baseProject + '\'' +
                ", baseBranch='" + baseBranch + '\'' +
                ", projectToMerge='" + projectToMerge + '\'' +
                ", branchToMerge='" + branchToMerge + '\'' +
                ", gitReference='" + UrlRedactionUtils.sanitizeHttpUrls(gitReference) + '\'' +
                ", events=" + events +
                '}';
    }

}
