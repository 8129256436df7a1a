/*
 * Immutable carrier of an export's identity, project, output format and sandboxing flag. Every
 * field is public final and set only by the constructor.
 */
package com.daltetra.dip.graphicsexport.model;

public class EnrichedExport {
    public final String exportId;
    public final String projectKey;
    public final ExportFormat format;
    public final boolean browserSandBoxing;

    public EnrichedExport(String exportId, String projectKey, ExportFormat format, boolean browserSandBoxing) {
        this.exportId = exportId;
        this.projectKey = projectKey;
        this.format = format;
        this.browserSandBoxing = browserSandBoxing;
    }
}
