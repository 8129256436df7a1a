package com.daltetra.dip.dao;

/**
 * Session record stored through SessionsDAO, which keys it by session id.
 */
public class UserSession {

    public String user;
    public String accessToken;
    public String identityToken = "";
    public String xsrfTokenSalt;
    public long granted;
    public long refreshed;
    public long forcedExpire;
    /** Client IP the session is bound to, when IP-bound sessions are on */
    public String ip;

    /** A copy with the same field values, which later changes to this session do not reach */
    public UserSession copy() {
        UserSession copy = new UserSession();
        copy.user = user;
        copy.accessToken = accessToken;
        copy.identityToken = identityToken;
        copy.xsrfTokenSalt = xsrfTokenSalt;
        copy.granted = granted;
        copy.refreshed = refreshed;
        copy.forcedExpire = forcedExpire;
        copy.ip = ip;
        return copy;
    }
}
