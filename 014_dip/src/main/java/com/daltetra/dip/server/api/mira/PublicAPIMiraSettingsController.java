/*
 * Serves the admin-only public HTTP endpoints that read and replace the agent management settings.
 * GET returns the public view of the current dynamic-field settings. PUT guards against lost
 * updates by comparing the client's fetchedRevision with a SHA-256 hash of the stored settings. It
 * also asks for explicit confirmation when a timezone or week-start change would discard stored
 * platform metrics. After the write transaction closes, metrics that no longer match are deleted
 * from the SQLite store under its write lock. Alert configuration is reconciled when the timezone
 * or the global KPIs changed.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.FilesBasedMiraOperationalMetricsFetchStateDAO;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraBusinessMonitoringConfiguration;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsTable;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.MiraDynamicFieldsService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMiraSettingsController extends PublicAPIControllerBase {

  @Autowired private TransactionService transactionService;
  @Autowired private MetaAuthService authService;
  @Autowired private IPermissionsService permissionsService;
  @Autowired private MiraSettingsService miraSettingsService;
  @Autowired private MiraDynamicFieldsService miraDynamicFieldsService;
  @Autowired private MiraInfrasDAO infrasDAO;
  @Autowired private MiraAgentsDAO agentsDAO;
  @Autowired private MiraSQLiteStore miraSQLiteStore;
  @Autowired private MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;
  @Autowired private FilesBasedMiraOperationalMetricsFetchStateDAO operationalMetricsFetchStateDAO;
  @Autowired private AlertConfigurationReconciliationService alertConfigurationReconciliationService;

  @AuditedCall({"msgType", "agent-management-settings-get"})
  @RequestMapping(value = "/publicapi/agent-management/settings", method = RequestMethod.GET)
  @ResponseBody
  public MiraSettings getSettings(HttpServletRequest req) throws Exception {
    // The agent-management check runs before any transaction is opened or any credentials are
    // resolved.
    AgentManagementUtils.failIfNotAgentManagement();
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      // Authentication and the admin check happen inside the read transaction, which also covers
      // the settings read.
      permissionsService.checkAdmin(authCtx);
      return miraSettingsService.toPublicSettings(miraDynamicFieldsService.getSettings());
    }
  }

  @AuditedCall({"msgType", "agent-management-settings-save"})
  @RequestMapping(value = "/publicapi/agent-management/settings", method = RequestMethod.PUT)
  @ResponseBody
  public Object saveSettings(
      HttpServletRequest req,
      HttpServletResponse resp,
      @RequestBody MiraSettingsService.MiraSettingsUpdate update) throws Exception {
    AgentManagementUtils.failIfNotAgentManagement();
    // A missing body is rejected before a write transaction is started.
    if (update == null) {
      throw new IllegalArgumentException("Agent Management settings are required");
    }
    // These flags are final and assigned inside the try block so that they stay usable after the
    // transaction closes, where the metric deletion runs.
    final boolean deleteAllPlatformMetrics;
    final boolean deleteWeeklyPlatformMetrics;
    MiraSettings saved;
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = t.getUser();
      permissionsService.checkAdmin(authCtx);
      // The previous settings are read inside the same write transaction, so the revision check,
      // the change detection and the save all see one state.
      MiraSettings previous = miraSettingsService.getSettingsUnsafe_AutoTXN();
      // The revision is the hex SHA-256 of the compact JSON of the stored settings, so any change
      // to a serialized field produces a new value; conflict responses hand it back to the client.
      String currentRevision = org.apache.commons.codec.digest.DigestUtils.sha256Hex(com.daltetra.dip.utils.JSON.forFileNonPretty(previous));
      String fetchedRevision = StringUtils.trimToNull(update.fetchedRevision);
      // A blank or absent fetchedRevision trims to null and skips the check, so such a request
      // overwrites without a concurrency check.
      if (fetchedRevision != null && !StringUtils.equals(fetchedRevision, currentRevision)) {
        // Returning from inside the try-with-resources closes the transaction without a commit, so
        // nothing is saved on a stale revision.
        resp.setStatus(HttpServletResponse.SC_CONFLICT);
        PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict();
        conflict.code = "STALE_REVISION";
        conflict.message = "Agent Management settings changed since they were read";
        conflict.currentRevision = currentRevision;
        return conflict;
      }
      // The update object is converted into MiraSettings by serializing it to JSON and parsing it
      // back.
      MiraSettings submitted = JSON.parse(JSON.json(update), MiraSettings.class);
      MiraSettings normalized = miraDynamicFieldsService.normalizeSettingsForSave(submitted);
      deleteAllPlatformMetrics = !StringUtils.equals(previous.timezone, normalized.timezone);
      // A timezone change takes precedence: if the timezone changes from A to B and the week start
      // changes from MONDAY to SUNDAY, deleteAll is true and deleteWeekly is false, because
      // deleting all metrics already covers the weekly ones.
      deleteWeeklyPlatformMetrics =
          !deleteAllPlatformMetrics && previous.metricsWeekStartDay != normalized.metricsWeekStartDay;
      // Without confirmMetricReset the client gets a 409 carrying the impact flags and the current
      // revision, so it can resend with confirmation against that same revision; nothing is
      // committed.
      if ((deleteAllPlatformMetrics || deleteWeeklyPlatformMetrics) && !update.confirmMetricReset) {
        resp.setStatus(HttpServletResponse.SC_CONFLICT);
        MiraSettingsService.MetricResetImpact impact = new MiraSettingsService.MetricResetImpact();
        impact.confirmationRequired = true;
        impact.deleteAllPlatformMetrics = deleteAllPlatformMetrics;
        impact.deleteWeeklyPlatformMetrics = deleteWeeklyPlatformMetrics;
        impact.currentRevision = currentRevision;
        return impact;
      }
      saved = miraDynamicFieldsService.saveSettings(authCtx, normalized);
      // Reconciliation is registered as a post-commit hook only when global KPI ids changed, so it
      // never runs for a rolled-back save.
      if (!MiraBusinessMonitoringConfiguration
          .getChangedGlobalKPIIds(previous.businessKPIs, saved.businessKPIs)
          .isEmpty()) {
        t.onPostCommit(() -> alertConfigurationReconciliationService.reconcileCurrentConfiguration());
      }
      t.commit("Save Agent Management public API settings");
    }
    // Deletion runs after the settings transaction has closed; the finally block still reconciles
    // the timezone change if deletion throws.
    try {
      deleteIncompatiblePlatformMetrics(saved, deleteAllPlatformMetrics, deleteWeeklyPlatformMetrics);
    } finally {
      if (deleteAllPlatformMetrics) {
        alertConfigurationReconciliationService.reconcileMonitoringTimezoneChange();
      }
    }
    return miraSettingsService.toPublicSettings(saved);
  }

  /**
   * Does nothing when neither flag is set. Otherwise it resets the fetch watermarks, telling the
   * DAO whether all metrics or only weekly ones are affected. Then, while holding the store's
   * write lock, it deletes either every metric whose timezone differs from the saved one or only
   * the weekly metrics whose week start differs, and commits.
   */
  private void deleteIncompatiblePlatformMetrics(
      MiraSettings saved,
      boolean deleteAllPlatformMetrics,
      boolean deleteWeeklyPlatformMetrics) throws Exception {
    if (!deleteAllPlatformMetrics && !deleteWeeklyPlatformMetrics) {
      return;
    }
    operationalMetricsFetchStateDAO.resetWatermarks(deleteAllPlatformMetrics);
    SQLConnectionProvider.SQLConnectionWrapper connection = null;
    try (AutoCloseable writeLock = miraSQLiteStore.lockWrites()) {
      connection = miraSQLiteStore.openConnection();
      if (deleteAllPlatformMetrics) {
        platformOperationalMetricsTable.deleteMetricsWithDifferentTimezone(connection, saved.timezone);
      } else {
        platformOperationalMetricsTable.deleteWeeklyMetricsWithDifferentWeekStartDay(
            connection,
            saved.metricsWeekStartDay.name());
      }
      connection.commit();
    } catch (Exception e) {
      SQLUtils.unsafeRollbackAndClose(connection);
      connection = null;
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Lists every infra and concatenates the agents of each one; the result is an empty list when
   * there are no infras.
   */
  private List<KnownAgent> listAllAgentsUnsafe() throws Exception {
    List<KnownAgent> agents = new ArrayList<>();
    for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
      agents.addAll(agentsDAO.listForInfraUnsafe(infra.name));
    }
    return agents;
  }
}
