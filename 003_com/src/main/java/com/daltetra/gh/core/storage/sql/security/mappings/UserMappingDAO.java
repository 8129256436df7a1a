/*
 * Stores user mappings in the user_mappings table through Querydsl and a JDBC template. Listing
 * returns every row's JSON parsed into a UserMapping. Creating writes one row per mapping with
 * only the JSON column given. Deleting removes rows one by one by artifact id and user login.
 * Spring DataAccessException is rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.security.mappings;

import static com.daltetra.gh.core.storage.sql.model.QUserMappings.userMappings;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.security.mappings.UserMapping;
import com.daltetra.gh.core.storage.security.mappings.IUserMappingDAO;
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
public class UserMappingDAO extends AbstractPostgreSQLClient implements IUserMappingDAO {

    @Override
    public List<UserMapping> listUserMappings() throws IOException {
        try {
            // Only user_mapping_json is selected; each row's text is parsed into a UserMapping.
            return querydslJdbcTemplate.query(sqlQueryFactory.select(userMappings.userMappingJson).from(userMappings),
                    (rs, rowNum) -> JSON.parse(rs.getString(ColumnMetadata.getName(userMappings.userMappingJson)), UserMapping.class));
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void createUserMappings(List<UserMapping> mappings) throws IOException {
        try {
            // Runs one INSERT per mapping in list order; an empty list inserts nothing.
            for (UserMapping mapping : mappings) {
                querydslJdbcTemplate.update(sqlQueryFactory.insert(userMappings).columns(userMappings.userMappingJson).values(QueryBuilderUtils.toJsonbAsExpression(mapping)));
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void deleteUserMappings(List<UserMapping> mappings) throws IOException {
        try {
            // The where clause uses both key columns, artifact id and user login, so other users'
            // mappings on the artifact are kept; an absent mapping deletes nothing.
            for (UserMapping mapping : mappings) {
                querydslJdbcTemplate.update(sqlQueryFactory.delete(userMappings).where(userMappings.userMappingArtifactId.eq(mapping.artifactId).and(userMappings.userMappingUserLogin.eq(mapping.userLogin))));
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
