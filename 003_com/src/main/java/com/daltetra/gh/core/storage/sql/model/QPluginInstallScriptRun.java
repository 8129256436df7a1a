/*
 * Maps the table plugin_install_script_run to Querydsl paths. Its columns are a plugin id and
 * version, which together form the primary key, and a JSON payload. The constructors vary how the
 * alias, schema, table or path metadata is supplied, and each one ends by registering the column
 * metadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QPluginInstallScriptRun is a Querydsl query type for QPluginInstallScriptRun
 */
public class QPluginInstallScriptRun extends RelationalPathBase<QPluginInstallScriptRun> {

    private static final long serialVersionUID = 992919229L;

    public static final QPluginInstallScriptRun pluginInstallScriptRun = new QPluginInstallScriptRun("plugin_install_script_run");

    public final StringPath pluginId = createString("pluginId");

    public final SimplePath<Object> pluginInstallScriptRunJson = createSimple("pluginInstallScriptRunJson", Object.class);

    public final StringPath pluginVersion = createString("pluginVersion");

    /**
     * Composite key on plugin_id and plugin_version, so one plugin may have one row per version.
     */
    public final PrimaryKey<QPluginInstallScriptRun> pluginInstallScriptRunPkey = createPrimaryKey(pluginId, pluginVersion);

    public QPluginInstallScriptRun(String variable) {
        super(QPluginInstallScriptRun.class, PathMetadataFactory.forVariable(variable), "public", "plugin_install_script_run");
        // Without this call the paths would serialize under their Java property names, such as
        // pluginId, instead of plugin_id.
        addMetadata();
    }

    /**
     * Lets the same paths target any schema and table name; the metadata still registered here
     * means that table needs the same column names.
     */
    public QPluginInstallScriptRun(String variable, String schema, String table) {
        super(QPluginInstallScriptRun.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPluginInstallScriptRun(String variable, String schema) {
        super(QPluginInstallScriptRun.class, PathMetadataFactory.forVariable(variable), schema, "plugin_install_script_run");
        addMetadata();
    }

    /**
     * Takes the type and metadata of an existing path, so that path's alias is kept while the
     * schema stays public and the table stays plugin_install_script_run.
     */
    public QPluginInstallScriptRun(Path<? extends QPluginInstallScriptRun> path) {
        super(path.getType(), path.getMetadata(), "public", "plugin_install_script_run");
        addMetadata();
    }

    public QPluginInstallScriptRun(PathMetadata metadata) {
        super(QPluginInstallScriptRun.class, metadata, "public", "plugin_install_script_run");
        addMetadata();
    }

    /**
     * All three columns are not null. Their positions are plugin_id 1, plugin_version 2 and the
     * JSON column 3, which differs from the field declaration order.
     */
    public void addMetadata() {
        addMetadata(pluginId, ColumnMetadata.named("plugin_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(pluginInstallScriptRunJson, ColumnMetadata.named("plugin_install_script_run_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(pluginVersion, ColumnMetadata.named("plugin_version").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
