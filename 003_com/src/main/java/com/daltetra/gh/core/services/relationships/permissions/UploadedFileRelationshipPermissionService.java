/*
 * Applies the shared relationship permission rules to uploaded files, so access to an uploaded
 * file is decided by the artifacts and fields that reference it, or by ownership when nothing
 * references it.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.IUploadedFileRelationshipHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadedFileRelationshipPermissionService extends AbstractRelationshipPermissionService<UploadedFileRelationship, UploadedFileDesc, UploadedFileFieldDefinition> implements IUploadedFileRelationshipPermissionService {
    @Autowired
    private IUploadedFileRelationshipHandler uploadedFileRelationshipHandler;

    /**
     * Supplies the handler the base class uses to list uploaded-file relationships for an entity
     * id.
     */
    @Override
    protected IRelationshipHandler<UploadedFileRelationship, UploadedFileFieldDefinition> getHandler() {
        return uploadedFileRelationshipHandler;
    }
}
