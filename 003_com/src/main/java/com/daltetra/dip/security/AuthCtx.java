/*
 * Abstract per-request security context: it records which kind of credential authenticated the
 * caller, the user's login, email, groups, access token and profile or the API key used, and a
 * chain of identifiers of the contexts it was derived from. Subclasses answer identity and
 * permission questions through the abstract methods, and the base class builds on them for the
 * user-or-identifier fallback and the readable form. The group and token accessors assume a
 * user-backed source, and isGroupsAware reports whether the context is one.
 */
package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Security context, holding the user identification and permissions.
 *
 */
public abstract class AuthCtx {

    /**
     * Kind of credential behind the context; USER_FROM_UI and PERSONAL_API_KEY are the only two
     * that carry user groups.
     */
    public static enum AuthSource {
        USER_FROM_UI, PERSONAL_API_KEY, CONFIGURABLE_API_KEY_GLOBAL, CONFIGURABLE_API_KEY_PROJECT, NONE;

    }

    /**
     * Identifiers of the contexts this one passed through; addVia and addParent insert at the
     * front, and toString prints them.
     */
    protected List<String> via = new ArrayList<>();
    protected final AuthSource authSource;
    protected String realUserLogin;
    /*
     * Email of user logged in
     */
    protected String realUserEmail;
    protected Set<String> userGroups;
    /**
     * transient keeps the token out of Java serialization of the context.
     */
    protected transient String userAccessToken;
    protected String userProfile;
    protected APIKeyBase apiKey;

    /**
     * Set only by addParent, so it stays null until that is called.
     */
    AuthCtx immediateParent;

    public AuthCtx.AuthSource getAuthSource() {
        return authSource;
    }

    /**
     * Guava's checkNotNull throws NullPointerException on a null source, so authSource is never
     * null, which the switch in toString needs.
     */
    protected AuthCtx(AuthSource authSource) {
        this.authSource = Preconditions.checkNotNull(authSource);
    }

    public abstract String getIdentifier();

    /**
     * @return if the context is about a user, his login
     * If the context isn't about a user, return getIdentifier()
     */
    public String getAssociatedDSSUserOrIdentifier() {
        // Falls back to the subclass identifier whenever getAssociatedDSSUser returns null.
        String associated = getAssociatedDSSUser();
        return associated != null ? associated : getIdentifier();
    }

    /**
     * Same condition that the asserts in getGroups and isInGroup check. Call it first: those
     * asserts only run when assertions are enabled, and otherwise userGroups is used as is.
     */
    public boolean isGroupsAware() {
        return authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY;
    }

    public Set<String> getGroups() {
        assert (authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY);
        assert (userGroups != null);
        return userGroups;
    }

    public boolean isInGroup(String group) {
        assert (authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY);
        assert (userGroups != null);
        return userGroups.contains(group);
    }

    @Override
    public String toString() {
        String base = null;
        // Example: PERSONAL_API_KEY with key id k1, user u1 and via [a, b] gives <AC:papi:k1:u1
        // via: a,via: b>; NONE with an empty via gives <AC:NONE>.
        switch (authSource) {
            case CONFIGURABLE_API_KEY_GLOBAL:
            case CONFIGURABLE_API_KEY_PROJECT:
                base = "api:" + apiKey.id;
                break;
            case NONE:
                base = "NONE";
                break;
            case PERSONAL_API_KEY:
                base = "papi:" + apiKey.id + ":" + getAssociatedDSSUser();
                break;
            case USER_FROM_UI:
                base = "user:" + getAssociatedDSSUser();
                break;
            default:
                break;
        }
        String repr = "<AC:" + base;
        if (via.size() > 0) {
            repr = repr + " via: " + StringUtils.join(via, ",via: ");
        }
        return repr + ">";
    }


    public String getAccessToken() {
        // Only a UI login is expected to hold an access token.
        assert (authSource == AuthSource.USER_FROM_UI);
        return userAccessToken;
    }

    public void addVia(String via) {
        // Inserts at the front, so the most recently added hop comes first.
        this.via.add(0, via);
    }

    /**
     * Example: own via [x], parent via [a, b] and parent identifier P give [P, x] after the first
     * insert and [a, b, P, x] after addAll. The parent's chain comes first and this context's
     * earlier entries stay last.
     */
    public void addParent(AuthCtx parent) {
        immediateParent = parent;
        via.add(0, parent.getIdentifier());
        via.addAll(0, parent.via);
    }

    public AuthCtx getImmediateParent() {
        return immediateParent;
    }

    public List<String> getVia() {
        // Returns the live list, so a caller that changes it changes this context.
        return via;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public String getUserEmail() {
        return realUserEmail;
    }

    /* ************************** */
    // Functions implemented by subclasses

    /**
     * @return if the context is about a user, his login
     */
    public abstract String getAssociatedDSSUser();

    public abstract String getAssociatedDSSUserMand() throws DKUSecurityException;

    public abstract String getAssociatedDSSUserMandNoExc();

    public abstract String getDSSUserForImpersonation();

    public abstract void failIfNoSafeCode(String fromDesc) throws UnauthorizedException;

    public abstract void failIfNoUnsafeCode(String fromDesc) throws UnauthorizedException;

    public abstract boolean isSafeCodeAllowed();

    public abstract boolean isUnsafeCodeAllowed();

    public abstract boolean isAdmin();
}
