/*
 * Declares the read side of blueprints: every method takes the caller's AuthCtx and declares both
 * IOException and DKUSecurityException, so callers must handle storage and access failures alike.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;

/**
 * Blueprints and blueprint versions as the caller may read them.
 */
public interface IBlueprintsService {

    /**
     * Looks up one blueprint by its plain string id.
     */
    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;

    /**
     * Only the blueprints the caller may read.
     */
    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException;

    /**
     * A version is addressed by a BlueprintVersionId rather than a plain string.
     */
    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * Lists versions across all blueprints, in one list.
     */
    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException;

    /**
     * Narrows the listing to the versions of a single blueprint id.
     */
    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
}
