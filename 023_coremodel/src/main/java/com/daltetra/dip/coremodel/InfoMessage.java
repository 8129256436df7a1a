/*
 * Represents a user-facing diagnostic with a severity, a fatal flag, an optional code, a title,
 * details and a combined message string. InfoMessages collects these in a mutable set and keeps
 * boolean summary fields plus a maximum severity, which summarize recomputes after each mutator.
 * Codes come from MessageCode implementations, which supply the code string, title, fixability
 * category and HTTP status. A message built from a MessageCode keeps that object, so
 * asCodedException can reuse it. Position and context setters mutate a message and return it for
 * chaining.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.springframework.http.HttpStatus;

@UIModel
public class InfoMessage {
    @UIModel
    public static class InfoMessages{
        /**
         * Duplicates collapse through InfoMessage.equals and hashCode, so adding an identical
         * message a second time leaves the count unchanged.
         */
        public Set<InfoMessage> messages = new HashSet<>();
        /**
         * Null while the set is empty; otherwise the highest severity present, ranked ERROR,
         * WARNING, SUCCESS, INFO by summarize.
         */
        @Nullable
        public Severity maxSeverity;
        /**
         * These flags are derived values that are correct only after summarize; code that edits
         * messages directly must call it afterwards.
         */
        public boolean anyMessage;
        public boolean success;
        public boolean warning;
        public boolean error;
        public boolean fatal;

        public boolean isEmpty() {
            return messages.isEmpty();
        }

        /**
         * Matches on the code string, so messages built from a plain title with no code are never
         * removed. Iterator.remove avoids a ConcurrentModificationException during the loop.
         */
        public void removeCode(MessageCode code) {
            for (Iterator<InfoMessage> it = messages.iterator(); it.hasNext();) {
                InfoMessage im = it.next();
                if (im.code != null && code.getCode().equals(im.code)) {
                    it.remove();
                }
            }
            summarize();
        }

        /**
         * Fields are final, so each message is rebuilt. The constructor is chosen by whether a
         * code object exists, so asCodedException keeps the original code. For example, prefix
         * "Step 2: " with title "Load" and details "bad value" gives message "Load: Step 2: bad
         * value".
         */
        public void prefixMessageDetails(String prefix) {
            messages = messages.stream().map(m -> {
                String newDetails = prefix + m.details;
                if (m.codeAsObject == null) {
                    return new InfoMessage(m.severity, m.isFatal, m.title, m.code, newDetails);
                } else {
                    return new InfoMessage(m.severity, m.isFatal, m.codeAsObject, newDetails);
                }
            }).collect(Collectors.toSet());
        }

        /**
         * Rebuilds each message through the title-string constructor. For example, prefix "[job] "
         * turns title "Build failed" into "[job] Build failed", and the message is recomputed from
         * it.
         */
        public void prefixMessageTitles(String prefix) {
            messages = messages.stream().map(m -> {
                String newTitle = prefix + m.title;
                return new InfoMessage(m.severity, m.isFatal, newTitle, m.code, m.details);
            }).collect(Collectors.toSet());
        }

        public void addCodePositionToDetails() {
            messages = messages.stream().map(m -> {
                String newDetails = String.format("%s (line %s, column %s: \"%s\")", m.details, m.line, m.column, m.context);
                if (m.codeAsObject == null) {
                    return new InfoMessage(m.severity, m.isFatal, m.title, m.code, newDetails);
                } else {
                    return new InfoMessage(m.severity, m.isFatal, m.codeAsObject, newDetails);
                }
            }).collect(Collectors.toSet());
        }

        /**
         * Works on a deep copy, so this instance and its flags stay unchanged.
         */
        public InfoMessages withoutCode(MessageCode code) {
            InfoMessages ret = JSON.deepCopy(this);
            ret.removeCode(code);
            return ret;
        }

        /**
         * Each with* builder adds one message, recomputes the summary and returns this so calls
         * can be chained.
         */
        public InfoMessages withSuccess(MessageCode code, String details){
            messages.add(success(code, details));
            summarize();
            return this;
        }

        public InfoMessages withInfo(MessageCode code, String details) {
            messages.add(info(code, details));
            summarize();
            return this;
        }

        public InfoMessages withWarning(MessageCode code, String details){
            messages.add(warning(code, details));
            summarize();
            return this;
        }

        public void addMessage(InfoMessage message) {
            messages.add(message);
            summarize();
        }

        public InfoMessages withError(MessageCode code, String details) {
            messages.add(error(code, details));
            summarize();
            return this;
        }

        /**
         * @param details error message
         * @param adminDetails optional details, only relevant to be shown to an admin
         */
        public InfoMessages withError(MessageCode code, @Nonnull String details, @Nullable String adminDetails) {
            // adminDetails takes part in equals, so the same code and details with different
            // adminDetails stay as separate entries.
            messages.add(new InfoMessage(Severity.ERROR, false, code, details, adminDetails));
            summarize();
            return this;
        }

        /**
         * String.format runs before the add, so a bad format string throws and nothing is added.
         * For example, "Missing %s" with "col" gives details "Missing col".
         */
        public InfoMessages withErrorV(MessageCode code, String details, Object ... args) {
            messages.add(error(code,String.format(details, args)));
            summarize();
            return this;
        }

        /**
         * A fatal message has ERROR severity with isFatal true, so it also sets the error flag in
         * summarize.
         */
        public InfoMessages withFatal(MessageCode code, String details) {
            messages.add(fatal(code,details));
            summarize();
            return this;
        }

        public InfoMessages withFatalV(MessageCode code, String details, Object ... args) {
            messages.add(fatal(code,String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withSuccessV(MessageCode code, String details, Object ... args) {
            messages.add(success(code,String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withWarningV(MessageCode code, String details, Object ... args) {
            messages.add(warning(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withInfoV(MessageCode code, String details, Object ... args) {
            messages.add(info(code, String.format(details, args)));
            summarize();
            return this;
        }

        /**
         * Set iteration order is unspecified, so with several fatal messages any one of them may
         * be returned; null means none.
         */
        public InfoMessage firstFatal() {
            return InfoMessage.firstFatal(messages);
        }

        public boolean anyFatal() {
            return InfoMessage.anyFatal(messages);
        }

        /**
         * Every flag is recomputed from scratch, so the order in which messages were added does
         * not matter. For example, one WARNING and one SUCCESS give warning and success true and
         * maxSeverity WARNING.
         */
        public void summarize() {
            anyMessage = !messages.isEmpty();
            fatal = anyFatal();
            error = hasAnyOfSeverity(messages, Severity.ERROR);
            success = hasAnyOfSeverity(messages, Severity.SUCCESS);
            warning = hasAnyOfSeverity(messages, Severity.WARNING);
            // Reset first so that an empty set ends with a null maxSeverity.
            maxSeverity = null;
            if (error) {
                maxSeverity = Severity.ERROR;
            } else if (warning) {
                maxSeverity = Severity.WARNING;
            } else if (success) {
                maxSeverity = Severity.SUCCESS;
            } else if (anyMessage) {
                maxSeverity = Severity.INFO;
            }
        }

        /**
         * A null argument adds nothing but still refreshes the summary.
         */
        public void mergeFrom(@Nullable InfoMessages other) {
            if (other != null) {
                messages.addAll(other.messages);
            }
            summarize();
        }

        public InfoMessages withMessages(@Nullable InfoMessages other){
            mergeFrom(other);
            return this;
        }

        public String report(){
            return report("; ");
        }


        /**
         * Each part is "SEVERITY : message", joined in set iteration order; an empty set yields an
         * empty string.
         */
        public String report(String joinOn) {
            List<String> parts = Lists.newArrayList();
            for (InfoMessage message: messages) {
                parts.add(message.severity + " : " + message.message);
            }
            return Joiner.on(joinOn).join(parts);
        }
    }

    /** Some types of fixability that we track. */
    @UIModel
    public enum FixabilityCategory {
        USER_CONFIG,
        USER_CONFIG_DATASET,
        USER_CONFIG_FOLDER,
        USER_CONFIG_OR_BUILD, // eg the service is required for a job, but one can also disable it
        USER_CONFIG_OR_ADMIN, // eg check an authorization setting
        USER_FILL_CREDENTIALS, // a thirdparty credential is missing, or to be augmented with more credentials
        ADMIN_INSTALLATION,
        ADMIN_SETTINGS_SECURITY, // wrong login config
        ADMIN_SETTINGS_CONNECTIONS,
        ADMIN_SETTINGS_CONTAINERS,
        ADMIN_SETTINGS_CODEENVS, // wrong installation of a codeenv
        ADMIN_SETTINGS_INTERNAL_CODEENVS,
        ADMIN_SETTINGS_PLUGINS,
        ADMIN_SETTINGS_MISSING_PLUGIN, // plugin uninstalled or never installed, but triggers error
        ADMIN_SETTINGS_USER_PROFILE,
        ADMIN_SETTINGS_MISC, //any misc settings
        ADMIN_TROUBLESHOOTING, // to be fixed by diagnosis and contacting support
        PROJECT_SECURITY, // wrong connection permission or preset permission setting at project level
        API_CALL, //error in an API call
        READ_FUTURE_LOG,
        DATA, // issues in data which might need to be fixed at the source or by advanced cleaning ops
        MISSING_APP, // non existing app in an app instance (or app not declared)
        GOVERNANCE_STATUS, // eg missing approval
        THIRD_PARTY_SYSTEM_CONNECTION,
        HADOOP_INTEGRATION,
        THIRD_PARTY_SYSTEM,
        IRRELEVANT, //no fixable action actually
        UNKNOWN
    }

    /**
     * Implementers supply the stable code string, the human title and a fixability category. The
     * HTTP status is 500 unless overridden.
     */
    public interface MessageCode {
        String getCode();

        String getCodeTitle();

        FixabilityCategory getFixability();

        default HttpStatus getHttpStatus() {
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
    }
    /**
     * The code is the constant's name, so ERR_UNKNOWN reports the code "ERR_UNKNOWN".
     * asCodedException uses it when a message has no code object.
     */
    public enum GenericCodes implements MessageCode {
        ERR_UNKNOWN("An error happened", FixabilityCategory.IRRELEVANT);

        private final String title;
        private final FixabilityCategory fixability;

        GenericCodes(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        @Override
        public FixabilityCategory getFixability() {
            return this.fixability;
        }
    }

    /**
     * Maps each severity to a log4j level. SUCCESS and INFO both log at INFO.
     */
    public enum Severity{
        SUCCESS(Level.INFO), INFO(Level.INFO), WARNING(Level.WARN), ERROR(Level.ERROR);

        public final Level logLevel;

        private Severity(Level logLevel) {
            this.logLevel = logLevel;
        }
    }

    /**
     * These go through the three-argument constructor, which sets isFatal only for ERROR, so
     * warning, info and success messages are never fatal.
     */
    public static InfoMessage warning(MessageCode codeObj, String details){
        return new InfoMessage(Severity.WARNING, codeObj, details);
    }

    public static InfoMessage info(MessageCode codeObj, String details){
        return new InfoMessage(Severity.INFO, codeObj, details);
    }

    public static InfoMessage success(MessageCode codeObj, String details){
        return new InfoMessage(Severity.SUCCESS, codeObj, details);
    }

    /**
     * Passes false explicitly, so unlike the three-argument constructor with ERROR this error is
     * not fatal.
     */
    public static InfoMessage error(MessageCode codeObj, String details){
        return new InfoMessage(Severity.ERROR, false, codeObj, details);
    }

    public static InfoMessage errorV(MessageCode codeObj, String format, Object ... args){
        return new InfoMessage(Severity.ERROR, false, codeObj, String.format(format, args));
    }

    public static InfoMessage fatal(MessageCode codeObj, String details){
        return new InfoMessage(Severity.ERROR, true, codeObj, details);
    }

    public static InfoMessage fatalV(MessageCode codeObj, String format, Object ... args){
        return new InfoMessage(Severity.ERROR, true, codeObj, String.format(format, args));
    }

    /**
     * code is null for messages built from a title alone.
     */
    public final Severity severity;
    public final boolean isFatal;
    public final String code;
    public final String title;
    public final String details;
    @Nullable
    public transient String adminDetails;
    /**
     * Computed once in the constructor from title and details, so changing either needs a new
     * instance.
     */
    public final String message;
    /**
     * These position fields are mutable yet included in hashCode. Set them before adding the
     * message to a hash set, or it can no longer be found there.
     */
    public Integer line;
    public Integer column;
    public Integer lineTo;
    public String context;
    public String governLink;

    /**
     * Null for messages built from a string title; the prefix and position rebuilders rely on that
     * to pick a constructor.
     */
    private final transient MessageCode codeAsObject;

    /**
     * ERROR severity implies fatal here. new InfoMessage(ERROR, code, d) is fatal, whereas the
     * error(code, d) factory is not.
     */
    public InfoMessage(Severity severity, MessageCode codeObj, String details) {
        this(severity, severity == Severity.ERROR, codeObj , details);
    }

    public InfoMessage(Severity severity, boolean isFatal, MessageCode codeObj , String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        // codeObj must be non-null because it is dereferenced at once.
        this.title = codeObj.getCodeTitle();
        this.code = codeObj.getCode();
        this.codeAsObject = codeObj;
        this.details = details;
        message = getMessage(title, this.details);
    }

    public InfoMessage(Severity severity, boolean isFatal, MessageCode codeObj , String details, @Nullable String adminDetails) {
        this(severity, isFatal, codeObj , details);
        this.adminDetails = adminDetails;
    }

    /**
     * Same rule as the code-based form: ERROR severity makes the message fatal.
     */
    public InfoMessage(Severity severity, String title, String details) {
        this(severity, severity == Severity.ERROR, title, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, String title, String details) {
        this(severity, isFatal, title, null, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, String title, String code, String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        this.title = title;
        this.details = details;
        this.code = code;
        this.codeAsObject = null;
        message = getMessage(this.title, this.details);
    }


    public static InfoMessage info(String title, String details) {
        return new InfoMessage(Severity.INFO, title, details);
    }

    public static InfoMessage warning(String title, String details) {
        return new InfoMessage(Severity.WARNING, title, details);
    }

    /** caution : only use if there's 100% real possibility of no details */
    public static InfoMessage warning(String title) {
        // With null details the message is just the title, because StringUtils.isBlank treats null
        // as blank.
        return new InfoMessage(Severity.WARNING, title, null);
    }

    public static InfoMessage warningV(MessageCode codeObj, String format, Object ... args){
        return new InfoMessage(Severity.WARNING, false, codeObj, String.format(format, args));
    }

    public static InfoMessage error(String title, String details) {
        return new InfoMessage(Severity.ERROR, false, title, details);
    }

    /** caution : only use if there's 100% real possibility of no details */
    public static InfoMessage error(String title) {
        return new InfoMessage(Severity.ERROR, false, title, null);
    }

    public static InfoMessage fatal(String title, String details) {
        return new InfoMessage(Severity.ERROR, true, title, details);
    }

    public static InfoMessage fatal(String title) {
        return new InfoMessage(Severity.ERROR, true, title, null);
    }

    /**
     * True exactly when firstFatal finds a message with ERROR severity and isFatal set.
     */
    public static boolean anyFatal(Collection<InfoMessage> messages) {
        return firstFatal(messages) != null;
    }

    public static boolean hasAnyOfSeverity(Collection<? extends InfoMessage> messages, Severity severity) {
        for (InfoMessage message: messages) {
            if (message.severity == severity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both conditions are required, so an isFatal flag on a non-ERROR message is ignored.
     */
    public static InfoMessage firstFatal(Collection<InfoMessage> messages) {
        for (InfoMessage message: messages) {
            if (message.severity == Severity.ERROR && message.isFatal)
                return message;
        }
        return null;
    }

    /**
     * Cases: title "T" with blank details gives "T"; a null title with details "D" gives "D";
     * otherwise the result is "T: D", with null parts printed as "null".
     */
    private String getMessage(String title, String details) {
        if (title != null && StringUtils.isBlank(details)) {
            return title;
        } else if (title == null && details != null) {
            return details;
        } else {
            return title + ": " + details;
        }
    }

    /**
     * Mutates this instance and returns it for chaining; lineTo is left untouched.
     */
    public InfoMessage withPos(int line, int column) {
        this.line = line;
        this.column = column;
        return this;
    }

    /**
     * The start of the range is stored in line, the same field withPos uses.
     */
    public InfoMessage withLineRange(int lineFrom, int lineTo) {
        this.line = lineFrom;
        this.lineTo = lineTo;
        return this;
    }

    public InfoMessage withCodeContext(String context) {
        this.context = context;
        return this;
    }

    public InfoMessage withGovernLink(String governLink) {
        this.governLink = governLink;
        return this;
    }

    /**
     * Without a code object the exception falls back to ERR_UNKNOWN. Either way the combined
     * message, title plus details, becomes its text.
     */
    public CodedException asCodedException() {
        if (codeAsObject == null) {
            return new CodedException(GenericCodes.ERR_UNKNOWN, message);
        } else {
            return new CodedException(codeAsObject, message);
        }
    }

    @VisibleForTesting
    public Severity getSeverity() {
        return severity;
    }

    @VisibleForTesting
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

    /**
     * Combines the same fields that equals compares, starting at 17 and multiplying by 31 for
     * each, so equal messages always hash alike.
     */
    @Override
    public int hashCode() {
        int h = 17;
        h = 31 * h + Objects.hashCode(this.severity);
        h = 31 * h + Objects.hashCode(this.code);
        h = 31 * h + Objects.hashCode(this.title);
        h = 31 * h + Objects.hashCode(this.details);
        h = 31 * h + Objects.hashCode(this.adminDetails);
        h = 31 * h + Objects.hashCode(this.message);
        h = 31 * h + Objects.hashCode(this.line);
        h = 31 * h + Objects.hashCode(this.column);
        h = 31 * h + Objects.hashCode(this.lineTo);
        h = 31 * h + Objects.hashCode(this.context);
        h = 31 * h + Objects.hashCode(this.governLink);
        return h;
    }

    /**
     * Fields are compared null-safely through Guava Objects.equal; any non-InfoMessage, including
     * null, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InfoMessage)) return false;
        InfoMessage other = (InfoMessage) o;
        return Objects.equal(this.severity, other.severity)
            && Objects.equal(this.code, other.code)
            && Objects.equal(this.title, other.title)
            && Objects.equal(this.details, other.details)
            && Objects.equal(this.adminDetails, other.adminDetails)
            && Objects.equal(this.message, other.message)
            && Objects.equal(this.line, other.line)
            && Objects.equal(this.column, other.column)
            && Objects.equal(this.lineTo, other.lineTo)
            && Objects.equal(this.context, other.context)
            && Objects.equal(this.governLink, other.governLink);
    }
}
