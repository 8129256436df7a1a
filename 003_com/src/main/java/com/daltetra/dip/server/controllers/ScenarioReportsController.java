/*
 * Serves scenario history reports at three scopes, a single scenario, a project, or every project
 * the caller may read. These are Gantt-style run reports, activity reports, day-by-day outcome
 * summaries and the runs of one day. Each endpoint checks permissions and gathers scenarios or
 * project keys inside a read transaction. The Gantt endpoints then build a Callable from the
 * report service after that transaction closes and invoke it inside a second, fresh read
 * transaction. The outcome endpoints parse date-only strings through a shared helper and call the
 * service's _NT methods after the transaction closes, while the other endpoints parse full ISO
 * date-time strings.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.scheduler.scenarios.ProjectRunsSummary;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ScenarioReportsController extends DIPInternalControllerBase {
    @Autowired
    ProjectsService projectsService;
    @Autowired
    UIAuthService authService;
    @Autowired
    TransactionService transactionService;
    @Autowired
    ScenarioReportsService scenarioReportsService;
    @Autowired
    ScenariosService scenariosService;

    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value="/api/scenarios/get-scenario-report")
    @ResponseBody
    public ScenarioReportsService.ScenarioGantt getScenarioReport(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String scenarioId,
            @RequestParam(value="fromDate") String fromDateStr,
            @RequestParam(value="toDate") String toDateStr) throws Exception{

        // scenarioId is taken as a smart name; later calls use ref.objectId and
        // ref.getProjectKey(projectKey) rather than the raw request parameters.
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SCENARIO, scenarioId);

        // Declared outside the first transaction so the parsed dates and the built report survive
        // it.
        Callable<ScenarioReportsService.ScenarioGantt> reportCallable;
        DateTime toDate, fromDate;

        try (Transaction t = transactionService.beginRead()) {
            // Permission is checked against the scenario ref before any date is parsed, so an
            // unauthorised caller is rejected even with malformed dates.
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
            // The Joda date-time parser throws IllegalArgumentException on text it cannot parse,
            // which ends the request.
            toDate = parser.parseDateTime(toDateStr);
            fromDate = parser.parseDateTime(fromDateStr);
            // The returned scenario is unused; the call is kept for its lookup of this project and
            // id under the transaction.
            scenariosService.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }
        // Only builds the Callable; the report work happens when call() is invoked below.
        reportCallable = scenarioReportsService.getRunsReport(ref.objectId, fromDate, toDate, ref.getProjectKey(projectKey));

        try (Transaction t = transactionService.beginRead()) {
            // A new read transaction is opened just for running the report, so it does not run
            // under the permission-check transaction.
            return reportCallable.call();
        }
    }


    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/scenarios/get-project-report")
    @ResponseBody
    public ScenarioReportsService.ScenarioGantt getProjectReport(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam(value="fromDate") String fromDateStr,
            @RequestParam(value="toDate") String toDateStr) throws Exception{

        Callable<ScenarioReportsService.ScenarioGantt> reportCallable;
        DateTime toDate, fromDate;

        try (Transaction t = transactionService.beginRead()) {
            // Project-level READ_CONF is required, not the dashboard permission used for a single
            // scenario.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
            toDate = parser.parseDateTime(toDateStr);
            fromDate = parser.parseDateTime(fromDateStr);

            logger.info("Collecting infos for scenarios in the time range " + fromDateStr + " / " + toDateStr);
        }

        // Passes null in place of a scenario id, where getScenarioReport passes ref.objectId.
        reportCallable = scenarioReportsService.getRunsReport(null, fromDate, toDate, projectKey);

        try (Transaction t = transactionService.beginRead()) {
            return reportCallable.call();
        }
    }


    @AuditedCall({"msgType", "scenarios-get-history"})
    @RequestMapping(value="/api/scenarios/get-instance-report")
    @ResponseBody
    public ScenarioReportsService.ScenarioGantt getInstanceReport(
            HttpServletRequest req,
            @RequestParam(value="fromDate") String fromDateStr,
            @RequestParam(value="toDate") String toDateStr) throws Exception{

        Callable<ScenarioReportsService.ScenarioGantt> reportCallable;
        DateTime toDate, fromDate;
        String[] keys;

        try (Transaction t = transactionService.beginRead()) {
            // Only projects where the user holds READ_CONF are listed, so no per-project checkPerm
            // is made; the keys array is sized to that list and filled in list order, and an empty
            // list yields an empty array.
            List<ProjectsService.UIProject> summaries = projectsService.listAccessibleUnsafe(authService.getMandatoryUser(req), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            keys = new String[summaries.size()];
            int i = 0;
            for (ProjectsService.UIProject summary : summaries) {
                keys[i++] = summary.projectKey;
            }

            DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
            toDate = parser.parseDateTime(toDateStr);
            fromDate = parser.parseDateTime(fromDateStr);

            logger.info("Collecting infos for scenarios in the time range " + fromDateStr + " / " + toDateStr);
        }

        reportCallable = scenarioReportsService.getRunsReport(null, fromDate, toDate, keys);

        try (Transaction t = transactionService.beginRead()) {
            return reportCallable.call();
        }
    }

    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/scenarios/get-project-activities")
    @ResponseBody
    public ScenarioReportsService.ScenarioActivity getProjectActivities(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam(value="fromDate") String fromDateStr,
            @RequestParam(value="toDate") String toDateStr) throws Exception{
        // Unlike the Gantt endpoints, the activities report is computed inside the same
        // transaction as the permission check.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
            DateTime toDate = parser.parseDateTime(toDateStr);
            DateTime fromDate = parser.parseDateTime(fromDateStr);

            logger.info("Collecting infos for scenarios in the time range " + fromDateStr + " / " + toDateStr);
            return scenarioReportsService.getActivitiesReport(projectKey, null, fromDate, toDate);
        }
    }

    /**
     * Holds the two parsed bounds shared by the outcome endpoints.
     */
    private static class OutcomesFromTo {
        public DateTime from;
        public DateTime to;
    }

    /**
     * Uses the Joda date-only parser rather than the date-time parser, and runs outside any
     * transaction before any permission check, so a malformed date fails before the caller is
     * checked. The millisecond and UTC log lines show which instants each parsed day became.
     */
    private OutcomesFromTo parseAndLogGetOutcomesParams(String fromDateStr, String toDateStr) {
        logger.info("Date range sent  " + fromDateStr + " " + toDateStr);

        OutcomesFromTo ret = new OutcomesFromTo();

        DateTimeFormatter parser = ISODateTimeFormat.dateParser();
        ret.from = parser.parseDateTime(fromDateStr);
        ret.to = parser.parseDateTime(toDateStr);

        logger.info("Date range       " + ret.from.getMillis() + " " + ret.to.getMillis());
        logger.info("Date range (utc) " + DKUtils.isoFormatReadableByDateFormat(ret.from.getMillis()) + " " + DKUtils.isoFormatReadableByDateFormat(ret.to.getMillis()));
        logger.info("Collecting infos for scenarios in the time range " + fromDateStr + " / " + toDateStr);

        return ret;
    }

    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/scenarios/get-outcomes-summary")
    @ResponseBody
    public ProjectRunsSummary getOutcomesSummary(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam(value="fromDate") String fromDateStr,
            @RequestParam(value="toDate") String toDateStr) throws Exception {

        // Bounds are parsed before the transaction opens; only the permission check and the
        // scenario list need it.
        OutcomesFromTo oft = parseAndLogGetOutcomesParams(fromDateStr, toDateStr);

        List<Scenario> scenarios;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            scenarios = scenariosService.listUnsafe(projectKey);
        }
        // The summary is computed after the transaction has closed, from the scenarios already
        // loaded.
        return scenarioReportsService.getSummaryDayReport_NT(projectKey, oft.from, oft.to, scenarios);
    }


    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/scenarios/get-outcomes")
    @ResponseBody
    public ScenarioReportsService.ScenarioDays getOutcomes(
            HttpServletRequest req,
            @RequestParam(required = false) String projectKey,
            @RequestParam(required = false) String scenarioId,
            @RequestParam(value="fromDate") String fromDateStr,
            @RequestParam(value="toDate") String toDateStr,
            @RequestParam(required = false, defaultValue = "false") boolean includeOutOfDatesScenarios) throws Exception {

        // Dates are parsed first, so bad input fails before the scope of scenarios is worked out.
        OutcomesFromTo oft = parseAndLogGetOutcomesParams(fromDateStr, toDateStr);

        List<Scenario> scenarios = Lists.newArrayList();

        try (Transaction t = transactionService.beginRead()) {
            // Three scopes: with both projectKey and scenarioId, only that scenario; with
            // projectKey alone, all its scenarios; otherwise every scenario in every project the
            // user can read with READ_CONF. For example, a scenarioId sent without a projectKey
            // falls to the last branch and the scenarioId is ignored.
            if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(scenarioId)) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                scenarios.add(scenariosService.getMandatoryUnsafe(projectKey, scenarioId));
            } else if (StringUtils.isNotBlank(projectKey) && StringUtils.isBlank(scenarioId)) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                scenarios.addAll(scenariosService.listUnsafe(projectKey));
            } else {
                List<ProjectsService.UIProject> summaries = projectsService.listAccessibleUnsafe(authService.getMandatoryUser(req), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                for (ProjectsService.UIProject summary : summaries) {
                    scenarios.addAll(scenariosService.listUnsafe(summary.projectKey));
                }
            }
        }
        // includeOutOfDatesScenarios defaults to false when the request omits it; the report runs
        // after the transaction has closed.
        return scenarioReportsService.getDayReport_NT(oft.from, oft.to, scenarios, includeOutOfDatesScenarios);
    }

    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/scenarios/get-outcomes-details")
    @ResponseBody
    public ScenarioReportsService.ScenarioDayRuns getOutcomesDetails(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String scenarioId,
            @RequestParam(value = "date") String dateStr) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            // Only READ_CONF on the project is checked; scenarioId is passed to the service
            // without its own lookup here.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            logger.info("Details for date " + dateStr);
            DateTimeFormatter parser = ISODateTimeFormat.dateParser();
            // Date-only parse, as for the outcome ranges, giving the single day whose runs are
            // reported.
            DateTime date = parser.parseDateTime(dateStr);
            logger.info("Date       " + date.getMillis());
            logger.info("Date (utc) " + DKUtils.isoFormatReadableByDateFormat(date.getMillis()));
            logger.info("Collecting details for scenario on day " + dateStr);
            return scenarioReportsService.getDayReportDetails(projectKey, scenarioId, date);
        }
    }

    /**
     * Static, so it is set up once for the class and shared by every request and by the date
     * helper.
     */
    private static final Logger logger = Logger.getLogger("dip.controllers.scenario.reports");
}
