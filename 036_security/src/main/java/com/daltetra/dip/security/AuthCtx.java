/*
 * Abstract description of who is making a request: the authentication source, the real login and
 * email, the groups, the access token, the API key and the chain of callers the request passed
 * through. Subclasses supply identity resolution and permission checks. This base class decides
 * group access from the source. It builds the via chain by prepending entries in addParent and
 * addVia, and it produces a short text form for logs.
 */
package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Authentication context.
 */
public abstract class AuthCtx {

    /**
     * Kinds of authentication; isGroupsAware, isGlobalApiKey and toString all branch on these
     * values.
     */
    public enum AuthSource {
        USER_FROM_UI,
        PERSONAL_API_KEY,
        CONFIGURABLE_API_KEY_GLOBAL,
        CONFIGURABLE_API_KEY_PROJECT,
        GLOBAL_API_KEY_WITH_GROUPS,
        NONE
    }

    public record CobuildContext(String conversationId, @Nullable String runId) {
    }

    /**
     * Chain of callers, with earlier ancestors first; getVia returns this list itself, so changes
     * through it affect this context.
     */
    protected List<String> via = new ArrayList<>();
    /**
     * Identifier of the parent recorded by addParent and compared in isUserSameAsParent.
     */
    protected String parentUser;
    protected final AuthSource authSource;
    protected String realUserLogin; // real, unresolved user login
    protected String realUserEmail; // real, unresolved user email if available
    protected Set<String> userGroups; // Set of groups given by the authentication methods along real user login
    /**
     * transient, so Java serialization leaves it out.
     */
    protected transient String userAccessToken; // access token for the authenticated user
    protected String userProfile; // overridden user profile
    /**
     * Public and nullable; isCobuild only tests whether it is set.
     */
    public @Nullable CobuildContext cobuildContext;
    protected APIKeyBase apiKey; // if user is API key, reference to internal representation
    /**
     * Set only by addParent, and the copy constructor does not carry it over.
     */
    protected AuthCtx immediateParent;

    public APIKeyBase getApiKey() {
        return apiKey;
    }

    /**
     * Leaves authSource null, which matches no AuthSource value, so isGroupsAware and
     * isGlobalApiKey both return false.
     */
    public AuthCtx() {
        this.authSource = null;
    }

    /**
     * Copy all values of the given AuthCtx except its immediate parent
     */
    public AuthCtx(AuthCtx authCtx) {
        // Collections are copied into new ones so later changes to the copy do not reach the
        // source; strings and the cobuild record are shared.
        this.via = new ArrayList<>(authCtx.via);
        this.authSource = authCtx.authSource;
        this.realUserLogin = authCtx.realUserLogin;
        this.realUserEmail = authCtx.realUserEmail;
        // Null groups stay null instead of becoming an empty set.
        this.userGroups = authCtx.userGroups != null ? Sets.newHashSet(authCtx.userGroups) : null;
        this.userAccessToken = authCtx.userAccessToken;
        this.parentUser = authCtx.parentUser;
        this.userProfile = authCtx.userProfile;
        // The API key is duplicated through its own deepCopy.
        this.apiKey = authCtx.apiKey != null ? authCtx.apiKey.deepCopy() : null;
        this.cobuildContext = authCtx.cobuildContext;
    }

    public abstract AuthCtx deepCopy();

    protected AuthCtx(AuthSource authSource) {
        // checkNotNull rejects a null source with a NullPointerException.
        this.authSource = Preconditions.checkNotNull(authSource);
    }

    public AuthSource getAuthSource() {
        return authSource;
    }

    public abstract String getIdentifier();

    /**
     * Returns whether this AuthCtx carries a cobuild context.
     */
    public final boolean isCobuild() {
        return cobuildContext != null;
    }

    /**
     * Falls back to getIdentifier when no user is associated (null).
     */
    public String getAssociatedDSSUserOrIdentifier() {
        String associated = getAssociatedDSSUser();
        return associated != null ? associated : getIdentifier();
    }

