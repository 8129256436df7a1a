/*
 * Output that targets one path on an FSProvider, handing out writers that all share this object's
 * provider, path and formatter.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.fs.FSProvider;

import java.io.IOException;

public class SingleFileOutput implements Output {

    private FSProvider provider;
    private String path;

    private OutputFormatter formatter;

    public SingleFileOutput(FSProvider provider, String path, OutputFormatter formatter) {
        this.provider = provider;
        this.path = path;
        this.formatter = formatter;
    }

    @Override
    public OutputWriter getWriter(WriteMode writeMode) throws IOException {
        // Each call builds a new SingleFileOutputWriter, but the same formatter instance goes to
        // every writer returned.
        return new SingleFileOutputWriter(provider, path, formatter);
    }
}
