/*
 * Models a diagnostic message with a severity, an optional code, a title, details, an optional
 * source position and code context, plus a set-based collection that keeps summary flags about its
 * contents. Messages are built through the static factories or the two constructors, which both
 * derive the combined message text once. Position and context are then attached with the chainable
 * with-methods. InfoMessages holds messages in a HashSet, so equal messages collapse, and each of
 * its mutating methods calls summarize to refresh the flags and the maximum severity. A message
 * built from a MessageCode can be turned into a CodedException carrying that code.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@UIModel
public class InfoMessage {
    // Generic codes : only to be used to easily give code for generic messages,
    // should be avoid otherwise

    public static interface MessageCode {
        /**
         * Implementations supply the code string stored in InfoMessage.code, the title used as
         * InfoMessage.title, and the fixability category that goes with the code.
         */
        String getCode();

        String getCodeTitle();

        FixabilityCategory getFixability();
    }

    /**
     * Catch-all codes; ERR_UNKNOWN is also the code asCodedException uses for messages built
     * without a MessageCode.
     */
    public enum GenericCodes implements MessageCode {
        // system only errors
        ERR_UNKNOWN("An error happened", FixabilityCategory.IRRELEVANT)
        ;

        private final String title;
        private final FixabilityCategory fixability;

        GenericCodes(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code is the constant's name, so ERR_UNKNOWN yields the code "ERR_UNKNOWN".
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * summarize ranks these as ERROR above WARNING above SUCCESS above INFO, which is not their
     * declaration order.
     */
    public static enum Severity {SUCCESS, INFO, WARNING, ERROR};

    public final Severity severity;
    /**
     * A short unique code for this message, to be able to recognize it and
     * display custom strings
     */
    public final String code;
    /** A short string representing this message */
    public final String title;
    /** A (usually optional) longer text with more details */
    public final String details;
    /** A message representing this message, concatenation of the other fields */
    public final String message;

    /**
     * Boxed so they stay null until withPos or withLineRange sets them; they take part in equals
     * and hashCode.
     */
    public Integer line, column, lineTo;

    /** A bloc of code to show the context of the message */
    public String context;

    public static InfoMessage warning(MessageCode code, String details) {
        return new InfoMessage(Severity.WARNING, code, details);
    }

    public static InfoMessage info(MessageCode code, String details) {
        return new InfoMessage(Severity.INFO, code, details);
    }

    public static InfoMessage success(MessageCode code, String details) {
        return new InfoMessage(Severity.SUCCESS, code, details);
    }

    public static InfoMessage fatal(MessageCode code, String details) {
        return new InfoMessage(Severity.ERROR, code, details);
    }

    /**
     * Formats details with String.format before building an ERROR message, so a format string that
     * does not match args throws an IllegalFormatException here.
     */
    public static InfoMessage fatalV(MessageCode code, String format, Object...args) {
        return new InfoMessage(Severity.ERROR, code, String.format(format, args));
    }

    /**
     * The title-only overloads leave code and the code object null, so removeCode never matches
     * these messages and asCodedException falls back to ERR_UNKNOWN.
     */
    public static InfoMessage warning(String title, String details) {
        return new InfoMessage(Severity.WARNING, title, details);
    }

    public static InfoMessage warning(String title) {
        return new InfoMessage(Severity.WARNING, title, null);
    }

    public static InfoMessage fatal(String title, String details) {
        return new InfoMessage(Severity.ERROR, title, details);
    }

    public static InfoMessage fatal(String title) {
        return new InfoMessage(Severity.ERROR, title, null);
    }

    public static boolean anyFatal(Collection<InfoMessage> messages) {
        return hasAnyOfSeverity(messages, Severity.ERROR);
    }

    /**
     * Linear scan comparing enum values by reference; an empty collection gives false, and a null
     * element throws NullPointerException.
     */
    public static boolean hasAnyOfSeverity(Collection<? extends InfoMessage> messages, Severity severity) {
        for (InfoMessage message : messages) {
            if (message.severity == severity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first ERROR in the collection's iteration order, or null when there is none; for
     * a HashSet that order is not insertion order.
     */
    public static InfoMessage firstFatal(Collection<InfoMessage> messages) {
        for (InfoMessage message : messages) {
            if (message.severity == Severity.ERROR) {
                return message;
            }
        }
        return null;
    }

    /**
     * Kept only to rebuild a CodedException with the original code object; being transient it is
     * skipped by Java serialization, and a message restored that way has it null.
     */
    private final transient MessageCode codeAsObject;

    /**
     * The code object must be non-null because its title and code are read at once. The text is
     * the title alone when details is null, the details alone when the title is null, otherwise
     * "title: details"; title "Bad input" with details "x" gives "Bad input: x".
     */
    public InfoMessage(Severity severity, MessageCode codeObj, String details) {
        this.severity = severity;
        this.title = codeObj.getCodeTitle();
        this.code = codeObj.getCode();
        this.codeAsObject = codeObj;
        this.details = details;
        if (title != null && details == null) {
            message = title;
        } else if (title == null && details != null) {
            message = details;
        } else {
            // Also reached when both are null, which gives the text "null: null".
            message = title + ": " + details;
        }
    }

    /**
     * Same text derivation as the MessageCode constructor but with no code, so such messages are
     * told apart only by severity, text, position and context.
     */
    public InfoMessage(Severity severity, String title, String details) {
        this.severity = severity;
        this.title = title;
        this.details = details;
        this.code = null;
        this.codeAsObject = null;
        if (title != null && details == null) {
            message = title;
        } else if (title == null && details != null) {
            message = details;
        } else {
            message = title + ": " + details;
        }
    }

    /**
     * Mutates and returns this; lineTo is left untouched, and calling this after withLineRange
     * overwrites the start line. Position fields feed hashCode, so set them before the message
     * goes into an InfoMessages set, or the set may no longer find it.
     */
    public InfoMessage withPos(int line, int column) {
        this.line = line;
        this.column = column;
        return this;
    }

    /**
     * Sets the start line and lineTo but leaves column as it was.
     */
    public InfoMessage withLineRange(int lineFrom, int lineTo) {
        this.line = lineFrom;
        this.lineTo = lineTo;
        return this;
    }

    /** Adds a bloc of code to show the context of the message */
    public InfoMessage withCodeContext(String context) {
        this.context = context;
        return this;
    }

    /**
     * Passes the combined message text, not only details, together with the stored code object, or
     * ERR_UNKNOWN when the message was built from a plain title.
     */
    public CodedException asCodedException() {
        if (codeAsObject == null) {
            return new CodedException(GenericCodes.ERR_UNKNOWN, message);
        } else {
            return new CodedException(codeAsObject, message);
        }
    }

    @Override
    public String toString() {
        return message;
    }

    /**
     * The set and the flags are public, so the flags stay correct only while every change goes
     * through these methods or is followed by a call to summarize.
     */
    public static class InfoMessages {
        /**
         * Equal messages collapse: adding the same warning code and details twice keeps a single
         * entry.
         */
        public Set<InfoMessage> messages = new HashSet<>();
        public Severity maxSeverity; // maximum severity if any. null when empty
        public boolean anyMessage;
        public boolean success;
        public boolean warning;
        public boolean error;
        /**
         * Matches by code string, so any MessageCode with the same code string removes the
         * message; messages without a code are always kept. A null argument throws only once a
         * coded message is reached.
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
         * Leaves this object unchanged by removing the code from a deep copy made through
         * JSON.deepCopy.
         */
        public InfoMessages withoutCode(MessageCode code) {
            InfoMessages ret = JSON.deepCopy(this);
            ret.removeCode(code);
            return ret;
        }
        public InfoMessages() {}

        public InfoMessages withSuccess(MessageCode code, String details) {
            messages.add(InfoMessage.success(code, details));
            summarize();
            return this;
        }
        public InfoMessages withInfo(MessageCode code, String details) {
            messages.add(InfoMessage.info(code, details));
            summarize();
            return this;
        }
        public InfoMessages withWarning(MessageCode code, String details) {
            messages.add(InfoMessage.warning(code, details));
            summarize();
            return this;
        }
        public void addMessage(InfoMessage message) {
            messages.add(message);
            summarize();
        }
        public InfoMessages withFatal(MessageCode code, String details) {
            messages.add(InfoMessage.fatal(code, details));
            summarize();
            return this;
        }
        /**
         * Same as withFatal after String.format(details, args), so details here is a format
         * string.
         */
        public InfoMessages withFatalV(MessageCode code, String details, Object... args) {
            messages.add(InfoMessage.fatal(code, String.format(details, args)));
            summarize();
            return this;
        }
        public InfoMessages withWarningV(MessageCode code, String details, Object... args) {
            messages.add(InfoMessage.warning(code, String.format(details, args)));
            summarize();
            return this;
        }
        public InfoMessage firstFatal() {
            return InfoMessage.firstFatal(messages);
        }

        /**
         * Recomputes every flag from scratch, with one scan per severity. A set holding one INFO
         * and one SUCCESS message gives anyMessage and success true and maxSeverity SUCCESS; an
         * empty set gives all flags false and a null maxSeverity.
         */
        public void summarize() {
            anyMessage = messages.size() > 0;
            error = InfoMessage.hasAnyOfSeverity(messages, Severity.ERROR);
            success = InfoMessage.hasAnyOfSeverity(messages, Severity.SUCCESS);
            warning = InfoMessage.hasAnyOfSeverity(messages, Severity.WARNING);
            maxSeverity = null;
            if (error) {
                maxSeverity = Severity.ERROR;
            } else if (warning) {
                maxSeverity = Severity.WARNING;
            } else if (success) {
                maxSeverity = Severity.SUCCESS;
            } else if (anyMessage) {
                // INFO is reached only when the set has messages but none of them is ERROR,
                // WARNING or SUCCESS.
                maxSeverity = Severity.INFO;
            }
        }

        /**
         * Union of both sets, so messages equal to ones already held are not added twice; other is
         * not changed.
         */
        public void mergeFrom(InfoMessages other) {
            messages.addAll(other.messages);
            summarize();
        }

        /**
         * Joins "SEVERITY : message" entries with "; ", for example "WARNING : Bad input: x; ERROR
         * : Failed". Entry order follows the HashSet and is not fixed, and an empty set gives an
         * empty string.
         */
        public String report() {
            List<String> parts = Lists.newArrayList();
            for(InfoMessage message : messages) {
                parts.add(message.severity + " : " + message.message);
            }
            return Joiner.on("; ").join(parts);
        }
    }

    /**
     * Combines every field except codeAsObject with the 17/31 scheme, null-safe through Guava's
     * Objects, covering the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        int h = 17;
        h = 31 * h + Objects.hashCode(this.severity);
        h = 31 * h + Objects.hashCode(this.code);
        h = 31 * h + Objects.hashCode(this.title);
        h = 31 * h + Objects.hashCode(this.details);
        h = 31 * h + Objects.hashCode(this.message);
        h = 31 * h + Objects.hashCode(this.line);
        h = 31 * h + Objects.hashCode(this.column);
        h = 31 * h + Objects.hashCode(this.lineTo);
        h = 31 * h + Objects.hashCode(this.context);
        return h;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; an instance of a subclass can compare equal when all nine
        // fields match.
        if (!(o instanceof InfoMessage)) {
            return false;
        }
        InfoMessage other = (InfoMessage) o;
        return Objects.equal(this.severity, other.severity)
             && Objects.equal(this.code, other.code)
             && Objects.equal(this.title, other.title)
             && Objects.equal(this.details, other.details)
             && Objects.equal(this.message, other.message)
             && Objects.equal(this.line, other.line)
             && Objects.equal(this.column, other.column)
             && Objects.equal(this.lineTo, other.lineTo)
             && Objects.equal(this.context, other.context);
    }

    /**
     * Each MessageCode carries one of these categories through getFixability.
     */
    @UIModel
    public enum FixabilityCategory {
        USER_CONFIG,
        USER_CONFIG_DATASET,
        USER_CONFIG_FOLDER,
        USER_CONFIG_OR_BUILD,
        USER_CONFIG_OR_ADMIN,

        ADMIN_INSTALLATION, // admin can fix by reinstalling, disk mount, disk permissions, etc
        ADMIN_SETTINGS_SECURITY,
        ADMIN_SETTINGS_CONNECTIONS,
        ADMIN_SETTINGS_CONTAINERS,
        ADMIN_SETTINGS_CODEENVS,
        ADMIN_SETTINGS_PLUGINS,
        ADMIN_SETTINGS_USER_PROFILE,
        ADMIN_SETTINGS_MISC,
        ADMIN_TROUBLESHOOTING, // requires Admin to troubleshoot with superuser backdoor / REPL

        PROJECT_SECURITY, // admin can transfer project ownership

        API_CALL, // user should take a look at its scripts (can be considered as USER but of a technical nature)

        READ_FUTURE_LOG, // admin may look into log that will be shown after user hit fix

        DATA, // not in the scope of DSS admin (probably requires changing the data or a BI tool config)

        THIRD_PARTY_SYSTEM_CONNECTION, // no fix for DSS admin, can try to contact->ALL support
        HADOOP_INTEGRATION, // check Hadoop Health Dashboard
        THIRD_PARTY_SYSTEM, // no fix possible -> ALL support right away

        IRRELEVANT,
        UNKNOWN;
    }
}
