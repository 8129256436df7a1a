/*
 * Turns one result row into a PluginInstallScriptRun by parsing the JSON stored in the item
 * table's JSON column; the row number is ignored.
 */
package com.daltetra.gh.core.storage.sql.plugins;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.storage.sql.model.QPluginInstallScriptRun;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class PluginInstallScriptRunRowMapper implements RowMapper<PluginInstallScriptRun> {

    @Override
    public PluginInstallScriptRun mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The column is looked up by its SQL name from the Querydsl metadata, so any query using
        // this mapper must select that column.
        return JSON.parse(
                rs.getString(ColumnMetadata.getName(QPluginInstallScriptRun.pluginInstallScriptRun.pluginInstallScriptRunJson)),
                PluginInstallScriptRun.class);
    }
}
