package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream on the content of a file of a ReadOnlyFS, which knows the path it reads.
 */
public class RelFileInputStream extends FilterInputStream {
    private final RelFile relFile;

    public RelFileInputStream(RelFile relFile, InputStream in) {
        super(in);
        this.relFile = relFile;
    }

    /**
     * Wraps another stream on the same file, e.g. to add work on close.
     */
    public RelFileInputStream(RelFileInputStream in) {
        this(in.getRelFile(), in);
    }

    public RelFile getRelFile() {
        return relFile;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }
}
