package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

import java.io.IOException;

/**
 * Failure to read or write a data store (database, file system, index...). The code is optional.
 */
public class DataStoreIOException extends IOException implements ICodedException {

    private static final long serialVersionUID = 1L;

    private InfoMessage.MessageCode code;

    public DataStoreIOException(String message) {
        super(message);
    }

    public DataStoreIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataStoreIOException withCode(InfoMessage.MessageCode code) {
        this.code = code;
        return this;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
