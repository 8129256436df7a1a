/*
 * Handles uploaded-file relationships and stores them through uploadedFileRelationshipDAO using
 * the base class operations. Its only validation is uniqueness: a relationship whose entity is
 * already held by a stored relationship of another artifact is rejected.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadedFileRelationshipHandler extends AbstractRelationshipHandler<UploadedFileRelationship, UploadedFileFieldDefinition> implements IUploadedFileRelationshipHandler {

    @Autowired
    private IUploadedFileRelationshipDAO uploadedFileRelationshipDAO;

    @Override
    public Class<UploadedFileRelationship> getRelationshipClazz() {
        return UploadedFileRelationship.class;
    }

    @Override
    protected IUploadedFileRelationshipDAO getDAO() {
        return uploadedFileRelationshipDAO;
    }

    @GHMandatoryTransaction
    @Override
    public List<InvalidRelationship> getInvalidRelationships(List<Pair<UploadedFileRelationship, UploadedFileFieldDefinition>> relationships) throws IOException {
        // The uploaded-file field definitions, null for attachments, are not consulted; only
        // entity ownership across artifacts is checked.
        return validateUniqueRelationships(relationships);
    }
}
