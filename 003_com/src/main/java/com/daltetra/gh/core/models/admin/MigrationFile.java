/*
 * Wraps a file whose name is a number, an underscore and a .sql suffix, together with that number
 * as its order; parseOrNull returns null for any other name.
 */
package com.daltetra.gh.core.models.admin;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationFile {
    /**
     * matches() must cover the whole name, so "12_x.sql.bak" or "a12_x.sql" are rejected.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("(\\d+)_.*\\.sql");

    public File file;
    public long order;

    public static MigrationFile parseOrNull(File file) {
        MigrationFile migrationFile = null;
        Matcher fileMatch = FILE_PATTERN.matcher(file.getName());
        if (fileMatch.matches()) {
            migrationFile = new MigrationFile();
            migrationFile.file = file;
            // For "0042_add_users.sql", group 1 is "0042", giving order 42; a digit run too long
            // for a long makes parseLong throw NumberFormatException.
            migrationFile.order = Long.parseLong(fileMatch.group(1));
        }
        return migrationFile;
    }

    @Override
    public String toString() {
        return "MigrationFile{" +
                "file=" + file +
                ", order=" + order +
                '}';
    }
}
