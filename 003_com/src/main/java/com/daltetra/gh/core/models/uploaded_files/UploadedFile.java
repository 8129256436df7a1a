/*
 * Pairs an uploaded file's descriptor with its data stream; build sets both public fields and
 * keeps the stream as given.
 */
package com.daltetra.gh.core.models.uploaded_files;

import java.io.InputStream;

/**
 * POJO to describe file that was just uploaded
 */
public class UploadedFile {
  public UploadedFileDesc desc;
  public InputStream data;

  public static UploadedFile build(UploadedFileDesc desc, InputStream data) {
    UploadedFile uploadedFile = new UploadedFile();
    uploadedFile.desc = desc;
    uploadedFile.data = data;
    return uploadedFile;
  }
}
