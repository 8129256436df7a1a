/*
 * UploadedFileRelationshipDAO hands this mapper to the shared relationship DAO through
 * getRowMapper. Each row then becomes an UploadedFileRelationship parsed from the JSON column
 * text.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files.relationships;

import static com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships.uploadedFileRelationships;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a UploadedFileRelationship by parsing its JSON column.
 */
@Service
public class UploadedFileRelationshipsRowMapper implements RowMapper<UploadedFileRelationship> {
    /**
     * The column name is read from the Querydsl path of the relationship JSON column. A query
     * whose result lacks it fails in getString with SQLException.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(uploadedFileRelationships.uploadedFileRelationshipJson);

    @Override
    public UploadedFileRelationship mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), UploadedFileRelationship.class);
    }
}
