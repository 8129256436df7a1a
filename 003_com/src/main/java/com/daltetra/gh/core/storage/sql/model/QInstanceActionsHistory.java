/*
 * Maps instance_actions_history for Querydsl SQL as four _revision columns followed by the same id
 * and Object columns as instance_actions. The key is only _revisionId, so one instance action id
 * can have many rows. The single constructor uses the public schema and this table name, and then
 * calls addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QInstanceActionsHistory is a Querydsl query type for the instance_actions_history table.
 */
public class QInstanceActionsHistory extends RelationalPathBase<QInstanceActionsHistory> {

    private static final long serialVersionUID = 1L;

    public static final QInstanceActionsHistory instanceActionsHistory = new QInstanceActionsHistory("instance_actions_history");

    /**
     * Declared before _revisionId, but its column position is 2; SQL order comes from withIndex,
     * not from field order.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Object-typed because the column is Types.OTHER.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath instanceActionId = createString("instanceActionId");

    public final SimplePath<Object> instanceActionJson = createSimple("instanceActionJson", Object.class);

    /**
     * Primary key is _revisionId alone; instanceActionId is not part of it.
     */
    public final PrimaryKey<QInstanceActionsHistory> instanceActionsHistoryPkey = createPrimaryKey(_revisionId);

    /**
     * Builds the instance with the public schema; addMetadata runs after the field initializers so
     * its paths are set.
     */
    public QInstanceActionsHistory(String variable) {
        super(QInstanceActionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "instance_actions_history");
        addMetadata();
    }

    /**
     * All six columns are registered notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        // TIMESTAMP with 6 fractional digits, read through an OffsetDateTime path.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(instanceActionId, ColumnMetadata.named("instance_action_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(instanceActionJson, ColumnMetadata.named("instance_action_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
