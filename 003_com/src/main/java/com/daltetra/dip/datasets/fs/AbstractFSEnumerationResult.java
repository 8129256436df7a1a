/*
 * Records the outcome of listing paths under a prefix in one of three shapes, picked by
 * constructor: missing prefix, list of paths, or error. Callers should check isSuccessful and
 * enumerationPrefixExists before using getPaths, because getPaths returns null in both the
 * missing-prefix and error shapes.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSPath;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class AbstractFSEnumerationResult implements FSEnumerationResult {

    protected final List<FSPath> paths;
    protected final Throwable error;
    protected final boolean prefixDoesntExists;

    /**
     * Missing-prefix result: no paths and no error, so isSuccessful is true while
     * enumerationPrefixExists is false.
     */
    public AbstractFSEnumerationResult() {
        this.paths = null;
        this.error = null;
        this.prefixDoesntExists = true;
    }

    public AbstractFSEnumerationResult(List<FSPath> paths) {
        this.paths = paths;
        this.error = null;
        this.prefixDoesntExists = false;
    }

    public AbstractFSEnumerationResult(@NonNull Throwable error) {
        this.error = error;
        this.paths = null;
        this.prefixDoesntExists = false;
    }

    @Override
    public boolean enumerationPrefixExists() {
        return !this.prefixDoesntExists;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public Iterable<FSPath> getPaths() {
        return paths;
    }

    @Override
    public boolean isSuccessful() {
        return this.error == null;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a subclass instance never equals a base instance, even
        // when their fields match.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractFSEnumerationResult that = (AbstractFSEnumerationResult) o;
        return prefixDoesntExists == that.prefixDoesntExists &&
                Objects.equals(paths, that.paths) &&
                Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paths, error, prefixDoesntExists);
    }
}
