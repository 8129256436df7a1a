/*
 * Builds a CSV export in memory through CSVLines. Section headers only set the current section
 * label, and every later row carries that label in its first column. getStream encodes all lines
 * gathered so far.
 */
package com.daltetra.gh.core.services.export.writers;

import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The CSV export of an artifact: one line per item (section, name, id, type, values), under a
 * header line.
 */
public class ArtifactExportCSVWriter implements IArtifactExportWriter {
    private final CSVLines lines = new CSVLines();
    /**
     * Starts empty, so rows written before any header get an empty Section cell.
     */
    private String section = "";

    public ArtifactExportCSVWriter() {
        lines.add(Arrays.asList("Section", "Name", "Id", "Type", "Value"));
    }

    @Override
    public Config getConfig() {
        // All four parts are exported.
        return new Config(true, true, true, true);
    }

    @Override
    public void writeSectionHeader(String title) {
        section = title;
    }

    @Override
    public void writeSectionHeader(String title, String status) {
        section = title + " (" + status + ")";
    }

    @Override
    public void writeRow(ArtifactExportRow row) {
        // Multiple values share one cell, joined by line breaks, and CSVLines quotes such a cell.
        lines.add(Arrays.asList(section, row.name, row.id, row.type, String.join("\n", row.values)));
    }

    @Override
    public void writeAttachments(String kind, List<String> names) {
        // The kind goes in the Name column, the Id stays empty and the Type is always
        // "Attachments".
        lines.add(Arrays.asList(section, kind, "", "Attachments", String.join("\n", names)));
    }

    @Override
    public InputStream getStream() {
        return lines.stream();
    }

    /**
     * Nothing to release, since all content lives in memory.
     */
    @Override
    public void close() {
    }
}
