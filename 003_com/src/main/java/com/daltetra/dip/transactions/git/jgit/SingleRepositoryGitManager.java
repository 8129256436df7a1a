/*
 * Git manager backed by a single repository at the given root, where a namespace maps to a path
 * prefix inside that one repository. The repository is initialized in the constructor through the
 * per-path locking in the base class. Tagging, commits and close are synchronized on the instance
 * so they do not interleave on the shared Git handle.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.git.CommitDef;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;

public abstract class SingleRepositoryGitManager extends JGitManager {
    /**
     * Set to null by close.
     */
    private Git git;

    public SingleRepositoryGitManager(File repositoryRoot) throws IOException {
        this.root = repositoryRoot;
        this.git = initRepository(repositoryRoot);
    }

    /**
     * projectKey is not used. The annotated tag's tagger identity is built from the author, and
     * the full ref name is returned.
     */
    public synchronized String tagSubGit(String projectKey, String name, String author, String message)
            throws GitAPIException {
        TagCommand tagCommand = this.git.tag();
        tagCommand.setAnnotated(true);
        tagCommand.setName(name);
        if (message != null) {
            tagCommand.setMessage(message);
        }
        // The same author string is used as both the tagger name and the tagger email.
        tagCommand.setTagger(new PersonIdent(author, author));
        return tagCommand.call().getName();
    }

    @Override
    public Git getGlobalGit() {
        return this.git;
    }

    @Override
    public SubGit getSubGit(String namespace) {
        // Each call builds a new SubGit over the same repository, with the prefix taken from the
        // subclass's getPath.
        return new SubGit(this.git, this.getPath(namespace));
    }

    /**
     * No-op: this class caches no per-namespace state.
     */
    @Override
    public void invalidateSubGit(String namespace) {
    }

    @Override
    public synchronized String commit(CommitDef commitDef) throws IOException {
        String ret;
        // An explicit change list takes precedence; the file patterns are used only when changes
        // is null.
        if (commitDef.changes != null) {
            ret = basicCommitChanges(this.git, this.root, this.gitProtectedFiles, commitDef.author, commitDef.message,
                    Lists.newArrayList(commitDef.changes));
        } else {
            ret = basicCommitPatterns(this.git, this.gitProtectedFiles, commitDef.author, commitDef.message,
                    commitDef.filePatterns);
        }
        return ret;
    }

    protected abstract String getPath(String namespace);

    @Override
    public synchronized void close() {
        // The null check makes a second close do nothing.
        if (this.git != null) {
            this.git.close();
            this.git = null;
        }
    }

    public Git getGit() {
        return this.git;
    }
}
