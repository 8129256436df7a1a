package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Thrown when a call of the public API has an invalid argument; carries an error code.
 */
public class APIIllegalArgumentException extends IllegalArgumentException implements ICodedException {

    private static final long serialVersionUID = 1L;

    private final InfoMessage.MessageCode code;

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
