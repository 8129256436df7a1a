/*
 * Extends the serialized error form with an optional HTTP status code and header map, and defines
 * IOException wrappers so a serialized error can be thrown and later read back. Building an
 * APIError from an APIErrorException that wraps an APIError copies its status code, so the status
 * survives a throw and a rebuild. The withCode override returns APIError so chained calls keep the
 * subtype.
 */
package com.daltetra.common.server;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.jcleanstack.StackUnicizer;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class APIError extends SerializedError {

    /**
     * Carries a SerializedError through code that may throw IOException; the exception message is
     * the detailed message, or the short message when the detailed one is null.
     */
    public static class SerializedErrorException extends IOException {
        private static final long serialVersionUID = 1L;
        public SerializedError error;
        public SerializedErrorException(SerializedError error) {
            super(error.detailedMessage != null ? error.detailedMessage : error.message);
            this.error = error;
        }
    }

    public static class APIErrorException extends SerializedErrorException {
        private static final long serialVersionUID = 1L;
        public APIErrorException(APIError error) {
            super(error);
        }
    }

    public @Nullable Integer httpStatusCode;

    public @Nullable Map<String, String> headers;

    public APIError() {}

    public APIError(String type, String message) {
        this.errorType = type;
        this.message = message;
        this.detailedMessage = message;
    }

    public APIError(String type, String message, int httpStatusCode) {
        this(type, message);
        this.httpStatusCode = httpStatusCode;
    }

    public APIError(Throwable t, boolean storeStack, boolean storeForeignStack, boolean storeLogTail) {
        super(t, storeStack, storeForeignStack, storeLogTail);
        // Only the status code is taken from the wrapped error; its headers are not copied.
        if (t instanceof APIErrorException && ((APIErrorException)t).error instanceof APIError) {
            this.httpStatusCode = ((APIError)((APIErrorException)t).error).httpStatusCode;
        }
    }

    public APIError(Throwable t, boolean storeStack) {
        this(t, storeStack, true, true);
    }

    public APIError(Throwable t) {
        this(t, true, true, true);
    }

    public void unicizeStack() {
        // The return value is not kept, so any effect lands on this error's own stackTrace list.
        StackUnicizer.unicizeStackTrace(this.stackTrace);
    }

    @Override
    public APIError withCode(InfoMessage.MessageCode code) {
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }
}
