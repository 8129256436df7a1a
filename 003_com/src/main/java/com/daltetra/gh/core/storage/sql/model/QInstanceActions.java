/*
 * Maps the instance_actions table for Querydsl SQL as a VARCHAR id and an Object-typed column
 * registered as Types.OTHER, both not null. The only constructor fixes the public schema and this
 * table name, then calls addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QInstanceActions is a Querydsl query type for the instance_actions table.
 */
public class QInstanceActions extends RelationalPathBase<QInstanceActions> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance whose alias equals the table name.
     */
    public static final QInstanceActions instanceActions = new QInstanceActions("instance_actions");

    public final StringPath instanceActionId = createString("instanceActionId");

    public final SimplePath<Object> instanceActionJson = createSimple("instanceActionJson", Object.class);

    /**
     * Keyed by instanceActionId alone, so each id appears in at most one row.
     */
    public final PrimaryKey<QInstanceActions> instanceActionsPkey = createPrimaryKey(instanceActionId);

    public QInstanceActions(String variable) {
        super(QInstanceActions.class, PathMetadataFactory.forVariable(variable), "public", "instance_actions");
        addMetadata();
    }

    /**
     * Index 1 is the id and index 2 the Object column; both use size 2147483647.
     */
    public void addMetadata() {
        addMetadata(instanceActionId, ColumnMetadata.named("instance_action_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(instanceActionJson, ColumnMetadata.named("instance_action_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
