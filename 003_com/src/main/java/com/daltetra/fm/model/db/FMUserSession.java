/*
 * JPA entity for one logged-in session. Its primary key is the access token, and it has a
 * many-to-one link to its user. It also stores the session's XSRF token salt and two timestamps,
 * granted and refreshed.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A logged-in session of a user, keyed by the access token of its cookie.
 */
@Entity(name="fmusersession")
public class FMUserSession {
    @Id
    private String accessToken;

    @ManyToOne
    private FMUser user;

    /**
     * Stored per session, alongside the access token. Two sessions of the same user therefore keep
     * separate salts.
     */
    private String xsrfTokenSalt;
    /**
     * Only setters exist for granted and refreshed. Nothing in this class reads them back; they
     * are persisted as plain long columns.
     */
    private long granted;
    private long refreshed;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public FMUser getUser() {
        return user;
    }

    public void setUser(FMUser user) {
        this.user = user;
    }

    public String getXsrfTokenSalt() {
        return xsrfTokenSalt;
    }

    public void setXsrfTokenSalt(String xsrfTokenSalt) {
        this.xsrfTokenSalt = xsrfTokenSalt;
    }

    public void setGranted(long granted) {
        this.granted = granted;
    }

    public void setRefreshed(long refreshed) {
        this.refreshed = refreshed;
    }
}
