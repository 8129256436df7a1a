/*
 * A relationship permission service specialised to uploaded file descriptors.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;

public interface IUploadedFileRelationshipPermissionService extends IRelationshipPermissionService<UploadedFileDesc> {
}
