/*
 * Manages the users of one tenant, stored as FMUser rows, both for DkuUsersService callers and for
 * callers that exchange FMUserDTO objects. The tenant is resolved once in the constructor, and
 * every query except the two-argument getUserOrNull is filtered by it. Creation opens and commits
 * its own read-write transaction, while updateUser and delete use the thread's entity manager
 * without opening one. Disabling a user, deleting a user or changing a password revokes the user's
 * sessions through FMUserSessionRevocationHelper, joining a running transaction when there is one.
 */
package com.daltetra.fm.server.security;

import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A {@link DkuUsersService} that relies on FMUser.
 *
 */
public class FMUsersService implements DkuUsersService {

  /**
   * Allowed login characters are letters, digits and @ . + _ -; LOGIN_PATTERN wraps this in ^ and
   * $, so a match must cover the whole login.
   */
  private static final String BASE_LOGIN_PATTEN = "[a-zA-Z0-9@.+_-]+";
  private static final Pattern LOGIN_PATTERN = Pattern.compile("^" + BASE_LOGIN_PATTEN + "$");

  private final DatabaseAccessService dbService;
  private final AuditTrailService auditTrailService;
  private final Tenant tenant;


  @Autowired
  public FMUsersService(String tenantId, DatabaseAccessService dbService, AuditTrailService auditTrailService) {
    this.dbService = dbService;
    this.auditTrailService = auditTrailService;
    // The tenant is looked up by id once through the thread's entity manager; the assert only runs
    // when the JVM has assertions enabled.
    this.tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
    assert this.tenant != null;
  }

  @Override
  public DkuUser createForeignUser(AuthCtx authCtx, UserSourceType sourceType, String login, String displayName,
      String email, Set<String> groups, String userProfile, Map<String, String> secrets) {
    // Interface entry point: only the source type, login and display name are passed on, with a
    // null password.
    return createForeignUser(sourceType, login, displayName, null);
  }

  public FMUserNoLeakDTO create(FMUserDTO dto) {
    // The trimmed email address becomes the login, and the created user is wrapped in
    // FMUserNoLeakDTO before it is returned.
    return new FMUserNoLeakDTO(createForeignUser(dto.getUserSourceType(), trimToEmpty(dto.emailAddress), dto.displayName, dto.password));
  }

