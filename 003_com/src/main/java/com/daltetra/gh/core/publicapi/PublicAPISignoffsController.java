/*
 * Serves the public sign-off endpoints for one artifact, whose id comes from the path prefix
 * shared by every handler. Each handler first resolves an AuthCtx from the request through
 * authService and passes it, with the artifact and step ids, to IArtifactSignoffsService, which
 * does the work. The three GET handlers return what the service reads, with get narrowing it to
 * one step's last cycle. The POST handlers parse the request body, check one required field, call
 * the matching service change and then look the step up again in the ArtifactSignoffs it returns,
 * answering with only that step's last cycle.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.api.SignoffStepCurrentCycle;
import com.daltetra.gh.core.models.api.SignoffUpdateStatus;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffCycleDetails;
import com.daltetra.gh.core.models.ui.NewSignoffApprovalData;
import com.daltetra.gh.core.models.ui.NewSignoffFeedbackData;
import com.daltetra.gh.core.services.signoff.IArtifactSignoffsService;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.auth.MetaAuthService;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * All Sign-offs public API uses artifact id as parameter.
 */
@Controller
@RequestMapping("/publicapi/artifact/{artifactId}")
public class PublicAPISignoffsController extends PublicAPIControllerBase {
    /**
     * Resolves the caller's AuthCtx from each request; every handler calls it before the service,
     * so no service call is made without that context.
     */
    @Autowired
    private MetaAuthService authService;
    /**
     * Performs every read and change of sign-off data; the controller only checks input and
     * chooses which cycle to return.
     */
    @Autowired
    private IArtifactSignoffsService artifactSignoffsService;

