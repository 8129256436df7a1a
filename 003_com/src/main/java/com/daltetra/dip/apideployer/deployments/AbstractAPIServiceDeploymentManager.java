/*
 * Base for API-service deployment managers: it holds shared helpers for building status and
 * generation mappings, while subclasses supply getStatus_NT. summarizeEnpoints sorts a status's
 * packages by descending id and fills its endpoint list from the first package the deployment's
 * generations mapping uses. enrichedGenerationsMapping returns a copy of the mapping tagged with
 * the deployment's ids. A process-wide synchronized set records deployments flagged as never
 * deployed.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAPIServiceDeploymentManager {


    /**
     * Filled by Spring injection, so it stays null in instances not created by the container.
     */
    @Autowired
    protected PasswordEncryptionService symetricCryptoService;

    /** In-memory set of the deployments that have never been deployed */
    public static final Set<String> neverEverDeployed = Collections.synchronizedSet(new HashSet<>());

    /**
     * Works in place: it reorders status.packages and appends to status.endpoints, keeping any
     * entries already there.
     */
    void summarizeEnpoints(AbstractAPIServiceDeployment deployment, APIServiceDeploymentHeavyStatus status, boolean withTestQueries) throws NotFoundException {

        // Ids are compared as strings, reversed. For example, "v9" comes before "v10", because "9"
        // is greater than "1".
        Collections.sort(status.packages, new Comparator<PublishedPackageInfo>() {
            @Override
            public int compare(PublishedPackageInfo o1, PublishedPackageInfo o2) {
                return -o1.id.compareTo(o2.id);
            }
        });

        for (PublishedPackageInfo pp : status.packages) {
            if (!deployment.generationsMapping.isUsed(pp.id)) {
                continue;
            }
            // Assumes every used package is an API-service package; any other subclass throws
            // ClassCastException.
            PublishedApiServicePackageInfo packageInfo = (PublishedApiServicePackageInfo) pp;
            for (LambdaEndpointConfig lec : packageInfo.endpoints) {
                APIServiceDeploymentHeavyStatus.EndpointSummary es = new APIServiceDeploymentHeavyStatus.EndpointSummary();
                es.id = lec.id;
                es.type = lec.type;
                if (withTestQueries) {
                    // Requesting test queries costs one service read per endpoint.
                    es.testQueries =  SpringUtils.getBean(PublishedAPIServicesService.class).readTestQueries_NT(deployment.publishedServiceId, pp.id, lec.id);
                }
                status.endpoints.add(es);
            }
            // Only the first used package in sorted order is summarized. If none is used,
            // endpoints is left unchanged.
            return;
        }
    }

    /** Gets a copy of the deployment GenerationsMapping, enriched with audit metadata about the deployment */
    GenerationsMapping enrichedGenerationsMapping(AbstractAPIServiceDeployment deployment) {
        // The copy keeps the audit entry out of the deployment's stored mapping.
        GenerationsMapping enriched = JSON.deepCopy(deployment.generationsMapping);
        final JsonObject apiDeployerDeployment = new JsonObject();
        apiDeployerDeployment.addProperty("deploymentId", deployment.id);
        apiDeployerDeployment.addProperty("publishedServiceId", deployment.publishedServiceId);
        apiDeployerDeployment.addProperty("infraId", deployment.infraId);
        enriched.auditMetadata.add("apiDeployerDeployment", apiDeployerDeployment);
        return enriched;
    }


    public abstract APIServiceDeploymentHeavyStatus getStatus_NT(final AuthCtx authCtx, boolean full) throws IOException, InterruptedException, DKUSecurityException;

}
