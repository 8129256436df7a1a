/*
 * Querydsl model of the all_action_changes view in the public schema. Its four columns give the
 * action id, timestamp, artifact id and foreign entity of each row, registered with their SQL
 * names so that queries built on allActionChanges render the right column names.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QAllActionChanges is a Querydsl query type for the view all_action_changes: one row per artifact
 * revision, with the history action that made it.
 */
public class QAllActionChanges extends RelationalPathBase<QAllActionChanges> {

    private static final String viewName = "all_action_changes";

    private static final long serialVersionUID = 1L;

    /**
     * Shared default instance; its alias is the view name.
     */
    public static final QAllActionChanges allActionChanges = new QAllActionChanges(viewName);

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactId = createString("artifactId");

    /**
     * An Integer path rather than an int: the column has no not-null flag, so a row may hold null
     * here.
     */
    public final NumberPath<Integer> foreignEntity = createNumber("foreignEntity", Integer.class);

    public QAllActionChanges(String variable) {
        super(QAllActionChanges.class, PathMetadataFactory.forVariable(variable), "public", viewName);
        addMetadata();
    }

    public void addMetadata() {
        // Indexes follow the view's column order, 1 to 4; none of the columns is marked not null.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(1).ofType(Types.BIGINT).withSize(19));
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(2).ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(foreignEntity, ColumnMetadata.named("foreign_entity").withIndex(4).ofType(Types.INTEGER).withSize(10));
    }
}
