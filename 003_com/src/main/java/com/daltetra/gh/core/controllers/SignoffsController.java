/*
 * Serves signoff operations over HTTP under /api/signoffs. It reads details, creates a signoff,
 * and adds, edits, deletes and delegates feedback and approvals. It also updates status, schedules
 * resets, lists steps with signoff configuration and searches a user's signoffs. Each handler
 * opens a read transaction only to resolve the caller's AuthCtx, closes it, and then calls
 * ISignoffsService outside it. Handlers scoped to one signoff join artifactId and stepId into a
 * SignoffId through SignoffId.build. Every handler has an @AuditedCall template, and all but the
 * details, steps-configurations and search handlers also carry a @GovernAction type.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffDetails;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;
import com.daltetra.gh.core.models.signoff.search.SignoffSearchQuery;
import com.daltetra.gh.core.models.ui.UISignoffApprovalData;
import com.daltetra.gh.core.models.ui.UISignoffFeedbackData;
import com.daltetra.gh.core.models.ui.UISignoffSearchResults;
import com.daltetra.gh.core.services.signoff.ISignoffsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SignoffsController extends DIPInternalControllerBase {
    /**
     * Supplies the transactions opened around each user lookup. Every handler here calls only
     * beginRead on it.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Resolves the calling user from the HTTP request; every handler here uses getMandatoryUser.
     */
    @Autowired
    private UIAuthService authService;
    @Autowired
    private ISignoffsService signoffsService;

    /**
     * Key and value pairs for the audit record. The ${artifactId} and ${stepId} values match this
     * method's request parameter names, so renaming a parameter means updating the template too.
     */
    @AuditedCall({"msgType", "signoff-get-details",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/get-details", method = RequestMethod.GET)
    public @ResponseBody SignoffDetails getSignoffDetails(HttpServletRequest req,
                                                          @RequestParam String artifactId,
                                                          @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;
        // Only the user lookup runs inside this read transaction. Try-with-resources closes it
        // before the service call, and every handler below repeats this pattern.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The artifactId and stepId pair is combined into one SignoffId. Every signoff-scoped
        // service call in this controller receives that key rather than the two strings.
        return signoffsService.getSignoffDetails(authCtx, SignoffId.build(artifactId, stepId));
    }

    @AuditedCall({"msgType", "signoff-create",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/create", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CREATE)
    public @ResponseBody Signoff createSignoff(HttpServletRequest req,
                                               @RequestParam String artifactId,
                                               @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // createSignoff receives nothing from the request beyond the SignoffId built from artifact
        // and step.
        return signoffsService.createSignoff(authCtx, SignoffId.build(artifactId, stepId));
    }

    /**
     * The audit record names the signoff by artifact and step only. The groupId and the feedback
     * content are not recorded.
     */
    @AuditedCall({"msgType", "signoff-add-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/add-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_FEEDBACK)
    public @ResponseBody SignoffFeedback addFeedback(HttpServletRequest req,
                                                     @RequestParam String artifactId,
                                                     @RequestParam String stepId,
                                                     @RequestParam String groupId,
                                                     @RequestParam UISignoffFeedbackData feedback) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Feedback is scoped by group, so groupId travels next to the SignoffId. The approval
        // handlers below take no group.
        return signoffsService.addFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, feedback);
    }

    /**
     * Besides the artifact and step, this audit record carries feedbackId, which ties the edit to
     * one feedback entry.
     */
    @AuditedCall({"msgType", "signoff-edit-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
            "feedbackId", "${feedbackId}"})
    @RequestMapping(value = "/api/signoffs/edit-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_EDIT_FEEDBACK)
    public @ResponseBody SignoffFeedback editFeedback(HttpServletRequest req,
                                                      @RequestParam String artifactId,
                                                      @RequestParam String stepId,
                                                      @RequestParam String feedbackId,
                                                      @RequestParam UISignoffFeedbackData feedback) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // feedbackId selects the entry within the signoff, and it is passed together with the new
        // UISignoffFeedbackData.
        return signoffsService.editFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId, feedback);
    }

    @AuditedCall({"msgType", "signoff-delete-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}",
            "feedbackId", "${feedbackId}"})
    @RequestMapping(value = "/api/signoffs/delete-feedback", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_FEEDBACK)
    public @ResponseBody void deleteFeedback(HttpServletRequest req,
                                             @RequestParam String artifactId,
                                             @RequestParam String stepId,
                                             @RequestParam String feedbackId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Returns no body. The entry is identified only by the SignoffId and feedbackId.
        signoffsService.deleteFeedback(authCtx, SignoffId.build(artifactId, stepId), feedbackId);
    }

    @AuditedCall({"msgType", "signoff-delegate-feedback",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/delegate-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_FEEDBACK)
    public @ResponseBody Signoff delegateFeedback(HttpServletRequest req,
                                                  @RequestParam String artifactId,
                                                  @RequestParam String stepId,
                                                  @RequestParam String groupId,
                                                  @RequestParam UserUsersContainer delegatedUser) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The UserUsersContainer and groupId are handed through unchanged, and the Signoff
        // returned by the service becomes the response.
        return signoffsService.delegateFeedback(authCtx, SignoffId.build(artifactId, stepId), groupId, delegatedUser);
    }

    @AuditedCall({"msgType", "signoff-add-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/add-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_APPROVAL)
    public @ResponseBody SignoffApproval addApproval(HttpServletRequest req,
                                                     @RequestParam String artifactId,
                                                     @RequestParam String stepId,
                                                     @RequestParam UISignoffApprovalData approval) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Approvals take no group or approval id, so the SignoffId alone tells the service where
        // the approval goes. editApproval and deleteApproval use the same key.
        return signoffsService.addApproval(authCtx, SignoffId.build(artifactId, stepId), approval);
    }

    @AuditedCall({"msgType", "signoff-edit-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/edit-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_EDIT_APPROVAL)
    public @ResponseBody SignoffApproval editApproval(HttpServletRequest req,
                                                      @RequestParam String artifactId,
                                                      @RequestParam String stepId,
                                                      @RequestParam UISignoffApprovalData approval) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The edited approval is identified by the SignoffId alone, just as in addApproval.
        return signoffsService.editApproval(authCtx, SignoffId.build(artifactId, stepId), approval);
    }

    @AuditedCall({"msgType", "signoff-delete-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/delete-approval", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_DELETE_APPROVAL)
    public @ResponseBody void deleteApproval(HttpServletRequest req,
                                             @RequestParam String artifactId,
                                             @RequestParam String stepId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Unlike deleteFeedback, there is no id beyond the SignoffId, and the handler returns no
        // body.
        signoffsService.deleteApproval(authCtx, SignoffId.build(artifactId, stepId));
    }

    @AuditedCall({"msgType", "signoff-delegate-approval",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/delegate-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_APPROVAL)
    public @ResponseBody Signoff delegateApproval(HttpServletRequest req,
                                                  @RequestParam String artifactId,
                                                  @RequestParam String stepId,
                                                  @RequestParam UserUsersContainer delegatedUser) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Mirrors delegateFeedback but without a groupId. The delegated user is passed with the
        // SignoffId only.
        return signoffsService.delegateApproval(authCtx, SignoffId.build(artifactId, stepId), delegatedUser);
    }

    @AuditedCall({"msgType", "signoff-update-status",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/update-status", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_UPDATE_STATUS)
    public @ResponseBody @Nullable Signoff updateStatus(HttpServletRequest req,
                                                        @RequestParam String artifactId,
                                                        @RequestParam String stepId,
                                                        @RequestParam Signoff.SignoffStatus status,
                                                        @RequestParam(required = false) Set<SignoffUserAndGroupId> usersToSendEmailTo,
                                                        @RequestParam(required = false) Boolean reloadConfForReset) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // usersToSendEmailTo and reloadConfForReset are optional request parameters and are passed
        // on as they arrive. When a client omits them, the service gets null rather than an empty
        // set or false.
        return signoffsService.updateStatus(authCtx, SignoffId.build(artifactId, stepId), status, usersToSendEmailTo, reloadConfForReset);
    }

    @AuditedCall({"msgType", "signoff-schedule-reset",
            "artifactId", "${artifactId}",
            "stepId", "${stepId}"})
    @RequestMapping(value = "/api/signoffs/schedule-reset", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_SCHEDULE_RESET)
    public @ResponseBody Signoff scheduleReset(HttpServletRequest req,
                                               @RequestParam String artifactId,
                                               @RequestParam String stepId,
                                               @RequestParam SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The SignoffRecurrenceConfiguration from the request is passed unchanged, together with
        // the SignoffId.
        return signoffsService.scheduleReset(authCtx, SignoffId.build(artifactId, stepId), signoffRecurrenceConfiguration);
    }

    /**
     * Scoped by artifact only, with no stepId, so no SignoffId is built for this lookup.
     */
    @AuditedCall({"msgType", "signoff-steps-configurations",
            "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/signoffs/get-steps-configurations", method = RequestMethod.GET)
    public @ResponseBody List<String> getStepsWithSignoffConfiguration(HttpServletRequest req,
                                                                       @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Returns the service's List<String> result directly as the response body.
        return signoffsService.getStepsWithSignoffConfiguration(authCtx, artifactId);
    }

    /**
     * The audit record holds only the message type, so the search query itself is not recorded.
     */
    @AuditedCall({"msgType", "signoffs-search-for-user"})
    @RequestMapping(value = "/api/signoffs/search-for-user", method = RequestMethod.POST)
    public @ResponseBody UISignoffSearchResults searchUserSignoffs(HttpServletRequest req,
                                                                   @RequestParam SignoffSearchQuery signoffSearchQuery) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The search is narrowed only by the caller's AuthCtx and the SignoffSearchQuery. No
        // artifact or step parameter restricts it in this handler.
        return signoffsService.searchUserSignoffs(authCtx, signoffSearchQuery);
    }
}
