package com.daltetra.gh.core.services.export.writers;

import java.io.InputStream;
import java.util.List;

/**
 * The CSV export of a custom page's table: a header row, then one row per artifact.
 */
public class CustomPageExportWriter implements AutoCloseable {
    private final CSVLines lines = new CSVLines();

    public void writeRow(List<String> values) {
        lines.add(values);
    }

    public InputStream getStream() {
        return lines.stream();
    }

    @Override
    public void close() {
    }
}
