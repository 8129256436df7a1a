/*
 * Stores global API key mappings in their table through Querydsl and a JDBC template. Listing
 * selects only the JSON column and parses each row. Creating inserts one row per mapping that sets
 * just the JSON value. Deleting runs one DELETE per mapping, matched on artifact id and API key
 * id. A Spring DataAccessException from any of these calls is rethrown as DataStoreIOException
 * with the cause kept.
 */
package com.daltetra.gh.core.storage.sql.security.mappings;

import static com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings.globalApiKeyMappings;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.security.mappings.GlobalAPIKeyMapping;
import com.daltetra.gh.core.storage.security.mappings.IGlobalAPIKeyMappingDAO;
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
public class GlobalAPIKeyMappingDAO extends AbstractPostgreSQLClient implements IGlobalAPIKeyMappingDAO {

    @Override
    public List<GlobalAPIKeyMapping> listGlobalAPIKeyMappings() throws IOException {
        try {
            // Only the JSON column is selected, so the lambda reads it by its metadata name and
            // parses it into a GlobalAPIKeyMapping.
            return querydslJdbcTemplate.query(sqlQueryFactory.select(globalApiKeyMappings.globalApiKeyMappingJson).from(globalApiKeyMappings),
                    (rs, rowNum) -> JSON.parse(rs.getString(ColumnMetadata.getName(globalApiKeyMappings.globalApiKeyMappingJson)), GlobalAPIKeyMapping.class));
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void createGlobalAPIKeyMappings(List<GlobalAPIKeyMapping> mappings) throws IOException {
        try {
            // One INSERT per mapping, and an empty list runs none; a failing insert ends the loop
            // at that mapping.
            for (GlobalAPIKeyMapping mapping : mappings) {
                querydslJdbcTemplate.update(sqlQueryFactory.insert(globalApiKeyMappings).columns(globalApiKeyMappings.globalApiKeyMappingJson).values(QueryBuilderUtils.toJsonbAsExpression(mapping)));
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void deleteGlobalAPIKeyMappings(List<GlobalAPIKeyMapping> mappings) throws IOException {
        try {
            // Matching both key parts removes only that mapping's row; a mapping with no stored
            // row deletes nothing and raises no error.
            for (GlobalAPIKeyMapping mapping : mappings) {
                querydslJdbcTemplate.update(sqlQueryFactory.delete(globalApiKeyMappings).where(globalApiKeyMappings.globalApiKeyMappingArtifactId.eq(mapping.artifactId).and(globalApiKeyMappings.globalApiKeyMappingApiKeyId.eq(mapping.apiKeyId))));
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
