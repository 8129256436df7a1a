/*
 * Exposes the partial_enriched_artifacts view to Querydsl SQL as six read columns: an artifact id,
 * two Object-typed columns, a user login, a group name and an API key id. The type declares no
 * primary key, and its metadata marks no column as not null. The one constructor uses the public
 * schema and the viewName constant, then calls addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QPartialEnrichedArtifacts is a Querydsl query type for the view partial_enriched_artifacts: each
 * artifact with its sign-offs and the user, group or global API key it stands for, under the
 * column names of their tables.
 */
public class QPartialEnrichedArtifacts extends RelationalPathBase<QPartialEnrichedArtifacts> {

    /**
     * Compile-time constant declared before the static instance, so it is set when that instance
     * is built; the constructor also uses it as the view name.
     */
    private static final String viewName = "partial_enriched_artifacts";

    private static final long serialVersionUID = 1L;

    public static final QPartialEnrichedArtifacts partialEnrichedArtifacts = new QPartialEnrichedArtifacts(viewName);

    /**
     * Column names follow the source tables' naming, e.g. group_mapping_group_name, so these paths
     * line up with the matching table types.
     */
    public final StringPath artifactId = createString("artifactId");

    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    /**
     * Object-typed because the column is Types.OTHER; no typed operators on it.
     */
    public final SimplePath<Object> artifactSignoffsJson = createSimple("artifactSignoffsJson", Object.class);

    /**
     * The user login, group name and API key id columns all lack notNull, so any of them can be
     * null in a row.
     */
    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public QPartialEnrichedArtifacts(String variable) {
        super(QPartialEnrichedArtifacts.class, PathMetadataFactory.forVariable(variable), "public", viewName);
        addMetadata();
    }

    /**
     * Positions run 1 to 6; the VARCHAR and OTHER columns all use size 2147483647.
     */
    public void addMetadata() {
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactSignoffsJson, ColumnMetadata.named("artifact_signoffs_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
    }
}
