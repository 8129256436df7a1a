/*
 * Turns one result row into an ArtifactSignoffs by reading the JSON column as text and parsing it.
 * The column name comes from the QueryDSL model, so the result set only has to contain that
 * column.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.daltetra.gh.core.storage.sql.model.QArtifactSignoffs.artifactSignoffs;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class ArtifactSignoffsRowMapper implements RowMapper<ArtifactSignoffs> {
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(artifactSignoffs.artifactSignoffsJson);

    @Override
    public ArtifactSignoffs mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), ArtifactSignoffs.class);
    }
}
