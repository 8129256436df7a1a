/*
 * Hands out new artifact identifiers from a database sequence.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.querydsl.sql.SQLExpressions;

import java.io.IOException;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * Artifact identifiers are drawn from the artifacts_seq sequence, as decimal text.
 */
@Repository
public class ArtifactIDDAO extends AbstractPostgreSQLClient implements IArtifactIDDAO {
    @Override
    public String newId() throws IOException {
        try {
            // Each call advances artifacts_seq even if the surrounding transaction later rolls
            // back, and the value is returned as decimal text, so 1041 gives "1041".
            Long seq = querydslJdbcTemplate.queryForObject(sqlQueryFactory.select(SQLExpressions.nextval("artifacts_seq")), Long.class);
            return Long.toString(seq);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
