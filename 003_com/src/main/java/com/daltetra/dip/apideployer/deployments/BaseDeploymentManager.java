/*
 * Builds the endpoint summaries in a deployment's heavy status from the packages it carries.
 * Packages are sorted in place by descending id. Only the first package that the deployment's
 * generation mapping uses contributes endpoints. Test queries are fetched from the
 * published-service store for each endpoint only when requested.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.Deployment;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseDeploymentManager {

	/**
	 * Static, so a single set is shared by every subclass and instance.
	 */
	protected static final Set<String> neverEverDeployed = new HashSet<String>();

	protected void summarizeEnpoints(Deployment deployment, DeploymentHeavyStatus status, boolean withTestQueries) throws NotFoundException {
		// Negating compareTo gives descending id order, and the sort reorders status.packages
		// itself, which callers will see afterwards.
		Collections.sort(status.packages, new Comparator<PublishedPackageInfo>() {
			@Override
			public int compare(PublishedPackageInfo o1, PublishedPackageInfo o2) {
				return -o1.id.compareTo(o2.id);
			}
		});
		for (PublishedPackageInfo pp : status.packages) {
			if (!deployment.generationsMapping.isUsed(pp.id)) continue;
			for (LambdaEndpointConfig lec : pp.endpoints) {
				DeploymentHeavyStatus.EndpointSummary es = new DeploymentHeavyStatus.EndpointSummary();
				es.id = lec.id;
				es.type = lec.type;
				if (withTestQueries) {
					es.testQueries = SpringUtils.getBean(PublishedAPIServicesService.class).readTestQueries_NT(deployment.publishedServiceId, pp.id, lec.id);
				}
				status.endpoints.add(es);
			}
			// Stops after the first used package, so only the used package with the greatest id
			// adds endpoints, even when several are used.
			break;
		}
	}

}
