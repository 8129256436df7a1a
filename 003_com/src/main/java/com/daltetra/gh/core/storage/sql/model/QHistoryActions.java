/*
 * Maps the history_actions table for Querydsl SQL as a BIGINT action id, a timestamp, a user
 * string and an Object-typed column. The action id alone is the primary key. The constructors pick
 * the alias, schema and table, and each one calls addMetadata after the field initializers, so all
 * four paths get names, positions, JDBC types and not-null flags.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.time.OffsetDateTime;

/**
 * QHistoryActions is a Querydsl query type for the history_actions table.
 */
public class QHistoryActions extends RelationalPathBase<QHistoryActions> {

    private static final long serialVersionUID = 358645821L;

    /**
     * Default instance aliased by the table name.
     */
    public static final QHistoryActions historyActions = new QHistoryActions("history_actions");

    /**
     * Long path over a BIGINT of size 19; this column is the primary key.
     */
    public final NumberPath<Long> historyActionId = createNumber("historyActionId", Long.class);

    /**
     * Registered as TIMESTAMP with 6 fractional digits, i.e. microsecond precision, and read
     * through an OffsetDateTime path.
     */
    public final DateTimePath<OffsetDateTime> historyActionTimestamp = createDateTime("historyActionTimestamp", OffsetDateTime.class);

    /**
     * The only column here not marked notNull, so a read can give null.
     */
    public final StringPath historyActionUser = createString("historyActionUser");

    /**
     * Object-typed because the column is Types.OTHER.
     */
    public final SimplePath<Object> historyActionJson = createSimple("historyActionJson", Object.class);

    public final PrimaryKey<QHistoryActions> historyActionsPkey = createPrimaryKey(historyActionId);

    public QHistoryActions(String variable) {
        super(QHistoryActions.class, PathMetadataFactory.forVariable(variable), "public", "history_actions");
        addMetadata();
    }

    /**
     * Caller supplies schema and table; the columns stay the same.
     */
    public QHistoryActions(String variable, String schema, String table) {
        super(QHistoryActions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QHistoryActions(String variable, String schema) {
        super(QHistoryActions.class, PathMetadataFactory.forVariable(variable), schema, "history_actions");
        addMetadata();
    }

    /**
     * Takes the type and metadata from an existing path, with the public schema and default table.
     */
    public QHistoryActions(Path<? extends QHistoryActions> path) {
        super(path.getType(), path.getMetadata(), "public", "history_actions");
        addMetadata();
    }

    public QHistoryActions(PathMetadata metadata) {
        super(QHistoryActions.class, metadata, "public", "history_actions");
        addMetadata();
    }

    /**
     * Column positions run 1 to 4 in the same order the fields are declared.
     */
    public void addMetadata() {
        addMetadata(historyActionId, ColumnMetadata.named("history_action_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(historyActionTimestamp, ColumnMetadata.named("history_action_timestamp").withIndex(2).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(historyActionUser, ColumnMetadata.named("history_action_user").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(historyActionJson, ColumnMetadata.named("history_action_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
