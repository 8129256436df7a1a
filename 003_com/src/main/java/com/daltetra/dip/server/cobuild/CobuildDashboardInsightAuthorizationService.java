/*
 * Decides whether a dashboard insight can be created when some objects it reads are not yet
 * authorized for dashboard readers, by asking the user blocking questions.
 * ensureReaderAuthorizations checks the missing authorizations against the insight handler's
 * required permissions. It then reads the user's MANAGE_DASHBOARD_AUTHORIZATIONS privilege and
 * builds a question with one label per missing object. If the user lacks the privilege, or does
 * not select every label, a follow-up question offers to continue without reader authorizations or
 * to skip the insight, and that answer becomes an AuthorizationDecision. Authorizations are
 * written to the project only when every label was selected.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService.QuestionRequest;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService.QuestionResponse;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildDashboardInsightAuthorizationService {

    /**
     * Outcome handed back to the calling tool; only AUTHORIZED lets the insight go ahead as
     * requested, and the other three come from the follow-up question.
     */
    public enum AuthorizationDecisionStatus {
        AUTHORIZED,
        RETRY_WITHOUT_READER_AUTHORIZATIONS,
        IGNORE_INSIGHT,
        ABORT_CURRENT_TURN
    }

    /**
     * message is null only for the authorized decision; every other factory fills it with
     * instruction text for the assistant that drives the tool.
     */
    public record AuthorizationDecision(AuthorizationDecisionStatus status, @Nullable String message) {
        public boolean isAuthorized() {
            return status == AuthorizationDecisionStatus.AUTHORIZED;
        }

        public static AuthorizationDecision authorized() {
            return new AuthorizationDecision(AuthorizationDecisionStatus.AUTHORIZED, null);
        }

        /**
         * Chosen when the follow-up answer contains the continue-without-authorization label; the
         * text makes the retry flag valid for the next call only.
         */
        public static AuthorizationDecision retryWithoutReaderAuthorizations() {
            return new AuthorizationDecision(AuthorizationDecisionStatus.RETRY_WITHOUT_READER_AUTHORIZATIONS,
                      """
                      Continue this same insight creation but without the reader authorizations.
                      Call the same insight creation tool exactly once with askForReadAuthorizations=false
                      askForReadAuthorizations=false is one-shot:
                      - use it only for the immediate retry of this same insight creation
                      - never reuse it for later insight creations
                      - for any later insight creation, go back to askForReadAuthorizations=true by default
                      """
                );
        }

        /**
         * Chosen when the follow-up answer contains the don't-create label; the rest of the task
         * may go on.
         */
        public static AuthorizationDecision ignoreInsight() {
            return new AuthorizationDecision(AuthorizationDecisionStatus.IGNORE_INSIGHT,
                    """
                    Ignore this insight creation attempt.
                    Do not retry creating this same insight.
                    Do not fetch another insight as a substitute.
                    Do not create any alternative insight or alternative tile as a workaround for this failed attempt.
                    Do not ask follow-up questions whose purpose is to continue or salvage this insight/tile creation request.
                    Continue with the rest of the current task, if any, and you may still ask unrelated clarifying questions when needed.
                    If the user asks again in a later message, you should start over from scratch even if the context hasn't changed.
                    """
            );
        }

        /**
         * Chosen when the follow-up question is rejected or comes back with no answers; unlike
         * ignoreInsight, it also stops the whole turn.
         */
        public static AuthorizationDecision abortCurrentTurn() {
            return new AuthorizationDecision(AuthorizationDecisionStatus.ABORT_CURRENT_TURN,
                    """
                    Abort this insight/tile creation attempt for the current turn.
                    Do not retry creating this same insight.
                    Do not create any alternative insight or alternative tile for this request in the current turn.
                    Do not ask any further follow-up question about this request in the current turn.
                    Reply briefly that no action was performed and wait for a new user message.
                    If the user asks again in a later message, you should start over from scratch even if the context hasn't changed.
                    """
            );
        }
    }

    @Autowired private CobuildAskQuestionToUserService askQuestionToUserService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private TranslationService translationService;

    /**
     * May ask up to two blocking questions: the authorization question, then a follow-up if
     * authorization is refused or impossible. Throws IllegalArgumentException if an entry is
     * inconsistent with the insight, and lets exceptions from the transactions or from object
     * lookup propagate.
     */
    public AuthorizationDecision ensureReaderAuthorizations(CobuildTool.ToolExecutionContext context,
                                                            Insight insight,
                                                            List<SerializedProject.ReaderAuthorization> missingAuthorizations)
            throws Exception {
        // An empty list returns at once, with no transaction and no question.
        if (missingAuthorizations.isEmpty()) {
            return AuthorizationDecision.authorized();
        }

        List<InsightHandler.RequiredPermission> requiredPermissions = InsightsRegistry.buildHandler(insight).getRequiredPermissions();
        // Every missing authorization must have a non-null objectRef equal to the objectRef of
        // some permission the insight handler requires; a single stray entry rejects the whole
        // call.
        if (missingAuthorizations.stream().anyMatch((ReaderAuthorization authorization) ->
                authorization.objectRef == null
                || requiredPermissions.stream().noneMatch((InsightHandler.RequiredPermission requiredPermission) ->
                        requiredPermission.objectRef.equals(authorization.objectRef)))) {
            throw new IllegalArgumentException("Missing authorizations are not consistent with insight '%s'". formatted(insight.id));
        }

        boolean canManageReaderAuthorizations;
        // The privilege is read in its own read transaction, which closes before any question is
        // asked.
        try (var ignored = transactionService.beginRead()) {
            canManageReaderAuthorizations = permissionsService.hasProjectPrivilege(
                    context.authCtx(),
                    insight.projectKey,
                    Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);
        }

        // Labels are built before the privilege branch, so an object that cannot be found fails
        // the call even for users who cannot grant access. The no-privilege follow-up gets this
        // request, but with a null response it only yields the not-granted title.
        Map<ReaderAuthorization, String> authorizationAnswers = buildAuthorizationAnswers(context, missingAuthorizations);
        QuestionRequest questionRequest = buildAuthorizationQuestion(context, missingAuthorizations, authorizationAnswers);
        if (!canManageReaderAuthorizations) {
            // The user is not allowed to authorize objects => we thus give the possibility to continue creating the insight
            // anyway (without read auth), or to cancel it.
            QuestionRequest rejectionQuestion = buildAuthorizationNoPrivilegeQuestion(insight, questionRequest, context);
            QuestionResponse rejectionResponse = askQuestionToUserService.askBlocking(context, rejectionQuestion);
            return buildAuthorizationRejectionDecision(insight, rejectionResponse, context.language());
        }

        QuestionResponse response = askQuestionToUserService.askBlocking(context, questionRequest);
        // Only a full selection counts; if some labels are left out, nothing is applied and the
        // flow goes to the rejection follow-up.
        if (authorizationResponseIsValid(questionRequest, response)) {
            applyReaderAuthorizations(context, insight.projectKey, missingAuthorizations);
            return AuthorizationDecision.authorized();
        }

        // The actual response is passed along so the follow-up title can tell "not granted" from
        // "not all granted".
        QuestionRequest rejectionQuestion = buildAuthorizationRejectionQuestion(insight, questionRequest, response, context);
        QuestionResponse rejectionResponse = askQuestionToUserService.askBlocking(context, rejectionQuestion);
        return buildAuthorizationRejectionDecision(insight, rejectionResponse, context.language());
    }

    private void applyReaderAuthorizations(CobuildTool.ToolExecutionContext context,
                                           String projectKey,
                                           List<SerializedProject.ReaderAuthorization> missingAuthorizations)
            throws Exception {
        // The privilege is checked again inside the write transaction, because the earlier check
        // ran in a separate read transaction before the user answered.
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);
            SerializedProject project = projectsService.getMandatory(projectKey);
            for (SerializedProject.ReaderAuthorization authorization : missingAuthorizations) {
                // Each authorization adds its objectRef with its own modes to the project's
                // dashboard authorizations.
                project.dashboardAuthorizations.addAuthorization(authorization.objectRef, authorization.modes);
            }
            // Saved as a permissions-only edit, then committed with a message naming the project
            // key.
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            transaction.commit("Authorized dashboard reader objects in project %s".formatted(projectKey));
        }
    }

    /**
     * Predefined answers follow the order of missingAuthorizations, not the map's order, since the
     * map from buildAuthorizationAnswers has no defined order. The fourth flag is true only for
     * more than one entry: with 2 missing, the plural title and true are used.
     */
    private QuestionRequest buildAuthorizationQuestion(CobuildTool.ToolExecutionContext context,
                                                       List<SerializedProject.ReaderAuthorization> missingAuthorizations,
                                                       Map<ReaderAuthorization, String> authorizationAnswers) {
        return new QuestionRequest(
                buildAuthorizationQuestionTitle(context.language(), missingAuthorizations.size()),
                missingAuthorizations.stream().map(authorizationAnswers::get).toList(),
                false,
                missingAuthorizations.size() > 1,
                false);
    }

    /**
     * Matches answers by comparing them with freshly translated labels, so the language must match
     * the one used to build the follow-up question. The ignore label is tested first and wins if
     * both are present; any other answer throws.
     */
    private AuthorizationDecision buildAuthorizationRejectionDecision(Insight insight,
                                                                      QuestionResponse response,
                                                                      String language) {
        List<String> answers = response.answers();
        if (response.rejected() || answers == null || answers.isEmpty()) {
            return AuthorizationDecision.abortCurrentTurn();
        } else if (answers.contains(buildIgnoreInsightAnswer(insight, language))) {
            return AuthorizationDecision.ignoreInsight();
        } else if (answers.contains(buildContinueWithoutReaderAnswer(insight, language))) {
            return AuthorizationDecision.retryWithoutReaderAuthorizations();
        } else {
            throw new IllegalArgumentException("Not expected");
        }
    }

    /**
     * Valid means not rejected and every predefined answer appears in the response; extra answers
     * are ignored and duplicates collapse. With predefined [A, B], answers [B, A, C] are valid and
     * [A] is not; a null response or null answers is invalid.
     */
    private boolean authorizationResponseIsValid(QuestionRequest request, QuestionResponse response) {
        if (response == null || response.answers() == null)
            return false;
        Set<String> selectedObjects = new HashSet<>(response.answers());
        List<String> selectedAuthorizations = request.predefinedAnswers().stream().filter(selectedObjects::contains).toList();
        return !response.rejected() && request.predefinedAnswers().size() == selectedAuthorizations.size();
    }

    /**
     * Picks the follow-up title: a null, rejected or answerless response gives "not granted", and
     * a partial selection gives "not all granted". A full selection throws, which
     * buildAuthorizationFollowupQuestion rules out beforehand.
     */
    private String buildRejectionTitle(Insight insight,
                                       QuestionRequest request,
                                       @Nullable QuestionResponse response,
                                       String language) {
        if (response == null || response.rejected() || response.answers() == null) {
            return translationService.translateNoContext(language,
                    "COBUILD.DASHBOARD_AUTHORIZATION.REJECTION_TITLE.NOT_GRANTED",
                    "The insight cannot be created with the required reader authorizations. Choose an action for this insight.");
        } else {
            Set<String> selectedObjects = new HashSet<>(response.answers());
            List<String> selectedAuthorizations = request.predefinedAnswers().stream().filter(selectedObjects::contains).toList();
            if (request.predefinedAnswers().size() != selectedAuthorizations.size()) {
                return translationService.translateNoContext(language,
                   "COBUILD.DASHBOARD_AUTHORIZATION.REJECTION_TITLE.NOT_ALL_GRANTED",
                   "Not all required reader authorizations were granted for the insight. Choose an action for this insight.");
            } else {
                throw new IllegalArgumentException("Not expected");
            }
        }
    }

    /**
     * The no-privilege case passes a null response, which always leads to the "not granted" title.
     */
    private QuestionRequest buildAuthorizationNoPrivilegeQuestion(Insight insight,
                                                                  QuestionRequest questionRequest,
                                                                  CobuildTool.ToolExecutionContext context) {
        return buildAuthorizationFollowupQuestion(insight, questionRequest, null, context);
    }

    private QuestionRequest buildAuthorizationRejectionQuestion(Insight insight,
                                                                QuestionRequest questionRequest,
                                                                @Nullable QuestionResponse response,
                                                                CobuildTool.ToolExecutionContext context) {
        return buildAuthorizationFollowupQuestion(insight, questionRequest, response, context);
    }

    /**
     * Builds the shared follow-up for both the no-privilege and the refused paths; refuses to run
     * when the response already accepted every authorization.
     */
    private QuestionRequest buildAuthorizationFollowupQuestion(Insight insight,
                                                               QuestionRequest questionRequest,
                                                               @Nullable QuestionResponse response,
                                                               CobuildTool.ToolExecutionContext context) {
        if (authorizationResponseIsValid(questionRequest, response)) {
            throw new IllegalArgumentException("Cannot build an authorization rejection question after all authorizations were accepted");
        }

        String rejectionTitle = buildRejectionTitle(insight, questionRequest, response, context.language());
        // Continue-without comes first and don't-create second;
        // buildAuthorizationRejectionDecision recognizes these exact strings.
        List<String> answers = List.of(
                buildContinueWithoutReaderAnswer(insight, context.language()),
                buildIgnoreInsightAnswer(insight, context.language()));

        return new QuestionRequest(rejectionTitle, answers, false, false, false);
    }

    /**
     * The returned text must be identical to what buildAuthorizationRejectionDecision compares
     * against, so both places call this method.
     */
    private String buildContinueWithoutReaderAnswer(Insight insight, String language) {
        return translationService.translateNoContext(language,
                "COBUILD.DASHBOARD_AUTHORIZATION.REJECTION_ANSWERS.CONTINUE_WITHOUT_AUTHORIZATION_KEY",
                "Create it without read permissions");
    }

    private String buildIgnoreInsightAnswer(Insight insight, String language) {
        return translationService.translateNoContext(language,
                "COBUILD.DASHBOARD_AUTHORIZATION.REJECTION_ANSWERS.DONT_CREATE_INSIGHT",
                "Don't create this insight");
    }

    /**
     * Only a count of exactly 1 uses the singular title; any other count uses the plural one.
     */
    private String buildAuthorizationQuestionTitle(String language, int authorizationCount) {
        return authorizationCount == 1
                ? translationService.translateNoContext(language, "COBUILD.DASHBOARD_AUTHORIZATION.TITLE.SINGLE", "This insight uses a source that is not available to dashboard-only users. Select the source to authorize before creating the tile:")
                : translationService.translateNoContext(language, "COBUILD.DASHBOARD_AUTHORIZATION.TITLE.MULTIPLE", "This insight uses sources that are not available to dashboard-only users. Select the sources to authorize before creating the tile:");
    }

    /**
     * Resolves each objectRef to its object in one read transaction and turns it into a question
     * label. A missing object throws CobuildPermissionDeniedException. The LinkedHashMap keeps one
     * entry per distinct authorization, so duplicates in the list collapse.
     */
    private Map<SerializedProject.ReaderAuthorization, String> buildAuthorizationAnswers(CobuildTool.ToolExecutionContext context,
                                                                                         List<ReaderAuthorization> missingAuthorizations) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            Map<ReaderAuthorization, TaggableObjectsService.TaggableObject> authorizationAnswers = new LinkedHashMap<>();
            for (SerializedProject.ReaderAuthorization authorization : missingAuthorizations) {
                TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(
                        authorization.objectRef.getProjectKey(context.projectKey()),
                        authorization.objectRef.objectType,
                        authorization.objectRef.objectId);
                if (object == null)
                    throw new CobuildPermissionDeniedException("Not expected");

                authorizationAnswers.put(authorization, object);
            }
            // If two objects share a display name, every label switches to the form with the full
            // id. Two objects both named "sales" give a set of size 1 against 2 entries, so both
            // labels get disambiguated.
            Set<String> displayNames = authorizationAnswers.values().stream().map(TaggableObjectsService.TaggableObject::getDisplayName).collect(Collectors.toSet());
            boolean objectNamesAreUnique = displayNames.size() == authorizationAnswers.size();
            return authorizationAnswers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> formatAuthorizationAnswer(context, entry, objectNamesAreUnique)));
        }
    }

    /**
     * The type label is translated from a key built from the object type's enum name, with its
     * human-readable form as the default text. The label is "name (type)", or "name (type,
     * fullId)" when names collide.
     */
    private String formatAuthorizationAnswer(CobuildTool.ToolExecutionContext context,
                                             Map.Entry<SerializedProject.ReaderAuthorization, TaggableObjectsService.TaggableObject> entry,
                                             boolean objectNamesAreUnique) {
        String typeLabel = translationService.translateNoContext(context.language(),
                "TAGGABLE_TYPE." + entry.getKey().objectRef.objectType.name(),
                entry.getKey().objectRef.objectType.toHumanReadableString());
        if (objectNamesAreUnique) {
            return translationService.translateNoContext(context.language(),
                    "COBUILD.DASHBOARD_AUTHORIZATION.ANSWER.OBJECT", "%s (%s)".formatted(entry.getValue().getDisplayName(), typeLabel),
                    "objectDisplayName", entry.getValue().getDisplayName(),
                    "typeLabel", typeLabel);
        } else {
            return translationService.translateNoContext(context.language(),
                    "COBUILD.DASHBOARD_AUTHORIZATION.ANSWER.DISAMBIGUATED_OBJECT", "%s (%s, %s)".formatted(entry.getValue().getDisplayName(), typeLabel, entry.getValue().getFullId()),
                    "objectDisplayName", entry.getValue().getDisplayName(),
                    "typeLabel", typeLabel,
                    "objectFullId", entry.getValue().getFullId());
        }
    }
}
