/*
 * Base class for events that come from a user's websocket session. It holds the login, the session
 * id and, once setAuthCtx has been called, an auth context. The null checks make a missing value
 * fail where it is read rather than later.
 */
package com.daltetra.dip.server.notifications.frontend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.google.common.base.Preconditions;

public abstract class FrontendEvent implements DSSEvent, UserEvent {
    private String webSocketSessionId;
    private String userLogin;
    private AuthCtx authCtx;

    /**
     * Both arguments must be non-null, or construction throws NullPointerException.
     */
    public FrontendEvent(String userLogin, String webSocketSessionId) {
        this.userLogin = Preconditions.checkNotNull(userLogin);
        this.webSocketSessionId = Preconditions.checkNotNull(webSocketSessionId);
    }

    @Override
    public String getUserLogin() {
        return Preconditions.checkNotNull(this.userLogin);
    }

    /**
     * Throws until setAuthCtx has been called, because authCtx starts out null.
     */
    public boolean isAdmin() {
        return Preconditions.checkNotNull(authCtx).isAdmin();
    }

    public void setAuthCtx(AuthCtx authCtx) {
        this.authCtx = authCtx;
        // Replaces the login given at construction with the user tied to the auth context, so
        // getUserLogin reports that user from then on; a null result throws.
        userLogin = Preconditions.checkNotNull(authCtx.getAssociatedDSSUserMandNoExc());
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    public String getWebSocketSessionId() {
        return Preconditions.checkNotNull(webSocketSessionId);
    }
}
