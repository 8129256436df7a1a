/*
 * Groups light status summaries across deployments and infrastructures, with two variants that add
 * either service or project summaries. Each constructor only stores the lists it receives, with no
 * copying or null checks, so callers keep sharing them.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.List;

public class AbstractGlobalLightStatus {

    /**
     * Package-private, unlike the public lists in the subclasses, and null whenever the caller
     * passes null.
     */
    List<AbstractDeploymentLightStatus> deploymentsStatus;
    List<InfraLightStatus> infrasStatus;

    public AbstractGlobalLightStatus(List<AbstractDeploymentLightStatus> deploymentsStatus, List<InfraLightStatus> infrasStatus) {
        this.deploymentsStatus = deploymentsStatus;
        this.infrasStatus = infrasStatus;
    }

    public static class APIDeployerGlobalLightStatus extends AbstractGlobalLightStatus {

        public List<AbstractPublishedItemLightStatus> servicesStatus;

        public APIDeployerGlobalLightStatus(List<AbstractDeploymentLightStatus> deploymentsStatus, List<InfraLightStatus> infrasStatus, List<AbstractPublishedItemLightStatus> servicesStatus) {
            super(deploymentsStatus, infrasStatus);
            this.servicesStatus = servicesStatus;
        }

    }

    /**
     * Mirrors the service variant. Only the name of the third list differs, and both hold
     * AbstractPublishedItemLightStatus entries.
     */
    public static class ProjectDeployerGlobalLightStatus extends AbstractGlobalLightStatus {

        public List<AbstractPublishedItemLightStatus> projectsStatus;

        public ProjectDeployerGlobalLightStatus(List<AbstractDeploymentLightStatus> deploymentsStatus, List<InfraLightStatus> infrasStatus, List<AbstractPublishedItemLightStatus> projectsStatus) {
            super(deploymentsStatus, infrasStatus);
            this.projectsStatus = projectsStatus;
        }

    }
}
