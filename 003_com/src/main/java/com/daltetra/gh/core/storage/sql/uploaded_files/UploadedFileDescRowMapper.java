/*
 * Turns the JSON text of the uploaded file column into an UploadedFileDesc for Spring JDBC queries
 * over the uploaded files table.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files;

import static com.daltetra.gh.core.storage.sql.model.QUploadedFiles.uploadedFiles;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a UploadedFileDesc by parsing its JSON column.
 */
@Service
public class UploadedFileDescRowMapper implements RowMapper<UploadedFileDesc> {
    /**
     * The name comes from the Querydsl metadata of the JSON column path. Rows are read by this
     * name, so the query must select that column.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(uploadedFiles.uploadedFileJson);

    @Override
    public UploadedFileDesc mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), UploadedFileDesc.class);
    }
}
