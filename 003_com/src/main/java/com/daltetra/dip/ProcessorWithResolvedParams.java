/*
 * Resolves a processor's parameters for a project under an auth context; may throw I/O or security
 * errors.
 */
package com.daltetra.dip;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public interface ProcessorWithResolvedParams {

    void resolve(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException;
}
