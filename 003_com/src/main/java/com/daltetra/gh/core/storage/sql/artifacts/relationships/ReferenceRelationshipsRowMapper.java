/*
 * Maps each result row to a ReferenceRelationship by parsing the JSON text of the reference
 * relationship column.
 */
package com.daltetra.gh.core.storage.sql.artifacts.relationships;

import static com.daltetra.gh.core.storage.sql.model.QReferenceRelationships.referenceRelationships;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a ReferenceRelationship by parsing its JSON column.
 */
@Service
public class ReferenceRelationshipsRowMapper implements RowMapper<ReferenceRelationship> {
    /**
     * The column name is taken from the Querydsl model once per instance, so the lookup below
     * follows the model's name for the column.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(referenceRelationships.referenceRelationshipJson);

    @Override
    public ReferenceRelationship mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The column is read by name, so a query only has to select it, in any position.
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), ReferenceRelationship.class);
    }
}
