/*
 * Base for the contexts a check runs against. It holds the check time, project key, an API ticket
 * and the jobs database, plus a lazily filled map of last metric values keyed by metric id.
 * Subclasses fill lastValues in ensureLastValues, and every reader here calls that first so the
 * map is loaded before use. CheckOutcome ranks results by severity, and CheckResult carries one
 * outcome with its message and an optional error and log tail.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractCheckContext {
    public static enum CheckOutcome {
        OK,
        ERROR,
        WARNING,
        EMPTY;

        /**
         * Severity order is ERROR, WARNING, OK, EMPTY. For example, worstOf(OK, EMPTY) is OK and
         * worstOf(WARNING, OK) is WARNING; only two EMPTY or null arguments give EMPTY.
         */
        public static CheckOutcome worstOf(CheckOutcome a, CheckOutcome b) {
            if (a == ERROR || b == ERROR) {
                return ERROR;
            } else if (a == WARNING || b == WARNING) {
                return WARNING;
            } else if (a == OK || b == OK) {
                return OK;
            } else {
                return EMPTY;
            }
        }
    }

    /**
     * The fields and constructor are package-private; a context's override of
     * setParamsForPythonChecks builds this, and the Python check runner reads objectType, fullName
     * and partitionId from it.
     */
    public static class CheckParameters {
        MetricTargetType objectType;
        String partitionId;
        String fullName;

        CheckParameters(MetricTargetType objectType, String partitionId, String fullName) {
            this.objectType = objectType;
            this.partitionId = partitionId;
            this.fullName = fullName;
        }
    }

    public static class CheckResult {
        public CheckOutcome outcome;
        public String message;
        public WarningsContext.@Nullable SerializedThrowable error;
        public @Nullable SmartLogTail logTail;

        public CheckResult(CheckOutcome outcome, String message) {
            this.outcome = outcome;
            this.message = message;
        }

        public boolean isError() {
            return outcome == CheckOutcome.ERROR;
        }

        public boolean isWarning() {
            return outcome == CheckOutcome.WARNING;
        }
    }

    protected final ReadWriteJobsInternalDB jobsDatabaseService;
    private final APITicketService.Ticket ticket;
    public final long timeCheck;
    public final String projectKey;

    /**
     * Null until ensureLastValues runs. Subclasses are expected to assign it there, since
     * getCurrentValue dereferences it directly afterwards.
     */
    protected Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> lastValues = null;

    public AbstractCheckContext(long timeCheck, ReadWriteJobsInternalDB jobsDatabaseService, APITicketService.Ticket ticket, String projectKey) {
        this.timeCheck = timeCheck;
        this.jobsDatabaseService = jobsDatabaseService;
        this.ticket = ticket;
        this.projectKey = projectKey;
    }

    public long getTimeCheck() {
        return timeCheck;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> getLastValues() throws Exception {
        ensureLastValues();
        return lastValues;
    }

    public APITicketService.Ticket getTicket() {
        return ticket;
    }

    protected abstract void ensureLastValues() throws Exception;

    public ReadOnlyJobsInternalDB.MetricDataPoint getCurrentValue(String metricId) throws Exception {
        // Blank ids return null before any loading happens.
        if (StringUtils.isBlank(metricId)) {
            return null;
        }
        ensureLastValues();
        return lastValues.get(metricId);
    }

    public abstract List<ReadOnlyJobsInternalDB.MetricDataPoint> getHistory(String metricId)  throws Exception;
    /**
     * The default throws, so only contexts that override this can run Python checks;
     * AbstractPythonCheck calls it while building its request.
     */
    public CheckParameters setParamsForPythonChecks() throws Exception {
        throw new Exception("No checks possible on context of type " + getClass().getCanonicalName());
    }
}
