/*
 * Diffs two Git trees through the inherited BaseDiffBuilder, narrowing the diff to one project's
 * folder when the repository is in GLOBAL mode. Both methods build the same filter, a path filter
 * on projects/<projectKey> in GLOBAL mode and null in any other mode. They then pass it on
 * unchanged, to diffTrees with false as its last argument, or to diffTreesLimited together with
 * the caller's limit.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class ProjectAwareDiffBuilder extends BaseDiffBuilder {

    public ProjectAwareDiffBuilder(Git git) {
        super(git);
    }

    public List<GitModel.DKUDiffEntry> diffProject(DSSGitModel.GitMode gitMode, String projectKey, ObjectId fromTree, ObjectId toTree) throws NoHeadException, GitAPIException, IOException {
        TreeFilter tf = null;
        // In GLOBAL mode with project key SALES the filter is projects/SALES, which JGit's
        // PathFilter matches along with every entry beneath it.
        if (gitMode == DSSGitModel.GitMode.GLOBAL) {
            tf = PathFilter.create("projects/" + projectKey);
        }

        return diffTrees(tf, fromTree, toTree, false);
    }

    public GitModel.LimitedDKUDiffEntryList diffProjectLimited(DSSGitModel.GitMode gitMode, String projectKey, ObjectId fromTree, ObjectId toTree, long limit) throws NoHeadException, GitAPIException, IOException {
        TreeFilter tf = null;
        if (gitMode == DSSGitModel.GitMode.GLOBAL) {
            tf = PathFilter.create("projects/" + projectKey);
        }

        return diffTreesLimited(tf, fromTree, toTree, limit);
    }
}
