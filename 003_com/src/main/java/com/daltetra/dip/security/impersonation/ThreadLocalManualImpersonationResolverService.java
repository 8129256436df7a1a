/*
 * Keeps impersonation settings for each thread separately. A caller on a thread first stores an
 * enabled flag and a target user with setSettings. Later, isEnabled and getTargetUser on that same
 * thread read them back, and both throw an Error if that thread has stored nothing.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

public class ThreadLocalManualImpersonationResolverService implements IImpersonationResolverService {

    private static class Settings {
        boolean enabled;
        UserImpersonationTarget user;
    }

    /**
     * Each thread sees only what it stored itself, so calls on other threads never change it.
     */
    private ThreadLocal<Settings> settings = new ThreadLocal<>();

    public void setSettings(boolean enabled, UserImpersonationTarget user) {
        settings.remove();

        Settings s = new Settings();
        s.enabled = enabled;
        s.user = user;

        settings.set(s);
    }

    @Override
    public boolean isEnabled() {
        if (settings.get() == null) {
            throw new Error("Unconfigured impersonation");
        }
        return settings.get().enabled;
    }

    @Override
    public UserImpersonationTarget getTargetUser(String contextProjectKey, AuthCtx authCtx) throws DKUSecurityException {
        // The project key and auth context are ignored, so every call returns the same stored
        // user.
        if (settings.get() == null) {
            throw new Error("Unconfigured impersonation");
        }

        return settings.get().user;
    }

    @Override
    public boolean usesHadoopDelegationTokens() {
        return true;
    }
}
