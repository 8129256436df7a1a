/*
 * Bundles lightweight status lists for deployments and infras, and two nested subclasses each add
 * one more list: published services for the API variant and projects for the project variant.
 * Constructors only assign the lists they receive, so the caller's list objects are shared rather
 * than copied, and a null argument stays null.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import java.util.List;

public class AbstractGlobalLightStatus {

	List<AbstractDeploymentLightStatus> deploymentsStatus;
	
	List<InfraLightStatus> infrasStatus;
	
	public AbstractGlobalLightStatus(List<AbstractDeploymentLightStatus> deploymentsStatus, List<InfraLightStatus> infrasStatus) {
		this.deploymentsStatus = deploymentsStatus;
		this.infrasStatus = infrasStatus;
	}

	/**
	 * The super call runs first, so the shared deployment and infra lists are set before the
	 * services list.
	 */
	public static class APIDeployerGlobalLightStatus extends AbstractGlobalLightStatus {
		public List<AbstractPublishedItemLightStatus> servicesStatus;

		public APIDeployerGlobalLightStatus(List<AbstractDeploymentLightStatus> deploymentsStatus,
				List<InfraLightStatus> infrasStatus, List<AbstractPublishedItemLightStatus> servicesStatus) {
			super(deploymentsStatus, infrasStatus);
			this.servicesStatus = servicesStatus;
		}
	}

	public static class ProjectDeployerGlobalLightStatus extends AbstractGlobalLightStatus {
		public List<AbstractPublishedItemLightStatus> projectsStatus;

		public ProjectDeployerGlobalLightStatus(List<AbstractDeploymentLightStatus> deploymentsStatus,
				List<InfraLightStatus> infrasStatus, List<AbstractPublishedItemLightStatus> projectsStatus) {
			super(deploymentsStatus, infrasStatus);
			this.projectsStatus = projectsStatus;
		}
	}
}
