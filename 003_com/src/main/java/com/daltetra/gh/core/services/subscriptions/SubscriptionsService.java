/*
 * Reads and writes the caller's artifact subscriptions in SQL through Querydsl. Every read goes
 * through list, which selects the JSON column under a predicate and parses each row back into a
 * Subscription. Each lookup filters on the caller's identifier from the auth context.
 * automaticSubscribe reuses getSubscriptionOrNull before inserting, so the check and the insert
 * share the one transaction the caller must already hold.
 */
package com.daltetra.gh.core.services.subscriptions;

import static com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptions.artifactSubscriptions;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.sql.ColumnMetadata;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Subscriptions are stored one row per (artifact, user), as JSON; the key columns are read from
 * the JSON.
 */
@Service
public class SubscriptionsService extends AbstractPostgreSQLClient implements ISubscriptionsService {

    /**
     * Builds each Subscription from the JSON column alone, so queries need only select that
     * column.
     */
    private static final RowMapper<Subscription> ROW_MAPPER = (rs, rowNum) ->
            JSON.parse(rs.getString(ColumnMetadata.getName(artifactSubscriptions.artifactSubscriptionJson)), Subscription.class);

    /**
     * Turns Spring data access errors into DataStoreIOException; other exceptions pass through.
     */
    private List<Subscription> list(Predicate where) throws IOException {
        try {
            return querydslJdbcTemplate.query(sqlQueryFactory.select(artifactSubscriptions.artifactSubscriptionJson).from(artifactSubscriptions).where(where), ROW_MAPPER);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    @GHMandatoryTransaction
    public @Nullable Subscription getSubscriptionOrNull(AuthCtx authCtx, String artifactId) throws IOException {
        // With several matching rows, only the first returned is kept; with none, the result is
        // null.
        return list(artifactSubscriptions.artifactSubscriptionUserLogin.eq(authCtx.getIdentifier())
                .and(artifactSubscriptions.artifactSubscriptionArtifactId.eq(artifactId))).stream().findFirst().orElse(null);
    }

    @Override
    @GHMandatoryTransaction
    public Map<String, Subscription.SubscriptionLevel> getSubscriptionsMap(AuthCtx authCtx, List<String> artifactIds) throws IOException {
        // Artifacts the caller has no row for are left out of the map. Collectors.toMap throws
        // IllegalStateException if two rows share an artifact id.
        return list(artifactSubscriptions.artifactSubscriptionUserLogin.eq(authCtx.getIdentifier())
                .and(artifactSubscriptions.artifactSubscriptionArtifactId.in(artifactIds))).stream()
                .collect(Collectors.toMap(s -> s.artifactId, s -> s.subscriptionLevel));
    }

    @Override
    @GHMandatoryTransaction
    public Map<String, Subscription.SubscriptionLevel> getSubscriptionsMapForUser(AuthCtx authCtx) throws IOException {
        // Same map as above, but over all the caller's subscriptions, with no artifact filter.
        return list(artifactSubscriptions.artifactSubscriptionUserLogin.eq(authCtx.getIdentifier())).stream()
                .collect(Collectors.toMap(s -> s.artifactId, s -> s.subscriptionLevel));
    }

    @Override
    @GHMandatoryTransaction
    public Subscription automaticSubscribe(AuthCtx authCtx, String artifactId) throws IOException {
        // An existing subscription is returned as is, whatever its level.
        Subscription existing = getSubscriptionOrNull(authCtx, artifactId);
        if (existing != null) {
            return existing;
        }
        // New subscriptions get the INO level and are returned as built, without rereading the
        // row.
        Subscription subscription = Subscription.build(artifactId, authCtx.getIdentifier(), Subscription.SubscriptionLevel.INO);
        try {
            querydslJdbcTemplate.update(sqlQueryFactory.insert(artifactSubscriptions).columns(artifactSubscriptions.artifactSubscriptionJson)
                    .values(QueryBuilderUtils.toJsonbAsExpression(subscription)));
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
        return subscription;
    }
}
