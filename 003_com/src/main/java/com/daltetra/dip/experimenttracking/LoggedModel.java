/*
 * A model holding MLflow logged-model fields, stored as a row of MODELS and converted to the
 * MLflow protobuf form. fromDBResult fills the scalar fields from a row, and isLoggedModel
 * separates these rows from legacy ones by a non-blank model id. fillInsertStatement and
 * fillUpdateStatement bind parameters by position, so their order must match the SQL that uses
 * them. Tags, parameters and metrics are not read from the row: they start empty and are attached
 * separately before toMLflowLoggedModel puts them into the protobuf data part.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class LoggedModel extends Model {

    /**
     * The only field used by equals and hashCode, so it is this model's identity in sets and maps.
     */
    public String modelId;
    public String experimentId;
    @UINullable
    public @Nullable String modelType;

    /**
     * These lists start empty rather than null, so the isNotEmpty checks in toMLflowLoggedModel
     * simply skip them when nothing has been attached.
     */
    @UINullable
    public @Nullable List<ModelTag> modelTags = new ArrayList<>();
    @UINullable
    public @Nullable List<ModelParam> modelParams = new ArrayList<>();
    @UINullable
    public @Nullable List<DSSMLflowMetric> modelMetrics = new ArrayList<>();

    public String lifecycleStage;
    public String artifactLocation;
    /**
     * Boxed types: toMLflowLoggedModel and fillInsertStatement unbox them, so both timestamps must
     * be set before either is called.
     */
    public Long creationTimestamp;
    public Long lastUpdatedTimestamp;
    public LoggedModelStatus status;

    public static final String MODELS_FOLDER_NAME = "models";
    public static final String ARTIFACTS_FOLDER_NAME = "artifacts";

    public LoggedModel() {
        super();
    }

    /**
     * Used by fromDBResult; the tag, parameter and metric lists are reset to empty and are never
     * taken from the row.
     */
    public LoggedModel(String artifactPath, String runId, String runUUID, String modelId, @Nullable String modelType, String experimentId, String lifecycleStage, String artifactLocation,
            long creationTimestamp, long lastUpdatedTimestamp, LoggedModelStatus status) {
        super(artifactPath, runId, runUUID);
        this.modelId = modelId;
        this.modelType = modelType;
        this.experimentId = experimentId;
        this.lifecycleStage = lifecycleStage;
        this.artifactLocation = artifactLocation;
        this.creationTimestamp = creationTimestamp;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.status = status;
        this.modelTags = new ArrayList<>();
        this.modelParams = new ArrayList<>();
        this.modelMetrics = new ArrayList<>();
    }

    /**
     * Builds a model before it has an id, lifecycle stage, location, timestamps or status. Those
     * stay null and must be set before conversion or insert, while null tag or parameter lists are
     * replaced with empty ones.
     */
    public LoggedModel(String artifactPath, String runId, String experimentId,
            @Nullable String modelType, @Nullable List<ModelTag> modelTags, @Nullable List<ModelParam> modelParams) {
        super(artifactPath, runId);
        this.experimentId = experimentId;
        this.modelType = modelType;
        this.modelTags = modelTags != null ? modelTags : new ArrayList<>();
        this.modelParams = modelParams != null ? modelParams : new ArrayList<>();
        this.modelMetrics = new ArrayList<>();
    }

    /**
     * Compares model ids only, so two models that both have a null id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof LoggedModel model) {
            return Objects.equals(this.modelId, model.modelId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelId);
    }

    /**
     * Protobuf setters do not accept null, so modelId, runId, experimentId, artifactLocation,
     * artifactPath and status must be set. Tags and model type are added only when present, and
     * artifactPath becomes the MLflow name.
     */
    public Service.LoggedModel toMLflowLoggedModel() {
        Service.LoggedModelInfo.Builder infoBuilder = Service.LoggedModelInfo.newBuilder()
                .setModelId(modelId)
                .setSourceRunId(runId)
                .setExperimentId(experimentId)
                .setCreationTimestampMs(creationTimestamp)
                .setLastUpdatedTimestampMs(lastUpdatedTimestamp)
                .setStatus(status.toMLflowLoggedModelStatus())
                .setArtifactUri(artifactLocation)
                .setName(artifactPath);
        if (CollectionUtils.isNotEmpty(modelTags)) {
            infoBuilder.addAllTags(ModelTag.toMLflowLoggedModelTags(modelTags));
        }
        if (StringUtils.isNotBlank(modelType)) {
            infoBuilder.setModelType(modelType);
        }

        Service.LoggedModelData.Builder dataBuilder = Service.LoggedModelData.newBuilder();
        if (CollectionUtils.isNotEmpty(modelParams)) {
            dataBuilder.addAllParams(ModelParam.toMLflowLoggedModelParams(modelParams));
        }
        if (CollectionUtils.isNotEmpty(modelMetrics)) {
            dataBuilder.addAllMetrics(DSSMLflowMetric.toMLflowMetrics(modelMetrics));
        }

        return Service.LoggedModel.newBuilder()
                .setInfo(infoBuilder)
                .setData(dataBuilder)
                .build();
    }

    /**
     * Keeps the input order, so the result matches the caller's list index for index.
     */
    public static List<Service.LoggedModel> toMLflowLoggedModels(List<LoggedModel> models) {
        return models.stream()
                     .map(LoggedModel::toMLflowLoggedModel)
                     .collect(Collectors.toList());
    }

    /**
     * A SQL NULL timestamp is read as 0 by getLong. MODEL_STATUS must hold an enum constant name,
     * since null or unknown text makes valueOf throw.
     */
    public static LoggedModel fromDBResult(ResultSet rs) throws SQLException {
        return new LoggedModel(
            rs.getString("MODEL_ARTIFACT_PATH"),
            rs.getString("MODEL_RUN_ID"),
            rs.getString("MODEL_RUN_UUID"),
            rs.getString("MODEL_MODEL_ID"),
            rs.getString("MODEL_MODEL_TYPE"),
            rs.getString("MODEL_EXPERIMENT_ID"),
            rs.getString("MODEL_LIFECYCLE_STAGE"),
            rs.getString("MODEL_ARTIFACT_LOCATION"),
            rs.getLong("MODEL_CREATION_TIMESTAMP"),
            rs.getLong("MODEL_LAST_UPDATED_TIMESTAMP"),
            LoggedModelStatus.valueOf(rs.getString("MODEL_STATUS"))
        );
    }

    /**
     * Legacy rows have a null or blank model id, because the model columns were added later with
     * no default.
     */
    public static boolean isLoggedModel(ResultSet rs) throws SQLException {
        return StringUtils.isNotBlank(rs.getString("MODEL_MODEL_ID"));
    }

    /**
     * Binds twelve parameters in this order: project key, run UUID, run id, artifact path,
     * experiment id, model id, model type, lifecycle stage, artifact location, creation time,
     * last-update time and status name. An empty or null runUUID falls back to runId, so runUUID
     * "" with runId "r1" binds "r1" twice.
     */
    @Override
    public void fillInsertStatement(PreparedStatement ps, String projectKey) throws SQLException {
        int i = 0;
        String runUUID = (this.runUUID != null && !this.runUUID.isEmpty()) ? this.runUUID : this.runId;
        ps.setString(++i, projectKey);
        ps.setString(++i, runUUID);
        ps.setString(++i, runId);
        ps.setString(++i, artifactPath);
        ps.setString(++i, experimentId);
        ps.setString(++i, modelId);
        ps.setString(++i, modelType);
        ps.setString(++i, lifecycleStage);
        ps.setString(++i, artifactLocation);
        ps.setLong(++i, creationTimestamp);
        ps.setLong(++i, lastUpdatedTimestamp);
        ps.setString(++i, status.toString());
    }

    /**
     * Binds the three changing values first (lifecycle stage, last-update time, status name), then
     * the project key and model id. These positions must line up with the update SQL.
     */
    public void fillUpdateStatement(PreparedStatement ps, String projectKey) throws SQLException {
        int i = 0;
        ps.setString(++i, lifecycleStage);
        ps.setLong(++i, lastUpdatedTimestamp);
        ps.setString(++i, status.toString());
        ps.setString(++i, projectKey);
        ps.setString(++i, modelId);
    }
}
