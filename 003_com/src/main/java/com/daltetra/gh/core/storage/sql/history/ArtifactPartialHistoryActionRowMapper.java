package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row of the artifact timeline query (action id, artifact id, foreign entity, in this
 * order) to an entry.
 */
public class ArtifactPartialHistoryActionRowMapper implements RowMapper<ArtifactAndHistoryActionEntry> {
    @Override
    public ArtifactAndHistoryActionEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
        int foreignEntity = rs.getInt(3);
        Integer foreignEntityOrNull = rs.wasNull() ? null : foreignEntity;
        return ArtifactAndHistoryActionEntry.build(rs.getLong(1), rs.getString(2), foreignEntityOrNull);
    }
}
