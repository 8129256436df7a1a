/*
 * Reads the custom page JSON column of a result row and parses it into a CustomPage; the column
 * name comes from the Querydsl model, so a rename there carries over here.
 */
package com.daltetra.gh.core.storage.sql.custom_pages;

import static com.daltetra.gh.core.storage.sql.model.QCustomPages.customPages;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a CustomPage by parsing its JSON column.
 */
@Service
public class CustomPageRowMapper implements RowMapper<CustomPage> {
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(customPages.customPageJson);

    @Override
    public CustomPage mapRow(ResultSet rs, int rowNum) throws SQLException {
        // Each call parses a new object from the row's text; rowNum is not used.
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), CustomPage.class);
    }
}
