/*
 * Turns one JGit diff entry into a FileChange. buildDiffEntry copies the change type and both
 * paths, renders the entry as unified diff text into memory with JGit's DiffFormatter, and hands
 * the bytes to formatFileChange. That method decodes the bytes as UTF-8, skips the leading header
 * lines and counts added and removed lines. Unless statsOnly is set, it also keeps every shown
 * line in c and appends one letter per kept line to s, so position i of s describes line i of c.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;

public class DKUDiffFormatter {

    private Git git;

    /**
     * If true, only produce the stats, not the lines
     */
    public boolean statsOnly;

    public DKUDiffFormatter(Git git) {
        this.git = git;
    }

    public GitModel.FileChange formatFileChange(byte[] data) throws IOException {
        return formatFileChange(data, 5);
    }

    public GitModel.FileChange formatFileChange(byte[] data, int startAtLine) throws IOException {
        String formatted = IOUtils.toString(data, "utf8");

        GitModel.FileChange fc = new GitModel.FileChange();
        int lineIdx = 0;
        for (String line : formatted.split("\\r?\\n")) {
            lineIdx++;
            if (lineIdx >= startAtLine) {
                // A "+++ /dev/null" line is dropped at any position from the start line on, but
                // other "+++ " lines only at the start line itself, so a later added line whose
                // text begins with "++" is still counted.
                if (line.startsWith("+++ /dev/null") || (lineIdx == startAtLine && line.startsWith("+++ "))) {
                    // Header of a deleted or a new file, don't show this line
                    continue;
                }

                if (statsOnly) {
                    if (line.startsWith("+")) {
                        fc.addedLines++;
                    } else if (line.startsWith("-")) {
                        fc.removedLines++;
                    }
                } else {
                    fc.c.add(line);
                    // The codes are H for a hunk header, A for added, R for removed and C for
                    // anything else; the '@' test runs first.
                    if (line.startsWith("@")) {
                        fc.s += 'H';
                    } else if (line.startsWith("+")) {
                        fc.addedLines++;
                        fc.s += "A";
                    } else if (line.startsWith("-")) {
                        fc.removedLines++;
                        fc.s += "R";
                    } else {
                        fc.s += "C";
                    }
                }
            }
        }
        return fc;
    }

    public GitModel.DKUDiffEntry buildDiffEntry(DiffEntry diffEntry) throws IOException {
        GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
        out.changeType = diffEntry.getChangeType();
        out.oldPath = diffEntry.getOldPath();
        out.newPath = diffEntry.getNewPath();

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        System.out.println("Print change entry " + diffEntry + " old=" + diffEntry.getOldId() + " new=" + diffEntry.getNewId());
        // The repository must be set before format so the formatter can load the old and new
        // contents; try-with-resources closes the formatter right after.
        try (DiffFormatter formatter = new DiffFormatter(os)) {
            formatter.setRepository(git.getRepository());
            formatter.format(diffEntry);
        }
        out.fileChange = formatFileChange(os.toByteArray());
        return out;
    }
}
