/*
 * Describes where a deployment's code came from in git: the requested branch, tag or commit, the
 * repository, the commit it resolved to, and the path inside the repository.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksGitSource {
    public String branch;
    public String commit;
    public String tag;
    @SerializedName("git_repository")
    public DatabricksGitRepository gitRepository;
    /**
     * Kept apart from commit, which holds what was requested rather than what was resolved.
     */
    @SerializedName("resolved_commit")
    public String resolvedCommit;
    @SerializedName("source_code_path")
    public String sourceCodePath;
}
