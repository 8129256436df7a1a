/*
 * Computes type badges (ML, LLM, AGENT) for a project's API services, saves them on each service,
 * and lists the distinct badges already saved. synchronizeBadges_NT loads the services in one read
 * transaction, then recomputes and saves each service in its own write transaction, counting
 * successes and failures. computeBadges asks getEndpointBadges for each endpoint's badges and
 * records that endpoint's id as a contributor to each badge.
 */
package com.daltetra.dip.badges;

import com.daltetra.dip.lambda.mgmt.FilesBasedLambdaServicesDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiServiceTypeBadgesService {

  /**
   * Endpoint types that earn the ML badge from their type alone, whatever their tags.
   */
  private final List<LambdaEndpointConfig.EndpointType> ML_BADGE_ENDPOINT_TYPES = List.of(
      LambdaEndpointConfig.EndpointType.STD_PREDICTION,
      LambdaEndpointConfig.EndpointType.STD_CLUSTERING,
      LambdaEndpointConfig.EndpointType.STD_CAUSAL_PREDICTION,
      LambdaEndpointConfig.EndpointType.STD_MULTITARGET_PREDICTION,
      LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION,
      LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION
  );

  private final TransactionService transactionService;
  private final FilesBasedLambdaServicesDAO lambdaServicesDAO;

  @Autowired
  public ApiServiceTypeBadgesService(TransactionService transactionService, FilesBasedLambdaServicesDAO lambdaServicesDAO) {
    this.transactionService = transactionService;
    this.lambdaServicesDAO = lambdaServicesDAO;
  }

  public List<TypeBadge> listBadges(String projectKey) throws IOException {
    List<LambdaService> lambdaServices;
    try (Transaction t = transactionService.retrieveOrBeginRead()) {
      lambdaServices = lambdaServicesDAO.list_noTag(projectKey, false);
    }
    // Flattens the badge keys stored on every service into a set, so a badge found on several
    // services appears once; the list's order is not fixed.
    return lambdaServices.stream()
        .map(service -> service.typeBadges.keySet())
        .flatMap(Collection::stream)
        // Remove duplicates with a set
        .collect(Collectors.toSet())
        .stream()
        .toList();
  }

  public TypeBadgesSyncResult synchronizeBadges_NT(String projectKey) throws IOException {
    // Needs no attached transaction, since it opens its own read transaction and then one write
    // transaction per service.
    TransactionContext.assertNoAttachedTransaction();

    logger.debugV("Synchronizing Type Badges for the API services of project %s", projectKey);

    List<LambdaService> lambdaServices;
    // This read transaction closes before any write, so the services are changed and saved outside
    // it.
    try (Transaction t = transactionService.beginRead()) {
      lambdaServices = lambdaServicesDAO.list_noTag(projectKey, false);
    }

    int nSuccesses = 0;
    int nFailures = 0;
    for (LambdaService lambdaService : lambdaServices) {
      // A failure on one service is logged and counted, and the loop goes on: five services with
      // one throwing give 4 successes and 1 failure.
      try {
        synchronizeBadge_NT(projectKey, lambdaService);
        nSuccesses += 1;
      } catch (Exception e) {
        logger.errorV(e, "Failed to synchronize Type Badges for API service %s in project %s", lambdaService.getId(), projectKey);
        nFailures += 1;
      }
    }
    return new TypeBadgesSyncResult(nSuccesses, nFailures);
  }

  private void synchronizeBadge_NT(String projectKey, LambdaService lambdaService) throws IOException {
    try (RWTransaction t = transactionService.beginWriteAsDSS()) {
      // Replaces the stored badges as a whole, so badges from endpoints or tags that no longer
      // exist are dropped on save.
      lambdaService.typeBadges = computeBadges(lambdaService);
      lambdaServicesDAO.save_noCode(lambdaService);
      t.commitV("Updated badges of API service %s in project %s", lambdaService.getId(), projectKey);
    }
  }

  public List<TypeBadge> getEndpointBadges(LambdaEndpointConfig.EndpointType endpointType, List<String> tags) {
    // A set keeps ML once when both the type and the "type-ml" tag grant it. For example,
    // STD_PREDICTION with tags ["type-ml", "type-llm"] gives ML and LLM. Tags must match exactly,
    // and the list must not be null.
    Set<TypeBadge> badges = new HashSet<>();
    if (ML_BADGE_ENDPOINT_TYPES.contains(endpointType)) {
      badges.add(TypeBadge.ML);
    }
    if (tags.contains("type-ml"))  {
      badges.add(TypeBadge.ML);
    }
    if (tags.contains("type-llm")) {
      badges.add(TypeBadge.LLM);
    }
    if (tags.contains("type-agent")) {
      badges.add(TypeBadge.AGENT);
    }
    return new ArrayList<>(badges);
  }

  public TypeBadges computeBadges(LambdaService lambdaService) {
    logger.infoV("Starting the computation of Type Badges for API service %s in project %s", lambdaService.getId(), lambdaService.getProjectKey());

    TypeBadges typeBadges = new TypeBadges();
    for (DSSLambdaEndpointConfig endpointConfig : lambdaService.endpoints) {
      List<TypeBadge> endpointBadges = getEndpointBadges(endpointConfig.type, endpointConfig.tags);
      // An endpoint that earns several badges is recorded as a contributor under each one.
      endpointBadges.forEach(badge -> typeBadges.addToContributors(badge, endpointConfig.id));
    }

    logger.infoV("Finished computing Type Badges for API service %s in project %s", lambdaService.getId(), lambdaService.getProjectKey());
    return typeBadges;
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.badges.api-service-type-badges-service");
}
