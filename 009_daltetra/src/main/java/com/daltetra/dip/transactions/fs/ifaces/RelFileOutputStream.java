package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream writing the content of a file of a ReadWriteFS, which knows the path it writes.
 */
public class RelFileOutputStream extends FilterOutputStream {
    private final RelFile relFile;

    public RelFileOutputStream(RelFile relFile, OutputStream out) {
        super(out);
        this.relFile = relFile;
    }

    public RelFile getRelFile() {
        return relFile;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
