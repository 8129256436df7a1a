package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Told of each login attempt and logout, whatever the login method.
 */
public interface DkuLoginEventService {
    void onLoginError(String dkuUserLoginCandidate);

    void onPasswordBasedLoginSuccess(HttpServletRequest req, DkuUser dkuUser) throws Exception;

    void onSSOLoginSuccess(DkuUser dkuUser);

    /** Login in the mode that has no authentication at all */
    void onNoLoginLoginSuccess(DkuUser dkuUser);

    void onLogout(AuthCtx user);
}
