/*
 * Exceptions implementing this expose a message code and, by default, no payload.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public interface ICodedException {
    InfoMessage.MessageCode getCode();
    default Object getPayload() {return null;}
}
