/*
 * Identifies who caused an alert lifecycle event as an actor type plus an ID string, with one
 * factory method per type and one that derives the actor from a request's authentication context.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

/**
 * Identity of the actor who caused a lifecycle event.
 */
@UIModel
@PartOfPublicAPI
public record AlertLifecycleActor(
        @NonNull Type type,
        @NonNull String id
) {

    /**
     * UI users and personal API keys become USER, and the three configurable or global key kinds
     * become API_KEY; both use the same requester ID. As a switch expression over an enum with no
     * default, it must cover every auth source to compile. NONE throws IllegalArgumentException.
     */
    public static AlertLifecycleActor authenticatedRequester(@NonNull AuthCtx authCtx) {
        final String requesterId = authCtx.getAssociatedDSSUserOrIdentifier();
        return switch (authCtx.getAuthSource()) {
            case USER_FROM_UI, PERSONAL_API_KEY -> user(requesterId);
            case CONFIGURABLE_API_KEY_GLOBAL, CONFIGURABLE_API_KEY_PROJECT, GLOBAL_API_KEY_WITH_GROUPS ->
                    apiKey(requesterId);
            case NONE -> throw new IllegalArgumentException("An authenticated user or API key is required");
        };
    }

    public static AlertLifecycleActor user(@NonNull String userId) {
        return new AlertLifecycleActor(Type.USER, userId);
    }

    public static AlertLifecycleActor apiKey(@NonNull String apiKeyId) {
        return new AlertLifecycleActor(Type.API_KEY, apiKeyId);
    }

    public static AlertLifecycleActor scheduler(@NonNull String schedulerId) {
        return new AlertLifecycleActor(Type.SCHEDULER, schedulerId);
    }

    public static AlertLifecycleActor internalSystem(@NonNull String componentId) {
        return new AlertLifecycleActor(Type.INTERNAL_SYSTEM, componentId);
    }

    @UIModel
    @PartOfPublicAPI
    public enum Type {
        USER,
        API_KEY,
        SCHEDULER,
        INTERNAL_SYSTEM
    }
}
