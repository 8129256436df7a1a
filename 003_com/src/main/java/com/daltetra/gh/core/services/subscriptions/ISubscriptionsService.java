package com.daltetra.gh.core.services.subscriptions;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.subscriptions.Subscription;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface ISubscriptionsService {
    @Nullable Subscription getSubscriptionOrNull(AuthCtx authCtx, String artifactId) throws IOException;

    /**
     * The caller's subscription levels, by artifact id, for those of the given artifacts it
     * subscribed to.
     */
    Map<String, Subscription.SubscriptionLevel> getSubscriptionsMap(AuthCtx authCtx, List<String> artifactIds) throws IOException;

    Map<String, Subscription.SubscriptionLevel> getSubscriptionsMapForUser(AuthCtx authCtx) throws IOException;

    /**
     * Subscribes the caller to the artifact it created or changed, unless it already is; returns its
     * subscription.
     */
    Subscription automaticSubscribe(AuthCtx authCtx, String artifactId) throws IOException;
}
