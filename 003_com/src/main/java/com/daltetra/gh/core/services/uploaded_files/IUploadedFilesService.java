/*
 * Uploaded file operations on behalf of a caller: reading a descriptor or the file, uploading a
 * named stream of a given size, and deleting. Each may fail with an I/O or security error.
 */
package com.daltetra.gh.core.services.uploaded_files;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;

import java.io.IOException;
import java.io.InputStream;

public interface IUploadedFilesService {
    UploadedFileDesc getUploadedFileDesc(AuthCtx authCtx, String uploadedFileId) throws IOException, DKUSecurityException;

    UploadedFile getUploadedFile(AuthCtx authCtx, String uploadedFileId) throws IOException, DKUSecurityException;

    /**
     * Returns the descriptor of the stored file.
     */
    UploadedFileDesc uploadFile(AuthCtx authCtx, String name, InputStream inputStream, long size) throws IOException, DKUSecurityException;

    void deleteUploadedFile(AuthCtx authCtx, String uploadedFileId) throws IOException, DKUSecurityException;
}
