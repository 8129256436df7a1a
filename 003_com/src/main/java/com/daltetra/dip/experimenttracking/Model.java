/*
 * Abstract base for a model tied to a run, read and written as JSON whose type tag picks
 * LegacyModel or LoggedModel. Equality and hashing use runUUID, runId and artifactPath, and
 * fillInsertStatement binds these with the project key into twelve positional insert parameters.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import javax.annotation.Nullable;

@PolyJSON(value = {
        @Mapping(value = LegacyModel.class, type = "legacy_model"),
        @Mapping(value = LoggedModel.class, type = "logged_model"),
}, defaultType = "legacy_model")
@UIModel
public abstract class Model {
    // May be null or empty; fillInsertStatement then stores runId in its place.
    @Nullable
    @UINullable
    public String runUUID;
    public String runId;
    public String artifactPath;

    // For Jackson
    public Model() {}

    // When creating a new model
    public Model(String artifactPath, String runId) {
        this.artifactPath = artifactPath;
        this.runId = runId;
    }

    // Query from DB
    public Model(String artifactPath, String runId, @org.jetbrains.annotations.Nullable String runUUID) {
        this.artifactPath = artifactPath;
        this.runId = runId;
        this.runUUID = runUUID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any Model subclass with equal fields compares equal, so a LegacyModel and a LoggedModel
        // can be equal.
        if (o instanceof Model model) {
            return Objects.equals(runUUID, model.runUUID)
                    && Objects.equals(runId, model.runId)
                    && Objects.equals(artifactPath, model.artifactPath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(runUUID, runId, artifactPath);
    }

    // The statement's placeholders must follow this order: parameter i is incremented before each
    // bind, so binding starts at 1.
    public void fillInsertStatement(PreparedStatement ps, String projectKey) throws SQLException {
        int i = 0;
        // With runUUID "" and runId "r1", parameter 2 is bound to "r1".
        final String runUUID = (this.runUUID != null && !this.runUUID.isEmpty()) ? this.runUUID : this.runId;
        ps.setString(++i, projectKey);
        ps.setString(++i, runUUID);
        ps.setString(++i, runId);
        ps.setString(++i, artifactPath);
        // Parameters 5 to 9 and 12 are bound as null strings, and 10 and 11 as typed BIGINT nulls.
        ps.setString(++i, null);
        ps.setString(++i, null);
        ps.setString(++i, null);
        ps.setString(++i, null);
        ps.setString(++i, null);
        ps.setNull(++i, Types.BIGINT);
        ps.setNull(++i, Types.BIGINT);
        ps.setString(++i, null);
    }
}
