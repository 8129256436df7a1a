/*
 * Declares storage operations for uploaded files, keyed by string ids: allocating a new id,
 * checking existence, reading a description or the full file, uploading content from a stream, and
 * deleting; every operation may fail with IOException.
 */
package com.daltetra.gh.core.storage.uploaded_files;

import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Stream;

public interface IUploadedFileDAO {

    String newId() throws IOException;

    boolean exists(String id) throws IOException;

    UploadedFileDesc getUploadedFileDesc(String id) throws IOException;

    /**
     * The descriptions of those of the given ids that exist; the stream must be closed.
     */
    Stream<UploadedFileDesc> listUploadedFileDescStream(List<String> ids) throws IOException;

    UploadedFile getUploadedFile(String id) throws IOException;

    /**
     * The content size is passed separately from the stream, and a description is returned.
     */
    UploadedFileDesc uploadFile(UploadedFileDesc desc, InputStream inputStream, long size) throws IOException;

    void deleteUploadedFile(String id) throws IOException;

}
