/*
 * Collects sanity-check messages in an InfoMessages list and adds helpers for two kinds of entry.
 * The withTrustedHTMLV overloads fill a details pattern with HTML-escaped arguments and add a
 * plain InfoMessage. The ExtraInfo overloads add an InfoMessageWithExtraInfo that carries a
 * message plus a summary and a details string. Each shorter overload only fixes severity to
 * WARNING or leaves warning severity null, then delegates to the fullest overload, so within this
 * class addMessage is called from just two methods.
 */
package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessageWarningSeverity;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.util.Arrays;

/**
 * Standard format of info messages that can be used by sanity check detectors,
 * for adding fixed messages at the instance level
 *
 *
 */
public class SanityCheckInfoMessages extends InfoMessages {

    /**
     * Same as the fullest overload, with no warning severity.
     */
    public void withTrustedHTMLV(Severity severity,
                                 MessageCode code,
                                 String details, String... args) {
        this.withTrustedHTMLV(severity, code, null, details, args);
    }

    public void withTrustedHTMLV(Severity severity,
                                 MessageCode code, InfoMessageWarningSeverity warningSeverity,
                                 String details, String... args) {
        // Only the arguments are escaped. For details "Missing <b>%s</b>" and arg "a<b", the
        // content is "Missing <b>a&lt;b</b>". A literal percent sign in details must be written
        // %%, a %s with no matching arg throws, and a null arg is rejected by the escaper.
        String escapedContent = String.format(
                details,
                Arrays.stream(args)
                      .map(HtmlEscapers.htmlEscaper()::escape)
                      .toArray());
        // The escaped text becomes the message content; warningSeverity may be null, as the
        // shorter overloads pass it.
        addMessage(new InfoMessage(severity, warningSeverity, code, escapedContent));
    }

    /**
     * Shortcut that fixes severity to WARNING and leaves warning severity null.
     */
    public void withWarningTrustedHTMLV(MessageCode code,
                                        String details, String... args) {
        this.withTrustedHTMLV(Severity.WARNING, code, null, details, args);
    }

    public void withWarningTrustedHTMLV(MessageCode code, InfoMessageWarningSeverity warningSeverity,
                                        String details, String... args) {
        this.withTrustedHTMLV(Severity.WARNING, code, warningSeverity, details, args);
    }

    /**
     * Leaves warning severity null and delegates to the overload below.
     */
    public void withHTMLAndExtraInfo(Severity severity,
                                     MessageCode code,
                                     String message, String extraInfoSummary, String extraInfoDetails) {
        this.withHTMLAndExtraInfo(severity, code, null, message, extraInfoSummary, extraInfoDetails);
    }

    /**
     * Unlike withTrustedHTMLV, no format pattern is applied and no argument is escaped; message,
     * summary and details are stored as given.
     */
    public void withHTMLAndExtraInfo(Severity severity,
                                     MessageCode code, InfoMessageWarningSeverity warningSeverity,
                                     String message, String extraInfoSummary, String extraInfoDetails) {
        addMessage(new InfoMessageWithExtraInfo(severity, code, warningSeverity, message, extraInfoSummary, extraInfoDetails));
    }

    /**
     * WARNING shortcut for withHTMLAndExtraInfo with a null warning severity.
     */
    public void withWarningAndExtraInfo(MessageCode code, String message, String extraInfoSummary, String extraInfoDetails) {
        this.withHTMLAndExtraInfo(Severity.WARNING, code, null, message, extraInfoSummary, extraInfoDetails);
    }

    public void withWarningAndExtraInfo(MessageCode code, InfoMessageWarningSeverity warningSeverity,
                                     String message, String extraInfoSummary, String extraInfoDetails) {
        this.withHTMLAndExtraInfo(Severity.WARNING, code, warningSeverity, message, extraInfoSummary, extraInfoDetails);
    }

    /**
     * InfoMessage with two extra public, mutable strings, a summary and a details text, which the
     * constructors set once.
     */
    public static class InfoMessageWithExtraInfo extends InfoMessage {
        public String extraInfoSummary;
        public String extraInfoDetails;
        public InfoMessageWithExtraInfo(
                Severity severity,
                MessageCode codeObj,
                String message,
                String extraInfoSummary, String extraInfoDetails) {
            // Delegates with a null warning severity.
            this(severity, codeObj, null, message, extraInfoSummary, extraInfoDetails);
        }
        public InfoMessageWithExtraInfo(
                Severity severity,
                MessageCode codeObj, InfoMessageWarningSeverity warningSeverity,
                String message, String extraInfoSummary, String extraInfoDetails) {
            // The flag passed to super is derived from severity: true for ERROR and false for
            // WARNING or any other level.
            super(severity, severity == Severity.ERROR, warningSeverity, codeObj, message);
            this.extraInfoSummary = extraInfoSummary;
            this.extraInfoDetails = extraInfoDetails;
        }
        /**
         * Variant for a code given as a raw string together with a title, rather than as a
         * MessageCode.
         */
        public InfoMessageWithExtraInfo(
                Severity severity,
                String code,
                String title,
                String message,
                String extraInfoSummary, String extraInfoDetails) {
            this(severity, code, title, null, message, extraInfoSummary, extraInfoDetails);
        }
        public InfoMessageWithExtraInfo(
                Severity severity,
                String code,
                String title,
                InfoMessageWarningSeverity warningSeverity,
                String message,
                String extraInfoSummary, String extraInfoDetails) {
            // This super overload receives title before code, the reverse of this constructor's
            // parameter order.
            super(severity, severity == Severity.ERROR, warningSeverity, title, code, message);
            this.extraInfoSummary = extraInfoSummary;
            this.extraInfoDetails = extraInfoDetails;
        }
    }
}
