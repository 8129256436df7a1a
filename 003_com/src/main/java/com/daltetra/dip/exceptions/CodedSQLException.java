package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

import java.sql.SQLException;

public class CodedSQLException extends SQLException implements ICodedException {
    private static final long serialVersionUID = 1L;

    private final InfoMessage.MessageCode code;

    public CodedSQLException(final InfoMessage.MessageCode code, final String reason) {
        // The current ErrorContext text is prefixed to the reason, so the message carries the
        // context active when the exception is built.
        super(ErrorContext.format() + reason);
        this.code = code;
    }

    public CodedSQLException(final InfoMessage.MessageCode code, final String reason, final Throwable cause) {
        super(ErrorContext.format() + reason, cause);
        this.code = code;
    }

    /**
     * @param code error code
     * @param cause is not the cause of the returned exception; its message and
     *              its own cause are copied instead (to minimize stack trace pollution).
     */
    public static CodedSQLException fromSQLExceptionWithoutWrapping(final InfoMessage.MessageCode code, final SQLException cause) {
        // The message gets the ErrorContext prefix again. The SQLState and vendor code of the
        // given exception are not kept: the new one has a null SQLState and vendor code 0.
        var ret = new CodedSQLException(code, cause.getMessage());
        // Allowed because the reason-only constructor leaves the cause unset. If the given
        // exception has no cause, the cause becomes null.
        ret.initCause(cause.getCause());
        return ret;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return this.code;
    }
}
