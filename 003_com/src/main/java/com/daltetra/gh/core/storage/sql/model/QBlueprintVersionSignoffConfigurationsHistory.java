/*
 * Binds Querydsl query paths to the blueprint_version_signoff_configurations_history table, so
 * queries can name its seven columns through typed Java fields. Field initializers create one path
 * per column and a primary key over _revisionId. Each constructor then hands the alias, schema and
 * table to RelationalPathBase and calls addMetadata, which gives every path its column name,
 * position, JDBC type, size and nullability. Java runs field initializers right after the super
 * call, so the paths already exist when addMetadata reads them.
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

/**
 * QBlueprintVersionSignoffConfigurationsHistory is a Querydsl query type for QBlueprintVersionSignoffConfigurationsHistory
 */
@SuppressWarnings("serial")
public class QBlueprintVersionSignoffConfigurationsHistory extends RelationalPathBase<QBlueprintVersionSignoffConfigurationsHistory> {

    /**
     * Serialization version of this path type; changing it stops previously serialized instances
     * from being read back into this class.
     */
    private static final long serialVersionUID = 1998413519;

    /**
     * Shared instance whose alias is the table name, in schema public. A query that needs this
     * table twice, such as a self-join, needs a second instance built with another variable name.
     */
    public static final QBlueprintVersionSignoffConfigurationsHistory blueprintVersionSignoffConfigurationsHistory = new QBlueprintVersionSignoffConfigurationsHistory("blueprint_version_signoff_configurations_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Typed as Object because its column is declared Types.OTHER, a database-specific type with no
     * standard JDBC Java mapping.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Read as an OffsetDateTime; addMetadata records 6 fractional-second digits for this column.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintVersionSignoffConfigurationsBlueprintId = createString("blueprintVersionSignoffConfigurationsBlueprintId");

    public final SimplePath<Object> blueprintVersionSignoffConfigurationsJson = createSimple("blueprintVersionSignoffConfigurationsJson", Object.class);

    public final StringPath blueprintVersionSignoffConfigurationsVersionId = createString("blueprintVersionSignoffConfigurationsVersionId");

    /**
     * The key covers only _revisionId, so one blueprint id and version id pair can occur in many
     * rows, each with its own revision id.
     */
    public final PrimaryKey<QBlueprintVersionSignoffConfigurationsHistory> blueprintVersionSignoffConfigurationsHistoryPkey = createPrimaryKey(_revisionId);

    /**
     * Keeps schema public and the fixed table name; only the alias changes.
     */
    public QBlueprintVersionSignoffConfigurationsHistory(String variable) {
        super(QBlueprintVersionSignoffConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_signoff_configurations_history");
        addMetadata();
    }

    /**
     * Points the same column paths at another schema and table, whose column names must match
     * those set in addMetadata.
     */
    public QBlueprintVersionSignoffConfigurationsHistory(String variable, String schema, String table) {
        super(QBlueprintVersionSignoffConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionSignoffConfigurationsHistory(String variable, String schema) {
        super(QBlueprintVersionSignoffConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_signoff_configurations_history");
        addMetadata();
    }

    /**
     * Takes the type and metadata of an existing path, so the new instance refers to the same
     * alias as that path.
     */
    public QBlueprintVersionSignoffConfigurationsHistory(Path<? extends QBlueprintVersionSignoffConfigurationsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_signoff_configurations_history");
        addMetadata();
    }

    public QBlueprintVersionSignoffConfigurationsHistory(PathMetadata metadata) {
        super(QBlueprintVersionSignoffConfigurationsHistory.class, metadata, "public", "blueprint_version_signoff_configurations_history");
        addMetadata();
    }

    /**
     * Positions 1 to 4 hold the revision columns and 5 to 7 hold the blueprint id, version id and
     * JSON. Size 2147483647 is Integer.MAX_VALUE, recorded for the VARCHAR and OTHER columns that
     * have no declared length. Every column here is marked notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintVersionSignoffConfigurationsBlueprintId, ColumnMetadata.named("blueprint_version_signoff_configurations_blueprint_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionSignoffConfigurationsJson, ColumnMetadata.named("blueprint_version_signoff_configurations_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionSignoffConfigurationsVersionId, ColumnMetadata.named("blueprint_version_signoff_configurations_version_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