  public DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String password) {
    // The duplicate check, the group lookup and the persist all run in one read-write transaction
    // that is committed only when every step succeeds; an exception leaves it without a commit.
    try (var rwt = dbService.rwTransaction()) {
      final String loginTrimmed = trimToEmpty(login);

      // The duplicate check compares the stored email address with the trimmed login, within this
      // tenant only.
      List<FMUser> existingUsers = dbService.listResults(FMUser.class,
             "SELECT usr from fmuser usr where usr.tenant=?1 and usr.emailAddress=?2",
             tenant, loginTrimmed);
      if (!existingUsers.isEmpty()) {
        throw new IllegalArgumentException("A user with the same username/email address already exists.");
      }

      // a user MUST always be in at least one group; the new user joins all groups of the tenant
      List<FMGroup> existingGroups = dbService.listResults(FMGroup.class,
        "SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
      if (existingGroups.isEmpty()) {
        throw new IllegalStateException("No group defined for this tenant. Create a group first.");
      }
      Set<FMGroup> fmGroups = Sets.newHashSet(existingGroups);

      FMUser fmUser = new FMUser();
      fmUser.setCreatedBy(null);
      fmUser.setCreationDate(System.currentTimeMillis());
      // Blank display names are stored as null, e.g. "  " gives null and " Ann " gives "Ann".
      fmUser.setDisplayName(displayName == null ? null : trimToNull(displayName.trim()));
      fmUser.setGroups(fmGroups);
      fmUser.setEmailAddress(loginTrimmed);
      fmUser.setSourceType(sourceType);
      fmUser.setSessions(null);
      fmUser.setTenant(tenant);

      // Only LOCAL users get a password; users from other sources are stored without one.
      if (sourceType == UserSourceType.LOCAL) {
        fmUser.setSecurePassword(password);
      }

      dbService.getThreadEM().persist(fmUser);
      rwt.commit();
      return fmUser;
    }
  }

  @Override
  public List<? extends DkuGroup> listGroups() {
    return dbService.listResults(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
  }

  @Override
  public List<? extends DkuUser> listUsers() {
    return listFMUsers();
  }

  @Override
  public boolean checkPassword(String login, String password) throws CodedException {
    FMUser user = getUserOrNull(login);
    if (user == null) {
      return false;
    } else {
      return user.verifyPassword(password);
    }
  }

  @Override
  public boolean areLoginsCaseSensitive() {
    return false;
  }

  @Override
  public boolean isValidLogin(String login) {
    // Blank input is rejected before the regex is tried; because the pattern is anchored, find()
    // acts as a full match, so "a.b@c" passes and "a b" fails.
    return !StringUtils.isBlank(login) &&  LOGIN_PATTERN.matcher(login).find();
  }

  @Override
  public void sendWelcomeEmail(DkuUser user) {
  }

  @Override
  public void sendWelcomeEmailWhenProfileChange(DkuUser oldUser) {
  }

  /**
   * @return all users of this tenant.
   **/
  public List<FMUserNoLeakDTO> list() {
    return listFMUsers().stream().map(FMUserNoLeakDTO::new).collect(Collectors.toList());
  }

  /**
   * @return all users of this tenant.
   **/
  public List<FMUser> listFMUsers() {
    return dbService.listResults(FMUser.class,
      "SELECT usr from fmuser usr where usr.tenant=?1",
      tenant);
  }

  public FMUser getUserOrNull(String login) {
    return dbService.getSingleResult(FMUser.class,
      "SELECT u FROM fmuser u WHERE u.emailAddress = ?1 AND u.tenant = ?2",
      login, tenant);
  }


  @Override
  public UserDiff updateUser(DkuUser user) {
    // Uses the user's own login as the old login and passes no password, so the stored password is
    // kept; the returned UserDiff is always freshly constructed.
    updateUser(user.getLogin(), user, null);
    return new UserDiff();
  }


  @Override
  public void disableDkuUser(String userLogin) {
    // Looks the user up by exact email, saves the disabled flag through updateUser, then revokes
    // every session with USER_DISABLED and keeps none.
    FMUser syncedUser = (FMUser) getUserWithCaseSensitiveRule(userLogin);
    syncedUser.setEnabled(false);
    updateUser(syncedUser);

    // Remove all sessions for syncedUser
    revokeAndRemoveSessionsForUser(syncedUser, SessionRevokedException.Reason.USER_DISABLED, null);
  }


  public void revokeAndRemoveSessionsForUserIfPasswordChanged(@NonNull UserEditResult editResult, String accessTokenToKeep) {
    if (editResult.passwordChanged()) {
      revokeAndRemoveSessionsForUser(editResult.user(), SessionRevokedException.Reason.PASSWORD_CHANGED, accessTokenToKeep);
    }
  }

  private void revokeAndRemoveSessionsForUser(@NonNull FMUser user, SessionRevokedException.@NonNull Reason reason, String accessTokenToKeep) {
    // Joins the caller's transaction when one is active, so the revocation commits together with
    // the caller's work; otherwise it opens and commits its own.
    if (dbService.hasActiveTransaction()) {
      revokeAndRemoveSessionsForUser_T(user, reason, accessTokenToKeep);
      return;
    }

    try (var rwt = dbService.rwTransaction()) {
      revokeAndRemoveSessionsForUser_T(user, reason, accessTokenToKeep);
      rwt.commit();
    }
  }

  private void revokeAndRemoveSessionsForUser_T(@NonNull FMUser user, SessionRevokedException.@NonNull Reason reason, String accessTokenToKeep) {
    // iterate over a copy of the sessions, keeping the one matching accessTokenToKeep
    new ArrayList<>(user.getSessions()).forEach(session -> {
      // With a null token to keep, only sessions whose own access token is null are spared.
      if (!Objects.equals(accessTokenToKeep, session.getAccessToken())) {
        FMUserSessionRevocationHelper.revokeSession_T(dbService.getThreadEM(), auditTrailService, session, reason);
      }
    });
  }

  public UserEditResult updateUser(String oldLogin, FMUserDTO user) {
    return updateUser(oldLogin, user, user.password);
  }

  public UserEditResult updateUser(String oldLogin, DkuUser user, String password) {
    // oldLogin must trim to a non-empty value, which also guarantees that the later
    // oldLogin.trim() never sees null.
    final String oldLoginTrimmed = trimToEmpty(oldLogin);
    Preconditions.checkArgument(!oldLoginTrimmed.isEmpty(), "emailAddress cannot be null or empty");
    FMUser fmUser = getUserMandatory(oldLoginTrimmed);

    final String newLogin = trimToEmpty(user.getEmail());
    Preconditions.checkArgument(!newLogin.isEmpty(), "username/email cannot be null or empty");
    if (!newLogin.equalsIgnoreCase(oldLogin.trim())) {
      FMUser otherUser = getUserOrNull(newLogin);
      if (otherUser != null) {
        throw new IllegalArgumentException("Cannot use this email address because it is already used by another user.");
      }
      fmUser.setEmailAddress(newLogin);
    }
    // Display name and source type are always overwritten from the given user; a blank display
    // name becomes null.
    fmUser.setDisplayName(trimToNull(user.getDisplayName()));
    fmUser.setSourceType(user.getUserSourceType());

    // A null or blank password keeps the current one; passwordChanged lets callers decide whether
    // to revoke sessions.
    boolean passwordChanged = !StringUtils.isBlank(password);
    if (passwordChanged) {
      fmUser.setSecurePassword(password);
    }
    // Opens no transaction of its own, unlike createForeignUser.
    dbService.getThreadEM().persist(fmUser);
    return new UserEditResult(fmUser, passwordChanged);
  }

  public void delete(final String login) {
    final String currentEmailAddress = trimToEmpty(login);
    Preconditions.checkArgument(!currentEmailAddress.isEmpty(), "emailAddress cannot be null or empty");
    FMUser user = getUserMandatory(currentEmailAddress);
    // Sessions are revoked before the user row is removed.
    revokeAndRemoveSessionsForUser(user, SessionRevokedException.Reason.USER_DELETED, null);
    dbService.getThreadEM().remove(user);
  }

  @Override
  public DkuUser getUserWithCaseSensitiveRule(String login) {
    // Delegates to the exact emailAddress lookup within this tenant and returns null when no user
    // matches.
    return getUserOrNull(login);
  }

  public FMUserNoLeakDTO getUserNoLeakDTO(String emailAddress) throws NotFoundException {
    FMUser user = getUserOrNull(emailAddress);
    if (user == null) {
      throw new NotFoundException("User not found");
    }
    return new FMUserNoLeakDTO(user);
  }

  /**
   * Same lookup as getUserOrNull, but an unknown login becomes an IllegalArgumentException instead
   * of null.
   */
  private FMUser getUserMandatory(final String login) {
    FMUser user = getUserOrNull(login);
    if (user == null) {
      throw new IllegalArgumentException("Unknown User. It may have been deleted.");
    }
    return user;
  }


  /**
   * Pairs the edited user with whether a new password was set, as read by
   * revokeAndRemoveSessionsForUserIfPasswordChanged.
   */
  public record UserEditResult(FMUser user, boolean passwordChanged) {}

    /**
     * Matches on the given tenant id rather than on this service's tenant, so it can find users of
     * any tenant.
     */
    public FMUser getUserOrNull(String tenantId, String login) {
        return dbService.getSingleResult(FMUser.class, "SELECT u FROM fmuser u WHERE u.emailAddress = ?1 AND u.tenant.id = ?2", login, tenantId);
    }
}
