/*
 * Makes no lookup of its own: it reports whatever enabled flag and target user were last passed to
 * setSettings.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

public class NoopImpersonationResolverService implements IImpersonationResolverService {

    private boolean enabled;

    private UserImpersonationTarget user;

    public void setSettings(boolean enabled, UserImpersonationTarget user) {
        this.enabled = enabled;
        this.user = user;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public UserImpersonationTarget getTargetUser(String contextProjectKey, AuthCtx authCtx) throws DKUSecurityException {
        return user;
    }

    @Override
    public boolean usesHadoopDelegationTokens() {
        return true;
    }
}
