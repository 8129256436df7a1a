/*
 * Sends scenario reports by running a shell process configured on an integration channel.
 * CHANNEL_META registers the "shell" channel type for the "shell-scenario" integration, and
 * SCENARIO_META builds handlers for that integration. The constructor loads the channel in a read
 * transaction, checks channel use when asked, and keeps the channel's configuration. For each
 * event, handleEvent creates a temporary working folder and builds either a direct sh -c command
 * or a script file run by sh. It fills the environment from the scenario lookup and runs the
 * process while the folder still exists.
 */
package com.daltetra.dip.integrations.misc;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AbstractIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * Send scenario reports by running a shell command
 */
public class ShellScenarioIntegrationHandler extends AbstractIntegrationEventHandler {

    /**
     * COMMAND runs the channel's command string; FILE writes the channel's script to a file and
     * runs that.
     */
    public enum ShellSenderType {
        FILE, COMMAND,
    }

    public static class ShellCommandChannelConfiguration implements IntegrationChannelParams {

        public ShellSenderType type = ShellSenderType.COMMAND;
        public String command; // run with sh -c; in FILE mode, optional command that gets the script file path as argument
        public String script; // the script to execute in FILE mode (sh is used)
    }

    /**
     * Hook settings: which channel to use, and either every scenario variable or an explicit list
     * of key/template pairs as environment variables.
     */
    public static class ShellCommandMessagingConfiguration implements IntegrationParams {

        public String channelId;
        public boolean sendEverythingAsVariables = false;
        public List<SimpleKeyValue> variables = Lists.newArrayList();
    }

    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return ShellCommandChannelConfiguration.class;
        }

        @Override
        public String getType() {
            return "shell";
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "shell-scenario";
        }
    };

    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "shell-scenario";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return ShellCommandMessagingConfiguration.class;
        }

        @Override
        public ShellScenarioIntegrationHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging,
                                                            PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {

            // Passes the permission context on, so the constructor can check channel use before
            // any event is handled.
            return new ShellScenarioIntegrationHandler(authCtx, messaging.getConfigurationAs(ShellCommandMessagingConfiguration.class),
                    permissionCheckContext);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
        }
    };

    private final ShellCommandChannelConfiguration channelParams;
    private final ShellCommandMessagingConfiguration params;

    public ShellScenarioIntegrationHandler(AuthCtx authCtx, ShellCommandMessagingConfiguration params, IntegrationMeta.PermissionCheckContext permissionCheckContext)
            throws IOException, DKUSecurityException {
        this.params = params;
        // Beans are fetched from the Spring context here because the constructor needs them at
        // once and the class has no injected fields.
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        IntegrationChannelsDAO dao = SpringUtils.getBean(IntegrationChannelsDAO.class);
        IntegrationChannelPermissionsService integrationChannelPermissionsService = SpringUtils.getBean(IntegrationChannelPermissionsService.class);
        IntegrationChannel channel;
        try (Transaction t = transactionService.beginRead()) {
            // Fails if no channel has this id, before the permission check or any configuration
            // read.
            channel = dao.getMandatory(params.channelId);
        }
        // The check is skipped when the caller's context turns it off; otherwise a refused user
        // gets a security exception and no handler is built.
        if (permissionCheckContext.checkCanUseIntegrationChannel) {
            integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
        }
        channelParams = channel.getConfigurationAs(ShellCommandChannelConfiguration.class);
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {

        ScenarioReportEvent sre = (ScenarioReportEvent) event;
        StringSubstitutor substitutor = new StringSubstitutor(sre.lookup);
        // The try block keeps the temporary folder open until the process has run, so the script
        // file still exists while sh reads it.
        try (AutoDelete tmpDir = FlowJobUtils.getTmpFolder("shell-integration", "shellsend")) {

            ProcessBuilder pb;
            if (channelParams.type == ShellSenderType.COMMAND) {
                pb = new ProcessBuilder("sh", "-c", channelParams.command);
            } else {
                File scriptFile = new File(tmpDir, "send_script");
                // The script is rewritten on every event, into a folder created for this run.
                FileUtils.write(scriptFile, channelParams.script);
                if (StringUtils.isBlank(channelParams.command)) {
                    pb = new ProcessBuilder("sh", scriptFile.getAbsolutePath());
                } else {
                    // The script's absolute path is passed to sh after the command string.
                    pb = new ProcessBuilder("sh", "-c", channelParams.command, scriptFile.getAbsolutePath());
                }
            }
            // The process runs with the temporary folder as its working folder, so relative paths
            // written by the command or script land there.
            pb.directory(tmpDir);
            // ProcessBuilder's environment starts as a copy of the server process's environment;
            // the entries below are applied on top of it.
            if (params.sendEverythingAsVariables) {
                for (Map.Entry<String, String> variable : sre.lookup.getAllVariablesForEnv().entrySet()) {
                    if (StringUtils.isBlank(variable.getKey())) {
                        logger.warn("Variable without name. Skipping");
                    } else if (StringUtils.isBlank(variable.getValue())) {
                        logger.info("Variable for shell " + variable.getKey() + " = ");
                        // A blank value removes an inherited variable of that name instead of
                        // setting it to an empty string.
                        pb.environment().remove(variable.getKey());
                    } else {
                        logger.info("Variable for shell " + variable.getKey() + " = " + variable.getValue());
                        pb.environment().put(variable.getKey(), variable.getValue());
                    }
                }
            } else {
                for (SimpleKeyValue variable : params.variables) {
                    if (StringUtils.isBlank(variable.key)) {
                        logger.warn("Variable without name. Skipping");
                        continue;
                    }
                    // Templates are filled from the scenario lookup; unresolved ${x} references
                    // stay as literal text. If a value is blank before or after substitution, the
                    // variable is not set, and any inherited value of that name remains.
                    String value = StringUtils.isBlank(variable.value) ? null : substitutor.replace(variable.value);
                    logger.info("Variable for shell " + variable.key + " = " + value);
                    if (StringUtils.isNotBlank(value)) {
                        pb.environment().put(variable.key, value);
                    }
                }
            }
            // Runs the process built above, still within the temporary-folder scope.
            DKUtils.execAndLogThrows(pb);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.sender.shell");
}
