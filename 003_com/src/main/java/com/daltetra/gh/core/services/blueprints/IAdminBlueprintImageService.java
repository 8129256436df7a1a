package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Admin management of blueprint images. setImage and removeImage check the caller through AuthCtx.
 * removeImage_NoCheck takes no AuthCtx, so any access rule lies with its caller.
 */
public interface IAdminBlueprintImageService {

    /**
     * Adds an image to a scope (blueprint if `versionId` is `null`, version otherwise), replacing an existing image if
     * it is a premium image
     * @param authCtx the authCtx of the user
     * @param blueprintId the blueprint identifier
     * @param versionId the version identifier, `null` for standard images scoping
     * @param bytes the image content
     * @return the name of the added image
     * @throws IOException
     * @throws DKUSecurityException when the user is not authorized for the resource
     * @throws LimitsStatusComputer.LicenseLimitException when there is a limit on the creation of the resource
     */
    String setImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId, byte[] bytes)
        throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * Uses the same scope rule as setImage: the blueprint when versionId is null, otherwise that
     * version.
     */
    void removeImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId) throws IOException, DKUSecurityException;

    /**
     * Remove an image in an import context
     */
    void removeImage_NoCheck(String blueprintId, @Nullable String versionId) throws IOException;

}
