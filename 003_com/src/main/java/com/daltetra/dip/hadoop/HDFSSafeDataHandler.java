/*
 * Publishes output in HDFS through temporary paths. getTmpPath derives a staging path next to a
 * target. Each HdfsPathSubstitution pairs a src path with a dst path and its FileSystem.
 * removeTargetTmpEntries deletes the src entries. moveToFinalLocations renames each src onto its
 * dst, keeping any previous dst as a backup until the rename succeeds. moveDirectory renames a
 * directory onto a path that must not yet exist.
 */
package com.daltetra.dip.hadoop;

import com.daltetra.dip.hive.HdfsPathSubstitution;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class HDFSSafeDataHandler {
    /**
     * A trailing slash is dropped before the suffix is added, so "/data/out/" and "/data/out" both
     * give "/data/out__dkutmp__/".
     */
    public static String getTmpPath(String hdfsPath) {
        if (hdfsPath.endsWith("/"))
            return hdfsPath.substring(0, hdfsPath.length() - 1) + "__dkutmp__/";
        else
            return hdfsPath + "__dkutmp__/";
    }

    /**
     * Each src that exists is deleted recursively, and missing ones are skipped.
     */
    public static void removeTargetTmpEntries(List<HdfsPathSubstitution> hdfsPathSubsts) throws IOException {
        for (HdfsPathSubstitution hdfsPath : hdfsPathSubsts) {
            Path p = new Path(hdfsPath.src);
            FileSystem fs = hdfsPath.fs;
            if (fs.exists(p)) {
                fs.delete(p, true);
            }
        }
    }

    public static void moveToFinalLocations(List<HdfsPathSubstitution> hdfsPathSubsts) throws IOException {
        for (HdfsPathSubstitution hdfsPath : hdfsPathSubsts) {
            Path src = new Path(hdfsPath.src);
            Path dst = new Path(hdfsPath.dst);
            // Drops the last character of dst, normally its trailing slash, so "/data/out/" is
            // backed up to "/data/out__dkubck".
            Path backupdst = new Path(hdfsPath.dst.substring(0, hdfsPath.dst.length() - 1) + "__dkubck");
            FileSystem fs = hdfsPath.fs;
            // A leftover backup without dst holds the previous data of a failed restore: it is put
            // back first. Any other leftover backup is cleared so the rename into it can succeed.
            if (fs.exists(backupdst) && !fs.exists(dst) && fs.rename(backupdst, dst)) {
                logger.info("Restored leftover backup " + backupdst + " to " + dst);
            }
            if (fs.exists(backupdst)) {
                fs.delete(backupdst, true);
            }
            // Records whether a restore is needed if the move fails.
            boolean hasBackup = false;
            if (fs.exists(dst)) {
                logger.info("Target exists, backing it up to " + backupdst);
                if (!fs.rename(dst, backupdst)) {
                    throw new IOException("Renaming backup failed, but I don't know why");
                }
                hasBackup = true;
            }
            try {
                logger.info("Moving " + src + " to " + dst);
                // The parent of dst is created when it is missing or is not a directory.
                if (!fs.exists(dst.getParent()) || !fs.getFileStatus(dst.getParent()).isDirectory()) {
                    if (!fs.mkdirs(dst.getParent())) {
                        throw new IOException("Mkdirs fail, but I don't why");
                    }
                }
                if (!fs.rename(src, dst)) {
                    throw new IOException("Renaming fail, but I don't know why");
                }
            } catch (IOException e) {
                if (hasBackup) {
                    logger.error("Failed to save output data, restoring backup", e);
                    if (!fs.rename(backupdst, dst)) {
                        logger.error("Restoring backup failed, previous data remains at " + backupdst);
                        // The restore failure is attached as suppressed, so the caller sees both
                        // problems while the original exception is rethrown.
                        e.addSuppressed(new IOException("Restoring backup " + backupdst + " to " + dst + " failed"));
                    }
                } else {
                    logger.error("Failed to save output data", e);
                }
                // Rethrowing stops the loop, and substitutions already moved stay at their
                // destinations.
                throw e;
            }
            // The backup is deleted only after the rename into dst has succeeded.
            if(hasBackup) {
                logger.info("Rename successful, deleting backup");
                fs.delete(backupdst, true);
            } else {
                logger.info("Rename successful");
            }
        }
    }

    public static void moveDirectory(FileSystem fs, String oldDir, String newDir) throws IOException {
        Path origin = new Path(oldDir);
        Path dest = new Path(newDir);
        {
            // getFileStatus throws FileNotFoundException when origin is absent, so a missing
            // source fails before anything is changed.
            FileStatus originStatus = fs.getFileStatus(origin);
            if (!originStatus.isDirectory()) {
                throw new IOException("error moving HDFS directory " + oldDir + " to " + newDir  + " : not a directory");
            }
        }
        boolean destExists = true;
        // Existence is inferred from FileNotFoundException, and any other IOException propagates
        // to the caller.
        try {
            fs.getFileStatus(dest);
        } catch (FileNotFoundException e) {
            destExists = false;
        }
        if (destExists) {
            throw new IOException("error moving HDFS directory " + oldDir + " to " + newDir  + " : destination exists");
        } else {
            // Parent directories of the destination are created before the rename.
            if (!fs.mkdirs(dest.getParent())) {
                throw new IOException("error creating HDFS parent directory for " + newDir);
            }

            if (!fs.rename(origin, dest)) {
                throw new IOException("error moving HDFS directory " + oldDir + " to " + newDir);
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.hadoop.safe");
}
