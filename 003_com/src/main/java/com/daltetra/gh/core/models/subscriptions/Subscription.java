/*
 * Records one user's subscription to one artifact at a level. build fills all three fields and
 * equality covers all three, so the same user and artifact at two different levels would be two
 * distinct subscriptions.
 */
package com.daltetra.gh.core.models.subscriptions;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A user's subscription to the notifications of an artifact.
 */
@UIModel
public class Subscription {
    /**
     * The enum has a single constant, INO, so any two subscriptions with non-null levels agree on
     * it.
     */
    public enum SubscriptionLevel {
        INO
    }

    public String artifactId;
    public String userLogin;
    public SubscriptionLevel subscriptionLevel;

    public static Subscription build(String artifactId, String userLogin, SubscriptionLevel subscriptionLevel) {
        Subscription subscription = new Subscription();
        subscription.artifactId = artifactId;
        subscription.userLogin = userLogin;
        subscription.subscriptionLevel = subscriptionLevel;
        return subscription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Subscription that = (Subscription) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(userLogin, that.userLogin) && subscriptionLevel == that.subscriptionLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, userLogin, subscriptionLevel);
    }
}
