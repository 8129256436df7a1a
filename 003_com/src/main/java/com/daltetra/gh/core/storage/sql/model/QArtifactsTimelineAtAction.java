/*
 * Describes the rows returned by the SQL function artifacts_timeline_at_action as Querydsl paths,
 * and renders the call that produces them. Each row carries one history action's id, timestamp,
 * user and JSON, along with an artifact id. It also carries mirrored after_ and before_ groups of
 * blueprint, artifact, signoff and mapping columns. The constructor registers the metadata that
 * ties each path to its result column. The static asFunctionExpression builds the call from an
 * action id and an optional artifact id filter, in the same way as the timestamp-based function
 * type.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * QArtifactsTimelineAtAction is a Querydsl full query type for Function
 */
public class QArtifactsTimelineAtAction extends RelationalPathBase<QArtifactsTimelineAtAction> {

    /**
     * Used both as the relation name given to the superclass and as the alias of the shared static
     * instance.
     */
    private static final String functionName = "artifacts_timeline_at_action";

    private static final long serialVersionUID = -519627310L;

    /**
     * A separate instance built with another variable name gives a distinct alias when the
     * function appears more than once in one query.
     */
    public static final QArtifactsTimelineAtAction artifactsTimelineAtAction = new QArtifactsTimelineAtAction(functionName);

    /**
     * Positions 1 to 3 hold the action's id, timestamp and user. history_action_json sits at 7,
     * after artifact_id (5) and foreign_entity (6).
     */
    public final NumberPath<Long> historyActionId = createNumber("historyActionId", Long.class);

