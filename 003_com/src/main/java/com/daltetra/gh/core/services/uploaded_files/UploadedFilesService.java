/*
 * Guards the uploaded file DAO with the caller's permissions. Reads and deletes first load the
 * file descriptor and pass it to the relationship permission check, and only then touch the stored
 * content. Uploads check the license instead, as no descriptor exists yet, then build one and hand
 * it with the stream to the DAO. Read methods use read-only transactions, and writes use write
 * transactions that roll back on any exception.
 */
package com.daltetra.gh.core.services.uploaded_files;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.relationships.permissions.IUploadedFileRelationshipPermissionService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Uploaded files as the users see them: reading one needs the read permission on it (through the
 * artifacts that link to it, or ownership), deleting one the write permission. A new file belongs
 * to its uploader.
 */
@Service
public class UploadedFilesService implements IUploadedFilesService {
    @Autowired
    private IUploadedFileDAO uploadedFileDAO;
    @Autowired
    private IUploadedFileRelationshipPermissionService uploadedFileRelationshipPermissionService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    @GHReadonlyTransaction
    public UploadedFileDesc getUploadedFileDesc(AuthCtx authCtx, String uploadedFileId) throws IOException, DKUSecurityException {
        // Loaded before the check because the check needs the descriptor, which is then returned
        // as is.
        UploadedFileDesc desc = uploadedFileDAO.getUploadedFileDesc(uploadedFileId);
        uploadedFileRelationshipPermissionService.checkRelationshipReadPermission(authCtx, desc);
        return desc;
    }

    @Override
    @GHReadonlyTransaction
    public UploadedFile getUploadedFile(AuthCtx authCtx, String uploadedFileId) throws IOException, DKUSecurityException {
        // Only the descriptor is loaded for the check; the file itself is fetched once the check
        // passes.
        uploadedFileRelationshipPermissionService.checkRelationshipReadPermission(authCtx, uploadedFileDAO.getUploadedFileDesc(uploadedFileId));
        return uploadedFileDAO.getUploadedFile(uploadedFileId);
    }

    @Override
    @GHWriteTransaction
    public UploadedFileDesc uploadFile(AuthCtx authCtx, String name, InputStream inputStream, long size) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);
        UploadedFileDesc desc = new UploadedFileDesc();
        // The DAO hands out the raw id, which is turned into an uploaded file id.
        desc.id = IdentifiersUtils.buildUploadedFileId(uploadedFileDAO.newId());
        desc.name = name;
        desc.owner = authCtx.getIdentifier();
        // The MIME type comes only from the extension of the given name. For example, "report.pdf"
        // gives the type registered for "pdf"; the content is never inspected.
        desc.type = MimeTypeUtils.fromExtension(FilenameUtils.getExtension(name)).mimeType;
        // Returns whatever descriptor the DAO gives back after storing the stream.
        return uploadedFileDAO.uploadFile(desc, inputStream, size);
    }

    @Override
    @GHWriteTransaction
    public void deleteUploadedFile(AuthCtx authCtx, String uploadedFileId) throws IOException, DKUSecurityException {
        uploadedFileRelationshipPermissionService.checkRelationshipWritePermission(authCtx, uploadedFileDAO.getUploadedFileDesc(uploadedFileId));
        uploadedFileDAO.deleteUploadedFile(uploadedFileId);
    }
}
