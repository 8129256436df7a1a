/*
 * Checks that the logins, group names, global API key IDs and role IDs in an extraction exist, and
 * collects those to remove. For each of the four collections, validateOrAddToDelete loads the
 * stored identifiers and computes which inputs are missing. Depending on the configured behavior,
 * it then throws NotFoundException, queues only the missing values, or queues the whole input in
 * the returned extraction. The first three lookups share one read transaction; the role lookup
 * runs after that transaction is closed.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsersContainerValidationService implements IUsersContainerValidationService {
  @Autowired
  private IRoleDAO roleDAO;
  @Autowired
  private TransactionService transactionService;
  @Autowired
  private UsersDAO usersDAO;
  @Autowired
  private PublicAPIKeysService publicAPIKeysService;

  @Override
  public void validate(UsersContainersExtraction extraction) throws IOException {
    // Builds its config with buildValidateAll and discards the returned extraction of entries to
    // delete.
    this.validate(extraction, UsersContainersValidationConfig.buildValidateAll());
  }

  @Override
  public UsersContainersExtraction validate(UsersContainersExtraction extraction, UsersContainersValidationConfig usersContainersValidationConfig) throws IOException  {
    // Starts empty and stays empty when a collection's behavior is ALL or the collection itself is
    // empty, since neither case calls addToDelete.
    UsersContainersExtraction toDelete = new UsersContainersExtraction();

    // The read transaction scopes only the user, group and API-key reads, and try-with-resources
    // closes it even when a NotFoundException is thrown.
    try (Transaction ignoredT = this.transactionService.beginRead()) {
      this.validateOrAddToDelete(
          extraction.logins,
          () -> this.usersDAO.listUsersUnsafe().stream().map(user -> user.login),
          usersContainersValidationConfig.forUsers,
          toDelete::addLogins,
          "User(s) not found: %s"
      );

      this.validateOrAddToDelete(
          extraction.groupNames,
          () -> this.usersDAO.listGroupsUnsafe().stream().map(group -> group.name),
          usersContainersValidationConfig.forGroups,
          toDelete::addGroupsNames,
          "Group(s) not found: %s"
      );

      this.validateOrAddToDelete(
          extraction.globalAPIKeyIds,
          () -> this.publicAPIKeysService.listGlobalAPIKeys().stream().map(apiKey -> apiKey.id),
          usersContainersValidationConfig.forApiKeys,
          toDelete::addGlobalApiKeys,
          "Global api key(s) not found: %s"
      );
    }

    // The role lookup runs outside the read transaction opened above.
    this.validateOrAddToDelete(
        extraction.roleIds,
        () -> this.roleDAO.list().stream().map(role -> role.id),
        usersContainersValidationConfig.forRoles,
        toDelete::addRoleIds,
        "Role(s) not found: %s"
    );

    return toDelete;
  }

  /**
   * ALL throws NotFoundException listing the missing values, EXISTING queues only the missing
   * values, and NONE queues the whole input unchecked. For example, with input {a,b,c} and stored
   * {a,c}, the missing set is {b}: ALL throws naming b, EXISTING queues b, and NONE queues a, b
   * and c.
   */
  private <T> void validateOrAddToDelete(
      Collection<T> collectionToCheck,
      FunctionUtils.SupplierWithIoException<Stream<T>> existingCollectionSupplier,
      UsersContainersValidationConfig.ValidationBehavior validationBehavior,
      Consumer<Collection<T>> addToDelete,
      String errMsgPattern
  ) throws IOException {
    // A null or empty input skips both the lookup and addToDelete, so nothing is thrown or queued,
    // even under NONE.
    if (CollectionUtils.isEmpty(collectionToCheck)) {
      return;
    }

    Set<T> existingCollection;
    // The supplier's stream is closed by try-with-resources after it is collected into a set for
    // constant-time removal.
    try (Stream<T> result = existingCollectionSupplier.get()) {
      existingCollection = result.collect(Collectors.toSet());
    }

    // Copying the input into a HashSet drops duplicates, so each missing value is reported or
    // queued once.
    Set<T> notFoundsCollection = new HashSet<>(collectionToCheck);
    notFoundsCollection.removeAll(existingCollection);

    switch (validationBehavior) {
      case ALL:
        if (CollectionUtils.isNotEmpty(notFoundsCollection)) {
          throw new NotFoundException(String.format(errMsgPattern, notFoundsCollection));
        }
        break;
      case EXISTING:
        addToDelete.accept(notFoundsCollection);
        break;
      case NONE:
        addToDelete.accept(collectionToCheck);
    }
  }
}
