/*
 * Carries an optional message code besides the IOException message and cause; withCode sets it and
 * returns this same exception, so the call can be chained onto the constructor in a throw
 * expression.
 */
package com.daltetra.dip.transactions.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;

import java.io.IOException;

/**
 * A commit did not go through; nothing of it was written.
 */
public class TransactionFailedException extends IOException implements ICodedException {
    private static final long serialVersionUID = 1L;

    /**
     * Null unless withCode was called; getCode returns it as is.
     */
    private InfoMessage.MessageCode code;

    public TransactionFailedException(String message) {
        super(message);
    }

    public TransactionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionFailedException withCode(InfoMessage.MessageCode code) {
        this.code = code;
        return this;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
