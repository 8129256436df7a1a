package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.IOException;

public class FSUtils {
    /**
     * Copies srcFile to dstFile, recursing into directories. With simulate set, nothing is written
     * but the tree is still walked, so type conflicts and missing sources still throw.
     */
    private static void recursiveCopyInternal(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile, boolean simulate,
                                              boolean checkDestinationExistence, RelFileFilter filter)
            throws IOException {
        // A rejected directory skips its whole subtree, not just the directory entry.
        if (!filter.accept(srcFS, srcFile)) {
            return;
        }

        // A null attribute turns off both file/directory conflict checks below.
        RelFileAttribute dstAttr = checkDestinationExistence ? dstFS.getAttributes(dstFile) : null;

        if (srcFS.isDirectory(srcFile)) {
            if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                throw new IOException("Unable to create directory " + dstFile
                        + ", because it already exists as a file");
            }
            if (!simulate) {
                dstFS.makeDirectory(dstFile);
            }

            // Children are checked against the destination only if this directory already existed
            // there. A directory that was just made, or would be made in a dry run, cannot hold
            // conflicting entries.
            for (RelFile srf : srcFS.listFilesUnordered(srcFile)) {
                RelFile drf = dstFile.append(srf.getLeafName());
                recursiveCopyInternal(srcFS, srf, dstFS, drf, simulate, dstAttr != null, filter);
            }
        } else if (srcFS.isFile(srcFile)) {
            if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                throw new IOException("Unable to create/truncate file " + dstFile
                        + ", because it already exists as a directory");
            }
            if (!simulate) {
                // No directory is made here. In a recursive call, the enclosing directory step has
                // already made the parent.
                dstFS.writeContentUnsafeNoMkdir(dstFile, srcFS.readContentUnsafe(srcFile));
            }
        } else {
            // A path that is neither a directory nor a file fails here. In a dry run this surfaces
            // before anything is written.
            throw new IOException(srcFile + " doesn't exist in source");
        }
    }

    /**
     * The optional dry run walks the tree once without writing. A conflict deep in the tree then
     * fails before any destination file is touched, at the cost of walking the tree twice.
     */
    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile,
                                     RelFileFilter filter, boolean performADryRunFirst) throws IOException {
        if (performADryRunFirst) {
            recursiveCopyInternal(srcFS, srcFile, dstFS, dstFile, true, true, filter);
        }
        recursiveCopyInternal(srcFS, srcFile, dstFS, dstFile, false, true, filter);
    }

    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile,
                                     boolean performADryRunFirst) throws IOException {
        // An accept-all filter, so every entry is copied.
        FSUtils.recursiveCopy(srcFS, srcFile, dstFS, dstFile, (fs, file) -> true, performADryRunFirst);
    }

    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile) throws IOException {
        // Dry run is on by default.
        recursiveCopy(srcFS, srcFile, dstFS, dstFile, true);
    }

    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile, RelFileFilter filter) throws IOException {
        recursiveCopy(srcFS, srcFile, dstFS, dstFile, filter, true);
    }
}
