/*
 * Wraps an Artifact in a typed container that knows which entry of the artifact's fields map holds
 * its identifier. Each nested subclass supplies that entry name through getIdentifierKey, and
 * getIdentifier uses it to read the value. cloneWith rebuilds a container of the same subclass
 * around another artifact. The static build methods give one factory per artifact kind. The
 * saved-model-version subclass also carries a list of evaluation metric datapoints, which is
 * handed on when it is cloned.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public abstract class DSSArtifactContainer {

    /**
     * May be null; getIdentifier tolerates this and returns null.
     */
    public final Artifact artifact;

    protected DSSArtifactContainer(Artifact artifact) {
        this.artifact = artifact;
    }

    /**
     * Yields null when the artifact is null or its fields map has no entry under the subclass key.
     * The value is cast to String, so a non-String value stored under that key throws
     * ClassCastException here.
     */
    public String getIdentifier() {
        return (String) Optional.ofNullable(artifact).map(a -> a.fields.get(getIdentifierKey())).orElse(null);
    }

    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Returns a new container of the same concrete class around the given artifact. Subclasses
     * that hold extra state pass it to the new instance, as the saved-model-version container does
     * with its metric list.
     */
    public abstract DSSArtifactContainer cloneWith(Artifact artifact);

    /**
     * Name of the artifact field that holds this kind's identifier. Different kinds can use the
     * same name, so the key alone does not tell the kind.
     */
    protected abstract String getIdentifierKey();

    public static DSSProjectArtifactContainer buildProject(Artifact artifact) {
        return new DSSProjectArtifactContainer(artifact);
    }

    public static DSSBundleArtifactContainer buildBundle(Artifact artifact) {
        return new DSSBundleArtifactContainer(artifact);
    }

    public static DSSDatasetArtifactContainer buildDataset(Artifact artifact) {
        return new DSSDatasetArtifactContainer(artifact);
    }

    public static DSSSavedModelArtifactContainer buildSavedModel(Artifact artifact) {
        return new DSSSavedModelArtifactContainer(artifact);
    }

    /**
     * Passes null for the metrics, which the constructor turns into an empty list.
     */
    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(Artifact artifact) {
        return new DSSSavedModelVersionArtifactContainer(artifact, null);
    }

    /**
     * metricPointsList may be null; it is then replaced by an empty list.
     */
    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(Artifact artifact, @Nullable List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList) {
        return new DSSSavedModelVersionArtifactContainer(artifact, metricPointsList);
    }

    public static DSSProjectDeployerInfraArtifactContainer buildProjectDeployerInfra(Artifact artifact) {
        return new DSSProjectDeployerInfraArtifactContainer(artifact);
    }

    public static DSSAPIDeployerInfraArtifactContainer buildAPIDeployerInfra(Artifact artifact) {
        return new DSSAPIDeployerInfraArtifactContainer(artifact);
    }

    public static DSSAPIDeployerDeploymentArtifactContainer buildAPIDeployerDeployment(Artifact artifact) {
        return new DSSAPIDeployerDeploymentArtifactContainer(artifact);
    }

    public static DSSProjectDeployerDeploymentArtifactContainer buildProjectDeployerDeployment(Artifact artifact) {
        return new DSSProjectDeployerDeploymentArtifactContainer(artifact);
    }

    /**
     * Identified by the project_key field of the artifact.
     */
    public static class DSSProjectArtifactContainer extends DSSArtifactContainer {

        protected DSSProjectArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSProjectArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "project_key";
        }
    }

    public static class DSSBundleArtifactContainer extends DSSArtifactContainer {

        protected DSSBundleArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSBundleArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "bundle_id";
        }
    }

    public static class DSSDatasetArtifactContainer extends DSSArtifactContainer {

        protected DSSDatasetArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSDatasetArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "dataset_name";
        }
    }

    public static class DSSSavedModelArtifactContainer extends DSSArtifactContainer {

        protected DSSSavedModelArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSSavedModelArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "saved_model_id";
        }
    }

    public static class DSSSavedModelVersionArtifactContainer extends DSSArtifactContainer {

        public final List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList;

        protected DSSSavedModelVersionArtifactContainer(Artifact artifact, @Nullable List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList) {
            super(artifact);
            // Null becomes a fresh empty ArrayList, so metricPointsList is never null. A non-null
            // list is stored as given, so later changes the caller makes to it show through here.
            this.metricPointsList = Optional.ofNullable(metricPointsList).orElse(new ArrayList<>());
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            // The clone receives this container's own list instance, so datapoints added through
            // one container are visible in the other.
            return new DSSSavedModelVersionArtifactContainer(artifact, metricPointsList);
        }

        @Override
        protected String getIdentifierKey() {
            return "full_model_version_id";
        }
    }

    public static class DSSProjectDeployerInfraArtifactContainer extends DSSArtifactContainer {

        protected DSSProjectDeployerInfraArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSProjectDeployerInfraArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            // Same key as the API deployer infrastructure container; only the Java class separates
            // the two kinds.
            return "infrastructure_id";
        }
    }

    public static class DSSAPIDeployerInfraArtifactContainer extends DSSArtifactContainer {

        protected DSSAPIDeployerInfraArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSAPIDeployerInfraArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "infrastructure_id";
        }
    }

    public static class DSSProjectDeployerDeploymentArtifactContainer extends DSSArtifactContainer {

        protected DSSProjectDeployerDeploymentArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSProjectDeployerDeploymentArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            // Same key as the API deployer deployment container; only the Java class separates the
            // two kinds.
            return "deployment_id";
        }
    }

    public static class DSSAPIDeployerDeploymentArtifactContainer extends DSSArtifactContainer {

        protected DSSAPIDeployerDeploymentArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSArtifactContainer cloneWith(Artifact artifact) {
            return new DSSAPIDeployerDeploymentArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "deployment_id";
        }
    }

}
