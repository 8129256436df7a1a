/*
 * Maps blueprint_version_signoff_configurations for Querydsl SQL: each row is keyed by a blueprint
 * id and a version id together and carries one JSON column. The same two columns form a composite
 * foreign key to the table mapped by QBlueprintVersions, matched to blueprint_version_blueprint_id
 * and blueprint_version_version_id. Field initializers build the paths and keys in declaration
 * order, and each constructor then calls addMetadata to bind the three paths to non-null columns.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * QBlueprintVersionSignoffConfigurations is a Querydsl query type for QBlueprintVersionSignoffConfigurations
 */
public class QBlueprintVersionSignoffConfigurations extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionSignoffConfigurations> {

    private static final long serialVersionUID = 1858027013L;

    /**
     * Shared instance aliased by the table name.
     */
    public static final QBlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations = new QBlueprintVersionSignoffConfigurations("blueprint_version_signoff_configurations");

    public final StringPath blueprintVersionSignoffConfigurationsBlueprintId = createString("blueprintVersionSignoffConfigurationsBlueprintId");

    /**
     * Typed as Object, so the value reaches queries unconverted.
     */
    public final SimplePath<Object> blueprintVersionSignoffConfigurationsJson = createSimple("blueprintVersionSignoffConfigurationsJson", Object.class);

    public final StringPath blueprintVersionSignoffConfigurationsVersionId = createString("blueprintVersionSignoffConfigurationsVersionId");

    /**
     * Composite key, so there is one row per blueprint and version pair, and a blueprint id may
     * repeat with different version ids. Both id fields must be declared above this line, or the
     * key would be built from null.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersionSignoffConfigurations> blueprintVersionSignoffConfigurationsPkey = createPrimaryKey(blueprintVersionSignoffConfigurationsBlueprintId, blueprintVersionSignoffConfigurationsVersionId);

    /**
     * The two lists are matched by position: the blueprint id pairs with
     * blueprint_version_blueprint_id and the version id with blueprint_version_version_id.
     * Reordering either list would pair the wrong columns.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> blueprintVersionSignoffConBlueprintVersionSignoffCoFkey = createForeignKey(Arrays.asList(blueprintVersionSignoffConfigurationsBlueprintId, blueprintVersionSignoffConfigurationsVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    public QBlueprintVersionSignoffConfigurations(String variable) {
        super(QBlueprintVersionSignoffConfigurations.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_signoff_configurations");
        addMetadata();
    }

    public QBlueprintVersionSignoffConfigurations(String variable, String schema, String table) {
        super(QBlueprintVersionSignoffConfigurations.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionSignoffConfigurations(String variable, String schema) {
        super(QBlueprintVersionSignoffConfigurations.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_signoff_configurations");
        addMetadata();
    }

    /**
     * Takes the given path's type and metadata, but the schema and table stay public and
     * blueprint_version_signoff_configurations.
     */
    public QBlueprintVersionSignoffConfigurations(Path<? extends QBlueprintVersionSignoffConfigurations> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_signoff_configurations");
        addMetadata();
    }

    public QBlueprintVersionSignoffConfigurations(PathMetadata metadata) {
        super(QBlueprintVersionSignoffConfigurations.class, metadata, "public", "blueprint_version_signoff_configurations");
        addMetadata();
    }

    /**
     * The JSON column sits at position 3, after both ids, even though its field is declared
     * between them; all three columns are notNull.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionSignoffConfigurationsBlueprintId, ColumnMetadata.named("blueprint_version_signoff_configurations_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionSignoffConfigurationsJson, ColumnMetadata.named("blueprint_version_signoff_configurations_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionSignoffConfigurationsVersionId, ColumnMetadata.named("blueprint_version_signoff_configurations_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
