/*
 * Spring controller for continuous activities. It reports their current state, lists past runs and
 * attempts, serves attempt logs and starts or stops activities. Every handler first resolves the
 * user and checks project privileges inside a short read transaction. Only then does it call the
 * manager or touch files. Callers without WRITE_CONF get states with future ids stripped. The run
 * and log endpoints read a directory tree under
 * streaming-logs/<projectKey>/<activityId>/runs/run-<runId>/attempt-<attemptId>/, which holds
 * status.json, error.json and output.log. Before any of these paths is built, each
 * request-supplied segment is passed through checkPathElement.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autorestart.AutoRestartingLoopThread.AutoRestartingLoopParams;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager.ContinuousActivitiesCurrentState;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager.ContinuousActivityCurrentState;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.NavigatorService.RecipeFullInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ContinuousActivitiesController extends DIPInternalControllerBase {

    /**
     * Injected services; the manager provides activity state and start/stop, and the other
     * services handle authentication, permissions, transactions and recipe lookup.
     */
    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private UIAuthService uiAuthService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ContinuousActivitiesManager continuousActivitiesManager;

    @Autowired
    private NavigatorService navigatorService;

    @RequestMapping(value = "/api/continuous-activities/list-project-states")
    public void listProjectStates(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx = null;
        // Becomes true only for WRITE_CONF holders, who receive states with future ids left in
        // place.
        boolean keepFutureIds = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            // WRITE_CONF alone is enough to read; without it, the request goes on only if the
            // READ_CONF check passes.
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIds = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        // The state listing runs after the read transaction has closed, so the transaction covers
        // only authentication and permission checks.
        ContinuousActivitiesCurrentState states = continuousActivitiesManager.listProjectStates_autoTxn(projectKey);
        if (!keepFutureIds) {
            // Strips every activity of the project in place before serialisation, so read-only
            // users never see future ids.
            states.activities.forEach(ContinuousActivityCurrentState::stripFutureIds);
        }
        writeJSON(resp, states);
    }

    @RequestMapping(value = "/api/continuous-activities/get-state")
    public void getState(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String projectKey,  @RequestParam String continuousActivityId) throws Exception {
        AuthCtx authCtx = null;
        boolean keepFutureIds = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIds = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        // The manager may know nothing of an activity, for example one that was never started;
        // null is handled just below.
        ContinuousActivityCurrentState state = continuousActivitiesManager.getStateOrNull(projectKey, continuousActivityId);
        if (state == null) {
            // Builds a placeholder so the response is always an object. It carries the project
            // key, uses the requested id as recipeId and sets the desired state to STOPPED.
            state = new ContinuousActivityCurrentState();
            state.projectKey = projectKey;
            state.recipeId = continuousActivityId;
            state.desiredState = ContinuousActivitiesPersistentStateDAO.DesiredState.STOPPED;
        }
        if (!keepFutureIds) {
            state.stripFutureIds();
        }
        writeJSON(resp, state);
    }

    /**
     * Same permission logic and same manager call as listProjectStates, so both endpoints return
     * the same JSON shape.
     */
    @RequestMapping(value = "/api/continuous-activities/get-states")
    public void getStates(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx = null;
        boolean keepFutureIds = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIds = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        ContinuousActivitiesCurrentState states = continuousActivitiesManager.listProjectStates_autoTxn(projectKey);
        if (!keepFutureIds) {
            states.activities.forEach(ContinuousActivityCurrentState::stripFutureIds);
        }
        writeJSON(resp, states);
    }

    /**
     * Response body of get-full-info, pairing an activity's runtime state with the full recipe
     * description of the same id.
     */
    public static class ContinuousActivityFullInfo {
        public ContinuousActivityCurrentState state;
        public RecipeFullInfo recipe;
    }

    @RequestMapping(value = "/api/continuous-activities/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey, @RequestParam String continuousActivityId) throws Exception {
        AuthCtx authCtx = null;
        boolean keepFutureIds = false;
        ContinuousActivityFullInfo ret = new ContinuousActivityFullInfo();
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIds = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            // Recipe information is read inside the read transaction, whereas the activity state
            // below is fetched after it closes.
            ret.recipe = navigatorService.getRecipeFullInfo(projectKey, continuousActivityId);
        }

        // Unlike getState, this uses getState rather than getStateOrNull and adds no placeholder,
        // and the strip step below dereferences the result directly.
        ret.state = continuousActivitiesManager.getState(projectKey, continuousActivityId);
        if (!keepFutureIds) {
            ret.state.stripFutureIds();
        }

        writeJSON(resp, ret);
    }

    /**
     * One entry per run-* directory, carrying the status and error found in that run's most recent
     * attempt directory.
     */
    static class ContinuousActivityRun {
        String runId;
        String lastStatus;
        SerializedError lastError;
    }

    /**
     * Serialised wrapper around the run list, so the JSON response is an object rather than a bare
     * array.
     */
    static class ContinuousActivityRunsList {
        List<ContinuousActivityRun> runs = new ArrayList<>();
    }

    /**
     * One entry per attempt-* directory, with status and error read from that attempt's own files.
     */
    static class ContinuousActivityAttempt {
        String attemptId;
        String status;
        SerializedError error;
    }

    static class ContinuousActivityAttemptsList {
        List<ContinuousActivityAttempt> attempts = new ArrayList<>();
    }

    @RequestMapping(value = "/api/continuous-activities/list-last-runs")
    public void listLastRuns(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey, @RequestParam String continuousActivityId, @RequestParam(required = false, defaultValue = "100") int limit) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Segments are validated after the permission check and before any File is built from
        // them.
        checkPathElement(projectKey);
        checkPathElement(continuousActivityId);

        ContinuousActivityRunsList ret = new ContinuousActivityRunsList();
        // Resolves streaming-logs/<projectKey>/<activityId>/runs. If that directory is missing or
        // is a plain file, the response is an empty run list.
        File runsDir = ApplicationConfigurator.getFile("streaming-logs", projectKey, continuousActivityId, "runs");
        if (runsDir.isDirectory()) {
            for (File runDir: runsDir.listFiles()) {
                // Entries not starting with run- are ignored, whatever they are.
                if (!runDir.getName().startsWith("run-")) {
                    continue;
                }

                ContinuousActivityRun car = new ContinuousActivityRun();
                // Drops the prefix, so directory run-abc gives runId abc.
                car.runId = runDir.getName().replace("run-", "");

                // The empty string compares below any non-empty name, so the first attempt-*
                // directory seen always replaces it.
                String mostRecentAttempt = "";
                 for (File attemptDir: runDir.listFiles()) {
                     if (!attemptDir.getName().startsWith("attempt-")) {
                         continue;
                     }

                     // Latest is chosen by plain string comparison of directory names: attempt-b
                     // beats attempt-a, and attempt-9 beats attempt-10 because '9' > '1'.
                     if (attemptDir.getName().compareTo(mostRecentAttempt) > 0) {
                         mostRecentAttempt = attemptDir.getName();
                     }
                 }

                 // A run with no attempt-* directories is still listed, with null lastStatus and
                 // lastError.
                 if (StringUtils.isNotBlank(mostRecentAttempt)) {
                     File attemptDir = new File(runDir, mostRecentAttempt);

                     File statusFile = new File(attemptDir, "status.json");
                     if (statusFile.exists() && statusFile.isFile()) {
                         // status.json holds a single JSON string value, not an object.
                         car.lastStatus = JSON.parseFile(statusFile, String.class);
                     }

                     File errorFile = new File(attemptDir, "error.json");
                     if (errorFile.exists() && errorFile.isFile()) {
                         // error.json is deserialised into SerializedError and returned with the
                         // run.
                         car.lastError = JSON.parseFile(errorFile, SerializedError.class);
                     }
                 }

                 ret.runs.add(car);
            }
        }

        // Runs are sorted in descending string order of runId, so the lexically greatest runs come
        // first and survive the limit below.
        Collections.sort(ret.runs, new Comparator<ContinuousActivityRun>() {
            @Override
            public int compare(ContinuousActivityRun a, ContinuousActivityRun b) {
                return b.runId.compareTo(a.runId);
            }
        });

        // Example: with 150 runs and the default limit of 100, the first 100 after sorting are
        // kept. A limit of 0 or -1 returns all 150.
        if (limit > 0 && ret.runs.size() > limit) {
            ret.runs = ret.runs.subList(0, limit);
        }

        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/api/continuous-activities/list-run-last-attempts")
    public void listRunAttempts(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String projectKey, @RequestParam String continuousActivityId, @RequestParam String runId, @RequestParam(required = false, defaultValue = "100") int limit) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        checkPathElement(projectKey);
        checkPathElement(continuousActivityId);
        // runId is checked as well, since it becomes part of a directory name below.
        checkPathElement(runId);

        ContinuousActivityAttemptsList ret = new ContinuousActivityAttemptsList();
        // Targets a single run directory; an unknown runId yields an empty attempt list rather
        // than an error.
        File runDir = ApplicationConfigurator.getFile("streaming-logs", projectKey, continuousActivityId, "runs", "run-" + runId);
        if (runDir.isDirectory()) {
            for (File attemptDir: runDir.listFiles()) {
                if (!attemptDir.getName().startsWith("attempt-")) {
                    continue;
                }

                ContinuousActivityAttempt cat = new ContinuousActivityAttempt();
                // Drops the prefix, so attempt-3 gives attemptId 3.
                cat.attemptId = attemptDir.getName().replace("attempt-", "");

                File statusFile = new File(attemptDir, "status.json");
                if (statusFile.exists() && statusFile.isFile()) {
                    // Each attempt's status and error are read independently, and either may stay
                    // null when its file is absent.
                    cat.status = JSON.parseFile(statusFile, String.class);
                }

                File errorFile = new File(attemptDir, "error.json");
                if (errorFile.exists() && errorFile.isFile()) {
                    cat.error = JSON.parseFile(errorFile, SerializedError.class);
                }

                ret.attempts.add(cat);
            }
        }

        // Attempts use the same descending string order as runs, so attempt ids compare as text,
        // not as numbers.
        Collections.sort(ret.attempts, new Comparator<ContinuousActivityAttempt>() {
            @Override
            public int compare(ContinuousActivityAttempt a, ContinuousActivityAttempt b) {
                return b.attemptId.compareTo(a.attemptId);
            }
        });

        // Same truncation rule as runs: only a positive limit smaller than the list size shortens
        // it.
        if (limit > 0 && ret.attempts.size() > limit) {
            ret.attempts = ret.attempts.subList(0, limit);
        }

        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/api/continuous-activities/smart-tail-attempt-log")
    public void smartTailAttemptLog(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey, @RequestParam String continuousActivityId, @RequestParam String runId, @RequestParam String attemptId, @RequestParam(defaultValue = "200") int nbLines) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        checkPathElement(projectKey);
        checkPathElement(continuousActivityId);
        checkPathElement(runId);
        // All four segments are checked because each one is embedded in the log file path.
        checkPathElement(attemptId);

        File attemptLogFile = ApplicationConfigurator.getFile("streaming-logs", projectKey, continuousActivityId, "runs", "run-" + runId, "attempt-" + attemptId, "output.log");
        // Requires a regular file; a directory named output.log also gets the 404 branch.
        if (attemptLogFile.isFile()) {
            String tail = DKUtils.tailFile(attemptLogFile, nbLines);
            // The raw tail is passed through FlowJobUtils.getSmartLogTail, and its result, not the
            // plain text, is written as JSON.
            writeJSON(resp, FlowJobUtils.getSmartLogTail(tail, null));
        } else {
            // Missing logs are reported with a 404 and a plain-text message instead of a JSON
            // body.
            resp.setStatus(404);
            resp.getWriter().write("attempt log file not found");
        }
    }

    @RequestMapping(value = "/api/continuous-activities/cat-attempt-log")
    public void catAttemptLog(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey, @RequestParam String continuousActivityId, @RequestParam String runId, @RequestParam String attemptId) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            // This endpoint resolves the user with getMandatoryUserNoXSRF, whereas the other
            // handlers use getMandatoryUser.
            authCtx = uiAuthService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        checkPathElement(projectKey);
        checkPathElement(continuousActivityId);
        checkPathElement(runId);
        checkPathElement(attemptId);

        File attemptLogFile = ApplicationConfigurator.getFile("streaming-logs", projectKey, continuousActivityId, "runs", "run-" + runId, "attempt-" + attemptId, "output.log");
        // Only existence is tested here, while smartTailAttemptLog also requires isFile.
        if (attemptLogFile.exists()) {
            // The file's bytes are streamed to the response unchanged, with the UTF-8 charset
            // declared in the header only.
            resp.setContentType("text/plain; charset=UTF-8");
            // try-with-resources closes the input stream even if copying fails partway; the
            // response stream is left to the servlet container.
            try (FileInputStream fis = new FileInputStream(attemptLogFile)) {
                IOUtils.copy(fis, resp.getOutputStream());
            }
        } else {
            resp.setStatus(404);
            resp.getWriter().write("attempt log file not found");
        }
    }

    /**
     * Rejects names that would leave or escape a single path segment: ".", "..", any '/' or '\\',
     * and NUL. Example: "../x" fails on '/', while "..." and "run..1" pass. The
     * IllegalArgumentException propagates out of the handler.
     */
    private static void checkPathElement(String name) {
        if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
    }

    @RequestMapping(value = "/api/continuous-activities/start")
    public void startContinuouActivity(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String projectKey, @RequestParam String recipeId,
                                       @RequestParam String loopParams) throws Exception {

        // A blank loopParams becomes null and is passed as such to the manager. Parsing happens
        // before authentication, so malformed JSON fails before any user lookup.
        AutoRestartingLoopParams lp = StringUtils.isNotBlank(loopParams) ? JSON.parse(loopParams, AutoRestartingLoopParams.class) : null;

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            // Starting requires WRITE_CONF on the project, not just READ_CONF.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The manager is called after the read transaction has closed, and its return value is
        // written back as the JSON response.
        writeJSON(resp, continuousActivitiesManager.start_NT(authCtx, projectKey, recipeId, lp));
    }

    @RequestMapping(value = "/api/continuous-activities/stop")
    public void stopContinuouActivity(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey, @RequestParam String recipeId) throws Exception {

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The manager is called after the read transaction has closed. Nothing is written to the
        // response body on success.
        continuousActivitiesManager.stop_NT(authCtx, projectKey, recipeId);
    }

    @RequestMapping(value = "/api/continuous-activities/get-global-status")
    public void getCAStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String recipeId) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            // The requested project gates access: WRITE_CONF skips the READ_CONF check, otherwise
            // READ_CONF must pass.
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        // The global state spans every project, not just projectKey, so it is filtered per entry
        // below.
        ContinuousActivitiesCurrentState globalState = continuousActivitiesManager.getGlobalState();
        // A second read transaction covers the per-entry permission lookups.
        try (Transaction t = transactionService.beginRead()) {
            Iterator<ContinuousActivityCurrentState> it = globalState.activities.iterator();
            while (it.hasNext()) {
                ContinuousActivityCurrentState s = it.next();
                if (!permissionsService.hasProjectPrivilege(authCtx, s.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                    // Removing through the iterator avoids ConcurrentModificationException;
                    // entries in projects the user cannot read are dropped entirely.
                    it.remove();
                } else if (!permissionsService.hasProjectPrivilege(authCtx, s.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                    // Readable projects without WRITE_CONF keep their entry but lose future ids,
                    // as in the single-project endpoints.
                    s.stripFutureIds();
                }
            }
        }
        // The filtered list is the one serialised, so the response contains only activities the
        // user may read.
        writeJSON(resp, globalState);
    }
}
