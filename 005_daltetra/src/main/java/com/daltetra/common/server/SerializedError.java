/*
 * Turns a Throwable into a flat, serializable error record: type, messages plain and HTML, stack
 * entries, log tail, debugging hint, message code and payload. The constructor first swaps some
 * low-level exceptions for an internal-error wrapper and maps some disk and file-limit
 * IOExceptions to codes, then reads fields from the throwable, adds stacks as asked, and last
 * walks the cause chain so coded exceptions set the final code and payload. The stack list gets
 * entries from two sources, the Java cause chain from fillStack and a foreign stack, in that
 * order. getLoggable joins the message, stack text and log tail for logs.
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
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.transactions.git.jgit.JGitWrapper;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@UIModel
public class SerializedError {
    public String errorType;
    public String message;
    public String detailedMessage;
    public String detailedMessageHTML;

    /**
     * Plain-text stack; the foreign stack lines are appended after the Java stack when both are
     * stored.
     */
    public String stackTraceStr;
    /**
     * Structured stack: Java frames with CausedBy markers from fillStack, then, if present, a
     * "foreign code" marker followed by the foreign entries.
     */
    public List<StackTraceElt> stackTrace = new ArrayList<>();

    public SmartLogTail logTail;
    public ExceptionWithDebuggingHint.DebuggingHint debuggingHint;
    public String repositoryUrl; // Used for GitCodedException
    public String additionalInformationToLog;

    @UINullable
    public String code;
    @UINullable
    public String title;
    @UINullable
    public InfoMessage.FixabilityCategory fixability;

    /**
     * Taken from the last coded exception met in the cause chain, even when that one returns null.
     */
    public Object payload;

    /**
     * Transient, so Java serialization and Gson's default settings leave it out of the serialized
     * form.
     */
    public transient Throwable originalThrowable;

    public SerializedError() {
    }

    public SerializedError(Throwable t, boolean storeStack) {
        this(t, storeStack, true, true);
    }

    public SerializedError withRememberedOriginalThrowable(Throwable t) {
        this.originalThrowable = t;
        return this;
    }

    public SerializedError(Throwable t, boolean storeStack, boolean storeForeignStack, boolean storeLogTail) {
        // These are treated as internal errors: the reported type becomes
        // DSSInternalErrorException, with the original kept as its cause in the detailed message
        // and stack.
        if (t instanceof NullPointerException || t instanceof IndexOutOfBoundsException ||
                t instanceof AssertionError || (t instanceof ServletException && t.getCause() instanceof AssertionError)) {
            t = new DSSInternalErrorException("Internal error", t);
        }
        // Codes set here from the message text can still be overwritten by a coded exception found
        // later in the cause chain.
        if (t instanceof IOException) {
            String m = t.getMessage();
            if (m != null) {
                if (m.contains("No space left on device")) {
                    withCode(MiscCodes.ERR_MISC_ENOSPC);
                } else if (m.contains("Too many open files")) {
                    withCode(MiscCodes.ERR_MISC_EOPENF);
                }
            }
        }
        // Read after the possible wrapping, so for a NullPointerException the type is the
        // wrapper's class and the message "Internal error".
        errorType = t.getClass().getName();
        message = t.getMessage();
        this.detailedMessage = ExceptionUtils.getMessageWithCauses(t);
        this.detailedMessageHTML = ExceptionUtils.getMessageWithCausesHTML(t);

        if (storeStack) {
            storeStack(t);
        }
        if (t instanceof ExceptionWithDebuggingHint) {
            debuggingHint = ((ExceptionWithDebuggingHint) t).getDebuggingHint();
        }

        if (t instanceof ExceptionWithLogTail && storeLogTail) {
            logTail = ((ExceptionWithLogTail) t).getLogTail();
        }

        if (t instanceof SocketBlockLinkKernelException) {
            SocketBlockLinkKernelException socketBlockLinkKernelException = (SocketBlockLinkKernelException)t;
            this.title = socketBlockLinkKernelException.title;

            if (socketBlockLinkKernelException.error != null) {
                // For title "T", error type "E" and a null message this gives "T : E : ",
                // replacing the cause-chain detailed message.
                detailedMessage = title + " : " + StringUtils.defaultIfBlank(socketBlockLinkKernelException.error.errorType,"")
                + " : " + StringUtils.defaultIfBlank(socketBlockLinkKernelException.error.message,"");
            }
        }

        if (t instanceof JGitWrapper.GitCodedException) {
            JGitWrapper.GitCodedException gitCodedException = (JGitWrapper.GitCodedException)t;
            this.repositoryUrl = gitCodedException.repositoryUrl;
        }

        if (t instanceof ExceptionWithForeignStackTrace && storeForeignStack) {
            List<StackTraceElt> foreignStackTrace = ((ExceptionWithForeignStackTrace) t).getForeignStackTrace();
            if (!foreignStackTrace.isEmpty()) {
                // Marker entry so readers can tell where the Java stack ends and the foreign one
                // begins.
                stackTrace.add(new StackTraceElt("CausedBy", "foreign code", 0));
                for (StackTraceElt elt : foreignStackTrace) {
                    String eltLine = elt.getForeignRepr();
                    if (StringUtils.isNotBlank(eltLine)) {
                        // Blank foreign lines are left out of the text form but still added to the
                        // structured list.
                        stackTraceStr = StringUtils.defaultIfBlank(stackTraceStr, "") + eltLine + "\n";
                    }
                    stackTrace.add(elt);
                }
            }
        }
        Throwable cur = t;
        // Starts at the throwable itself and goes down the causes; each coded exception overwrites
        // code, title, fixability and payload, so the deepest coded one wins, while a null code
        // leaves the earlier code in place.
        do {
            if (cur instanceof ICodedException) {
                ICodedException ie = (ICodedException)cur;
                InfoMessage.MessageCode ieCode = ie.getCode();
                if (ieCode != null) {
                    withCode(ieCode);
                }
                payload = ie.getPayload();
            }
            cur = cur.getCause();
        } while (cur != null);
    }

    public void appendCause(Throwable t) {
        // Seeds the detailed fields from the short message when they were never set, as after the
        // no-argument constructor, so the cause is appended to something.
        if (this.detailedMessage == null) {
            this.detailedMessage = this.message;
        }
        if (this.detailedMessageHTML == null) {
            this.detailedMessageHTML = "<span><span class=\"err-msg\">" + StringEscapeUtils.escapeHtml(this.message) + "</span>";
        }
        this.detailedMessage = ExceptionUtils.appendCause(this.detailedMessage, t);
        this.detailedMessageHTML = ExceptionUtils.appendCause(this.detailedMessageHTML, t);

    }

    public void storeStack(Throwable t) {
        // Each call appends to stackTrace again, so calling it twice leaves duplicate entries in
        // the list.
        this.stackTraceStr = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
        fillStack(this, t);
    }

    public SerializedError withCode(InfoMessage.MessageCode code) {
        // Title and fixability always move with the code, so all three stay consistent.
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }

    /**
     * For A caused by B, the list gets A's frames, then a "CausedBy" entry reading "Cause: " plus
     * B's canonical class name and message, then B's frames; the walk stops at the first null
     * cause.
     */
    public static void fillStack(SerializedError ret, Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            for(StackTraceElement nativeElt : cur.getStackTrace()) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = nativeElt.getFileName();
                parsed.line = nativeElt.getLineNumber();
                // Each frame's function is the class name and method name joined by a dot; file
                // and line come straight from the frame.
                parsed.function = nativeElt.getClassName() + "." + nativeElt.getMethodName();
                ret.stackTrace.add(parsed);
            }
            cur = cur.getCause();
            if (cur != null) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = "CausedBy";
                String message;
                // getMessage() may throw AssertionError for some exception classes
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

    public String getLoggable() {
        ArrayList<String> parts = new ArrayList<>();
        // A null message is joined as the text "null", since String.join converts null elements.
        parts.add(message);
        if (stackTraceStr != null && !stackTraceStr.isEmpty()) {
            parts.add(stackTraceStr);
        }
        if (logTail != null && !logTail.lines.isEmpty()) {
            parts.add("Log tail:");
            parts.addAll(logTail.lines);
        }
        // For message "boom", stack text "s" and tail lines "a" and "b" this returns "boom\ns\nLog
        // tail:\na\nb".
        return String.join("\n", parts);
    }
}
