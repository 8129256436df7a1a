/*
 * An import failure that carries the full set of info messages gathered during the import. The
 * failing message is appended to that set when the exception is built. getMessage reports the
 * first fatal message in the set, falling back to the coded error text. Its code always maps to
 * HTTP 400.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;

import org.springframework.http.HttpStatus;

/**
 * Exception thrown when an import fails.
 * It wraps a SingleException holding an infoMessage, which is added to the given infoMessages.
 */
public class MultiImportException extends CodedException {

    public final InfoMessage.InfoMessages infoMessages;

    public static class SingleException extends Exception {
        public final InfoMessage infoMessage;

        public SingleException(InfoMessage infoMessage) {
            this.infoMessage = infoMessage;
        }
    }

    public MultiImportException(InfoMessage.InfoMessages infoMessages, SingleException cause) {
        // The default message is the failing message's string form. It is used only when the set
        // holds no fatal message.
        super(MultiImportCodes.ERR_IMPORT_FAILED, cause.infoMessage.toString());
        this.infoMessages = infoMessages;
        // This appends to the caller's collection itself, so the caller's infoMessages also gain
        // the failing message.
        this.infoMessages.addMessage(cause.infoMessage);
    }

    @Override
    public String getMessage() {
        // the first fatal message takes precedence over the default one
        final InfoMessage infoMessage = infoMessages.firstFatal();
        // An earlier fatal message already in the set wins over the one added by the constructor.
        if (infoMessage != null) return infoMessage.message;
        return super.getMessage();
    }

    public enum MultiImportCodes implements InfoMessage.MessageCode {
        ERR_IMPORT_FAILED("Cannot perform the import", InfoMessage.FixabilityCategory.DATA);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        MultiImportCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }

        @Override
        public HttpStatus getHttpStatus() {
            // Every import failure is reported as a client error, matching the DATA fixability
            // category.
            return HttpStatus.BAD_REQUEST;
        }
    }
}
