/*
 * Reports a failed import as a coded exception that carries a whole collection of info messages
 * rather than one text. Both constructors end in the two-argument form, which adds the causing
 * message to the collection. getMessage reports the first fatal message when there is one. The
 * nested enum supplies the single error code, tied to a bad-request status.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.exceptions.CodedException;

import org.springframework.http.HttpStatus;

public class MultiImportException extends CodedException {
    /**
     * Holds the caller's InfoMessages instance itself, so the message appended by the constructor
     * is visible to the caller too.
     */
    public final InfoMessages infoMessages;

    public static class SingleException extends Exception {
        public final InfoMessage infoMessage;

        public SingleException(InfoMessage infoMessage) {
            this.infoMessage = infoMessage;
        }
    }


    public MultiImportException(Severity severity, String title, String message) {
        // Starts from an empty collection, so it ends holding just this one message.
        this(new InfoMessages(), new SingleException(new InfoMessage(severity, title, message)));
    }

    public MultiImportException(InfoMessages messages, SingleException cause) {
        // The cause's text becomes the fallback message when no fatal entry exists.
        super(MultiImportCodes.ERR_IMPORT_FAILED, cause.infoMessage.toString());
        this.infoMessages = messages;
        this.infoMessages.addMessage(cause.infoMessage);
    }

    @Override
    public String getMessage() {
        InfoMessage infoMessage = infoMessages.firstFatal();
        // A null here means no fatal entry, so the cause's text from the constructor is returned.
        if (infoMessage != null) return infoMessage.message;
        return super.getMessage();
    }

    public enum MultiImportCodes implements MessageCode {
        ERR_IMPORT_FAILED("Cannot perform the import", FixabilityCategory.DATA);

        private final String title;
        private final FixabilityCategory fixability;

        MultiImportCodes(String title, FixabilityCategory fixability) {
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

        @Override
        public FixabilityCategory getFixability() {
            return fixability;
        }

        @Override
        public HttpStatus getHttpStatus() {
            // Every code of this enum maps to HTTP 400.
            return HttpStatus.BAD_REQUEST;
        }
    }
}
