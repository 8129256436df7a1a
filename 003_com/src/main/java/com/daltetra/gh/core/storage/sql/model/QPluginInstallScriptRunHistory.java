/*
 * Maps the table plugin_install_script_run_history to Querydsl paths. Each row carries revision
 * columns (id, action id, JSON and timestamp), followed by the same plugin id, version and JSON
 * payload columns that plugin_install_script_run holds. The primary key is the revision id alone.
 * The constructors mirror those of the live table's type, and each registers column metadata.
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
 * QPluginInstallScriptRunHistory is a Querydsl query type for QPluginInstallScriptRunHistory
 */
public class QPluginInstallScriptRunHistory extends RelationalPathBase<QPluginInstallScriptRunHistory> {

    private static final long serialVersionUID = -535421161L;

    public static final QPluginInstallScriptRunHistory pluginInstallScriptRunHistory = new QPluginInstallScriptRunHistory("plugin_install_script_run_history");

    /**
     * Read as Long because the column is registered as BIGINT with size 19, the digit count of a
     * 64-bit long; _revision_id uses the same type.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Registered as TIMESTAMP with size 35 and six fractional digits, and read through an
     * OffsetDateTime path.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath pluginId = createString("pluginId");

    public final SimplePath<Object> pluginInstallScriptRunJson = createSimple("pluginInstallScriptRunJson", Object.class);

    public final StringPath pluginVersion = createString("pluginVersion");

    /**
     * Keyed on _revision_id only, so a given plugin id and version may occur in many rows, one per
     * revision. This differs from the live table's composite key on those two columns.
     */
    public final PrimaryKey<QPluginInstallScriptRunHistory> pluginInstallScriptRunHistoryPkey = createPrimaryKey(_revisionId);

    public QPluginInstallScriptRunHistory(String variable) {
        super(QPluginInstallScriptRunHistory.class, PathMetadataFactory.forVariable(variable), "public", "plugin_install_script_run_history");
        // Without this call the paths would serialize under their Java property names, such as
        // _revisionActionId, instead of the snake_case column names.
        addMetadata();
    }

    /**
     * Points the same paths at any schema and table; that table must use the column names
     * registered in addMetadata.
     */
    public QPluginInstallScriptRunHistory(String variable, String schema, String table) {
        super(QPluginInstallScriptRunHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPluginInstallScriptRunHistory(String variable, String schema) {
        super(QPluginInstallScriptRunHistory.class, PathMetadataFactory.forVariable(variable), schema, "plugin_install_script_run_history");
        addMetadata();
    }

    /**
     * Reuses the type and metadata of an existing path, keeping its alias, while fixing the schema
     * to public and the table to plugin_install_script_run_history.
     */
    public QPluginInstallScriptRunHistory(Path<? extends QPluginInstallScriptRunHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "plugin_install_script_run_history");
        addMetadata();
    }

    public QPluginInstallScriptRunHistory(PathMetadata metadata) {
        super(QPluginInstallScriptRunHistory.class, metadata, "public", "plugin_install_script_run_history");
        addMetadata();
    }

    public void addMetadata() {
        // Every column is not null. Revision columns take positions 1 to 4 and the plugin columns
        // 5 to 7. plugin_version is at 6 and the JSON at 7, whereas the live table puts
        // plugin_version at 2 and the JSON at 3, so positions cannot be carried over between the
        // two types.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(pluginId, ColumnMetadata.named("plugin_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(pluginInstallScriptRunJson, ColumnMetadata.named("plugin_install_script_run_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(pluginVersion, ColumnMetadata.named("plugin_version").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
