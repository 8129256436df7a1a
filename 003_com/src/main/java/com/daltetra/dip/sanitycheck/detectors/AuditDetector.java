/*
 * Checks the instance's general settings for two gaps: no Log4J target among the audit-trail
 * targets, and an enabled event server with no targets. The settings are read once inside a read
 * transaction. Each check runs only if its code is not in the exclusion list, and each adds at
 * most one warning.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks if there's no local Log4J audit target added
 * Checks if there's no event server audit target added
 */

@Component
public class AuditDetector implements SanityCheckDetectorBase {
    /**
     * Both dependencies are field-injected by Spring, and runAnalysis relies on both being set.
     */
    @Autowired
    TransactionService transactionService;
    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    /**
     * getCode returns the constant's name, which is the string matched against the exclusion list.
     */
    public enum Codes implements MessageCode {
        WARN_MISC_AUDIT_NO_LOG4J_LOCAL_TARGET("Auditing - no Log4j local target",FixabilityCategory.ADMIN_SETTINGS_MISC),
        WARN_MISC_EVENT_SERVER_NO_TARGET("Event Server - no target",FixabilityCategory.ADMIN_SETTINGS_MISC),

        ;
        private final String title;
        private final FixabilityCategory fixability;

        Codes(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }
        @Override
        public String getCodeTitle() {
            return title;
        }
        public FixabilityCategory getFixability() {
            return fixability;
        }
    }

    public List<MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messageList = new SanityCheckInfoMessages();

        // When both codes are excluded, returns an empty result without reading the settings.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(MessageCode::getCode).collect(Collectors.toList()))) {
            return messageList;
        }

        GeneralSettingsDAO.GeneralSettings settings;
        // A failure to read the settings is logged and reported as one fatal message. The method
        // then returns at once, so neither check runs without settings.
        try (Transaction tx = transactionService.beginRead()) {
            settings =  generalSettingsDAO.getUnsafe();
        } catch (Exception e) {
            logger.error("Unable to get general settings", e);
            messageList.addMessage(createFatalMessage(e));
            return messageList;
        }

        // Is there a Log4J target defined?
        if (!exclusionList.contains(Codes.WARN_MISC_AUDIT_NO_LOG4J_LOCAL_TARGET.getCode()) && settings.auditTrailSettings.targets.stream().noneMatch(target -> target instanceof Log4JTargetSettings)) {
            messageList.withWarning(Codes.WARN_MISC_AUDIT_NO_LOG4J_LOCAL_TARGET,
                "No `Log4J` target has been set in the instance's audit settings. Events won't be recorded.");
        }

        // If there's no target for the event server
        if (!exclusionList.contains(Codes.WARN_MISC_EVENT_SERVER_NO_TARGET.getCode()) && "true".equals(ApplicationConfigurator.getIniValue("eventserver","enabled","false"))
            && settings.eventServerSettings.targets.size() == 0) {
            messageList.withWarning(Codes.WARN_MISC_EVENT_SERVER_NO_TARGET,
                "Event server is enabled but there is no target defined. All received events will be dropped.");
        }

        return messageList;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.auditdetector");
}
