/*
 * Declares read access to a blueprint image, returned as an InputStream and selected by blueprint
 * id, optional version and artifact version ids, and a scaling string.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.mutable.MutableLong;
import org.jspecify.annotations.Nullable;

public interface IBlueprintImageService {

    InputStream getImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId, @Nullable String artifactVersionId,
                         String scaling, MutableLong cl) throws IOException, DKUSecurityException;
}
