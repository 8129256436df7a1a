/*
 * Declares how a DSSEvent is handled alongside an InfoMessages collection, either directly or by
 * starting work whose String result comes later through a Future, plus the message codes reporters
 * use.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.server.notifications.DSSEvent;

import java.util.concurrent.Future;

public interface IntegrationEventHandler {
    void handleEvent(DSSEvent evt, InfoMessage.InfoMessages messages) throws Exception;
    Future<String> startHandlingEvent(DSSEvent evt, InfoMessage.InfoMessages messages) throws Exception;

    enum ReporterCodes implements InfoMessage.MessageCode {
        WARN_REPORTER_ATTACHMENT_FAILURE("Could not process attachment", InfoMessage.FixabilityCategory.UNKNOWN);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        ReporterCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The constant's name serves as its code, so renaming a constant changes the code
            // reported.
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        /**
         * Not marked as an override, unlike the two getters above.
         */
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

}
