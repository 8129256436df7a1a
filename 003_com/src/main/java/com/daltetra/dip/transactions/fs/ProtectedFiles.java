package com.daltetra.dip.transactions.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths reserved for internal use that cannot be listed, read or written:
 * .journal, .mainlock, .wlock, .ts, .git and .gitignore, and everything below them.
 */
public class ProtectedFiles {

    /**
     * The paths that git leaves out: the same defaults, shared by the git managers.
     */
    public static final ProtectedFiles GIT_PROTECTED_FILES = new ProtectedFiles();

    /**
     * Each entry protects itself and everything below it, because matching uses isAncestorOf.
     */
    public ProtectedFiles() {
        add(RelFile.fromPath(".journal"));
        add(RelFile.fromPath(".mainlock"));
        add(RelFile.fromPath(".wlock"));
        add(RelFile.fromPath(".ts"));
        add(RelFile.fromPath(".git"));
        add(RelFile.fromPath(".gitignore"));
    }

    private final List<RelFile> protectedFiles = new ArrayList<>();

    public void add(RelFile rf) {
        protectedFiles.add(rf);
    }

    public boolean isProtected(RelFile rf) {
        // Linear scan over all entries; any match marks the path as protected.
        for (RelFile pf : protectedFiles) {
            if (pf.isAncestorOf(rf)) {
                return true;
            }
        }
        return false;
    }

    public void assertNotProtected(RelFile rf) throws IOException {
        if (this.isProtected(rf)) {
            throw new IOException(rf + " is protected");
        }
    }

    /**
     * Returns the backing list itself, so changes made through it affect later checks.
     */
    public List<RelFile> list() {
        return protectedFiles;
    }
}
