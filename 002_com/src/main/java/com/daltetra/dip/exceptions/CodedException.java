/*
 * Checked exception carrying a message code and a public payload field. Every constructor prefixes
 * the message with ErrorContext.format().
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

public class CodedException extends Exception implements ICodedException{
	
	private static final long serialVersionUID = 1L;
	
	public Object payload;
	/**
	 * Left null by the constructors and set by callers directly.
	 */
	public InfoMessage.MessageCode code;
	
	public CodedException(InfoMessage.MessageCode code, String message) {
		super(ErrorContext.format() + message);
		this.code = code;
	}
	
	public CodedException(InfoMessage.MessageCode code, String message, Throwable cause) {
		super(ErrorContext.format() + message,cause);
		this.code = code;
	}

	/**
	 * Reuses the cause's message, so the result is the context prefix followed by that text.
	 */
	public CodedException(InfoMessage.MessageCode code, Throwable cause) {
		this(code,cause.getMessage(),cause);
	}

	public InfoMessage.MessageCode getCode() {
		return code;
	}

	public Object getPayload() {
		return payload;
	}
}
