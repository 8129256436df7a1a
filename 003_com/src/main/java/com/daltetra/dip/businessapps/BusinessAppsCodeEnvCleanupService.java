/*
 * Deletes the code env referenced by a business application, but only when the reference is
 * complete and the env exists and is managed by that application. If looking up the env throws,
 * the error is logged and the env is treated as not existing. Before deleting, the caller must
 * hold the MANAGE_USERS privilege on the env. A missing privilege is logged as a warning and
 * nothing is removed, while other exceptions from deletion reach the caller. Deletion goes through
 * the design-node or automation-node service, chosen by node type, and any resulting messages are
 * logged at their highest severity.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Joiner;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages removal of code env associated to a business app.
 */
@Service
public class BusinessAppsCodeEnvCleanupService {
    @Autowired private PermissionsService permissionsService;

    /**
     * Remove a code env, if it exists and is indeed managed by that business app.
     *
     * If we lack the necessary privileges, we remove nothing but we also do not fail.
     */
    public void handleCodeEnvRemoval(DSSAuthCtx authCtx, String businessAppId, CodeEnvModel.UsedCodeEnvRef codeEnv) {
        // A null reference, a null language or a blank name means there is no env to remove, so
        // the method returns without logging.
        if (codeEnv == null || codeEnv.envLang == null || StringUtils.isBlank(codeEnv.envName)) {
            // Nothing to remove
            return;
        }

        // Only remove code envs that actually exist and are managed by the business app directly
        boolean codeEnvExists = false;
        // A failed lookup leaves `codeEnvExists` false, so the env is kept rather than deleted
        // when its status is unknown.
        try {
            codeEnvExists = BusinessAppCodeEnvUtils.codeEnvExistsForBusinessApp(codeEnv.envLang, codeEnv.envName);
        } catch (Exception e) {
            logger.error("Exception accessing associated code env. Will not try to remove it.", e);
        }
        if (!codeEnvExists) {
            logger.infoV("Code env associated to Business Application %s does not exist or is not managed by the Business Application. Not deleting it.", businessAppId);
            return;
        }

        try {
            // `checkCodeEnvPrivileges` throws DKUSecurityException when the privilege is missing.
            // The catch at the end turns that into a warning.
            permissionsService.checkCodeEnvPrivileges(authCtx, codeEnv.envLang, codeEnv.envName, Privileges.CodeEnvLevelPrivilegeType.MANAGE_USERS); // throws
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
            CodeEnvModel.EnvDeletionResult deletionResult;
            // Only automation and design nodes have code envs. Any other node type throws
            // IllegalArgumentException, which is not caught here.
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION: deletionResult = automationNodeCodeEnvsService().doDeleteCodeEnv(codeEnv.envLang, codeEnv.envName, authCtx, logTailBuilder); break;
                case DESIGN: deletionResult = designNodeCodeEnvsService().doDeleteCodeEnv(codeEnv.envLang, codeEnv.envName, authCtx, logTailBuilder); break;
                default: throw new IllegalArgumentException("No code envs on nodes of type "+ApplicationConfigurator.getNodeType());
            }
            // Nothing is logged when deletion produced no messages.
            if (!deletionResult.messages.messages.isEmpty()) {
                // Dump the infos in the log
                deletionResult.messages.summarize();
                assert deletionResult.messages.maxSeverity != null;
                // Maps the messages' maximum severity to `InfoMessage.Severity`, whose log level
                // is used for both lines. The assert and the switch expect `maxSeverity` to be set
                // whenever messages exist.
                InfoMessage.Severity severity =
                        switch (deletionResult.messages.maxSeverity) {
                            case ERROR -> InfoMessage.Severity.ERROR;
                            case WARNING -> InfoMessage.Severity.WARNING;
                            case INFO -> InfoMessage.Severity.INFO;
                            case SUCCESS -> InfoMessage.Severity.SUCCESS;
                        };
                logger.log(severity.logLevel, "On deletion of code env associated to Business Application " + businessAppId + ":" + deletionResult.messages.report());
                // The deletion output captured in the log tail is joined line by line and logged
                // after the message report.
                String smartLog = Joiner.on("\n").join(logTailBuilder.get().getLines());
                logger.log(severity.logLevel, "On deletion of code env associated to Business Application " + businessAppId + ":" + smartLog);
            }
        } catch (DKUSecurityException e) {
            logger.warnV(e, "Did not have the privileges to remove managed code env %s. Did not remove it.", codeEnv.envName);
        }
    }

    /**
     * The service is looked up from the Spring context on each call, rather than injected as a
     * field.
     */
    private static DesignNodeCodeEnvsService designNodeCodeEnvsService() {
        return SpringUtils.getBean(DesignNodeCodeEnvsService.class);
    }

    private static AutomationNodeCodeEnvsService automationNodeCodeEnvsService() {
        return SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps");
}
