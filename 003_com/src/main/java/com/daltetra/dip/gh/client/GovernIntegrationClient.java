/*
 * Talks to a Govern node's public API using API-key authentication, and is created only through
 * the static factory, which checks the key. Status and governance-status queries are single
 * synchronous calls. Each sync or delete call instead posts its payload, receives a future handle,
 * and blocks in a shared polling loop that re-reads the future until it has a result or is
 * aborted. The final future is only logged at debug level, so those methods return nothing to the
 * caller.
 */
package com.daltetra.dip.gh.client;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationCodes;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.google.api.client.util.BackOff;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class GovernIntegrationClient extends APIKeyAuthAPIClient {

	private static final String BASE_URL = "dip/publicapi/";
	private static final String DSS_URL = BASE_URL + "dss/";
	private static final String FUTURES_URL = BASE_URL + "futures/";
	/**
	 * This policy is shared by all instances, but waitForFuture builds a separate BackOff from it
	 * on every call, so concurrent waits do not advance each other's intervals.
	 */
	private static final BackOffStrategy BACK_OFF_STRATEGY = BackOffStrategy.expBackOff(1000, 15000, 1.015);

	/**
	 * A blank API key is rejected here with a coded error before any connection is built. Because
	 * the constructor is private, every client has passed this check.
	 */
	public static GovernIntegrationClient build(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
		if (StringUtils.isBlank(governRef.apiKey)) {
			throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_APIKEY_UNSET,
					"The API key must be set to enable Govern integration");
		}
		return new GovernIntegrationClient(governRef);
	}

	private GovernIntegrationClient(GeneralSettingsDAO.NodeRef governRef) {
		super(governRef.nodeUrl, governRef.apiKey, governRef.trustAllSSLCertificates);
	}

	/**
	 * This is a plain GET with no future polling, so it returns as soon as the node answers.
	 */
	public GovernInstanceStatus getGovernInstanceStatus() throws IOException {
		return (GovernInstanceStatus) get(DSS_URL + "status", GovernInstanceStatus.class);
	}

	/**
	 * Like the other sync and delete calls, this blocks until the server-side job finishes or
	 * aborts. It can throw InterruptedException while waiting between polls, and it ignores the
	 * Void result apart from debug logging.
	 */
	public void projectListDeleteDiff(DSSProjectList dssProjectList) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "project-list/delete-diff", new TypeToken<FutureResponse<Void>>(){}, dssProjectList);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("DSS project delete diff completed: "+ JSON.pretty(fr));
		}
	}

	public void projectPartialSync(DSSProject dssProject) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "project/partial-sync", new TypeToken<FutureResponse<Void>>(){}, dssProject);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("DSS partial sync completed: "+ JSON.pretty(fr));
		}
	}

	public void projectFullSync(DSSProject dssProject) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "project/full-sync", new TypeToken<FutureResponse<Void>>(){}, dssProject);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("Project sync completed: "+ JSON.pretty(fr));
		}
	}

	public void deleteDSSItem(DSSItemIdentifier dssItemIdentifier) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "delete", new TypeToken<FutureResponse<Void>>(){}, dssItemIdentifier);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("DSS item deletion completed: "+ JSON.pretty(fr));
		}
	}

	public void modelVersionEvaluationMetricsPartialSync(DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "saved-model-version/evaluation-metrics/partial-sync", new TypeToken<FutureResponse<Void>>(){}, dssSavedModelVersionEvaluationMetrics);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("Deployer sync completed: "+ JSON.pretty(fr));
		}
	}

	public void deployerSync(DSSDeployerItems dssDeployerItems) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "deployer/full-sync", new TypeToken<FutureResponse<Void>>(){}, dssDeployerItems);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("Deployer sync completed: "+ JSON.pretty(fr));
		}
	}

	public void deployerPartialSync(DSSDeployerItems dssDeployerItems) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "deployer/partial-sync", new TypeToken<FutureResponse<Void>>(){}, dssDeployerItems);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("Deployer partial sync completed: "+ JSON.pretty(fr));
		}
	}

	public void deleteDeployerItem(DSSItemIdentifier dssItemIdentifier) throws IOException, InterruptedException {
		FutureResponse<Void> fr = (FutureResponse<Void>) postObject(DSS_URL + "delete-deployer", new TypeToken<FutureResponse<Void>>(){}, dssItemIdentifier);
		fr = waitForFuture(fr, new TypeToken<FutureResponse<Void>>(){});
		if (logger.isDebugEnabled()) {
			logger.debug("Delete deployer item completed: "+ JSON.pretty(fr));
		}
	}

	/**
	 * Unlike the sync calls, this POST returns its answer directly in the response body, with no
	 * future to poll.
	 */
	public DSSItemGovernanceStatusList getDSSItemsGovernanceStatus(DSSItemIdentifierList dssItemIdentifierList) throws IOException {
		return (DSSItemGovernanceStatusList) postObject(DSS_URL + "governance-status", DSSItemGovernanceStatusList.class, dssItemIdentifierList);
	}
	
	/**
	 * Waits for a server job by repeatedly fetching futures/{jobId} and replacing the handle each
	 * time. The job id is read from the latest response. The type token lets the generic response
	 * be deserialized with its parameter type.
	 */
	private <T> FutureResponse<T> waitForFuture(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz) throws IOException, InterruptedException {
		BackOff backoffStrategy = GovernIntegrationClient.BACK_OFF_STRATEGY.build();

		// A response that already has a result or is aborted returns at once without sleeping. An
		// aborted job ends the loop the same way a finished one does, so the caller receives no
		// exception.
		while (!fr.hasResult && !fr.aborted) {
			logger.debugV("Wait some more for the instantiation to finish on future '%s'", fr.jobId);
			// The sleep comes before each poll, so the first re-check is always delayed by one
			// back-off interval.
			Thread.sleep(backoffStrategy.nextBackOffMillis());
			fr = (FutureResponse<T>) get(FUTURES_URL + fr.jobId, clazz);
		}
		return fr;
	}

	/**
	 * This is declared after the methods, but as a static field it is initialized when the class
	 * loads, before any instance method can use it.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.govern.client");
}
