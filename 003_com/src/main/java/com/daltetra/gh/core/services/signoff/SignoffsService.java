/*
 * Runs sign-off cycles on artifacts: it reads cycle state and resolves the people involved,
 * records feedback and approvals, handles delegation, and applies status changes made by the
 * artifact owner. Each public operation loads the artifact and fails if it has no sign-offs,
 * checks read or write permission, and takes the last cycle of the requested step. It then
 * validates the status and the caller's membership, changes that cycle in place, and validates and
 * stores the whole ArtifactSignoffs. Membership combines tests on direct logins, global API keys,
 * roles and groups, and role data is computed lazily and memoized per call. IOExceptions thrown
 * inside lambdas are wrapped as UncheckedIOException and unwrapped at method boundaries, and
 * emails are handed to executeAfterCommit, where send failures are only logged.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffCycle.SignoffCycleStatus;
import com.daltetra.gh.core.models.signoff.SignoffCycleDetails;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.models.signoff.SignoffUsersContainerRelation;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroupDetails;
import com.daltetra.gh.core.models.ui.NewSignoffApprovalData;
import com.daltetra.gh.core.models.ui.NewSignoffFeedbackData;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.roles.assignments.IBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles.assignments.IBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole;
import com.daltetra.gh.core.services.signoff.SignoffNotificationService.EmailType;
import com.daltetra.gh.core.services.signoff.SignoffNotificationService.SignoffEmailData;
import com.daltetra.gh.core.services.signoff.SignoffNotificationService.SignoffEmailUser;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ISignoffsValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.validation.extractor.UsersContainerExtractor;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.User;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.gh.core.services.signoff.SignoffUtils.globalApikeyUsersContainerContainsApiKeyId;
import static com.daltetra.gh.core.services.signoff.SignoffUtils.userLoginAndGroupIdAreEquals;
import static com.daltetra.gh.core.services.utils.TransactionUtils.executeAfterCommit;
import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

@Service
public class SignoffsService implements IArtifactSignoffsService {
	@Autowired
	private ISignoffsDataService signoffsDataService;
	@Autowired
	private IArtifactsDataService artifactsDataService;
	@Autowired
	private ISignoffsValidationService signoffsValidationService;
	@Autowired
	private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;
	@Autowired
	private IBlueprintRoleAssignmentsComputationService blueprintRoleAssignmentsComputationService;
	@Autowired
	private ISignoffNotificationService signoffNotificationService;
	/**
	 * Used only to list every user when a group container must be expanded to logins, inside a
	 * read transaction opened by transactionService.
	 */
	@Autowired
	private UsersDAO usersDAO;
	@Autowired
	private IGovernPermissionsService governPermissionsService;
	@Autowired
	private TransactionService transactionService;

	/**
	 * Needs only read permission; an artifact whose sign-offs are null fails with
	 * NotFoundException before any permission check.
	 */
	@Override
	@GHReadonlyTransaction
	public ArtifactSignoffs getArtifactSignoffs(AuthCtx authCtx, String artifactId)
		throws IOException, DKUSecurityException {
		final EnrichedArtifact enrichedArtifact = getArtifactWithMandatorySignoffs(artifactId);
		this.ensureUserCanReadArtifact(authCtx, enrichedArtifact);
		return enrichedArtifact.artifactSignoffs;
	}

	/**
	 * Expands each feedback group member and each approver of the step's last cycle into the
	 * concrete user logins behind them, so the caller sees who each role or group actually stands
	 * for.
	 */
	@Override
	@GHReadonlyTransaction
	public SignoffCycleDetails getCurrentCycleDetails(AuthCtx authCtx, String artifactId, String stepId)
		throws IOException, DKUSecurityException {
		final EnrichedArtifact enrichedArtifact = getArtifactWithMandatorySignoffs(artifactId);
		this.ensureUserCanReadArtifact(authCtx, enrichedArtifact);

		final SignoffCycleDetails signoffCycleDetails = new SignoffCycleDetails();
		try {
			final SignoffCycle cycle = enrichedArtifact.artifactSignoffs
				.findMandatorySignoffByStepId(stepId)
				.findLastCycle();
			// Memoized, so the role-to-users mapping is computed at most once for all the unwrap
			// calls below, and only if some container is a role.
			final Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> allRolesMappingComputer =
				allRolesMappingForArtifactComputer_UncheckedIOException(enrichedArtifact);

			// Builds one SignoffUsersGroupDetails for each feedback group, keeping the group id
			// and its member relations.
			signoffCycleDetails.feedbackGroups.addAll(
				cycle.configuration.feedbackUsersGroups.stream()
					.map(signoffUsersGroup -> SignoffUsersGroupDetails.build(
						signoffUsersGroup.id,
						signoffUsersGroup.users.stream()
							.map(signoffUser -> SignoffUsersContainerRelation.build(signoffUser.usersContainer,
								this.unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(List.of(signoffUser), allRolesMappingComputer)))
							.collect(Collectors.toList())))
					.collect(Collectors.toList()));
			// Approvers are unwrapped together, giving one sorted, deduplicated login list with no
			// record of which container each login came from.
			signoffCycleDetails.approvalUsers.addAll(this.unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(cycle.configuration.approvers, allRolesMappingComputer));
			return signoffCycleDetails;
		} catch (UncheckedIOException uncheckedIOException) {
			// Rethrows the original IOException so callers see the checked exception this method
			// declares.
			throw uncheckedIOException.getCause();
		}
	}

	@Override
	@GHWriteTransaction
	public ArtifactSignoffs addFeedback(AuthCtx authCtx, String artifactId, String stepId, String groupId, NewSignoffFeedbackData newSignoffFeedbackData)
		throws IOException, DKUSecurityException {
		// Feedback requires only read permission; the group membership test below is what limits
		// who may answer.
		final EnrichedArtifact enrichedArtifact = getArtifactAndCheckUserCanReadIt(authCtx, artifactId);
		final ArtifactSignoffs artifactSignoffs = enrichedArtifact.artifactSignoffs;
		final String userIdentifier = authCtx.getIdentifier();

		final SignoffCycle cycle = artifactSignoffs
			.findMandatorySignoffByStepId(stepId)
			.findLastCycle();
		// Checked before the group lookup, so a wrong status is reported even when the group id is
		// also wrong.
		validateThat(cycle.status.acceptsFeedback(),
			"The sign-off must be waiting for feedback");

		//feedback user must be in the group.
		final SignoffUsersGroup feedbackGroup = cycle.configuration.findFeedbackGroupById(groupId)
			.orElseThrow(() -> new ValidationException(String.format("Cannot find group '%s'", groupId)));
		try {
			// A user matches a group entry by direct login, global API key id, a role held on this
			// artifact, or group membership.
			final boolean userIsPartOfTheGroup = feedbackGroup.users.stream()
				.anyMatch(containsUser_UncheckedIOException(authCtx, artifactId));
			validateThat(userIsPartOfTheGroup,
				"User '%s' is not part of the group '%s'", userIdentifier, feedbackGroup.id);
		} catch (UncheckedIOException uncheckedIOException) {
			throw uncheckedIOException.getCause();
		}

		// Move existing commenter responses from the current feedback group to the history (for this user)
		cycle.feedbackResponses.stream()
			.filter(commenterResponse -> StringUtils.equals(userIdentifier, commenterResponse.user))
			.filter(commenterResponse -> StringUtils.equals(groupId, commenterResponse.groupId))
			.findFirst()
			.ifPresent(previousResponse -> {
				// findFirst has already ended the stream, so removing from the list here does not
				// touch an open iteration. Only the first match moves, which keeps at most one
				// current response per user and group as long as this method is the only writer.
				cycle.feedbackResponses.remove(previousResponse);
				cycle.feedbackResponsesHistory.add(previousResponse);
			});
		final SignoffFeedback response = new SignoffFeedback();
		response.groupId = groupId;
		response.user = userIdentifier;
		response.comment = newSignoffFeedbackData.comment;
		response.status = newSignoffFeedbackData.status;
		// Responses carry their own timestamp from SignoffUtils.now; older ones stay in
		// feedbackResponsesHistory with their original dates.
		response.creationDate = SignoffUtils.now();

		// Feedback does not change the cycle status; it only adds or replaces the caller's current
		// response for this group.
		cycle.feedbackResponses.add(response);
		// Returns whatever the data service stores, not the in-memory object that was changed.
		return this.validateAndStoreArtifactSignoffs(artifactSignoffs);
	}

	/**
	 * Owners, members and admins may all try delegation, but delegateToUser decides who is
	 * allowed.
	 */
	@Override
	@GHWriteTransaction
	public ArtifactSignoffs delegateFeedback(AuthCtx authCtx, String artifactId, String stepId, String groupId, UserUsersContainer delegatedUser)
		throws IOException, DKUSecurityException {
		// A blank group id is rejected here because delegateToUser treats a null group id as an
		// approval delegation.
		validateThat(StringUtils.isNotBlank(groupId), "The id of the feedback group is mandatory");
		return this.delegateToUser(authCtx, artifactId, stepId, delegatedUser.login, groupId);
	}

	/**
	 * Unlike feedback, an approval sets the cycle status from the response status.
	 */
	@Override
	@GHWriteTransaction
	public ArtifactSignoffs addApproval(AuthCtx authCtx, String artifactId, String stepId, NewSignoffApprovalData newSignoffApprovalData)
		throws IOException, DKUSecurityException {
		final EnrichedArtifact enrichedArtifact = getArtifactAndCheckUserCanReadIt(authCtx, artifactId);
		final ArtifactSignoffs artifactSignoffs = enrichedArtifact.artifactSignoffs;
		final String userIdentifier = authCtx.getIdentifier();

		final SignoffCycle cycle = artifactSignoffs
			.findMandatorySignoffByStepId(stepId)
			.findLastCycle();
		// acceptsApproval also admits cycles that are already approved or rejected, so a later
		// approval replaces the earlier decision.
		validateThat(cycle.status.acceptsApproval(),
			"The sign-off must be at least waiting for approval or already approved or rejected but not abandoned to approve it");

		//approver must be in the group.
		try {
			// Any single approver is enough; the cycle holds one approverResponse, not one per
			// approver.
			final boolean userIsApprover = cycle.configuration.approvers
				.stream()
				.anyMatch(containsUser_UncheckedIOException(authCtx, artifactId));
			validateThat(userIsApprover,
				"User '%s' is not an approver", userIdentifier);
		} catch (UncheckedIOException uncheckedIOException) {
			throw uncheckedIOException.getCause();
		}

		// Move the existing approval to the history
		if (cycle.approverResponse != null) {
			// The first approval finds a null response, so nothing is archived; later ones push
			// the previous decision into the history before it is replaced.
			cycle.approverResponsesHistory.add(cycle.approverResponse);
		}
		final SignoffApproval response = new SignoffApproval();
		response.user = userIdentifier;
		response.comment = newSignoffApprovalData.comment;
		response.status = newSignoffApprovalData.status;
		response.creationDate = SignoffUtils.now();

		//update status
		cycle.approverResponse = response;
		// The status follows the latest response, so a REJECTED cycle can become APPROVED, and the
		// reverse, by a new approval.
		cycle.updateStatus(SignoffCycleStatus.from(response.status));
		return this.validateAndStoreArtifactSignoffs(artifactSignoffs);
	}

	/**
	 * A null group id selects the approval branch of delegateToUser.
	 */
	@Override
	@GHWriteTransaction
	public ArtifactSignoffs delegateApproval(AuthCtx authCtx, String artifactId, String stepId, UserUsersContainer delegatedUser)
		throws IOException, DKUSecurityException {
		return this.delegateToUser(authCtx, artifactId, stepId, delegatedUser.login, null);
	}

	/**
	 * Owner-driven status change; it needs write permission, not just read, and may send
	 * notification emails.
	 */
	@Override
	@GHWriteTransaction
	public ArtifactSignoffs updateStatus(AuthCtx authCtx, String artifactId, String stepId, SignoffCycleStatus targetStatus,
		@Nullable Set<SignoffUserAndGroupId> usersToSendEmailTo)
		throws IOException, DKUSecurityException {
		final EnrichedArtifact enrichedArtifact = getArtifactWithMandatorySignoffs(artifactId);
		this.ensureUserCanEditArtifact(authCtx, enrichedArtifact);
		final ArtifactSignoffs artifactSignoffs = enrichedArtifact.artifactSignoffs;

		final SignoffCycle cycle = artifactSignoffs
			.findMandatorySignoffByStepId(stepId)
			.findLastCycle();
		final SignoffCycleStatus sourceStatus = cycle.status;

		// Returns without storing or emailing, so repeating a request is harmless and does not
		// resend notifications.
		if (sourceStatus.equals(targetStatus)) {
			// No update needed, already in the target status
			return artifactSignoffs;
		}

		// For example, WAITING_FOR_APPROVAL to WAITING_FOR_FEEDBACK is not in the table and fails
		// validation; a source status missing from the table gets an empty set and can reach
		// nothing.
		final boolean canReachTargetStatus = wokflowOfPossiblesCycleStatusForOwner.getOrDefault(sourceStatus, ImmutableSet.of()).contains(targetStatus);
		validateThat(canReachTargetStatus,
			"Unable to set the status to '%s' when current status is '%s'", targetStatus, sourceStatus);

		// A cycle can leave NOT_STARTED only when the artifact's active step is at or past the
		// sign-off step. With the sign-off at index 2, an active index of 1 is rejected, while 2
		// or 3 is allowed.
		if (sourceStatus == SignoffCycleStatus.NOT_STARTED) {
			final int signoffIndex = enrichedArtifact.blueprintVersion.workflowDefinition.indexOfStepDefinitionById(stepId);
			if (signoffIndex == -1) {
				throw new ValidationException("Cannot find the sign-off step: " + stepId);
			}
			final int activeStepIndex = enrichedArtifact.blueprintVersion.workflowDefinition.indexOfStepDefinitionById(enrichedArtifact.artifact.status.stepId);
			if (activeStepIndex == -1) {
				throw new ValidationException("Cannot find the current active step: " + enrichedArtifact.artifact.status.stepId);
			}
			if (activeStepIndex < signoffIndex) {
				throw new ValidationException("Cannot start a sign-off on a not started step");
			}
		}

		// The cycle itself applies the transition; this method has already checked that the owner
		// workflow allows it.
		cycle.updateStatus(targetStatus);

		// A running target emails the feedback groups when it is WAITING_FOR_FEEDBACK and the
		// approvers otherwise.
		if (targetStatus.isRunning()) {
			// Send email notifications
			final SignoffEmailData signoffEmailData = buildEmailData(
				targetStatus.equals(SignoffCycleStatus.WAITING_FOR_FEEDBACK) ? EmailType.FEEDBACK : EmailType.APPROVAL,
				enrichedArtifact,
				cycle.configuration);
			// A null set means everyone is emailed; a non-null set keeps only users whose login
			// and group id match an entry, so an empty set removes everyone and scheduleEmails
			// sends nothing.
			if (usersToSendEmailTo != null) {
				signoffEmailData.users.removeIf(currentEmailUser ->
					usersToSendEmailTo.stream().noneMatch(userLoginAndGroupIdAreEquals(currentEmailUser))
				);
			}
			// Emails are queued before the store call below and are sent through
			// executeAfterCommit, not inside this method.
			this.scheduleEmails(signoffEmailData);
		}

		return this.validateAndStoreArtifactSignoffs(artifactSignoffs);
	}

	/**
	 * The artifact is expected to exist; only missing sign-offs are turned into NotFoundException
	 * here.
	 */
	private EnrichedArtifact getArtifactWithMandatorySignoffs(String artifactId)
		throws IOException {
		final EnrichedArtifact enrichedArtifact = this.artifactsDataService.getArtifact(artifactId);

		if (enrichedArtifact.artifactSignoffs == null) {
			throw new NotFoundException(String.format("Artifact Signoffs does not exist: %s", artifactId));
		}
		return enrichedArtifact;
	}

	/**
	 * Computes the caller's effective permissions on this existing artifact, then asks the
	 * permissions service to confirm write access, which throws when access is denied.
	 */
	private void ensureUserCanEditArtifact(AuthCtx authCtx, EnrichedArtifact enrichedArtifact)
		throws IOException, DKUSecurityException {
		final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
			this.assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);

		this.governPermissionsService.checkArtifactWritePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);
	}

	/**
	 * Same as the edit check but for read access.
	 */
	private void ensureUserCanReadArtifact(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException, DKUSecurityException {
		AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
			assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
		this.governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);
	}

	/**
	 * Shared by feedback and approval delegation; a non-null groupId selects the feedback group,
	 * null selects the approvers.
	 */
	private ArtifactSignoffs delegateToUser(AuthCtx authCtx, String artifactId, String stepId, String delegatedUserLogin, @Nullable String groupId) throws IOException, DKUSecurityException {
		final EnrichedArtifact enrichedArtifact = getArtifactAndCheckUserCanReadIt(authCtx, artifactId);
		final ArtifactSignoffs artifactSignoffs = enrichedArtifact.artifactSignoffs;
		final String userIdentifier = authCtx.getIdentifier();
		final SignoffCycle cycle = artifactSignoffs
			.findMandatorySignoffByStepId(stepId)
			.findLastCycle();

		final boolean isFeedbackDelegation = groupId != null;
		final List<SignoffUser> users;
		if (isFeedbackDelegation) {
			validateThat(cycle.status.acceptsFeedbackDelegation(),
				"The sign-off must not be past waiting for feedback to delegate to a new user");

			users = cycle.configuration
				.findFeedbackGroupById(groupId)
				.orElseThrow(() -> new ValidationException(String.format("Cannot find group '%s'", groupId)))
				.users;
		} else {
			validateThat(cycle.status.acceptsApprovalDelegation(),
				"The cycle must not be past waiting for approval to delegate to a new user");

			// users is the configuration's own list, so adding the delegate below changes the
			// configuration that gets stored.
			users = cycle.configuration.approvers;
		}

		// Check that the user is in the group / is an approver
		try {
			// Admins may delegate without being members; everyone else must match an entry through
			// the same four-way test used for answering.
			final boolean userCanDelegate = authCtx.isAdmin() ||
				users.stream().anyMatch(containsUser_UncheckedIOException(authCtx, artifactId));
			validateThat(userCanDelegate,
				"User '%s' is not part of the group", userIdentifier);
		} catch (UncheckedIOException uncheckedIOException) {
			throw uncheckedIOException.getCause();
		}

		// Check if the new user is already part of the group
		final boolean newUserIsAlreadyPartOfTheGroup = users.stream()
			.anyMatch(SignoffUtils.userUsersContainerContainsUser(delegatedUserLogin));
		// An existing delegate needs no change, so the method returns without storing and without
		// emailing.
		if (newUserIsAlreadyPartOfTheGroup) {
			logger.infoV("User %s is already part of the group, ignoring the delegation", delegatedUserLogin);
			return artifactSignoffs;
		}

		// Add the new user to the group
		users.add(buildDelegatedSignoffUserWithUsersContainer(delegatedUserLogin, userIdentifier));

		// Send email to the delegated user
		final SignoffEmailData feedbackEmailData = buildEmailDataWithoutUsers(
			isFeedbackDelegation ? EmailType.FEEDBACK : EmailType.APPROVAL,
			enrichedArtifact,
			cycle.configuration);
		// Approval emails carry only the login; feedback emails also carry the group id and title.
		// The get() below cannot be empty because the same lookup succeeded earlier.
		SignoffEmailUser signoffEmail = SignoffEmailUser.build(delegatedUserLogin);
		if (isFeedbackDelegation) {
			final SignoffUsersGroup feedbackGroup = cycle.configuration.findFeedbackGroupById(groupId).get();
			signoffEmail = SignoffEmailUser.build(delegatedUserLogin, feedbackGroup.id, feedbackGroup.title);

		}
		// Only the delegate is notified, not the rest of the group.
		feedbackEmailData.users = Sets.newHashSet(signoffEmail);
		this.scheduleEmails(feedbackEmailData);

		return this.validateAndStoreArtifactSignoffs(artifactSignoffs);
	}

	/**
	 * Same load as getArtifactWithMandatorySignoffs plus a read check, which uses the requested id
	 * rather than the loaded artifact's id.
	 */
	private EnrichedArtifact getArtifactAndCheckUserCanReadIt(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
		final EnrichedArtifact enrichedArtifact = getArtifactWithMandatorySignoffs(artifactId);

		final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
			this.assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(
				authCtx, enrichedArtifact);
		this.governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
		return enrichedArtifact;
	}

	/**
	 * Adds the recipient list to the common email fields by expanding the configured containers to
	 * logins.
	 */
	private SignoffEmailData buildEmailData(
		EmailType emailType,
		EnrichedArtifact enrichedArtifact,
		SignoffConfiguration signoffConfiguration)
		throws IOException {
		final SignoffEmailData emailData = buildEmailDataWithoutUsers(emailType, enrichedArtifact, signoffConfiguration);
		try {
			final Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> allRolesMappingForArtifactComputer =
				allRolesMappingForArtifactComputer_UncheckedIOException(enrichedArtifact);
			if (emailType == EmailType.FEEDBACK) {
				// One entry is built for each login in each feedback group, tagged with that
				// group's id and title, so a recipient knows which group to answer for.
				emailData.users = signoffConfiguration
					.feedbackUsersGroups
					.stream()
					.flatMap(signoffUsersGroup -> this.unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(signoffUsersGroup.users, allRolesMappingForArtifactComputer)
						.stream()
						.map(userContainer -> SignoffEmailUser.build(userContainer.login, signoffUsersGroup.id, signoffUsersGroup.title)))
					.collect(Collectors.toSet());
			} else if (emailType == EmailType.APPROVAL) {
				// Approvers are tagged with their login only, because approval has no group.
				emailData.users = this.unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(signoffConfiguration.approvers, allRolesMappingForArtifactComputer)
					.stream()
					.map(userContainer -> SignoffEmailUser.build(userContainer.login))
					.collect(Collectors.toSet());
			}
			// Email types other than FEEDBACK and APPROVAL keep the empty recipient set, so
			// nothing is sent for them.
			return emailData;
		} catch (UncheckedIOException uncheckedIOException) {
			throw uncheckedIOException.getCause();
		}
	}

	private SignoffEmailData buildEmailDataWithoutUsers(
		EmailType emailType,
		EnrichedArtifact enrichedArtifact,
		SignoffConfiguration signoffConfiguration
	) {
		final SignoffEmailData emailData = new SignoffEmailData();
		emailData.emailType = emailType;
		emailData.artifactId = enrichedArtifact.artifact.id;
		emailData.artifactName = enrichedArtifact.artifact.name;
		// A blank name falls back to "Unnamed", giving, for example, "Unnamed (bp1)" for blueprint
		// id bp1.
		emailData.blueprintName = defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed") + " (" + enrichedArtifact.blueprint.id + ")";
		emailData.blueprintVersionName = defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed") + " (" + enrichedArtifact.blueprintVersion.id.versionId + ")";
		emailData.signoffTitle = signoffConfiguration.title;
		// Starts as an immutable empty set; callers replace it rather than adding to it.
		emailData.users = Collections.emptySet();
		return emailData;
	}

	/**
	 * With no recipients nothing is scheduled, which covers filtered-out and delegation-free
	 * cases.
	 */
	private void scheduleEmails(SignoffEmailData signoffEmailData) {
		if (CollectionUtils.isEmpty(signoffEmailData.users)) {
			return;
		}
		executeAfterCommit(() -> {
			try {
				this.signoffNotificationService.sendEmails(signoffEmailData);
			} catch (IOException e) {
				// A send failure is logged and swallowed, so it never reaches the caller or undoes
				// the stored sign-off change.
				logger.warnV(e, "Unable to send emails for artifact '%s'", signoffEmailData.artifactId);
			}
		});
	}

	/**
	 * Resolves three kinds of container: direct logins as they are, role ids through the lazily
	 * computed mapping, and group names by scanning every user's groups.
	 */
	private List<UserUsersContainer> unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(
		List<SignoffUser> signoffUsers,
		Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> roleIdToUserLoginsAndAPIKeyIds
	) throws UncheckedIOException {
		final UsersContainersExtraction extraction =
			signoffUsers.stream()
				.map(signoffUser -> signoffUser.usersContainer)
				.collect(new UsersContainerExtractor());
		// A set removes duplicates; a login given directly and also reached through a role appears
		// once.
		final Set<String> userLogins = new HashSet<>();
		userLogins.addAll(extraction.logins);
		userLogins.addAll(
			extraction.roleIds.stream()
				.map(roleId -> roleIdToUserLoginsAndAPIKeyIds.get().get(roleId))
				// Roles without a mapping are skipped
				.filter(Objects::nonNull)
				.flatMap(it -> it.userLogins.stream())
				.collect(Collectors.toSet())
		);

		// The full user list is read only when a group container is present.
		if (!CollectionUtils.isEmpty(extraction.groupNames)) {
			userLogins.addAll(
				listUsersUnsafe_UncheckedIOException().stream()
					.filter(user -> user.groups.stream().anyMatch(group -> extraction.groupNames.contains(group)))
					.map(user -> user.login)
					.collect(Collectors.toSet())
			);
		}
		// Sorted by login for a stable order; for example, login a plus a role mapped to b and a
		// yields [a, b].
		return userLogins.stream()
			.sorted()
			.map(userLogin -> UserUsersContainer.build(userLogin))
			.collect(Collectors.toList());
	}

	/**
	 * Built once per membership check, so the memoized role supplier inside is shared by every
	 * entry tested in one anyMatch. Null entries never match.
	 */
	private Predicate<SignoffUser> containsUser_UncheckedIOException(AuthCtx authCtx, String artifactId) {
		return user ->
			(user != null) &&
				Stream.of(user)
					.anyMatch(
						SignoffUtils.userUsersContainerContainsUser(authCtx.getAssociatedDSSUser())
							.or(globalApiKeyUsersContainerContainsUser(authCtx))
							.or(roleUsersContainerContainsUser_UncheckedIOException(authCtx, artifactId))
							.or(groupUsersContainerContainsUser(authCtx)));
	}

	private Predicate<SignoffUser> roleUsersContainerContainsUser_UncheckedIOException(AuthCtx authCtx, String artifactId) {
		// Roles for the caller on this artifact are computed on the first role entry tested and
		// reused after that.
		final Supplier<Set<String>> roles = rolesForUserAndArtifactComputer_UncheckedIOException(authCtx, artifactId);
		return user -> {
			if ((user != null) && (user.usersContainer instanceof RoleUsersContainer)) {
				final RoleUsersContainer userContainer = (RoleUsersContainer) user.usersContainer;
				final String roleId = userContainer.roleId;
				// Matches only when the configured role id is among the roles the caller holds on
				// this artifact.
				return roles.get().contains(roleId);
			} else {
				return false;
			}
		};
	}


	private Predicate<SignoffUser> groupUsersContainerContainsUser(AuthCtx authCtx)
		throws UncheckedIOException {
		return user -> {
			if ((user != null) && (user.usersContainer instanceof GroupUsersContainer)) {
				final GroupUsersContainer userContainer = (GroupUsersContainer) user.usersContainer;
				// Group membership comes from the caller's AuthCtx, not from the user list.
				return authCtx.isInGroup(userContainer.groupName);
			} else {
				return false;
			}
		};
	}

	/**
	 * User is an API key and it's pointing directly to the `GlobalAPIKey.id` attribute
	 */
	private Predicate<SignoffUser> globalApiKeyUsersContainerContainsUser(AuthCtx authCtx)
		throws UncheckedIOException {
		// An identifier such as "api:k1" is matched against global API key entries as k1; any
		// identifier without the prefix never matches.
		final String userIdentifier = authCtx.getIdentifier();
		final Predicate<SignoffUser> globalApiKeyPredicate;
		if (StringUtils.startsWith(userIdentifier, "api:")) {
			globalApiKeyPredicate = globalApikeyUsersContainerContainsApiKeyId(StringUtils.substringAfter(userIdentifier, "api:"));
		} else {
			globalApiKeyPredicate = user -> false;
		}
		return globalApiKeyPredicate;
	}


	/**
	 * Reloads the artifact by id inside the supplier, and wraps IOException so it can escape the
	 * predicate.
	 */
	private Supplier<Set<String>> rolesForUserAndArtifactComputer_UncheckedIOException(AuthCtx authCtx, String artifactId) {
		return Suppliers.memoize(
			() -> {
				try {
					final EnrichedArtifact enrichedArtifact =
						this.artifactsDataService.getArtifact(artifactId);
					return blueprintRoleAssignmentsComputationService.computeRolesAtArtifactExistingLevel(authCtx, enrichedArtifact);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			})::get;
	}

	/**
	 * Keyed by role id; Collectors.toMap throws IllegalStateException if two entries share a role
	 * id.
	 */
	private Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> allRolesMappingForArtifactComputer_UncheckedIOException(EnrichedArtifact enrichedArtifact) {
		return Suppliers.memoize(
			() -> {
				try {
					return blueprintRoleAssignmentsComputationService.computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(enrichedArtifact)
						.stream()
						.collect(Collectors.toMap(it -> it.role.id, Function.identity()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			})::get;
	}

	/**
	 * Opens and closes its own read transaction with try-with-resources; an IOException from
	 * opening it or from listing is wrapped.
	 */
	private List<User> listUsersUnsafe_UncheckedIOException() {
		try {
			try (Transaction t = transactionService.beginRead()) {
				return usersDAO.listUsersUnsafe();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ------------------------------------------------------------------------
	//	Utils for write
	// ------------------------------------------------------------------------

	private ArtifactSignoffs validateAndStoreArtifactSignoffs(ArtifactSignoffs artifactSignoffs) throws IOException {
		// Validation runs before storing, so a configuration that fails validation is not passed
		// to the data service.
		this.signoffsValidationService.validateArtifactSignoffs(artifactSignoffs);
		return this.signoffsDataService.storeArtifactSignoffs(artifactSignoffs);
	}

	//	----------- DELEGATION --------------------------------------------------------------------------------------

	private SignoffUser buildDelegatedSignoffUserWithUsersContainer(String usersContainerLogin, String addedByUser) {
		// The login is set on the container after it is attached, which makes no difference
		// because the same object is referenced.
		final SignoffUser newSignoffUser = new SignoffUser();
		final UserUsersContainer newUserContainer = new UserUsersContainer();
		newSignoffUser.usersContainer = newUserContainer;
		newUserContainer.login = usersContainerLogin;
		newSignoffUser.updateAddedBy(addedByUser);
		newSignoffUser.delegated = true;
		return newSignoffUser;
	}

	// ------------------------------------------------------------------------
	//	Utils with constant definition
	// ------------------------------------------------------------------------

	//	Workflow status : 1 --> 2 means that from status 1 we can go to status 2 !

	private final Map<SignoffCycleStatus, Set<SignoffCycleStatus>> wokflowOfPossiblesCycleStatusForOwner = ImmutableMap.<SignoffCycleStatus, Set<SignoffCycleStatus>>builder()
		.put(
			SignoffCycleStatus.NOT_STARTED,
			ImmutableSet.of(
				SignoffCycleStatus.WAITING_FOR_FEEDBACK,
				SignoffCycleStatus.WAITING_FOR_APPROVAL,
				SignoffCycleStatus.ABANDONED))
		.put(
			SignoffCycleStatus.WAITING_FOR_FEEDBACK,
			ImmutableSet.of(
				SignoffCycleStatus.WAITING_FOR_APPROVAL,
				SignoffCycleStatus.ABANDONED))
		.put(
			SignoffCycleStatus.WAITING_FOR_APPROVAL,
			ImmutableSet.of(
				SignoffCycleStatus.ABANDONED))
		.put(
			SignoffCycleStatus.APPROVED,
			ImmutableSet.of(
				SignoffCycleStatus.ABANDONED))
		.put(
			SignoffCycleStatus.REJECTED,
			ImmutableSet.of(
				SignoffCycleStatus.ABANDONED))
		.put(
			SignoffCycleStatus.ABANDONED,
			ImmutableSet.of())
		.build();


	/**
	 * Shared by all instances; used for skipped delegations and failed email sends.
	 */
	private final static DKULogger logger = DKULogger.getLogger("gh.services.signoff");
}
