package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * Diffs of the files of one object (or of any path filter) between two trees, from the empty
 * tree, or in the working copy.
 */
public class ObjectSpecificDiffBuilder extends BaseDiffBuilder {

    public ObjectSpecificDiffBuilder(Git git) {
        super(git);
    }

    /**
     * The files of toTree as additions, as for a first commit.
     */
    public List<GitModel.DKUDiffEntry> diffObjectTrees(TreeFilter tf, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        return diffTrees(tf, null, toTree, nameOnly);
    }

    public List<GitModel.DKUDiffEntry> diffObjectTrees(TreeFilter tf, ObjectId fromTree, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        return diffTrees(tf, fromTree, toTree, nameOnly);
    }

    /**
     * Keeps the files of folder whose name is the object id, or starts with the id and a dot
     * ("recipes/r1.json", "recipes/r1.shaker"), and anything under a folder named after the id.
     */
    public static class DKUPathPrefixFilter extends TreeFilter {
        private final String folder;
        private final String id;

        public DKUPathPrefixFilter(String folder, String id) {
            this.folder = folder;
            this.id = id;
        }

        @Override
        public boolean include(TreeWalk walker) {
            String path = walker.getPathString();
            if (walker.isSubtree() && (folder + "/").startsWith(path + "/")) {
                // A parent folder of the object's folder: walk into it
                return true;
            }
            String objectPath = folder + "/" + id;
            return path.equals(objectPath) || path.startsWith(objectPath + ".") || path.startsWith(objectPath + "/");
        }

        @Override
        public boolean shouldBeRecursive() {
            return true;
        }

        @Override
        public TreeFilter clone() {
            return this;
        }

        @Override
        public String toString() {
            return "PATH_PREFIX(" + folder + "/" + id + ")";
        }
    }
}
