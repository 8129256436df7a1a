/*
 * IOException for a child process that ended, carrying an optional log tail, a debugging hint, a
 * message code and the exit code. The static factory chooses the wording from the return code and
 * the abort flag. When no return code is known, it wraps the original exception instead.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

public class ProcessDiedException extends IOException implements ExceptionWithLogTail, ExceptionWithDebuggingHint, ICodedException {
	
	private static final long serialVersionUID = 1L;
	
	private SmartLogTail logTail;
	private DebuggingHint debuggingHint;
	private InfoMessage.MessageCode code;
	private int exitCode;
	
	public ProcessDiedException(String message, SmartLogTail logTail, DebuggingHint hint, int exitCode) {
		super(message);
		this.logTail = logTail;
		this.debuggingHint = hint;
		this.exitCode = exitCode;
	}
	
	/**
	 * The exit code is not known here: getExitCode returns 0.
	 */
	public ProcessDiedException(String message, SmartLogTail logTail, DebuggingHint hint) {
		this(message, logTail, hint, 0);
	}

	/**
	 * Leaves the tail, hint and code null and the exit code at 0.
	 */
	public ProcessDiedException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public DebuggingHint getDebuggingHint() {
		return debuggingHint;
	}

	@Override
	public SmartLogTail getLogTail() {
		return logTail;
	}
	
	public InfoMessage.MessageCode getCode() {
		return code;
	}
	
	public ProcessDiedException withCode(InfoMessage.MessageCode code) {
		this.code = code;
		return this;
	}

    public int getExitCode() {
        return exitCode;
    }

    public static ProcessDiedException getExceptionOnProcessDeath(String description, Throwable origException,
            DebuggingHint debuggingHint, boolean manuallyAborted, Integer processReturnCode,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
		if (processReturnCode != null) {
			SmartLogTail tail = null;
			if (smartLogTailBuilder != null) {
				// The tail is fetched only when a return code is known and a builder was given.
				tail = smartLogTailBuilder.get();
			}
	
			// A manual abort takes precedence over every exit code and carries no tail or hint.
			if (manuallyAborted) {
				return new ProcessDiedException(description + " - manually aborted", null, null, processReturnCode);
			} else if (processReturnCode == 137) {
				return new ProcessDiedException(description + " (exit code: " + processReturnCode + ", killed - maybe out of memory ?)", tail, debuggingHint, processReturnCode);
			} else if (processReturnCode == 0) {
				return new ProcessDiedException(description + " - without error code", tail, debuggingHint, processReturnCode);
			} else {
				return new ProcessDiedException(description + " (exit code: " + processReturnCode + ")", tail, debuggingHint, processReturnCode);
			}
		} else {
			return new ProcessDiedException(description + " seems to have died", origException);
		}

	}
}
