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
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Base of every security context. Subclasses supply the identity, the refresh and the code and
 * admin rights, while this class holds the shared state and the "via" delegation chain.
 */
public abstract class AuthCtx {

    /**
     * Marks a context that acts through an AI assistant. isCobuild only checks the aiAssistant
     * name.
     */
    public static class AIAssistantContext {
        public final String aiAssistant;

        public AIAssistantContext(String aiAssistant) {
            this.aiAssistant = aiAssistant;
        }
    }

    public static final class CobuildContext extends AIAssistantContext {
        private final String conversationId;
        @Nullable
        private final String runId;

        public CobuildContext(final String conversationId, @Nullable String runId) {
            // The name must stay "cobuild", because isCobuild compares against this exact string.
            super("cobuild");
            this.conversationId = conversationId;
            this.runId = runId;
        }

        @Nullable
        public String conversationId() {
            return conversationId;
        }

        @Nullable
        public String runId() {
            return runId;
        }
    }

    /*
     * Where did the auth information came from ? (eg personal api key, oauth)
     * */
    public enum AuthSource {
        /*
         * either Trial mode or regular log in with user and
         * password/oauth
         */
        USER_FROM_UI,
        /*
         * personal api keys tied to a dss user
         */
        PERSONAL_API_KEY,
        CONFIGURABLE_API_KEY_GLOBAL,
        CONFIGURABLE_API_KEY_PROJECT,
        /*
         * like CONFIGURABLE_API_KEY_GLOBAL + regular group handling
         */
        GLOBAL_API_KEY_WITH_GROUPS,
        /*
         * NoOp authCtx
         */
        NONE
    }

    protected List<String> via = new ArrayList<String>();
    protected String parentUser;

    // how we got here
    protected final AuthSource authSource;
    // technical user name
    protected String realUserLogin;
    // technical user email
    protected String realUserEmail;

    /*
     * Groups user is in.
     */
    protected Set<String> userGroups;

    /**
     * transient means Java serialization skips the token, so a deserialized context has a null
     * token.
     */
    protected transient String userAccessToken;

    protected String userProfile;
    protected boolean isTrial;

    /**
     * The AI assistant this context acts through, if any
     */
    @Nullable
    public AIAssistantContext aiAssistantContext;

    protected APIKeyBase apiKey;


    public APIKeyBase getApiKey() {
        return apiKey;
    }

    protected AuthCtx immediateParent;

    /**
     * authSource stays null here. toString switches on it and would throw NullPointerException,
     * and every group check reports false.
     */
    public AuthCtx() {
        this.authSource = null;
    }

    /**
     * via and userGroups go into new collections and the API key is deep-copied, so changing the
     * copy leaves the source alone. The access token and the assistant context are shared, and
     * immediateParent is not copied.
     */
    public AuthCtx(AuthCtx authCtx) {
        via = new ArrayList<>(authCtx.via);
        authSource = authCtx.authSource;
        realUserLogin = authCtx.realUserLogin;
        realUserEmail = authCtx.realUserEmail;
        userGroups = authCtx.userGroups != null ? Sets.newHashSet(authCtx.userGroups) : null;
        userAccessToken = authCtx.userAccessToken;
        parentUser = authCtx.parentUser;
        userProfile = authCtx.userProfile;
        isTrial = authCtx.isTrial;
        apiKey = authCtx.apiKey != null ? authCtx.apiKey.deepCopy(): null;
        aiAssistantContext = authCtx.aiAssistantContext;
    }

    public abstract AuthCtx deepCopy();

    protected AuthCtx(AuthSource authSource) {
        this.authSource = Preconditions.<AuthSource> checkNotNull(authSource);
    }

    public AuthSource getAuthSource() {
        return authSource;
    }

    public abstract String getIdentifier();

    /** Get the associated DSS user, or the identifier of this context if there is none */
    public String getAssociatedDSSUserOrIdentifier() {
        String associated = getAssociatedDSSUser();
        return associated != null ? associated : getIdentifier();
    }

