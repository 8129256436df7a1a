/*
 * Holds the monitoring state that one monitored deployment shares with others: where it runs, its
 * raw deployment health and governance data, the derived unified statuses, tags and badges, and
 * the snapshot time. The three unified status fields start at NO_STATUS, and the message holders
 * and collections start empty, so a new object has no null in those fields. Each subclass supplies
 * computeUMStatuses, the one abstract method, to set those statuses.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public abstract class AbstractMonitoredThing {

    /**
     * deploymentId may be null and is the only field marked FileTransient for the JSON utility.
     */
    @JSON.FileTransient
    public @Nullable String deploymentId;

    public String displayedName;
    public @Nullable String infrastructureId;
    public AbstractDeploymentInfra.@Nullable InfraType infraType;
    public @Nullable String stage;

    /**
     * Health starts as UNKNOWN with no messages, so it has a value before any health is known.
     */
    public DeploymentHealth deploymentHealth = DeploymentHealth.UNKNOWN;
    public InfoMessage.InfoMessages deploymentHealthMessages = new InfoMessage.InfoMessages();
    public @NonNull UnifiedMonitoringStatus umDeploymentStatus = UnifiedMonitoringStatus.NO_STATUS;

    public @Nullable GovernanceStatus governanceStatus;
    public AbstractDeploymentInfra.@Nullable GovernCheckPolicy governCheckPolicy;
    public InfoMessage.@NonNull InfoMessages governanceStatusMessages = new InfoMessage.InfoMessages();
    public @NonNull UnifiedMonitoringStatus umGovernanceStatus = UnifiedMonitoringStatus.NO_STATUS;

    public @NonNull UnifiedMonitoringStatus umGlobalStatus = UnifiedMonitoringStatus.NO_STATUS;

    public @NonNull Set<String> tags = new HashSet<>();
    public @NonNull List<TypeBadge> typeBadges = new ArrayList<>();

    /**
     * snapshotTimestamp stays at 0 until something sets it.
     */
    public long snapshotTimestamp;

    public abstract void computeUMStatuses();

}
