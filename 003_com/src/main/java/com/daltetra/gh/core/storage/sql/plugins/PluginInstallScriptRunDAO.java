/*
 * Stores plugin install script runs through the shared item-based DAO, keyed by plugin id together
 * with plugin version. The overrides give the base class the entity type, the row mapper, the
 * current-item and history tables with their JSON columns, and how an item's id is read and
 * matched. getRunsForPlugin adds one query of its own, which reads the current-item table for
 * every version of one plugin.
 */
package com.daltetra.gh.core.storage.sql.plugins;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRunId;
import com.daltetra.gh.core.storage.plugins.IPluginInstallScriptRunDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QPluginInstallScriptRun;
import com.daltetra.gh.core.storage.sql.model.QPluginInstallScriptRunHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class PluginInstallScriptRunDAO
        extends AbstractItemBasedDAO<PluginInstallScriptRunId, PluginInstallScriptRun, PluginInstallScriptRun>
        implements IPluginInstallScriptRunDAO {

    private final static DKULogger logger = DKULogger.getLogger("gh.storage.plugin-install-script-run");

    /**
     * Used both by the base class, through getRowMapper, and directly by getRunsForPlugin.
     */
    @Autowired
    private PluginInstallScriptRunRowMapper pluginInstallScriptRunRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.PLUGIN_INSTALL_SCRIPT_RUN;
    }

    @Override
    protected RowMapper<PluginInstallScriptRun> getRowMapper() {
        return pluginInstallScriptRunRowMapper;
    }

    /**
     * Must agree with getJsonPathForId and getIdCondition. All three refer to the same id: as a
     * Java field, as the JSON property id, and as the pluginId and pluginVersion columns.
     */
    @Override
    protected PluginInstallScriptRunId getId(PluginInstallScriptRun item) {
        return item.id;
    }

    @Override
    protected Class<PluginInstallScriptRun> getItemClass() {
        return PluginInstallScriptRun.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "id" };
    }

    @Override
    protected Class<PluginInstallScriptRunId> getIdClass() {
        return PluginInstallScriptRunId.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QPluginInstallScriptRun.pluginInstallScriptRun;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QPluginInstallScriptRun.pluginInstallScriptRun.pluginInstallScriptRunJson;
    }

    /**
     * Composite key match in which both parts must be equal. A run is found only for the exact
     * plugin and version: pluginId p with version 1.0 does not match the row for p at 1.1.
     */
    @Override
    protected Predicate getIdCondition(PluginInstallScriptRunId pluginInstallScriptRunId) {
        return QPluginInstallScriptRun.pluginInstallScriptRun.pluginId.eq(pluginInstallScriptRunId.pluginId)
                .and(QPluginInstallScriptRun.pluginInstallScriptRun.pluginVersion.eq(pluginInstallScriptRunId.pluginVersion));
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QPluginInstallScriptRunHistory.pluginInstallScriptRunHistory;
    }

    /**
     * Revision metadata column of the history table, kept apart from the item JSON returned by
     * getHistoryJsonColumnPath.
     */
    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QPluginInstallScriptRunHistory.pluginInstallScriptRunHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QPluginInstallScriptRunHistory.pluginInstallScriptRunHistory.pluginInstallScriptRunJson;
    }

    /**
     * Filters on pluginId only, so runs for every version of the plugin come back, with no
     * ordering applied. Only the JSON column is selected. That is enough because the row mapper
     * reads nothing else, but removing it from the select would break the mapping.
     */
    @Override
    public List<PluginInstallScriptRun> getRunsForPlugin(String pluginId) throws IOException {
        try {
            SQLQuery<Object> query = sqlQueryFactory
                    .select(QPluginInstallScriptRun.pluginInstallScriptRun.pluginInstallScriptRunJson)
                    .from(QPluginInstallScriptRun.pluginInstallScriptRun)
                    .where(QPluginInstallScriptRun.pluginInstallScriptRun.pluginId.eq(pluginId));
            return querydslJdbcTemplate.query(query, pluginInstallScriptRunRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
