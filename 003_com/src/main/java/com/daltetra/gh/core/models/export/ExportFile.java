package com.daltetra.gh.core.models.export;

import com.daltetra.dip.files.MimeTypeUtils.MimeType;

import java.io.InputStream;

/**
 * An exported file: its content, the name it is downloaded under and its MIME type.
 */
public class ExportFile {
    public InputStream data;
    public String fileName;
    public MimeType mimeType;

    /**
     * The file name is the given base name with the extension of the MIME type.
     */
    public static ExportFile build(InputStream data, String baseName, MimeType mimeType) {
        ExportFile exportFile = new ExportFile();
        exportFile.data = data;
        exportFile.fileName = baseName + "." + mimeType.extension;
        exportFile.mimeType = mimeType;
        return exportFile;
    }
}
