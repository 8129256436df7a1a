/*
 * Spring controller for a project's jobs in the public API: it lists recent jobs, starts a build
 * job from a JSON request body, reports a job's status, requests an abort and streams a job's log
 * file. Every handler first resolves the caller's credentials and checks a project privilege
 * inside a short read transaction. Reading handlers (list, status, log) need READ_CONF, while
 * start and abort need WRITE_CONF. start turns the simpler CreationJobDef body into a JobDef,
 * filling in defaults, before handing it to the flow execution service. getLogs checks its
 * file-name inputs with checkPathComponent before building the log file path.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
Interact with jobs list
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/jobs")
public class PublicAPIJobsController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FlowExecutionService2 flowExecutionService;

    /**
     * Source of the job summaries returned by listJobs; the other handlers go through
     * flowExecutionService instead.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private VariablesService variablesService;

    /**
     * [<b>List jobs</b>]
     *
     * Get the list of jobs in a project
     *
     * @param req
     * @param resp
     * @throws Exception
     *
     * @category Jobs
     */
    @AuditedCall({"msgType", "jobs-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @RequestParam(defaultValue="100") String limit) throws Exception {
        // A non-numeric limit makes parseInt throw NumberFormatException. Zero passes the check
        // below, so only negative values are rejected as malformed.
        Integer lim = Integer.parseInt(limit);
        if (lim < 0) {
            throw new DKUControllerBase.MalformedRequestException("limit parameter must be positive");
        }
        // The transaction only spans credential lookup and the privilege check; the job query
        // below runs after it has closed.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
        }

        List<FlowExecutionService2.JobSummary> ret = jobsService.getLastJobs_NT(projectKey, lim);
        writeJSON(resp, ret);
    }

    /**
     * JSON body accepted by start. Unset fields are defaulted there: a null job type becomes
     * NON_RECURSIVE_FORCED_BUILD, and refreshHiveMetastore stays false when omitted.
     */
    public static class CreationJobDef {
        public JobDef.JobType type;
        public List<Output> outputs = new ArrayList<Output>();
        public boolean refreshHiveMetastore = false;

        /**
         * One target to build. A blank projectKey means the project in the URL, and a null type
         * means DATASET; partition is passed through unchanged.
         */
        public static class Output {
            public String projectKey;
            public String id;
            public FlowComputable.FCType type;
            public String partition;
        }
    }

    /**
    * [<b>Start a job</b>]
    *
    * Starts a job to build datasets and/or managed folders
    * A new ID will be generated.
    *
    * @param req
    * @param resp
    * @throws Exception
    *
    * @category Jobs
    */
    @AuditInline
    @RequestMapping(value="/", method=RequestMethod.POST)
    public void start(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception{
        // The body is parsed before any credential or privilege check, so a malformed body fails
        // without authenticating.
        CreationJobDef cjd = (CreationJobDef) getRequestBodyAs(req, CreationJobDef.class);

        JobDef jd = new JobDef();
        jd.projectKey = projectKey;

        // Variables context of the URL's project, used once all outputs are collected.
        VariablesContext vc = variablesService.getContext(jd.projectKey);

        // conversions
        require(cjd.outputs != null, "outputs is null");
        // Example: an output of {"id":"sales"} in project P becomes a JobOutput with id "sales", a
        // null partition, targetDatasetProjectKey P and type DATASET. An empty outputs list passes
        // the null check and adds nothing.
        for (CreationJobDef.Output coutput : cjd.outputs) {
            // A blank id is rejected here, before any JobOutput is built for that entry.
            require(!StringUtils.isBlank(coutput.id), "id in output is null");
            JobDef.JobOutput jo = new JobDef.JobOutput(null, coutput.id, coutput.partition);
            if (StringUtils.isBlank(coutput.projectKey)) {
                jo.targetDatasetProjectKey = projectKey;
            } else {
                jo.targetDatasetProjectKey = coutput.projectKey;
            }
            if (coutput.type == null) {
                jo.type = FlowComputable.FCType.DATASET;
            } else {
                jo.type = coutput.type;
            }
            jd.outputs.add(jo);
        }
        // Runs only after every output has been added, so each of them goes through it with the
        // project's variables context.
        jd.expandInPlaceOutputsTargetPartition(vc);

        if (cjd.type == null) {
            jd.type = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
        } else {
            jd.type = cjd.type;
        }
        jd.refreshHiveMetastore = cjd.refreshHiveMetastore;

        String jobId;
        // The WRITE_CONF check happens before the job is stamped and started, so a caller without
        // the privilege never reaches startJob.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, jd.projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

            jd.initiationTimestamp = System.currentTimeMillis();
            jd.triggeredFrom = JobDef.JobTriggerType.API;
            // Records who started the job, taken from the same auth context that passed the
            // privilege check.
            jd.initiator = authCtx.getIdentifier();

            jobId = flowExecutionService.startJob(jd, authCtx);
        }

        Id ret = new Id(jobId);
        // The response is a deep copy of the submitted definition with the new id set on the copy;
        // jd itself is not given the id.
        JobDef outputDef = (JobDef) JSON.deepCopy(jd);
        outputDef.id = ret.id;

        // The audit event is emitted explicitly with the new job id, which is only known after
        // startJob returns. This is why the method carries AuditInline rather than AuditedCall.
        auditTrailService.generic("job-start").with("projectKey", projectKey).with("jobId", outputDef.id).emit();
        writeJSON(resp, outputDef);
    }

    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping(value = "/{jobId}/", method = RequestMethod.GET)
    public void status(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String jobId) throws Exception {
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
        }
        // The status is fetched between the two transactions, after the privilege check has
        // passed.
        EnhancedSerializedJobStatus ret = flowExecutionService.getStatus_NT(projectKey, jobId);

        // A second read transaction wraps adding the initiator to the status and writing the
        // response.
        try (Transaction tx = transactionService.beginRead()) {
            flowExecutionService.addInitiator(ret);
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({"msgType", "job-abort", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping(value = "/{jobId}/abort", method = RequestMethod.POST)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId, @PathVariable String projectKey) throws IOException, SQLException, Exception {
        // WRITE_CONF is required to abort, the same level as starting a job.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }

        flowExecutionService.abort_NT(null, projectKey, jobId);
        // The reply only confirms that the abort was requested.
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("abort requested");
        writeJSON(resp, ret);
    }

    /**
     * [<b>get the log</b>]
     *
     * download the log of a job
     *
     * @param req
     * @param resp
     * @throws Exception
     *
     * @category Jobs
     */
    @AuditedCall({"msgType", "job-download-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping(value = "/{jobId}/log", method = RequestMethod.GET)
    public void getLogs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
        @PathVariable String jobId,
        @RequestParam(defaultValue = "") String activity) throws Exception {

        // With an empty activity (the default) the job's whole output log is sent; otherwise that
        // activity's log is sent.
        File log;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});

            // jobId and a non-blank activity are checked before being used to locate the log file,
            // and the file is written while the read transaction is still open.
            checkPathComponent(jobId, "jobId");
            if (StringUtils.isNotBlank(activity)) {
                checkPathComponent(activity, "activity");
                log = LogsService.getActivityLogFile(projectKey, jobId, activity);
            } else {
                log = LogsService.getOutputDotLogFile(projectKey, jobId);
            }
            writeFile(resp, log, "text/plain");
        }
    }

    /**
     * Rejects null, empty, "." and "..", and any value containing a slash, a backslash or a NUL
     * character. It throws MalformedRequestException naming the parameter, so a jobId of "../x"
     * fails before any file lookup.
     */
    private static void checkPathComponent(String name, String paramName) throws Exception {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new DKUControllerBase.MalformedRequestException("Invalid " + paramName + " parameter");
        }
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.jobs");
}
