/*
 * Copies graphite monitoring settings from the collectd section of install.ini into general
 * settings, but only when no graphite server URL is configured yet. execute builds a small Spring
 * context holding just the beans the settings DAO and transaction need, then refreshes it. It then
 * reads, changes and saves the settings inside one write transaction.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.git.ProjectCommitModeService;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.variables.BackendVariablesService;

import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SetMonitoringConfigCommand extends CLICommandWithInvalidateCommonFilesCache {

    @Override
    public String usageString() {
        return "dku __set-monitoring-config";
    }

    @Override
    public String description() {
        return "Populates the graphite settings with values extracted from install.ini";
    }

    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // Quiets Spring's own logging before the context is built.
        Logger.getLogger("org.springframework").setLevel(Level.WARN);
        ApplicationConfigurator.autoconfigure();

        try (final AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(GeneralSettingsDAO.class);
            appContext.register(BackendVariablesService.class);
            appContext.register(ProjectCommitModeService.class);
            appContext.register(ScenarioRunContext.class);
            appContext.register(FilesBasedConnectionsDAO.class);

            // Refresh must follow every register call so that SpringUtils.getBean can resolve
            // GeneralSettingsDAO below.
            appContext.refresh();

            // The transaction service is created directly rather than taken from the context. Both
            // resources close in reverse order on exit.
            try (DKUTransactionService ts = new DKUTransactionService(); RWTransaction rwt = ts.beginWriteAsDSS()) {
                GeneralSettings settings = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe();

                if(StringUtils.isBlank(settings.graphiteServerUrl)) { // do not modify existing settings
                    final String graphiteServer = ApplicationConfigurator.getIniValue("collectd", "graphite_server");
                    final String prefix = ApplicationConfigurator.getIniValue("collectd", "prefix");
                    // The ini interval is in seconds and is stored as whole minutes by integer
                    // division. An unset interval gives 300 / 60 = 5, "90" gives 1, and "30" is
                    // raised to 60 and gives 1. A non-numeric value makes parseInt throw and
                    // aborts the command.
                    int interval = 300; // default interval is 5 minutes, which is converted to 5 in the new graphite setting
                    final String intervalAsString = ApplicationConfigurator.getIniValue("collectd", "interval");
                    if(intervalAsString != null) {
                        interval = Integer.parseInt(intervalAsString);
                        interval = interval < 60 ? 60 : interval; // saved as whole minutes, so the minimum is 1 minute
                    }

                    settings.graphiteServerUrl = graphiteServer;
                    // With an ini prefix of "dss", the stored value is "dss.backend.".
                    settings.graphiteMetricPrefix = prefix + ".backend.";
                    settings.graphiteReportingDelay = interval / 60;

                    SpringUtils.getBean(GeneralSettingsDAO.class).save(settings);

                    // Commits only when the settings were changed; otherwise the transaction
                    // closes without a commit.
                    rwt.commit("CLI: Enabled Monitoring integration (from command-line)");
                }
            }
        }

        return 0;
    }

    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    }
}
