/*
 * Narrows the generic relationship handler contract to uploaded-file relationships paired with
 * uploaded-file field definitions.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

public interface IUploadedFileRelationshipHandler extends IRelationshipHandler<UploadedFileRelationship, UploadedFileFieldDefinition> {
}
