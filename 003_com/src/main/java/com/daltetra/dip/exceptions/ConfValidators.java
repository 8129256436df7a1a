/*
 * Static argument checks for configuration values; each returns silently when the value is
 * acceptable and otherwise throws a coded exception with the caller's message code and a message
 * built from argName.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.google.gson.JsonElement;

import org.apache.commons.lang.StringUtils;

public class ConfValidators {

    public static void checkNotNull(Object o, InfoMessage.MessageCode code, String argName) throws CodedException {
        if (o == null) {
            throw new CodedException(code, argName+" should not be null");
        }
    }

    /**
     * Rejects both a missing element and an explicit JSON null, since a parsed field can hold
     * either.
     */
    public static void checkNotJsonNull(JsonElement o, InfoMessage.MessageCode code, String argName) throws CodedException {
        if (o == null || o.isJsonNull()) {
            throw new CodedException(code, argName+" should not be null");
        }
    }

    /**
     * Blank means null, empty or whitespace only, so " " fails just like "".
     */
    public static void checkNotBlank(String s, InfoMessage.MessageCode code, String argName) throws CodedException {
        if (StringUtils.isBlank(s)) {
            throw new CodedException(code, argName+" should not be left blank");
        }
    }

    /**
     * Same check as checkNotBlank but throws unchecked, so callers need not declare
     * CodedException.
     */
    public static void checkNotBlankRuntime(String s, InfoMessage.MessageCode code, String argName) {
        if (StringUtils.isBlank(s)) {
            throw new CodedRuntimeException(code, argName+" should not be left blank");
        }
    }

    /**
     * Compares through doubleValue, so 0.5 passes while 0 and -1 fail; null fails too.
     */
    public static void checkStrictlyPositive(Number n, InfoMessage.MessageCode code, String argName) throws CodedException {
        if (n == null || n.doubleValue() <= 0) {
            throw new CodedException(code, argName+" should be strictly positive");
        }
    }
}
