package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

/**
 * An IOException that comes with an error code.
 */
public class CodedIOException extends IOException implements ICodedException {

    private static final long serialVersionUID = 1L;

    public Object payload;
    public InfoMessage.MessageCode code;

    public CodedIOException(InfoMessage.MessageCode code, String message) {
        // The current ErrorContext text is prefixed to the message, as for CodedException.
        super(ErrorContext.format() + message);
        this.code = code;
    }

    public CodedIOException(InfoMessage.MessageCode code, String message, Throwable cause) {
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
