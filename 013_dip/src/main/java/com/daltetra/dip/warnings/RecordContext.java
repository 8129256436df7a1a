package com.daltetra.dip.warnings;

/**
 * Where the record being read comes from: its file and its line in that file, as far as the
 * reader knows them. Used to say where a warning about a value comes from.
 */
public class RecordContext {
    private String file;
    private long line = -1;

    public void setFile(String file) {
        this.file = file;
    }

    public void setLine(long line) {
        this.line = line;
    }

    /**
     * The file, or null when the reader set none.
     */
    public String getFileNoNull() {
        return file;
    }

    /**
     * The line (counted from 1), or -1 when the reader set none.
     */
    public long getLineNoNull() {
        return line;
    }

    /**
     * A prefix for messages about the current record: "file=F line=N " when the file is known,
     * else an empty string.
     */
    public String describe() {
        if (file == null) {
            return "";
        }
        return "file=" + file + " line=" + line + " ";
    }
}
