/*
 * Types the shared relationship DAO operations to UploadedFileRelationship and declares nothing
 * more.
 */
package com.daltetra.gh.core.storage.uploaded_files;

import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.storage.IRelationshipDAO;

public interface IUploadedFileRelationshipDAO extends IRelationshipDAO<UploadedFileRelationship> {
}
