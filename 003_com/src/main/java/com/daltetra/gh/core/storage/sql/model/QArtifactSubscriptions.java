/*
 * Querydsl model of artifact_subscriptions: one row for each pair of artifact id and user login,
 * holding that subscription as JSON. Every constructor calls addMetadata, which registers the
 * three columns with their SQL names, order and types on whichever alias is built.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Querydsl query type for the artifact_subscriptions table.
 */
public class QArtifactSubscriptions extends RelationalPathBase<QArtifactSubscriptions> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance, aliased by the table name.
     */
    public static final QArtifactSubscriptions artifactSubscriptions = new QArtifactSubscriptions("artifact_subscriptions");

    public final StringPath artifactSubscriptionArtifactId = createString("artifactSubscriptionArtifactId");

    public final StringPath artifactSubscriptionUserLogin = createString("artifactSubscriptionUserLogin");

    public final SimplePath<Object> artifactSubscriptionJson = createSimple("artifactSubscriptionJson", Object.class);

    /**
     * Composite key over artifact id, then user login: a user has at most one subscription row per
     * artifact, and one artifact can have many subscribers.
     */
    public final PrimaryKey<QArtifactSubscriptions> artifactSubscriptionsPkey = createPrimaryKey(artifactSubscriptionArtifactId, artifactSubscriptionUserLogin);

    public QArtifactSubscriptions(String variable) {
        super(QArtifactSubscriptions.class, PathMetadataFactory.forVariable(variable), "public", "artifact_subscriptions");
        addMetadata();
    }

    /**
     * Points the same column set at a different schema and table.
     */
    public QArtifactSubscriptions(String variable, String schema, String table) {
        super(QArtifactSubscriptions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactSubscriptions(String variable, String schema) {
        super(QArtifactSubscriptions.class, PathMetadataFactory.forVariable(variable), schema, "artifact_subscriptions");
        addMetadata();
    }

    /**
     * Copies the type and metadata from an existing path; the schema and table stay public and
     * artifact_subscriptions.
     */
    public QArtifactSubscriptions(Path<? extends QArtifactSubscriptions> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_subscriptions");
        addMetadata();
    }

    public QArtifactSubscriptions(PathMetadata metadata) {
        super(QArtifactSubscriptions.class, metadata, "public", "artifact_subscriptions");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(artifactSubscriptionArtifactId, ColumnMetadata.named("artifact_subscription_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactSubscriptionUserLogin, ColumnMetadata.named("artifact_subscription_user_login").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // All three columns are not null, so a subscription row always has both key parts and its
        // JSON.
        addMetadata(artifactSubscriptionJson, ColumnMetadata.named("artifact_subscription_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }
}
