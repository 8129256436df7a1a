/*
 * Stores group mappings through Querydsl and a JDBC template. The list call reads every row's JSON
 * column and parses it. The create call issues one INSERT per mapping with only the JSON value.
 * The delete call issues one DELETE per mapping, keyed on artifact id and group name. Any Spring
 * DataAccessException is wrapped in DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.security.mappings;

import static com.daltetra.gh.core.storage.sql.model.QGroupMappings.groupMappings;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.security.mappings.GroupMapping;
import com.daltetra.gh.core.storage.security.mappings.IGroupMappingDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.sql.ColumnMetadata;

import java.io.IOException;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * The mappings are stored as JSON, one row each; the key columns are read from the JSON.
 */
@Repository
public class GroupMappingDAO extends AbstractPostgreSQLClient implements IGroupMappingDAO {

    @Override
    public List<GroupMapping> listGroupMappings() throws IOException {
        try {
            // Selects just the JSON column and parses each row into a GroupMapping, looking up the
            // column name from QGroupMappings.
            return querydslJdbcTemplate.query(sqlQueryFactory.select(groupMappings.groupMappingJson).from(groupMappings),
                    (rs, rowNum) -> JSON.parse(rs.getString(ColumnMetadata.getName(groupMappings.groupMappingJson)), GroupMapping.class));
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void createGroupMappings(List<GroupMapping> mappings) throws IOException {
        try {
            // Each mapping becomes its own INSERT; an empty list touches nothing, and an exception
            // stops at the failing mapping.
            for (GroupMapping mapping : mappings) {
                querydslJdbcTemplate.update(sqlQueryFactory.insert(groupMappings).columns(groupMappings.groupMappingJson).values(QueryBuilderUtils.toJsonbAsExpression(mapping)));
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void deleteGroupMappings(List<GroupMapping> mappings) throws IOException {
        try {
            // Both artifact id and group name must match, so other groups on the same artifact
            // stay; a mapping not stored deletes zero rows without error.
            for (GroupMapping mapping : mappings) {
                querydslJdbcTemplate.update(sqlQueryFactory.delete(groupMappings).where(groupMappings.groupMappingArtifactId.eq(mapping.artifactId).and(groupMappings.groupMappingGroupName.eq(mapping.groupName))));
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
