/*
 * Declares the user record contract: login, user source type and the welcome-email flag have
 * getters only, while display name, email, profile, enabled flag and group memberships can be
 * changed; secret updates take the caller's auth context and a password encryption service.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UserSourceType;

import java.util.List;
import java.util.Map;

public interface DkuUser {
    String getLogin();

    String getDisplayName();
    void setDisplayName(String displayName);
    
    String getEmail();
    void setEmail(String email);

    String getUserProfile();
    void setUserProfile(String profileId);

    UserSourceType getUserSourceType();

    List<String> getGroups();
    void addGroupMembership(String profileId);
    void removeGroupMembership(String profileId);

    boolean isEnabled();
    void setEnabled(boolean enabled);

    boolean isWelcomeEmailSent();

    void upsertSecrets(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService, Map<String, String> secrets);
}
