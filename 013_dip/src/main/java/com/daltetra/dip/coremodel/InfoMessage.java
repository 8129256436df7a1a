/*
 * Models diagnostic messages, each with a severity, a fatal flag, a code, a title and details,
 * plus an optional source position, context and link, and an InfoMessages collection that gathers
 * them. Messages are built from a MessageCode, which supplies the code and title, or from plain
 * title strings, and the display text in message is derived once in the constructor. Each
 * InfoMessages mutator changes the public messages set and then calls summarize, so the public
 * flags and maxSeverity match the set. Messages live in a HashSet, so messages equal under equals
 * collapse into one entry and iteration order is unspecified.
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
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.http.HttpStatus;

@UIModel
public class InfoMessage {
    /**
     * Fatal is not a level of its own: a fatal message is ERROR with isFatal set. logLevel maps
     * each level to a log4j level, and SUCCESS and INFO both map to INFO.
     */
    public static enum Severity {
        SUCCESS(Level.INFO),
        INFO(Level.INFO),
        WARNING(Level.WARN),
        ERROR(Level.ERROR);

        public final Level logLevel;

        Severity(Level logLevel) {
            this.logLevel = logLevel;
        }
    }

    @UIModel
    public static class InfoMessages {
        /**
         * Public and mutable; code that edits this set directly must call summarize afterwards, or
         * the flags below go stale.
         */
        public Set<InfoMessage> messages = new HashSet<>();

        /**
         * Null only while the set is empty; otherwise summarize sets it to the highest level
         * present.
         */
        @Nullable
        public Severity maxSeverity;
        public boolean anyMessage;
        public boolean success;
        public boolean warning;
        public boolean error;
        public boolean fatal;

        public boolean isEmpty() {
            return messages.isEmpty();
        }

        /**
         * Matches by code string, so messages built from titles alone (null code) are never
         * removed. Every match goes, not just the first, and the flags are recomputed at the end.
         */
        public void removeCode(MessageCode code) {
            Iterator<InfoMessage> it = messages.iterator();
            while (it.hasNext()) {
                InfoMessage im = it.next();
                if (im.code != null && code.getCode().equals(im.code)) it.remove();
            }
            summarize();
        }

        /**
         * Each message is rebuilt from its severity, fatal flag, warning severity and code, using
         * the code object when one was given and the title and code strings otherwise, so message
         * is recomputed from the new details. Example: prefix "Step 1: " with title "Bad config"
         * and details "x" gives "Bad config: Step 1: x". Collecting into a new set merges messages
         * that become equal.
         */
        public void prefixMessageDetails(String prefix) {
            messages = messages.stream()
                .map(infoMessage -> {
                    String newDetails = prefix + infoMessage.details;
                    if (infoMessage.codeAsObject == null) {
                        return new InfoMessage(infoMessage.severity, infoMessage.isFatal, infoMessage.warningSeverity,
                            infoMessage.title, infoMessage.code, newDetails);
                    }
                    return new InfoMessage(infoMessage.severity, infoMessage.isFatal, infoMessage.warningSeverity,
                        infoMessage.codeAsObject, newDetails);
                }).collect(Collectors.toSet());
        }

        /**
         * Always rebuilds through the title-and-code-string constructor, so the rebuilt messages
         * hold no code object and asCodedException on them falls back to ERR_UNKNOWN.
         */
        public void prefixMessageTitles(String prefix) {
            messages = messages.stream()
                .map(infoMessage -> {
                    String newTitle = prefix + infoMessage.title;
                    return new InfoMessage(infoMessage.severity, infoMessage.isFatal, infoMessage.warningSeverity,
                            newTitle, infoMessage.code, infoMessage.details);
                }).collect(Collectors.toSet());
        }

        public void addCodePositionToDetails() {
            messages = messages.stream()
                .map(infoMessage -> {
                    String newDetails = String.format("%s (line %s, column %s: \"%s\")", infoMessage.details, infoMessage.line, infoMessage.column, infoMessage.context);
                    if (infoMessage.codeAsObject == null) {
                        return new InfoMessage(infoMessage.severity, infoMessage.isFatal, infoMessage.warningSeverity,
                            infoMessage.title, infoMessage.code, newDetails);
                    }
                    return new InfoMessage(infoMessage.severity, infoMessage.isFatal, infoMessage.warningSeverity,
                        infoMessage.codeAsObject, newDetails);
                }).collect(Collectors.toSet());
        }

        /**
         * Works on a JSON deep copy, so this collection is left unchanged and only the copy loses
         * the code.
         */
        public InfoMessages withoutCode(MessageCode code) {
            InfoMessages ret = JSON.deepCopy(this);
            ret.removeCode(code);
            return ret;
        }

        /**
         * All the with* builders below add to this collection, resummarize, and return this for
         * chaining; they do not copy it.
         */
        public InfoMessages withSuccess(MessageCode code, String details) {
            messages.add(success(code, details));
            summarize();
            return this;
        }

        public InfoMessages withInfo(MessageCode code, String details) {
            messages.add(info(code, details));
            summarize();
            return this;
        }

        public InfoMessages withWarning(MessageCode code, String details) {
            messages.add(warning(code, details));
            summarize();
            return this;
        }

        public InfoMessages withWarning(MessageCode code, @Nullable InfoMessageWarningSeverity warningSeverity, String details) {
            messages.add(warning(code, warningSeverity, details));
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
         * Always non-fatal. adminDetails is kept apart from the user-facing message text.
         */
        public InfoMessages withError(MessageCode code,  @Nonnull String details, @Nullable String adminDetails) {
            messages.add(new InfoMessage(Severity.ERROR, false, code, details, adminDetails));
            summarize();
            return this;
        }

        /**
         * The V variants run String.format before building the message, so a bad pattern or
         * mismatched arguments throw IllegalFormatException and nothing is added.
         */
        public InfoMessages withErrorV(MessageCode code, @PrintFormat String details, Object... args) {
            messages.add(error(code, String.format(details, args)));
            summarize();
            return this;
        }

        /**
         * Adds an ERROR with isFatal set, so both error and fatal become true after summarizing.
         */
        public InfoMessages withFatal(MessageCode code, String details) {
            messages.add(fatal(code, details));
            summarize();
            return this;
        }

        public InfoMessages withFatalV(MessageCode code, @PrintFormat String details, Object... args) {
            messages.add(fatal(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withSuccessV(MessageCode code, @PrintFormat String details, Object... args) {
            messages.add(success(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withWarningV(MessageCode code, @PrintFormat String details, Object... args) {
            messages.add(warning(code, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withWarningV(MessageCode code, @Nullable InfoMessageWarningSeverity warningSeverity, @PrintFormat String details, Object... args) {
            messages.add(warning(code, warningSeverity, String.format(details, args)));
            summarize();
            return this;
        }

        public InfoMessages withInfoV(MessageCode code, @PrintFormat String details, Object... args) {
            messages.add(info(code, String.format(details, args)));
            summarize();
            return this;
        }

        /**
         * Returns null when none is fatal. With several fatal messages, which one comes back
         * depends on HashSet iteration order.
         */
        public InfoMessage firstFatal() {
            return InfoMessage.firstFatal(messages);
        }

        public boolean anyFatal() {
            return InfoMessage.anyFatal(messages);
        }

        /**
         * Priority is ERROR, then WARNING, then SUCCESS, then INFO. Example: INFO plus SUCCESS
         * gives SUCCESS; INFO alone gives INFO; an empty set gives null, and every flag is false.
         * Fatal messages also count as ERROR.
         */
        public void summarize() {
            this.anyMessage = !messages.isEmpty();
            this.fatal = anyFatal();
            this.error = InfoMessage.hasAnyOfSeverity(messages, Severity.ERROR);
            this.success = InfoMessage.hasAnyOfSeverity(messages, Severity.SUCCESS);
            this.warning = InfoMessage.hasAnyOfSeverity(messages, Severity.WARNING);
            this.maxSeverity = null;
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
         * Null is ignored, but the summary is still recomputed. Messages equal to ones already
         * here are not added twice.
         */
        public void mergeFrom(@Nullable InfoMessages other) {
            if (other != null) {
                messages.addAll(other.messages);
            }
            summarize();
        }

        public InfoMessages withMessages(@Nullable InfoMessages other) {
            mergeFrom(other);
            return this;
        }

        public String report() {
            return report("; ");
        }

        /**
         * Each entry reads severity name, " : ", message, for example "ERROR : Bad config: missing
         * key; WARNING : Slow". Entries follow set iteration order.
         */
        public String report(String joinOn) {
            List<String> parts = Lists.newArrayList();
            for (InfoMessage message : messages) {
                parts.add(message.severity + " : " + message.message);
            }
            return Joiner.on(joinOn).join(parts);
        }
    }

    @UIModel
    public static enum InfoMessageWarningSeverity {
        CRITICAL,
        HIGH,
        MEDIUM,
        LOW
    }
    
    /**
     * The code-object factories take their code and title from codeObj, so a null codeObj fails
     * with a NullPointerException in the constructor.
     */
    public static InfoMessage warning(MessageCode codeObj, String details) {
        return warning(codeObj, null, details);
    }

    public static InfoMessage warning(MessageCode codeObj, @Nullable InfoMessageWarningSeverity warningSeverity, String details) {
        return new InfoMessage(Severity.WARNING, warningSeverity, codeObj, details);
    }

    /**
     * Goes through the three-argument constructor, which sets isFatal only for ERROR, so info and
     * success messages are never fatal.
     */
    public static InfoMessage info(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.INFO, codeObj, details);
    }

    public static InfoMessage success(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.SUCCESS, codeObj, details);
    }

    /**
     * Passes false explicitly, because the three-argument constructor would otherwise mark an
     * ERROR as fatal.
     */
    public static InfoMessage error(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.ERROR, false, codeObj, details);
    }

    public static InfoMessage errorV(MessageCode codeObj, @PrintFormat String format, Object... args) {
        return new InfoMessage(Severity.ERROR, false, codeObj, String.format(format, args));
    }

    public static InfoMessage fatal(MessageCode codeObj, String details) {
        return new InfoMessage(Severity.ERROR, true, codeObj, details);
    }

    public static InfoMessage fatalV(MessageCode codeObj, @PrintFormat String format, Object... args) {
        return new InfoMessage(Severity.ERROR, true, codeObj, String.format(format, args));
    }

    /** Legacy */
    public static InfoMessage info(String title, String details) {
        return new InfoMessage(Severity.INFO, title, details);
    }

    /** Legacy */
    public static InfoMessage warning(String title, String details) {
        return new InfoMessage(Severity.WARNING, title, details);
    }

    /** Legacy */
    public static InfoMessage warning(String title) {
        return new InfoMessage(Severity.WARNING, title, null);
    }

    public static InfoMessage warningV(MessageCode codeObj, @PrintFormat String format, Object... args) {
        return warningV(codeObj, null, format, args);
    }

    /**
     * Passes false for fatal explicitly; that only matters for ERROR, so here it simply takes the
     * fatal-flag overload.
     */
    public static InfoMessage warningV(MessageCode codeObj, @Nullable InfoMessageWarningSeverity warningSeverity, @PrintFormat String format, Object... args) {
        return new InfoMessage(Severity.WARNING, false, warningSeverity, codeObj, String.format(format, args));
    }

    /** Legacy */
    public static InfoMessage error(String title, String details) {
        return new InfoMessage(Severity.ERROR, false, title, details);
    }

    /** Legacy */
    public static InfoMessage error(String title) {
        return new InfoMessage(Severity.ERROR, false, title, null);
    }

    /** Legacy */
    public static InfoMessage fatal(String title, String details) {
        return new InfoMessage(Severity.ERROR, true, title, details);
    }

    /** Legacy */
    public static InfoMessage fatal(String title) {
        return new InfoMessage(Severity.ERROR, true, title, null);
    }

    /**
     * Checks severity ERROR together with isFatal, so a message whose isFatal is true at another
     * severity is not counted.
     */
    public static boolean anyFatal(Collection<InfoMessage> messages) {
        return firstFatal(messages) != null;
    }

    public static boolean hasAnyOfSeverity(Collection<? extends InfoMessage> messages, Severity severity) {
        for (InfoMessage message : messages) {
            if (message.severity == severity)
                return true;
        }
        return false;
    }

    /**
     * Linear scan that returns the first match in the collection's iteration order, or null when
     * there is none.
     */
    public static InfoMessage firstFatal(Collection<InfoMessage> messages) {
        for (InfoMessage message : messages) {
            if (message.severity == Severity.ERROR && message.isFatal)
                return message;
        }
        return null;
    }


    /**
     * Most fields are public so the object serializes directly; the final ones are fixed at
     * construction, which keeps message consistent with title and details.
     */
    public final Severity severity;
    public final boolean isFatal;
    public final String code;
    public final String title;
    public final String details;
    @Nullable
    public InfoMessageWarningSeverity warningSeverity;
    // some details only made available for admins
    @Nullable
    public transient String adminDetails; 
    /**
     * Derived from title and details by getMessage; changing either needs a new instance.
     */
    public final String message;
    public Integer line;
    public Integer column;
    public Integer lineTo;
    public String context;
    public String governLink;
    /**
     * Set only by the code-object constructors and null for title-built messages;
     * prefixMessageDetails, addCodePositionToDetails and asCodedException branch on it.
     */
    private final transient MessageCode codeAsObject;

    /**
     * An ERROR built here is fatal by default; use the explicit-flag overload for a non-fatal
     * error.
     */
    public InfoMessage(Severity severity, MessageCode codeObj, String details) {
        this(severity, severity == Severity.ERROR, null, codeObj, details);
    }

    public InfoMessage(Severity severity, @Nullable InfoMessageWarningSeverity warningSeverity, MessageCode codeObj, String details) {
        this(severity, severity == Severity.ERROR, warningSeverity, codeObj, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, MessageCode codeObj, String details) {
        this(severity, isFatal, null, codeObj, details);
    }

    /**
     * All code-object constructors end here; the title is read from codeObj, not passed in.
     */
    public InfoMessage(Severity severity, boolean isFatal, @Nullable InfoMessageWarningSeverity warningSeverity, MessageCode codeObj, String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        this.title = codeObj.getCodeTitle();
        this.code = codeObj.getCode();
        this.codeAsObject = codeObj;
        this.details = details;
        this.warningSeverity = warningSeverity;
        this.message = getMessage(this.title, this.details);
    }

    public InfoMessage(Severity severity, boolean isFatal, MessageCode codeObj, String details, @Nullable String adminDetails) {
        this(severity, isFatal, null, codeObj, details);
        this.adminDetails = adminDetails;
    }

    public InfoMessage(Severity severity, boolean isFatal, @Nullable InfoMessageWarningSeverity warningSeverity, MessageCode codeObj, String details, @Nullable String adminDetails) {
        this(severity, isFatal, warningSeverity, codeObj, details);
        this.adminDetails = adminDetails;
    }

    /** Legacy */
    public InfoMessage(Severity severity, String title, String details) {
        // Like its code-object counterpart, this makes ERROR fatal by default.
        this(severity, severity == Severity.ERROR, null, title, null, details);
    }

    /** Legacy */
    public InfoMessage(Severity severity, @Nullable InfoMessageWarningSeverity warningSeverity, String title, String details) {
        this(severity, severity == Severity.ERROR, warningSeverity, title, details);
    }
    
    
    /** Legacy */
    public InfoMessage(Severity severity, boolean isFatal, String title, String details) {
        this(severity, isFatal, null, title, null, details);
    }
    /** Legacy */
    public InfoMessage(Severity severity, boolean isFatal, @Nullable InfoMessageWarningSeverity warningSeverity, String title, String details) {
        this(severity, isFatal, warningSeverity, title, null, details);
    }

    /** Legacy */
    public InfoMessage(Severity severity, boolean isFatal, String title, String code, String details) {
        this(severity, isFatal, null, title, code, details);
    }
    /** Legacy */
    public InfoMessage(Severity severity, boolean isFatal, @Nullable InfoMessageWarningSeverity warningSeverity, String title, String code, String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        this.title = title;
        this.details = details;
        this.code = code;
        this.codeAsObject = null;
        this.warningSeverity = warningSeverity;
        this.message = getMessage(this.title, this.details);
    }


    /**
     * Blank details give the title alone; a null title with non-null details gives the details
     * alone; otherwise "title: details". Example: "Bad config" with "  " gives "Bad config", and
     * with "missing key" gives "Bad config: missing key".
     */
    private String getMessage(String title, String details) {
        if (title != null && StringUtils.isBlank(details)) return title;
        if (title == null && details != null) return details;
        return title + ": " + details;
    }

    /**
     * The position setters change this instance in place. These fields feed hashCode, so set them
     * before adding the message to an InfoMessages set.
     */
    public InfoMessage withPos(int line, int column) {
        this.line = line;
        this.column = column;
        return this;
    }

    /**
     * Sets line and lineTo but leaves column untouched.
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

    public InfoMessage withWarningSeverity(InfoMessageWarningSeverity warningSeverity) {
        this.warningSeverity = warningSeverity;
        return this;
    }

    /**
     * Messages without a code object map to ERR_UNKNOWN; the combined message text becomes the
     * exception text in both cases.
     */
    public CodedException asCodedException() {
        if (codeAsObject == null) {
            return new CodedException(GenericCodes.ERR_UNKNOWN, message);
        }
        return new CodedException(codeAsObject, message);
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
    

    public interface MessageCode {
        String getCode();
        
        String getCodeTitle();
        
        FixabilityCategory getFixability();
        
        /**
         * Codes that do not override this report HTTP 500.
         */
        default HttpStatus getHttpStatus() {
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
    }


    @UIModel
    public enum FixabilityCategory {
        USER_CONFIG, // something the user can fix in a project configuration
        USER_CONFIG_DATASET, // something the user can fix in a dataset configuration
        USER_CONFIG_FOLDER, // something the user can fix in a folder configuration
        USER_CONFIG_CONTAINER_MEMORY, // something related to containers memory that the user can fix in configuration
        USER_CONFIG_OR_BUILD, // something the user can fix either in dataset configuration or by building the input dataset
        USER_CONFIG_OR_ADMIN, // something the user can fix either in project configuration or DSS settings
        USER_FILL_CREDENTIALS, // something the user needs to do from above credential panel
        ADMIN_INSTALLATION,  // something the admin should do in general
        ADMIN_SETTINGS_SECURITY, // something the admin should do in administration>settings>security
        ADMIN_SETTINGS_CONNECTIONS, // something the admin should do in administration>settings>connections
        ADMIN_SETTINGS_CONTAINERS, // something the admin should do in administration>settings>containers
        ADMIN_SETTINGS_CODEENVS, // something the admin should do in administration>settings>code env
        ADMIN_SETTINGS_INTERNAL_CODEENVS, // something the admin should do in administration>settings>code env, for internal code envs only
        ADMIN_SETTINGS_PLUGINS, // something the admin should do in administration>settings>plugins
        ADMIN_SETTINGS_MISSING_PLUGIN, // something the admin should do in administration>settings>plugins because a required plugin is missing
        ADMIN_SETTINGS_BUSINESS_APPS, // something the admin can do in administration>settings>business apps
        ADMIN_SETTINGS_MISSING_BUSINESS_APP, // something the admin should do in administration>settings>business apps because a required business app is missing
        ADMIN_SETTINGS_USER_PROFILE, // something the admin should do in administration>settings>user_profiles
        ADMIN_SETTINGS_MISC,
        ADMIN_TROUBLESHOOTING, // something the admin must check from logs, available memory, disk space, etc.
        PROJECT_SECURITY, // something related to permissions on a project
        API_CALL, // something related to permission/validity of an API call
        READ_FUTURE_LOG,
        DATA,
        MISSING_APP, // something related to a project that is not attached to an app while one is expected
        GOVERNANCE_STATUS, // something related to project's status in Govern
        THIRD_PARTY_SYSTEM_CONNECTION,
        HADOOP_INTEGRATION, // something user needs to change in the Hadoop integration
        THIRD_PARTY_SYSTEM,
        IRRELEVANT,
        UNKNOWN;
    }

    public enum GenericCodes implements MessageCode {
        /**
         * Its code string is the enum name, "ERR_UNKNOWN", through getCode below.
         */
        ERR_UNKNOWN("An error happened", FixabilityCategory.IRRELEVANT)
        ;

        private final String title;
        private final FixabilityCategory fixability;

        private GenericCodes(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        public String getCode() {
            return name();
        }

        public String getCodeTitle() {
            return this.title;
        }
        
        public FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * Standard 17/31 combination over the same fields that equals compares, which keeps the two
     * consistent for HashSet storage.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 17;
        result = PRIME * result +
            Objects.hashCode(severity);
        result = PRIME * result +
            Objects.hashCode(warningSeverity);
        result = PRIME * result +
            Objects.hashCode(code);
        result = PRIME * result +
            Objects.hashCode(title);
        result = PRIME * result +
            Objects.hashCode(details);
        result = PRIME * result +
            Objects.hashCode(adminDetails);
        result = PRIME * result +
            Objects.hashCode(message);
        result = PRIME * result +
            Objects.hashCode(line);
        result = PRIME * result +
            Objects.hashCode(column);
        result = PRIME * result +
            Objects.hashCode(lineTo);
        result = PRIME * result +
            Objects.hashCode(context);
        result = PRIME * result +
            Objects.hashCode(governLink);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rather than a class check, so a subclass instance can compare equal to a
        // plain InfoMessage.
        if (!(o instanceof InfoMessage))
            return false;
        InfoMessage other = (InfoMessage) o;
        return Objects.equal(this.severity, other.severity) &&
            Objects.equal(this.warningSeverity, other.warningSeverity) &&
            Objects.equal(this.code, other.code) &&
            Objects.equal(this.title, other.title) &&
            Objects.equal(this.details, other.details) &&
            Objects.equal(this.adminDetails, other.adminDetails) &&
            Objects.equal(this.message, other.message) &&
            Objects.equal(this.line, other.line) &&
            Objects.equal(this.column, other.column) &&
            Objects.equal(this.lineTo, other.lineTo) &&
            Objects.equal(this.context, other.context) &&
            Objects.equal(this.governLink, other.governLink);
    }

}