    /**
     * Can this user be in different groups? Some API keys can be in groups
     */
    public boolean isGroupsAware() {
        return authSource == AuthSource.USER_FROM_UI
                || authSource == AuthSource.PERSONAL_API_KEY
                || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    public Set<String> getGroups() throws DKUSecurityException {
        if (!isGroupsAware()) {
            throw new DKUSecurityException("User needs to be able to belong to some groups");
        }

        // Only checked when assertions are enabled. Otherwise a null set can be returned.
        assert userGroups != null;

        return userGroups;
    }

    /**
     * Returns the context's own set rather than a copy, so changes to it alter this context. The
     * fresh empty set is returned when groups do not apply or are not loaded.
     */
    public Set<String> getGroupsIfRelevant() {
        if (isGroupsAware() && userGroups != null) {
            return userGroups;
        }
        return new HashSet<>();
    }

    public boolean isInGroup(String group) {
        // Caller must ensure a groups-aware source with groups loaded. Without assertions a null
        // set throws NullPointerException.
        assert isGroupsAware();
        assert userGroups != null;
        return userGroups.contains(group);
    }


    public boolean isGlobalApiKey() {
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL
                || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    public final boolean isCobuild() {
        return (aiAssistantContext != null) && Objects.equals(aiAssistantContext.aiAssistant, "cobuild");
    }

    /**
     * Any existing assistant context wins, even one for a different assistant. Otherwise the
     * change goes on a deep copy so the original context is left untouched.
     */
    public final AuthCtx withAssistantContext(String assistant) {
        // Already set, keep this context as is
        if (aiAssistantContext != null) return this;
        // Have a new AuthCtx with AI Assistant info
        AuthCtx copy = this.deepCopy();
        copy.aiAssistantContext = new AIAssistantContext(assistant);
        return copy;
    }

    /**
     * A debug-friendly representation of the AuthCtx
     */
    @Override
    public String toString() {

        // Every AuthSource has a case. API key sources require apiKey to be non-null.
        String base = null;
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
        case GLOBAL_API_KEY_WITH_GROUPS:
            base = "api:" + apiKey.id;
        }

        String repr = "<AC:" + base;
        if (via.size() > 0) {
            // Example: via ["a", "b"] gives "<AC:user:bob via: a,via: b>".
            repr += " via: " + StringUtils.join(via, ",via: ");
        }
        repr += ">";
        return repr;
    }

    public String getAccessToken() {
        assert authSource == AuthSource.USER_FROM_UI;
        return userAccessToken;
    }

    public void addVia(String via) {
        // via is ordered outermost caller first, so new hops go to the front.
        this.via.add(0, via);
    }
    public void addParent(AuthCtx parent) {
        this.immediateParent = parent;
        this.parentUser =  parent.getIdentifier();
        // Order matters: the parent's id goes in first, then its whole chain in front of that.
        // Parent via [A], parent id P and own via [X] give [A, P, X].
        this.via.add(0, parent.getIdentifier());
        this.via.addAll(0, parent.via);
    }
    public AuthCtx getImmediateParent() {
        return this.immediateParent;
    }
    public List<String> getVia() {
        return this.via;
    }

    public String getUserProfile() {
        return userProfile;
    }
    public String getUserEmail() {
        return this.realUserEmail;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public boolean isUserSameAsParent() {
        // True when no parent was recorded or the parent has the same identifier.
        return StringUtils.isBlank(parentUser) || parentUser.equals(getIdentifier());
    }

    /**
     * @return a refreshed version of this context
     * @throws IOException
     * @throws DKUSecurityException 
     */
    public abstract AuthCtx refresh() throws IOException, DKUSecurityException;

    /**
     * Get the DSS internal user name associated to this context, or null if there
     * is no linked DSS user.
     * <p>
     * Note: the behavior of this method is the same as the one of
     * {@link AuthCtx#getAssociatedDSSUserMand()} but returns null instead of
     * raising an exception when the user is not found.
     *
     * @return DSS user or null
     */
    public abstract String getAssociatedDSSUser();


    /**
     * Get the DSS internal user name (mandatory). If there is no associated user,
     * it raises an exception.
     * <p>
     * Note: the behavior of this method is the same as the one of
     * {@link AuthCtx#getAssociatedDSSUser()} but raises an exception instead of
     * returning null when the user is not found.
     */
    public abstract String getAssociatedDSSUserMand() throws DKUSecurityException;

    public abstract String getAssociatedDSSUserMandNoExc();

    /**
     * Get the DSS name of the user that this AuthCtx may impersonate.
     *
     * @return the associated DSS user, or null
     */
    public abstract String getDSSUserForImpersonation();

    public abstract void failIfNoSafeCode(String msg) throws UnauthorizedException;

    public abstract void failIfNoUnsafeCode(String msg) throws UnauthorizedException;

    public abstract boolean isSafeCodeAllowed();

    public abstract boolean isUnsafeCodeAllowed();

    public abstract boolean isAdmin();

}