    @AuditedCall({"msgType", "signoffs-list", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/signoffs", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Maps every sign-off of the artifact through SignoffStepCurrentCycle::build, so the JSON
        // array has one entry per sign-off in the order the service returns them; an artifact with
        // no sign-offs yields an empty array.
        List<SignoffStepCurrentCycle> cycles = artifactSignoffsService.getArtifactSignoffs(authCtx, artifactId).signoffs.stream().map(SignoffStepCurrentCycle::build).collect(Collectors.toList());
        writeJSON(resp, cycles);
    }

    @AuditedCall({"msgType", "signoff-get", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String artifactId,
                    @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // This lookup goes through the Optional from findSignoffByStepId, so an unknown step
        // raises NotFoundException naming both ids, e.g. stepId s1 on artifact a9 gives "Signoff
        // does not exist for stepId 's1' and artifactId: a9"; for a found step only its newest
        // cycle is written.
        SignoffCycle signoffCycle = artifactSignoffsService.getArtifactSignoffs(authCtx, artifactId)
                .findSignoffByStepId(stepId)
                .orElseThrow(() -> new NotFoundException(String.format("Signoff does not exist for stepId '%s' and artifactId: %s", stepId, artifactId)))
                .findLastCycle();

        writeJSON(resp, signoffCycle);
    }

    @AuditedCall({"msgType", "signoff-get-details", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff/details", method = RequestMethod.GET)
    public void getDetails(HttpServletRequest req,
                           HttpServletResponse resp,
                           @PathVariable String artifactId,
                           @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The service resolves the details of the step's current cycle and the result is written
        // exactly as returned.
        SignoffCycleDetails currentCycleDetails = artifactSignoffsService.getCurrentCycleDetails(authCtx, artifactId, stepId);

        writeJSON(resp, currentCycleDetails);
    }

    /**
     * Hands one group's feedback on the step to another user; groupId is a required query
     * parameter, so Spring rejects the request before this method runs when it is absent, while
     * delegateApproval below takes no group.
     */
    @AuditedCall({"msgType", "signoff-delegate-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff/delegate-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_FEEDBACK)
    public void delegateFeedback(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @PathVariable String artifactId,
                                 @PathVariable String stepId,
                                 @RequestParam String groupId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        UserUsersContainer delegateToUser = getRequestBodyAs(req, UserUsersContainer.class);
        // isNotBlank rejects a null, empty or whitespace-only login, e.g. "  " fails; the rest of
        // the container is forwarded unchecked.
        ValidatorUtils.validateThat(StringUtils.isNotBlank(delegateToUser.login), "Delegated user login is required");

        ArtifactSignoffs savedSignoff = artifactSignoffsService.delegateFeedback(authCtx, artifactId, stepId, groupId, delegateToUser);
        // Reads the step again from the record the service saved, so the response reflects the
        // change just made; only that step's last cycle is written back.
        SignoffCycle signoffCycle = savedSignoff.findMandatorySignoffByStepId(stepId).findLastCycle();

        writeJSON(resp, signoffCycle);
    }

    /**
     * Records feedback for one group of the step and, like delegateFeedback, needs the groupId
     * query parameter.
     */
    @AuditedCall({"msgType", "signoff-add-feedback", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff/add-feedback", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_FEEDBACK)
    public void addFeedback(HttpServletRequest req,
                            HttpServletResponse resp,
                            @PathVariable String artifactId,
                            @PathVariable String stepId,
                            @RequestParam String groupId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        NewSignoffFeedbackData newSignoffFeedbackData = getRequestBodyAs(req, NewSignoffFeedbackData.class);
        // Only the status of the feedback body is required here; the service receives the body
        // whole.
        ValidatorUtils.validateThat(newSignoffFeedbackData.status != null, "Feedback status is required");

        ArtifactSignoffs savedSignoff = artifactSignoffsService.addFeedback(authCtx, artifactId, stepId, groupId, newSignoffFeedbackData);
        SignoffCycle signoffCycle = savedSignoff.findMandatorySignoffByStepId(stepId).findLastCycle();

        writeJSON(resp, signoffCycle);
    }

    /**
     * Same flow as delegateFeedback but for the step's approval, without a groupId parameter.
     */
    @AuditedCall({"msgType", "signoff-delegate-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff/delegate-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_DELEGATE_APPROVAL)
    public void delegateApproval(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @PathVariable String artifactId,
                                 @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        UserUsersContainer delegateToUser = getRequestBodyAs(req, UserUsersContainer.class);
        ValidatorUtils.validateThat(StringUtils.isNotBlank(delegateToUser.login), "Delegated user login is required");

        ArtifactSignoffs savedSignoff = artifactSignoffsService.delegateApproval(authCtx, artifactId, stepId, delegateToUser);
        SignoffCycle signoffCycle = savedSignoff.findMandatorySignoffByStepId(stepId).findLastCycle();

        writeJSON(resp, signoffCycle);
    }

    @AuditedCall({"msgType", "signoff-add-approval", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff/add-approval", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_ADD_APPROVAL)
    public void addApproval(HttpServletRequest req,
                            HttpServletResponse resp,
                            @PathVariable String artifactId,
                            @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        NewSignoffApprovalData newSignoffApprovalData = getRequestBodyAs(req, NewSignoffApprovalData.class);
        // Only the approval status is required; the other fields of the body reach the service as
        // sent.
        ValidatorUtils.validateThat(newSignoffApprovalData.status != null, "Approval status is required");

        ArtifactSignoffs savedSignoff = artifactSignoffsService.addApproval(authCtx, artifactId, stepId, newSignoffApprovalData);
        SignoffCycle signoffCycle = savedSignoff.findMandatorySignoffByStepId(stepId).findLastCycle();

        writeJSON(resp, signoffCycle);
    }

    @AuditedCall({"msgType", "signoff-update-status", "artifactId", "${artifactId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff/update-status", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_UPDATE_STATUS)
    public void updateStatus(HttpServletRequest req,
                             HttpServletResponse resp,
                             @PathVariable String artifactId,
                             @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // Only a null targetStatus is refused here. targetStatus and usersToSendEmailTo are
        // otherwise forwarded exactly as received.
        SignoffUpdateStatus signoffUpdateStatus = getRequestBodyAs(req, SignoffUpdateStatus.class);
        ValidatorUtils.validateThat(signoffUpdateStatus.targetStatus != null, "Target status is required");

        // targetStatus is converted by its name(): a value named X becomes SignoffCycleStatus.X,
        // and a name that SignoffCycleStatus lacks makes valueOf throw IllegalArgumentException
        // before the service is called.
        ArtifactSignoffs updatedSignoff = artifactSignoffsService.updateStatus(authCtx, artifactId, stepId, SignoffCycle.SignoffCycleStatus.valueOf(signoffUpdateStatus.targetStatus.name()), signoffUpdateStatus.usersToSendEmailTo);
        SignoffCycle signoffCycle = updatedSignoff.findMandatorySignoffByStepId(stepId).findLastCycle();

        writeJSON(resp, signoffCycle);
    }
}
