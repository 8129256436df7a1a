/*
 * Exposes the blueprint_versions_steps_indices view to Querydsl SQL as four read columns:
 * blueprint id, version id, step id and step index. The type declares no primary key, and its
 * metadata marks none of the columns as not null. The one constructor uses the public schema and
 * the viewName constant and then calls addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionsStepsIndices is a Querydsl query type for the view
 * blueprint_versions_steps_indices: the position of each workflow step within its blueprint
 * version.
 */
public class QBlueprintVersionsStepsIndices extends RelationalPathBase<QBlueprintVersionsStepsIndices> {

    /**
     * Shared by the static instance and the constructor. It is a compile-time constant declared
     * before the static instance, so it is already set when that instance is built.
     */
    private static final String viewName = "blueprint_versions_steps_indices";

    private static final long serialVersionUID = 1L;

    /**
     * Default instance whose alias is the view name.
     */
    public static final QBlueprintVersionsStepsIndices blueprintVersionsStepsIndices = new QBlueprintVersionsStepsIndices(viewName);

    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    public final StringPath stepId = createString("stepId");

    /**
     * Long path over a BIGINT column that is not marked notNull, so a read can yield null rather
     * than 0.
     */
    public final NumberPath<Long> stepIndex = createNumber("stepIndex", Long.class);

    public QBlueprintVersionsStepsIndices(String variable) {
        super(QBlueprintVersionsStepsIndices.class, PathMetadataFactory.forVariable(variable), "public", viewName);
        addMetadata();
    }

    /**
     * Positions run 1 to 4; the three VARCHAR columns use size 2147483647, and the BIGINT uses
     * size 19.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(stepId, ColumnMetadata.named("step_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(stepIndex, ColumnMetadata.named("step_index").withIndex(4).ofType(Types.BIGINT).withSize(19));
    }
}
