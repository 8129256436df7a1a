/*
 * Exposes HTTP endpoints under /api/labelinganswers for saving, reading, listing, counting and
 * deleting the labeling answers of a labeling task within a project. Every endpoint follows the
 * same order. It opens a read transaction, resolves the user from the request, loads the task by
 * project key and task id, and checks a labeling privilege. It then closes the transaction and
 * passes the actual work to a labeling service. Saving and reading the caller's annotation need
 * the ANNOTATE privilege, while deleting, listing unreviewed answers, listing review record info
 * and counting need REVIEW.
 */
package com.daltetra.dip.server.controllers.labeling;

import com.daltetra.dip.datasets.labeling.LabelsDatasetParams;
import com.daltetra.dip.labeling.AnnotationService;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.labeling.LabelingPermissionsService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.labeling.LocalLabelingAnswerCRUDService;
import com.daltetra.dip.labeling.ReviewRecordInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class LabelingAnswersController extends DIPInternalControllerBase{

    /**
     * Opens the read transactions that bracket the user, task and permission checks in every
     * endpoint; the service calls that do the real work run after those transactions have closed.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private LabelingInternalDBService labelingInternalDBService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private AnnotationService annotationService;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    /**
     * Used both to upsert answers in saveAnswer and to count them in the count endpoint.
     */
    @Autowired
    private LocalLabelingAnswerCRUDService labelingAnswerCRUDService;
    @Autowired
    private LabelingPermissionsService labelingPermissionsService;

    /**
     * The task is looked up by the labelingTaskId carried inside the submitted answer, not by a
     * separate request parameter, so that field decides which task's permissions are checked.
     */
    @AuditedCall({"msgType", "labeling-answers-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/labelinganswers/save", method = RequestMethod.POST)
    @ResponseBody
    public LabelingAnswer saveAnswer(HttpServletRequest req,
                                     @RequestParam String projectKey,
                                     @RequestParam LabelingAnswer labelingAnswer) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        // Evaluated inside the read transaction; the upsert that runs afterwards receives only
        // this flag and not the permission service.
        boolean canReview;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingAnswer.labelingTaskId);
            // ANNOTATE is the minimum needed to save; the review right on the next line is only
            // queried, not required, so annotators without it still get through.
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.ANNOTATE);
            canReview = labelingPermissionsService.canReview(authCtx, labelingTask);
        }
        // Runs after the read transaction is closed; the returned answer is whatever the CRUD
        // service gives back for the upsert.
        return labelingAnswerCRUDService.upsertLabelingAnswer(labelingAnswer, labelingTask, authCtx, canReview);
    }

    /**
     * Fetches the annotation for recordId through the DB service, passing the caller's context
     * along with the task, after an ANNOTATE check.
     */
    @AuditedCall({"msgType", "labeling-answers-get-annotation-from-annotator", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}", "path", "${path}"})
    @RequestMapping(value = "/api/labelinganswers/get-annotation-from-annotator", method = RequestMethod.GET)
    @ResponseBody
    public LabelingAnswer getAnnotationFromAnnotator(HttpServletRequest req,
                                                     @RequestParam String projectKey,
                                                     @RequestParam String labelingTaskId,
                                                     @RequestParam String recordId) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.ANNOTATE);
        }

        return labelingInternalDBService.getAnnotationForPathFromAnnotator(authCtx, labelingTask, recordId);
    }

    /**
     * Calls deleteAllAnswersForRecord with only the task and record id; the user context stays
     * inside the transaction block and is used solely for the REVIEW check.
     */
    @AuditedCall({"msgType", "labeling-answers-delete-annotations-from-record", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}", "recordId", "${recordId}"})
    @RequestMapping(value = "/api/labelinganswers/delete-annotations-from-record", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void deleteAnnotationsFromRecord(HttpServletRequest req,
                                            @RequestParam String projectKey,
                                            @RequestParam String labelingTaskId,
                                            @RequestParam String recordId) throws Exception {
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.REVIEW);
        }
        labelingInternalDBService.deleteAllAnswersForRecord(labelingTask, recordId);
    }

    /**
     * Lists, for one record, the answers the DB service reports as not yet reviewed; the caller's
     * context is passed on and REVIEW is required.
     */
    @AuditedCall({"msgType", "labeling-answers-list-not-reviewed", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}", "path", "${path}"})
    @RequestMapping(value = "/api/labelinganswers/list-not-reviewed", method = RequestMethod.GET)
    @ResponseBody
    public List<LabelingAnswer> listNotReviewed(HttpServletRequest req,
                                                @RequestParam String projectKey,
                                                @RequestParam String labelingTaskId,
                                                @RequestParam String recordId) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.REVIEW);
        }

        return labelingInternalDBService.listNotReviewed(authCtx, labelingTask, recordId);
    }

    /**
     * Mapped to POST and takes a list of record ids; Spring binds recordIds from repeated or
     * comma-separated request parameters, and the user context and task are passed with them to
     * the annotation service.
     */
    @AuditedCall({"msgType", "labelingtasks-list-review-record-info", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}"})
    @RequestMapping(value = "/api/labelinganswers/list-review-record-info", method = RequestMethod.POST)
    @ResponseBody
    public List<ReviewRecordInfo> listReviewRecordInfo(HttpServletRequest req,
                                                       @RequestParam String projectKey,
                                                       @RequestParam String labelingTaskId,
                                                       @RequestParam List<String> recordIds) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.REVIEW);
        }

        return annotationService.listReviewRecordInfo(authCtx, labelingTask, recordIds);
    }

    /**
     * Response body for the count endpoint, wrapping one total in allAnswersCount.
     */
    private static class LabelingAnswersCount {
        long allAnswersCount;
        public LabelingAnswersCount(long allAnswersCount) {
            this.allAnswersCount = allAnswersCount;
        }
    }
    /**
     * Shares the Java name listNotReviewed with the method above but is a separate overload with
     * two parameters, mapped to /count, returning the task's total answer count.
     */
    @AuditedCall({"msgType", "labeling-answers-count", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}", "path", "${path}"})
    @RequestMapping(value = "/api/labelinganswers/count", method = RequestMethod.GET)
    @ResponseBody
    public LabelingAnswersCount listNotReviewed(HttpServletRequest req,
                                                @RequestParam String projectKey,
                                                @RequestParam String labelingTaskId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The task is loaded only for the REVIEW check and goes out of scope with the
            // transaction; the count below is queried again by the projectKey and labelingTaskId
            // strings with the ALL view.
            LabelingTask labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.REVIEW);
        }

        long allAnswersCount = labelingAnswerCRUDService.countAnswers(authCtx, projectKey, labelingTaskId, LabelsDatasetParams.View.ALL);
        return new LabelingAnswersCount(allAnswersCount);
    }


}
