/*
 * Contract for storing user sessions under a session id, removing them by id or by user, and
 * looking them up by session id or identity token hash.
 */
package com.daltetra.dip.dao;

import java.io.IOException;

public interface SessionsDAO {
    void addSession(String sessionId, UserSession session) throws IOException;

    void removeExistingSessionsForUser(String user) throws IOException;

    void removeSession(String sessionId) throws IOException;

    UserSession getUserLoginWithSession(String sessionId) throws IOException;
    UserSession getUserLoginWithIdentity(String identityTokenHash) throws IOException;
}
