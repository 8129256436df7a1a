package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.relationships.RelationshipEntity;

import java.io.IOException;

/**
 * Checks that the caller may read or write an entity linked to artifacts through relationships,
 * and throws when denied.
 */
public interface IRelationshipPermissionService<U extends RelationshipEntity> {

    void checkRelationshipReadPermission(AuthCtx authCtx, U relationshipEntity) throws IOException, DKUSecurityException;

    void checkRelationshipReadPermission_NoLicenseCheck(AuthCtx authCtx, U relationshipEntity) throws IOException, DKUSecurityException;

    void checkRelationshipWritePermission(AuthCtx authCtx, U relationshipEntity) throws IOException, DKUSecurityException;
}