    /**
     * Only UI users, personal API keys and global keys with groups carry groups; every other
     * source, including null, is not groups-aware.
     */
    public boolean isGroupsAware() {
        return authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY
            || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    /**
     * Throws for sources without groups; for groups-aware ones the set is expected to be non-null,
     * which is checked only when assertions are enabled, and the stored set itself is returned.
     */
    public Set<String> getGroups() throws DKUSecurityException {
        if (!isGroupsAware()) {
            throw new DKUSecurityException("User needs to be able to belong to some groups");
        }
        assert userGroups != null;
        return userGroups;
    }

    /**
     * Similar to getGroups, but returns the empty set instead of throwing an exception if it is impossible to retrieve the
     * groups
     */
    public Set<String> getGroupsIfRelevant() {
        // Returns a new empty set when groups do not apply or are missing; otherwise returns the
        // stored set, so changes to it modify this context.
        if (!isGroupsAware() || userGroups == null) {
            return new HashSet<>();
        } else {
            return userGroups;
        }
    }

    /**
     * Assumes a groups-aware context whose groups are set; both are checked only when assertions
     * are enabled.
     */
    public boolean isInGroup(String group) {
        assert isGroupsAware();
        assert userGroups != null;
        return userGroups.contains(group);
    }

    /**
     * True for both global key kinds, with or without groups.
     */
    public boolean isGlobalApiKey() {
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    @Override
    public String toString() {
        String base = null;
        // For example, UI user u1 reached through callers A then P gives "<AC:user:u1 via: A,via:
        // P>"; API key sources show the key id, and personal keys also show the associated user.
        switch (authSource) {
            case CONFIGURABLE_API_KEY_GLOBAL:
            case CONFIGURABLE_API_KEY_PROJECT:
            case GLOBAL_API_KEY_WITH_GROUPS:
                base = "api:" + apiKey.id;
                break;
            case NONE: {
                base = "NONE";
                break;
            }
            case PERSONAL_API_KEY: {
                base = "papi:" + apiKey.id + ":" + getAssociatedDSSUser();
                break;
            }
            case USER_FROM_UI: {

                base = "user:" + getAssociatedDSSUser();
                break;
            }
        }

        String repr = "<AC:" + base;
        // The via part is left out when the chain is empty.
        if (via.size() > 0) {
            repr += " via: " + StringUtils.join(via, ",via: ");
        }
        return repr + ">";
    }

    /**
     * Returns the access token of a user authenticated from the UI.
     */
    public String getAccessToken() {
        // Meant for UI logins; the source is checked only when assertions are enabled.
        assert authSource == AuthSource.USER_FROM_UI;
        return userAccessToken;
    }

    /**
     * Prepends, so the most recently added hop comes first.
     */
    public void addVia(String via) {
        this.via.add(0, via);
    }

    /**
     * For example, a parent with via [A] and identifier P, added to a context with via [X], gives
     * [A, P, X]: the parent's chain, then the parent, then the existing hops.
     */
    public void addParent(AuthCtx parent) {
        immediateParent = parent;
        parentUser = parent.getIdentifier();
        this.via.add(0, parent.getIdentifier());
        this.via.addAll(0, parent.via);
    }

    public AuthCtx getImmediateParent() {
        return immediateParent;
    }

    public List<String> getVia() {
        return this.via;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public String getUserEmail() {
        return realUserEmail;
    }

    /*
     * User calling an API points to itself or to nobody
     */
    public boolean isUserSameAsParent() {
        // True when no parent is set (null, empty or whitespace) or when the parent identifier
        // equals this context's own identifier.
        return StringUtils.isBlank(parentUser) || parentUser.equals(getIdentifier());
    }

    /**
     * Refresh to ensure the AuthCtx is up to date
     */
    public abstract AuthCtx refresh() throws IOException, DKUSecurityException;

    public abstract String getAssociatedDSSUser();

    public abstract String getAssociatedDSSUserMand() throws DKUSecurityException;

    public abstract String getAssociatedDSSUserMandNoExc();

    public abstract String getDSSUserForImpersonation();

    public abstract void failIfNoSafeCode(String msg) throws UnauthorizedException;

    public abstract void failIfNoUnsafeCode(String msg) throws UnauthorizedException;

    public abstract boolean isSafeCodeAllowed();

    public abstract boolean isUnsafeCodeAllowed();

    public abstract boolean isAdmin();

}
