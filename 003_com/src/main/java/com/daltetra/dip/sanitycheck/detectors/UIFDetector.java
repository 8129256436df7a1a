/*
 * Emits one critical warning when the impersonation service reports user isolation as not enabled,
 * unless that code is excluded; no other check is made.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.utils.DKULogger;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UIFDetector implements SanityCheckDetectorBase {

    /**
     * Field injection leaves this null until Spring wires the bean, and runAnalysis calls it
     * directly.
     */
    @Autowired
    private IImpersonationResolverService impersonationService;

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // The exclusion test comes first, so an excluded code also skips the impersonation query.
        if (!exclusionList.contains(Codes.WARN_SECURITY_UIF_NOT_ENABLED.getCode())) {
            logger.debug("check UIF enablement");
            if (!impersonationService.isEnabled()) {
                // The message is built directly with WARNING severity and CRITICAL warning level,
                // and its text is HTML containing a documentation link.
                messages.addMessage(new InfoMessage(
                        InfoMessage.Severity.WARNING,
                        InfoMessage.InfoMessageWarningSeverity.CRITICAL,
                        Codes.WARN_SECURITY_UIF_NOT_ENABLED,
                        "User Isolation is not enabled. See <a href=\"https://doc.daltetra.com/dss/12/user-isolation/index.html\" target=\"_blank\">the documentation</a> for more details."
                ));
            }
        }

        return messages;
    }

    /**
     * getCode returns the constant name, which is the string compared against the exclusion list.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_SECURITY_UIF_NOT_ENABLED("Security - User Isolation Framework (UIF) not enabled", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override public String getCode() {
            return name();
        }

        @Override public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    public static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.uifdetector");
}
