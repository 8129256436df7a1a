/*
 * A model row with no logged-model fields: only the artifact path, run id and run UUID columns of
 * MODELS are used.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.j2ts.annotations.UIModel;

import java.sql.ResultSet;
import java.sql.SQLException;

@UIModel
public class LegacyModel extends Model {

    public LegacyModel() {
        super();
    }

    public LegacyModel(String artifactPath, String runId) {
        super(artifactPath, runId);
    }

    public LegacyModel(String artifactPath, String runId, String runUUID) {
        super(artifactPath, runId, runUUID);
    }

    /**
     * Reads only the three base columns, so it also works on rows whose newer model columns are
     * null.
     */
    public static LegacyModel fromDBResult(ResultSet rs) throws SQLException {
        return new LegacyModel(rs.getString("MODEL_ARTIFACT_PATH"), rs.getString("MODEL_RUN_ID"), rs.getString("MODEL_RUN_UUID"));
    }
}
