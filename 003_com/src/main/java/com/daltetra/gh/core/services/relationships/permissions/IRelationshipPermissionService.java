package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.Set;

/**
 * Checks that the caller may read or write every relationship with the given entity ids, and
 * throws when any one is denied.
 */
public interface IRelationshipPermissionService {

    void checkRelationshipReadPermission(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException;

    void checkRelationshipWritePermission(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException;
}
