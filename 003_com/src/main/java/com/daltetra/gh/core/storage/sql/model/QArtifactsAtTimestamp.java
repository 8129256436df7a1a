/*
 * Describes the rows returned by the SQL function artifacts_at_timestamp as typed Querydsl paths,
 * and builds the SQL call that produces those rows. The constructor registers column metadata for
 * each path. The static asFunctionExpression overloads render the call text from a timestamp and
 * an optional artifact id filter. The shared static instance uses the function name both as its
 * alias and as the relation name in schema public.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * QArtifactsAtTimestamp is a Querydsl full query type for Function
 */
public class QArtifactsAtTimestamp extends RelationalPathBase<QArtifactsAtTimestamp> {

    /**
     * Used both as the relation name given to the superclass and as the alias of the shared static
     * instance, so the two always match.
     */
    private static final String functionName = "artifacts_at_timestamp";

    private static final long serialVersionUID = -695515451L;

    public static final QArtifactsAtTimestamp artifactsAtTimestamp = new QArtifactsAtTimestamp(functionName);

    /**
     * Field order does not follow result position; each column's position is set by withIndex in
     * addMetadata, where artifact_id is 1 and this column is 2.
     */
    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * Typed as Object because the column is registered as Types.OTHER, so values come back as the
     * JDBC driver returns them rather than as parsed JSON.
     */
    public final SimplePath<Object> artifactJsonWithoutRelationships = createSimple("artifactJsonWithoutRelationships", Object.class);

    public final SimplePath<Object> artifactJsonWithRelationships = createSimple("artifactJsonWithRelationships", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    public final SimplePath<Object> signoffs = createSimple("signoffs", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    /**
     * Any variable name can serve as the alias, but the relation is always artifacts_at_timestamp
     * in schema public.
     */
    public QArtifactsAtTimestamp(String variable) {
        super(QArtifactsAtTimestamp.class, PathMetadataFactory.forVariable(variable), "public", functionName);
        // Without this call the paths would be serialized by their Java property names, such as
        // artifactBlueprintId, instead of column names like artifact_blueprint_id.
        addMetadata();
    }

    public void addMetadata() {
        // Positions 1 to 12 give the order of the function's result columns. Only the three
        // blueprint columns (10 to 12) are marked not null. Size 2147483647 is Integer.MAX_VALUE,
        // recorded for every text and OTHER column here.
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactJsonWithoutRelationships, ColumnMetadata.named("artifact_json_without_relationships").withIndex(4).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactJsonWithRelationships, ColumnMetadata.named("artifact_json_with_relationships").withIndex(5).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(10).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(11).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(12).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(9).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(8).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(signoffs, ColumnMetadata.named("signoffs").withIndex(6).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(7).ofType(Types.VARCHAR).withSize(2147483647));
    }

    /**
     * Wraps the value in a constant and delegates, so both overloads render the same call text;
     * the constant is then cast to TEXT inside the call.
     */
    public static Expression<Object> asFunctionExpression(long timestamp, @Nullable List<String> artifactIds) {
        return asFunctionExpression(Expressions.constant(timestamp), artifactIds);
    }

    /**
     * Taking an expression lets the timestamp come from another column or subquery instead of a
     * fixed value, and the ::TEXT cast means the function always receives its text form.
     */
    public static Expression<Object> asFunctionExpression(Expression<Long> timestampMilliExpr, @Nullable List<String> artifactIds) {
        // A null list renders SQL NULL as the second argument. An empty list is different: it
        // takes the join path below and binds an empty joined string.
        if (Objects.isNull(artifactIds)) {
            return Expressions.template(Object.class, "artifacts_at_timestamp(({0})::TEXT, NULL)", timestampMilliExpr);
        }

        // The ids are joined into one comma-separated constant and split back into an array by
        // PostgreSQL's STRING_TO_ARRAY. For ["a1","b2"] the bound constant is "a1,b2" and the
        // function receives a two-element array. Because the split happens at every comma, each id
        // is expected to contain no comma.
        return Expressions.template(Object.class, "artifacts_at_timestamp(({0})::TEXT, STRING_TO_ARRAY({1}, ','))", timestampMilliExpr, Expressions.constant(String.join(",", artifactIds)));
    }
}
