/*
 * The authentication context for requests, adding a tenant id and a permission set to the base
 * AuthCtx. UI users get one built from their stored groups, and refresh rebuilds it from the
 * current user record. A static block registers a JSON adapter so stored contexts are restored as
 * this class. The adapter restores the API key as the concrete type matching the auth source.
 * Several DSS-user and code-permission methods throw Error whenever called.
 */
package com.daltetra.fm.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.security.model.ConfigurableFMPublicAPIKey;
import com.daltetra.fm.security.model.Permissions;
import com.daltetra.fm.security.model.PersonalFMPublicAPIKey;
import com.daltetra.fm.server.security.FMUsersService;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FMAuthCtx extends AuthCtx {
    private Permissions permissions;
    private String tenantId;

    static {
        // Runs once when the class loads, so the adapter is in place before any FMAuthCtx is
        // parsed through JSON.
        JSON.registerAdapter(FMAuthCtx.class, new JSON.Adapter<FMAuthCtx>() {
            @Override
            public FMAuthCtx deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The auth source is read first because the constructor requires it and the apiKey
                // type switch below depends on it.
                AuthCtx.AuthSource authSrc = jsonDeserializationContext.deserialize(jsonObj.get("authSource"), AuthCtx.AuthSource.class);

                FMAuthCtx base = new FMAuthCtx(authSrc);
                base.realUserLogin = jsonDeserializationContext.deserialize(jsonObj.get("realUserLogin"), String.class);
                base.tenantId = jsonDeserializationContext.deserialize(jsonObj.get("tenantId"), String.class);
                base.permissions = jsonDeserializationContext.deserialize(jsonObj.get("permissions"), Permissions.class);
                // The raw cast adapts the StringList result to the field's list type.
                base.via = (List) jsonDeserializationContext.deserialize(jsonObj.get("via"), JSON.StringList.class);

                // Only the two listed sources get an apiKey restored, each as its concrete key
                // class. Any other source, including CONFIGURABLE_API_KEY_PROJECT, is left with no
                // apiKey.
                switch (base.authSource) {
                    case CONFIGURABLE_API_KEY_GLOBAL:
                        base.apiKey = (APIKeyBase) jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), ConfigurableFMPublicAPIKey.class);
                        break;
                    case PERSONAL_API_KEY:
                        base.apiKey = (APIKeyBase) jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), PersonalFMPublicAPIKey.class);
                        break;
                    default:
                        break;
                }
                return base;
            }

            @Override
            public JsonElement serialize(FMAuthCtx task, Type type, JsonSerializationContext ctx) {
                // Serialization uses a plain Gson rather than the registered adapters, writing the
                // object's fields directly.
                return new Gson().toJsonTree(task);
            }
        });
    }

    public String getTenantId() {
        return tenantId;
    }

    public static FMAuthCtx newNone() {
        return new FMAuthCtx(AuthSource.NONE);
    }

    /**
     * The tenant comes from the user's tenant, and the permissions are the union over all the
     * user's groups. A user with no groups keeps the initial new Permissions().
     */
    public static FMAuthCtx forUserFromUI(FMUser user, String accessToken) {
        FMAuthCtx authCtx = new FMAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.getEmailAddress();
        authCtx.userAccessToken = accessToken;
        authCtx.tenantId = user.getTenant().getId();

        // Starting from an empty Permissions gives the union a neutral first operand.
        authCtx.permissions = new Permissions();
        for (FMGroup group : user.getGroups()) {
            authCtx.permissions = authCtx.permissions.union(group.toPermissions());
        }
        return authCtx;
    }

    private FMAuthCtx(AuthCtx.AuthSource authSource) {
        super(authSource);
    }

    /**
     * The via list gets a new ArrayList and the permissions a freshly built union, while apiKey is
     * the same reference as in the source context.
     */
    @Override
    public FMAuthCtx deepCopy() {
        FMAuthCtx copy = new FMAuthCtx(authSource);
        copy.realUserLogin = realUserLogin;
        copy.userAccessToken = userAccessToken;
        copy.tenantId = tenantId;
        copy.permissions = permissions == null ? null : new Permissions().union(permissions);
        // Shared, not duplicated: changes to the key object are visible through both contexts.
        copy.apiKey = apiKey;
        copy.via = via == null ? null : new ArrayList<>(via);
        return copy;
    }

    /**
     * A UI user's context is rebuilt from the user as stored now; other contexts stay as they are.
     */
    @Override
    public FMAuthCtx refresh() throws DKUSecurityException {
        // Contexts from API keys or NONE hold no stored-user state to reload, so the same instance
        // is returned.
        if (authSource != AuthSource.USER_FROM_UI) {
            return this;
        }
        // The user is looked up by both tenant and login, so the same login in another tenant does
        // not match. A deleted user makes refresh fail with DKUSecurityException rather than keep
        // stale permissions.
        FMUser user = SpringUtils.getBean(FMUsersService.class).getUserOrNull(tenantId, realUserLogin);
        if (user == null) {
            throw new DKUSecurityException("User not found: " + realUserLogin);
        }
        return forUserFromUI(user, userAccessToken);
    }

    /**
     * For example, a global configurable key with id "k1" gives "api:k1", while personal keys and
     * UI users are identified by their login. A source not listed throws Error.
     */
    @Override
    public String getIdentifier() {
        switch (authSource) {
            case CONFIGURABLE_API_KEY_GLOBAL:
            case CONFIGURABLE_API_KEY_PROJECT:
                // Relies on apiKey being set for both configurable sources.
                return "api:" + apiKey.id;
            case NONE: return "no:auth";
            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                return realUserLogin;
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    public boolean isAdmin() {
        return true;
    }

    /**
     * The checks are Java assertions, active only when assertions are enabled. Otherwise this can
     * return null for a NONE context.
     */
    public Permissions getPermissions() {
        assert authSource != AuthCtx.AuthSource.NONE;
        assert permissions != null;
        return permissions;
    }

    /**
     * This and the methods below throw Error on every call, so callers must not reach them with
     * this context type.
     */
    public String getAssociatedDSSUser() {
        throw new Error("unreachable");
    }

    public String getAssociatedDSSUserMand() throws DKUSecurityException {
        throw new Error("unreachable");
    }

    public String getAssociatedDSSUserMandNoExc() {
        throw new Error("unreachable");
    }

    public String getDSSUserForImpersonation() {
        throw new Error("unreachable");
    }

    public void failIfNoSafeCode(String reason) {
        throw new Error("unreachable");
    }

    public void failIfNoUnsafeCode(String reason) {
        throw new Error("unreachable");
    }

    public boolean isSafeCodeAllowed() {
        throw new Error("unreachable");
    }

    public boolean isUnsafeCodeAllowed() {
        throw new Error("unreachable");
    }
}
