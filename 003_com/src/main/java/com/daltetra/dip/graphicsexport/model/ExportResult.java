/*
 * Pairs an export's project and id with the produced file. The file field is transient, so default
 * Java serialization leaves it out.
 */
package com.daltetra.dip.graphicsexport.model;

import java.io.File;

public class ExportResult {
    public final String projectKey;
    public final String exportId;
    public final transient File exportFile;

    public ExportResult(String projectKey, String exportId, File exportFile) {
        this.projectKey = projectKey;
        this.exportId = exportId;
        this.exportFile = exportFile;
    }
}
