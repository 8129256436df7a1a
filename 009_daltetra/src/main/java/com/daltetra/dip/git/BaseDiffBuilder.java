/*
 * Turns JGit diffs into lists of GitModel.DKUDiffEntry for four kinds of comparison: two trees,
 * the index against the working tree, one commit against its first parent, and two strings. The
 * patch text for each diff goes through the shared DKUDiffFormatter, whose formatFileChange splits
 * it into lines and counts them. For tree diffs the formatter also writes that text in
 * buildDiffEntry, while the other methods write it into a local buffer first. Every method except
 * diffStrings reads the repository of the git field, and the formatter's statsOnly flag, reached
 * through getDiffFormatter, changes what every file change carries.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class BaseDiffBuilder {
    /**
     * Shared with subclasses; null when the builder comes from the no-argument constructor.
     */
    protected Git git;
    /**
     * One formatter serves every diff this builder makes, so setting its statsOnly flag affects
     * all later results.
     */
    private DKUDiffFormatter diffFormatter;

    public BaseDiffBuilder(Git git) {
        this.git = git;
        diffFormatter = new DKUDiffFormatter(git);
    }

    /**
     * git stays null here, so of the diff methods only diffStrings can run on such a builder.
     */
    public BaseDiffBuilder(){
        diffFormatter = new DKUDiffFormatter(null);
    }

    public DKUDiffFormatter getDiffFormatter() {
        return diffFormatter;
    }

    /**
     * fromTree and toTree must name tree objects, not commits, since each is parsed as a canonical
     * tree. A null filter diffs every path. With nameOnly, entries carry no file change.
     */
    protected  List<GitModel.DKUDiffEntry> diffTrees(TreeFilter tf, ObjectId fromTree, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();
        // The reader feeds both tree parsers and is closed on exit, after every entry has been
        // built.
        try (ObjectReader reader = git.getRepository().newObjectReader()) {
            // A null fromTree diffs against the empty tree, so every file of toTree is an addition.
            AbstractTreeIterator oldTreeIter = new EmptyTreeIterator();
            if (fromTree != null) {
                CanonicalTreeParser fromTreeIter = new CanonicalTreeParser();
                fromTreeIter.reset(reader, fromTree);
                oldTreeIter = fromTreeIter;
            }
            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
            // toTree has no empty-tree fallback, so it must name a tree.
            newTreeIter.reset(reader, toTree);
            System.out.println("DIFFING " + git);
            DiffCommand dc = git.diff().setOldTree(oldTreeIter).setNewTree(newTreeIter);
            // Without a filter the command compares every path.
            if (tf != null) {
                 dc = dc.setPathFilter(tf);
            }
            List<DiffEntry> listDiffs = dc.call();
            for (DiffEntry diff : listDiffs) {
                System.out.println(diff);
                DiffEntry.ChangeType ct = diff.getChangeType();
                System.out.println(ct + " - " + diff.getOldPath() + " -  " + diff.getNewPath());
                // nameOnly skips building patch text, leaving fileChange unset.
                ret.add(nameOnly ? nameOnlyEntry(diff) : diffFormatter.buildDiffEntry(diff));
            }
        }
        return ret;
    }

    /**
     * Copies only the change type and both paths; for an added or deleted file the missing side
     * holds DiffEntry's /dev/null marker.
     */
    protected static GitModel.DKUDiffEntry nameOnlyEntry(DiffEntry diffEntry) {
        GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
        out.changeType = diffEntry.getChangeType();
        out.oldPath = diffEntry.getOldPath();
        out.newPath = diffEntry.getNewPath();
        return out;
    }

    /**
     * The first limit entries of the tree diff; the true count is the number of changed files.
     */
    protected GitModel.LimitedDKUDiffEntryList diffTreesLimited(TreeFilter tf, ObjectId fromTree, ObjectId toTree, long limit) throws GitAPIException, IOException {
        // Every entry is fully formatted before the cut, so the cost follows the whole diff, not
        // limit.
        List<GitModel.DKUDiffEntry> all = diffTrees(tf, fromTree, toTree, false);
        GitModel.LimitedDKUDiffEntryList ret = new GitModel.LimitedDKUDiffEntryList();
        for (GitModel.DKUDiffEntry entry : all) {
            // Keeps the first limit entries in diff order: with 12 changed files and limit 10 the
            // list holds 10 and trueCount is 12, while a limit of 0 or less keeps none.
            if (ret.size() >= limit) {
                break;
            }
            ret.add(entry);
        }
        ret.setTrueCount(all.size());
        return ret;
    }

    /**
     * Compares the index with the files on disk, so it shows unstaged edits, not changes already
     * staged.
     */
    public List<GitModel.DKUDiffEntry> diffWorkingCopy(TreeFilter tf) throws IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();
        Repository repository = git.getRepository();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // One formatter writes every entry into baos; flushing, reading and then resetting per
        // entry keeps each file's text separate, since without the reset each fileChange would
        // also hold all earlier files.
        try (final DiffFormatter df = new DiffFormatter(baos)) {
            df.setRepository(repository);
            df.setPathFilter(tf);
            List<DiffEntry> result = df.scan(new DirCacheIterator(repository.readDirCache()),
                    new FileTreeIterator(repository));
            for (DiffEntry diffEntry : result) {
                GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
                out.changeType = diffEntry.getChangeType();
                out.oldPath = diffEntry.getOldPath();
                out.newPath = diffEntry.getNewPath();
                df.format(diffEntry);
                df.flush();

                out.fileChange = diffFormatter.formatFileChange(baos.toByteArray());
                baos.reset();
                ret.add(out);
            }
        }
        return ret;
    }

    /**
     * Diffs commit against its first parent only, so a merge shows just what differs from that
     * parent.
     */
    public List<GitModel.DKUDiffEntry> diffSingleCommit(TreeFilter tf, RevCommit commit) throws IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();
        Repository repository = git.getRepository();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (final DiffFormatter df = new DiffFormatter(baos)) {
            df.setRepository(repository);
            if (tf != null){
                df.setPathFilter(tf);
            }

            List<DiffEntry> result = null;
            try (RevWalk rw = new RevWalk(repository)) {
                RevCommit parent = null;
                if (commit.getParentCount() > 0 && commit.getParent(0) != null) {
                    // The parent is parsed through rw because a parent reached through getParent
                    // may not have its tree loaded yet.
                    parent = rw.parseCommit(commit.getParent(0).getId());
                }
                if (parent == null) {
                    // Root commit: compare against an empty tree
                    result = df.scan(new EmptyTreeIterator(),
                            new CanonicalTreeParser(null, rw.getObjectReader(),
                                    commit.getTree()));
                } else {
                    // Both arguments are tree ids here, so scan compares the two trees directly.
                    result = df.scan(parent.getTree(), commit.getTree());
                }
            }
            for (DiffEntry diffEntry : result) {
                GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
                out.changeType = diffEntry.getChangeType();
                out.oldPath = diffEntry.getOldPath();
                out.newPath = diffEntry.getNewPath();
                df.format(diffEntry);
                df.flush();

                out.fileChange = diffFormatter.formatFileChange(baos.toByteArray());
                baos.reset();
                ret.add(out);
            }
        }
        return ret;
    }

    /**
     * Diffs two in-memory strings line by line with HistogramDiff and exact whitespace matching,
     * without touching a repository.
     */
    public GitModel.FileChange diffStrings(String s1, String s2)
            throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try(final DiffFormatter df = new DiffFormatter(baos)){
            RawText rt1 = new RawText(s1.getBytes());
            RawText rt2 = new RawText(s2.getBytes());
            EditList diffList = new EditList();
            diffList.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, rt1, rt2));
            df.format(diffList, rt1, rt2);
            df.flush();
        }
        return diffFormatter.formatFileChange(baos.toByteArray(), 0);
    }

}
