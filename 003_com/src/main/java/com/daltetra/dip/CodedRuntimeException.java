package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Unchecked counterpart of CodedException: an exception that comes with an error code and an
 * optional payload.
 */
public class CodedRuntimeException extends RuntimeException implements ICodedException {

    private static final long serialVersionUID = 1L;

    public Object payload;
    public InfoMessage.MessageCode code;

    public CodedRuntimeException(InfoMessage.MessageCode code, String message) {
        // The current ErrorContext text is prefixed to the message, as for CodedException.
        super(ErrorContext.format() + message);
        this.code = code;
    }

    public CodedRuntimeException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(ErrorContext.format() + message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }

    @Override
    public Object getPayload() {
        return payload;
    }
}
