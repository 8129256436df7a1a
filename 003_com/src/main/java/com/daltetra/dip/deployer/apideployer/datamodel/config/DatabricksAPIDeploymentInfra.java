/*
 * Configuration model for deploying API services to Databricks. It holds default Unity Catalog
 * names, flags that control what individual deployments may override, and per-entity serving
 * settings (workload type, size, scale to zero). It reports its endpoint type as real-time and its
 * infra type as Databricks, and hands itself to a new DatabricksInfraManager when a manager is
 * requested.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.deployer.apideployer.infra.DatabricksInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkloadSize;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkloadType;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {
    public boolean usesUnityCatalog = true;
    public @Nullable String defaultCatalogName;
    public @Nullable String defaultSchemaName;
    public @Nullable String defaultExperimentLocation;

    public boolean allowOverrideEndpointName = true;
    public boolean allowOverrideUnityCatalogSettings = false;

    public static class ServedEntitySettings {
        public @Nullable String workloadType;
        public @Nullable String workloadSize;
        public boolean isScaleToZeroEnabled;

        public ServedEntitySettings() {
            // New settings start as a small CPU workload that can scale to zero.
            this.workloadType = DatabricksWorkloadType.CPU.toString();
            this.workloadSize = DatabricksWorkloadSize.SMALL.value;
            this.isScaleToZeroEnabled = true;
        }

        /**
         * The copy is field by field; these fields are strings and a boolean, so the copy shares
         * no mutable state with the source.
         */
        public ServedEntitySettings(ServedEntitySettings other) {
            this.workloadType = other.workloadType;
            this.workloadSize = other.workloadSize;
            this.isScaleToZeroEnabled = other.isScaleToZeroEnabled;
        }
    }

    /**
     * The default instance comes from the no-argument ServedEntitySettings constructor.
     */
    public @NonNull
    ServedEntitySettings servedEntitySettings = new ServedEntitySettings();

    private DatabricksAPIDeploymentInfra() {
        super();
    }

    /**
     * Package-private, so only code in this package can build an instance with an id, stage and
     * policy.
     */
    DatabricksAPIDeploymentInfra(String id, String stage, String userIdentifier, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

    /**
     * Nothing is filled in here, so fields keep their declared initial values.
     */
    @Override
    public void trySetDefaultValues_NT() {
        // No defaults to set
    }

    @Override
    EndpointType getEndpointType() {
        return EndpointType.REAL_TIME;
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.DATABRICKS;
    }

    @Override
    public DatabricksInfraManager getInfraManager(DKULogger logger) {
        // Each call creates a new manager for this config.
        return new DatabricksInfraManager(this);
    }
}
