package com.daltetra.gh.core.services.export.writers;

import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.InputStream;
import java.util.List;

/**
 * Writes the export of one artifact, section by section, into a file that getStream returns.
 */
public interface IArtifactExportWriter extends AutoCloseable {

    /**
     * The parts of the artifact that the export holds.
     */
    class Config {
        public final boolean workflow;
        public final boolean tabs;
        public final boolean stepDefinitions;
        public final boolean fields;

        public Config(boolean workflow, boolean tabs, boolean stepDefinitions, boolean fields) {
            this.workflow = workflow;
            this.tabs = tabs;
            this.stepDefinitions = stepDefinitions;
            this.fields = fields;
        }
    }

    Config getConfig();

    void writeSectionHeader(String title);

    void writeSectionHeader(String title, String status);

    void writeRow(ArtifactExportRow row);

    void writeAttachments(String kind, List<String> names);

    /**
     * The written file; nothing is written after this call.
     */
    InputStream getStream();

    @Override
    void close();
}
