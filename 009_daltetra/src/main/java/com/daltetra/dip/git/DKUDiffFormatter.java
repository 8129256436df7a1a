/*
 * Parses unified diff text into a GitModel.FileChange. Header lines are dropped, and each
 * remaining line is counted as added or removed by its first character. Unless statsOnly is set,
 * each line is also kept together with a one-letter code. buildDiffEntry writes that text for one
 * DiffEntry from the git repository and sends it through the same parser.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;

public class DKUDiffFormatter {
    private Git git;
    /**
     * When true, lines are only counted, and c and s are left untouched.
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
            // Lines before startAtLine (the diff header) are skipped
            lineIdx++;
            if (lineIdx < startAtLine || line.startsWith("+++ /dev/null")
                    || (lineIdx == startAtLine && line.startsWith("+++ "))) {
                continue;
            }
            if (statsOnly){
                if (line.startsWith("+")) {
                    fc.addedLines++;
                } else if (line.startsWith("-")) {
                    fc.removedLines++;
                }
            }else {
                // s gains one code per kept line: '@@ -1,2 +1,2 @@', ' a', '-b', '+c' append
                // 'HCRA'.
                fc.c.add(line);
                if (line.startsWith("@")) {
                    fc.s = fc.s + 'H';
                } else if (line.startsWith("+")) {
                    fc.addedLines++;
                    fc.s = fc.s + "A";
                } else if (line.startsWith("-")) {
                    fc.removedLines++;
                    fc.s = fc.s + "R";
                } else {
                    fc.s = fc.s + "C";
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

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        System.out.println("Print change entry " + diffEntry + " old=" + diffEntry.getOldId() + " new=" + diffEntry.getNewId());
        try (DiffFormatter formatter = new DiffFormatter(os)) {
            // git must be set, since blob contents are read through its repository.
            formatter.setRepository(git.getRepository());
            formatter.format(diffEntry);
        }
        
        out.fileChange = formatFileChange(os.toByteArray());
        return out;
    }
}
