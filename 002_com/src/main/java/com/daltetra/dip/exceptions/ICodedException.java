package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

import javax.annotation.Nullable;

/**
 * Unified interface for exceptions that comes along an error code.
 * Along with an error code can come an arbitrary object: the payload
 */
public interface ICodedException {
    @Nullable
    InfoMessage.MessageCode getCode();
    /**
     * Defaults to no payload; implementations holding extra data override this.
     */
    @Nullable
    default Object getPayload() {return null;}
}
