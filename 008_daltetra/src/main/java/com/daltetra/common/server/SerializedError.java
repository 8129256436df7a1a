/*
 * Captures a Throwable as plain public fields that can be serialized: type, messages, optional
 * stack trace, log tail, debugging hint, payload, and an error code with title and fixability. The
 * constructor turns some low-level exceptions into DSSInternalErrorException, reads optional data
 * through the marker interfaces the throwable implements, and walks its cause chain for codes;
 * fillStack flattens the Java stack and its causes into stackTrace. getLoggable joins the message,
 * stack text and log tail into one string for logs.
 */
package com.daltetra.common.server;

import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.ExceptionWithDebuggingHint;
import com.daltetra.dip.exceptions.ExceptionWithForeignStackTrace;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** Contains an error in a serialized friendly format. */
@UIModel
public class SerializedError {
    public String errorType;
    public String message;
    public String detailedMessage;
    public String detailedMessageHTML;
    public String stackTraceStr;
    /**
     * Starts empty so fillStack and the foreign stack code can append without null checks; it
     * holds Java frames and "CausedBy" markers first, then any foreign frames.
     */
    public List<StackTraceElt> stackTrace = new ArrayList<>();
    public SmartLogTail logTail;
    public ExceptionWithDebuggingHint.DebuggingHint debuggingHint;
    public String additionalInformationToLog;
    public String code;
    public String title;
    public InfoMessage.FixabilityCategory fixability;
    public Object payload;

    /**
     * Leaves every field null except the empty stackTrace list.
     */
    public SerializedError() {

    }

    public SerializedError(Throwable t, boolean storeStack) {
        // Matched by class name, so no compile-time dependency on that Spring class is needed; its
        // AssertionError cause is wrapped like a direct one.
        boolean isNestedException = "org.springframework.web.util.NestedServletException".equals(t.getClass().getCanonicalName());
        // These types are treated as internal errors: the original becomes the cause, so errorType
        // and message below describe the wrapper while the cause chain keeps the original.
        if (t instanceof NullPointerException || t instanceof IndexOutOfBoundsException || t instanceof AssertionError || (isNestedException && t.getCause() instanceof AssertionError)) {
            t = new DSSInternalErrorException("Internal error", t);
        }
        // Disk-full and open-file-limit IOExceptions are recognized by message text; a code found
        // later in the cause chain overwrites this one.
        if (t instanceof IOException && t.getMessage() != null) {
            String message = t.getMessage();
            if (message.contains("No space left on device")) {
                withCode(MiscCodes.ERR_MISC_ENOSPC);
            } else if (message.contains("Too many open files")) {
                withCode(MiscCodes.ERR_MISC_EOPENF);
            }
        }
        errorType = t.getClass().getName();
        message = t.getMessage();
        detailedMessage = ExceptionUtils.getMessageWithCauses(t);
        detailedMessageHTML = ExceptionUtils.getMessageWithCausesHTML(t);

        if (storeStack) {
            storeStack(t);
        }

        if (t instanceof ExceptionWithDebuggingHint) {
            debuggingHint = ((ExceptionWithDebuggingHint) t).getDebuggingHint();
        }

        if (t instanceof ExceptionWithLogTail) {
            logTail = ((ExceptionWithLogTail) t).getLogTail();
        }

        // Foreign frames follow a single "CausedBy"/"foreign code" marker; their text lines are
        // appended to stackTraceStr after any Java stack, starting from an empty string when none
        // was stored.
        if (t instanceof ExceptionWithForeignStackTrace) {
            List<StackTraceElt> foreignStackTrace = ((ExceptionWithForeignStackTrace) t).getForeignStackTrace();
            if (!foreignStackTrace.isEmpty()) {
                stackTrace.add(new StackTraceElt("CausedBy", "foreign code", 0));

                for (StackTraceElt elt: foreignStackTrace) {
                    String eltLine = elt.getForeignRepr();
                    if (StringUtils.isNotBlank(eltLine)) {
                        stackTraceStr = StringUtils.defaultIfBlank(stackTraceStr, "") + eltLine + "\n";
                    }
                    stackTrace.add(elt);
                }
            }
        }

        if (t instanceof CodedException) {
            this.payload = ((CodedException) t).payload;
        }

        // Walks t and every cause; withCode overwrites, so the deepest throwable with a non-null
        // code wins. Example: t coded A with a cause coded B ends with code B.
        Throwable cur = t;
        do {
            if (cur instanceof ICodedException) {
                ICodedException ie = (ICodedException) cur;
                InfoMessage.MessageCode ieCode = ie.getCode();
                if (ieCode != null) {
                    withCode(ieCode);
                }
            }
            cur = cur.getCause();
        } while (cur != null);
    }

    public void storeStack(Throwable t) {
        // Keeps the full text trace and the parsed frames in step; the constructor calls it once
        // when storeStack is true, and a second call would append the frames again.
        stackTraceStr = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
        fillStack(this, t);
    }

    public SerializedError withCode(InfoMessage.MessageCode code) {
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }

    /**
     * For each throwable in the chain, adds its frames as class.method with file and line, then a
     * "CausedBy" entry naming the next cause. getMessage can throw AssertionError, so toString is
     * the fallback there.
     */
    public static void fillStack(SerializedError ret, Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            for (StackTraceElement nativeElt: cur.getStackTrace()) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = nativeElt.getFileName();
                parsed.line = nativeElt.getLineNumber();
                parsed.function = nativeElt.getClassName() + "." + nativeElt.getMethodName();
                ret.stackTrace.add(parsed);
            }
            cur = cur.getCause();
            if (cur != null) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = "CausedBy";
                String message;
                try {
                    message = cur.getMessage();
                } catch (AssertionError e) {
                    message = cur.toString();
                }
                parsed.function = "Cause: " + cur.getClass().getCanonicalName() + ": " + message;
                ret.stackTrace.add(parsed);
            }
        }
    }

    /**
     * Parts are joined with newlines: the message (printed as "null" when absent), then the stack
     * text if non-empty, then "Log tail:" and each tail line if there are any.
     */
    public String getLoggable() {
        ArrayList<String> parts = new ArrayList<>();
        parts.add(message);
        if (stackTraceStr != null && !stackTraceStr.isEmpty()) {
            parts.add(stackTraceStr);
        }
        if (logTail != null && !logTail.lines.isEmpty()) {
            parts.add("Log tail:");
            parts.addAll(logTail.lines);
        }
        return String.join("\n", parts);
    }
}