    public final DateTimePath<java.time.OffsetDateTime> historyActionTimestamp = createDateTime("historyActionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath historyActionUser = createString("historyActionUser");

    /**
     * Sits at position 4 and uses the same TIMESTAMP type with six fractional digits as
     * history_action_timestamp.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactId = createString("artifactId");

    /**
     * Read as Integer because the column is registered as Types.INTEGER with size 10, the digit
     * count of a 32-bit int.
     */
    public final NumberPath<Integer> foreignEntity = createNumber("foreignEntity", Integer.class);

    public final SimplePath<Object> historyActionJson = createSimple("historyActionJson", Object.class);

    /**
     * The after group occupies positions 8 to 15 and the before group 16 to 23, in the same column
     * order. Each before column's position is therefore its after twin's plus 8; for example
     * after_blueprint_json is 8 and before_blueprint_json is 16.
     */
    public final SimplePath<Object> afterBlueprintJson = createSimple("afterBlueprintJson", Object.class);

    public final SimplePath<Object> afterBlueprintVersionJson = createSimple("afterBlueprintVersionJson", Object.class);

    public final SimplePath<Object> afterBlueprintVersionTraceJson = createSimple("afterBlueprintVersionTraceJson", Object.class);

    public final SimplePath<Object> afterArtifactJsonWithRelationships = createSimple("afterArtifactJsonWithRelationships", Object.class);

    /**
     * Signoffs are registered as Types.OTHER, like the JSON columns, and so are read through an
     * Object path.
     */
    public final SimplePath<Object> afterSignoffs = createSimple("afterSignoffs", Object.class);

    public final StringPath afterUserMappingUserLogin = createString("afterUserMappingUserLogin");

    public final StringPath afterGroupMappingGroupName = createString("afterGroupMappingGroupName");

    public final StringPath afterGlobalApiKeyMappingApiKeyId = createString("afterGlobalApiKeyMappingApiKeyId");

    public final SimplePath<Object> beforeBlueprintJson = createSimple("beforeBlueprintJson", Object.class);

    public final SimplePath<Object> beforeBlueprintVersionJson = createSimple("beforeBlueprintVersionJson", Object.class);

    public final SimplePath<Object> beforeBlueprintVersionTraceJson = createSimple("beforeBlueprintVersionTraceJson", Object.class);

    public final SimplePath<Object> beforeArtifactJsonWithRelationships = createSimple("beforeArtifactJsonWithRelationships", Object.class);

    public final SimplePath<Object> beforeSignoffs = createSimple("beforeSignoffs", Object.class);

    public final StringPath beforeUserMappingUserLogin = createString("beforeUserMappingUserLogin");

    public final StringPath beforeGroupMappingGroupName = createString("beforeGroupMappingGroupName");

    public final StringPath beforeGlobalApiKeyMappingApiKeyId = createString("beforeGlobalApiKeyMappingApiKeyId");

    public QArtifactsTimelineAtAction(String variable) {
        super(QArtifactsTimelineAtAction.class, PathMetadataFactory.forVariable(variable), "public", functionName);
        // Registers metadata so the paths serialize under their snake_case column names rather
        // than their Java property names.
        addMetadata();
    }

    public void addMetadata() {
        // No column here is marked not null, including history_action_id. Timestamps use size 35
        // with six fractional digits. history_action_id is BIGINT with size 19, the digit count of
        // a 64-bit long.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
        addMetadata(afterArtifactJsonWithRelationships, ColumnMetadata.named("after_artifact_json_with_relationships").withIndex(11).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(afterBlueprintJson, ColumnMetadata.named("after_blueprint_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(afterBlueprintVersionJson, ColumnMetadata.named("after_blueprint_version_json").withIndex(9).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(afterBlueprintVersionTraceJson, ColumnMetadata.named("after_blueprint_version_trace_json").withIndex(10).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(afterGlobalApiKeyMappingApiKeyId, ColumnMetadata.named("after_global_api_key_mapping_api_key_id").withIndex(15).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(afterGroupMappingGroupName, ColumnMetadata.named("after_group_mapping_group_name").withIndex(14).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(afterSignoffs, ColumnMetadata.named("after_signoffs").withIndex(12).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(afterUserMappingUserLogin, ColumnMetadata.named("after_user_mapping_user_login").withIndex(13).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(beforeArtifactJsonWithRelationships, ColumnMetadata.named("before_artifact_json_with_relationships").withIndex(19).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(beforeBlueprintJson, ColumnMetadata.named("before_blueprint_json").withIndex(16).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(beforeBlueprintVersionJson, ColumnMetadata.named("before_blueprint_version_json").withIndex(17).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(beforeBlueprintVersionTraceJson, ColumnMetadata.named("before_blueprint_version_trace_json").withIndex(18).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(beforeGlobalApiKeyMappingApiKeyId, ColumnMetadata.named("before_global_api_key_mapping_api_key_id").withIndex(23).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(beforeGroupMappingGroupName, ColumnMetadata.named("before_group_mapping_group_name").withIndex(22).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(beforeSignoffs, ColumnMetadata.named("before_signoffs").withIndex(20).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(beforeUserMappingUserLogin, ColumnMetadata.named("before_user_mapping_user_login").withIndex(21).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(foreignEntity, ColumnMetadata.named("foreign_entity").withIndex(6).ofType(Types.INTEGER).withSize(10));
        addMetadata(historyActionId, ColumnMetadata.named("history_action_id").withIndex(1).ofType(Types.BIGINT).withSize(19));
        addMetadata(historyActionJson, ColumnMetadata.named("history_action_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(historyActionTimestamp, ColumnMetadata.named("history_action_timestamp").withIndex(2).ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
        addMetadata(historyActionUser, ColumnMetadata.named("history_action_user").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
    }

    /**
     * Only a literal action id is accepted, with no expression overload. The raw long is handed to
     * the template as a plain argument, with no cast in the call text, unlike the timestamp
     * function's ::TEXT.
     */
    public static Expression<Object> asFunctionExpression(long actionId, @Nullable List<String> artifactIds) {
        // Null renders SQL NULL as the second argument. An empty list instead takes the join path
        // below, with an empty joined string.
        if (Objects.isNull(artifactIds)) {
            return Expressions.template(Object.class, "artifacts_timeline_at_action({0}, NULL)", actionId);
        }

        // For artifactIds ["a1","b2"], the constant "a1,b2" is bound and STRING_TO_ARRAY splits it
        // at each comma into a two-element array, so ids are expected to contain no comma.
        return Expressions.template(Object.class, "artifacts_timeline_at_action({0}, STRING_TO_ARRAY({1}, ','))", actionId, Expressions.constant(String.join(",", artifactIds)));
    }
}
