/*
 * Turns a Throwable into a flat, serializable error record: type, message, the message with its
 * causes in plain and HTML form, optional stack text and parsed frames, log tail, debugging hint,
 * and a message code with its title and fixability. The constructor first rewrites some low-level
 * exceptions into an internal-error wrapper and sets codes from disk-space and open-file
 * IOException messages. It then fills the fields and appends foreign frames. Last, it walks the
 * cause chain so that coded causes decide the final code. storeStack and fillStack can also be
 * called alone to add a stack to an existing record.
 */
package com.daltetra.common.server;

import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.InfoMessage;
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

@UIModel
public class SerializedError {

    public String errorType;
    public String message;
    public String detailedMessage;
    public String detailedMessageHTML;
    public String stackTraceStr;

    /**
     * Parsed frames of the whole cause chain, with CausedBy marker entries between them. It stays
     * empty unless storeStack ran or foreign frames were present.
     */
    public List<StackTraceElt> stackTrace = new ArrayList<>();
    public SmartLogTail logTail;

    public ExceptionWithDebuggingHint.DebuggingHint debuggingHint;
    public String additionalInformationToLog;

    public String code;
    public String title;
    public InfoMessage.FixabilityCategory fixability;

    public Object payload;

    public SerializedError() {

    }

    public SerializedError(Throwable t, boolean storeStack) {
        // Matched on the exact class name string, so subclasses do not count. It leads to wrapping
        // only when its cause is an AssertionError.
        boolean isNestedException = "org.springframework.web.util.NestedServletException".equals(t.getClass().getCanonicalName());
        if (t instanceof NullPointerException || t instanceof IndexOutOfBoundsException
                || t instanceof AssertionError
                || (isNestedException && t.getCause() instanceof AssertionError)
                ) {
            // After wrapping, errorType and message describe the wrapper. The original is kept as
            // its cause and still shows in detailedMessage and the stack.
            t = new DSSInternalErrorException("Internal error", t);
        }
        // A code set here can be replaced later by one found in the cause chain.
        if (t instanceof IOException && t.getMessage() != null) {
            String message = t.getMessage();
            if (message.contains("No space left on device")) {
                this.withCode(MiscCodes.ERR_MISC_ENOSPC);
            } else if (message.contains("Too many open files")) {
                this.withCode(MiscCodes.ERR_MISC_EOPENF);
            }
        }

        this.errorType = t.getClass().getName();
        this.message = t.getMessage();
        this.detailedMessage = ExceptionUtils.getMessageWithCauses(t);
        this.detailedMessageHTML = ExceptionUtils.getMessageWithCausesHTML(t);

        if (storeStack) {
            storeStack(t);
        }
        if (t instanceof ExceptionWithDebuggingHint) {
            this.debuggingHint = ((ExceptionWithDebuggingHint)t).getDebuggingHint();
        }
        if (t instanceof ExceptionWithLogTail) {
            this.logTail = ((ExceptionWithLogTail)t).getLogTail();

        }
        if (t instanceof ExceptionWithForeignStackTrace) {
            List<StackTraceElt> foreignStackTrace = ((ExceptionWithForeignStackTrace) t).getForeignStackTrace();
            // Foreign frames come after the Java frames, first a marker element and then each
            // frame. Only frames with non-blank foreign text are added to stackTraceStr, which
            // starts from empty if storeStack did not run.
            if (!foreignStackTrace.isEmpty()) {
                stackTrace.add(new StackTraceElt("CausedBy", "foreign code", 0));
                for (StackTraceElt elt : foreignStackTrace) {
                    String eltLine = elt.getForeignRepr();
                    if (StringUtils.isNotBlank(eltLine)) {
                        stackTraceStr = StringUtils.defaultIfBlank(stackTraceStr, "") + eltLine + "\n";
                    }
                    stackTrace.add(elt);
                }
            }
        }

        // Every coded throwable with a non-null code calls withCode, so the last one down the
        // chain wins: an outer code A with a cause coded B ends with B.
        Throwable cur = t;
        do {
            if (cur instanceof ICodedException) {
                ICodedException ie = (ICodedException) cur;
                InfoMessage.MessageCode ieCode = ie.getCode();
                if (ieCode != null) {
                    this.withCode(ieCode);
                }
            }
            cur = cur.getCause();
        } while (cur != null);
    }

    public void storeStack(Throwable t) {
        stackTraceStr=org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
        fillStack(this, t);
    }

    /**
     * Copies code, title and fixability from the message code and returns this so calls can chain.
     */
    public SerializedError withCode(InfoMessage.MessageCode code) {
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }

    /**
     * For each throwable in the cause chain, adds its frames as class.method with file and line,
     * then a CausedBy entry naming the next cause. getMessage is guarded, and an AssertionError
     * thrown from it falls back to toString.
     */
    public static void fillStack(SerializedError ret, Throwable t) {
        Throwable cur = t;
        while(cur != null){
            for(StackTraceElement nativeElt : cur.getStackTrace()){
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = nativeElt.getFileName();
                parsed.line = nativeElt.getLineNumber();
                parsed.function = nativeElt.getClassName() + "."+ nativeElt.getMethodName();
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
}
