/*
 * Reports whether impersonation and Hadoop delegation tokens are on, and resolves the user to
 * impersonate for a project.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

public interface IImpersonationResolverService {
    boolean isEnabled();
    boolean usesHadoopDelegationTokens();

    UserImpersonationTarget getTargetUser(String projectKey, AuthCtx authCtx) throws DKUSecurityException;
}
