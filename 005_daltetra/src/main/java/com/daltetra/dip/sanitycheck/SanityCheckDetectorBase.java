package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.List;
import java.util.Set;

/**
 * Interface representing a sanity check detector exposed as a spring bean
 *
 *
 */
public interface SanityCheckDetectorBase {

    /**
     * Codes raised by the sanity check framework itself rather than by a particular detector.
     */
    enum SanityCheckCode implements MessageCode {
        FATAL_DETECTOR_ANALYSIS_FAILURE      ("Detector analysis failure", FixabilityCategory.UNKNOWN );

        private final String title;
        private final FixabilityCategory fixability;
        SanityCheckCode(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code is the constant name, so renaming a constant changes the code stored with
            // its messages.
            return name();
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
     * Returns a list of info message's MessageCodes for which this detector may be triggered.
     * @return the list of MessageCodes which can be raised by this detector
     */
    List<MessageCode> getCodes();

    /**
     * Run the detection
     * @param owner user triggering the run
     * @param exclusionList list of files or dirs to be excluded from the run
     * @return detected info messages
     */

    SanityCheckInfoMessages runAnalysis(AuthCtx owner, Set<String> exclusionList);

    /**
     * Used when runAnalysis throws. getClass() is the implementing detector, so the message names
     * that class and gives the exception with its causes.
     */
    default InfoMessage createFatalMessage(Throwable e) {
        return InfoMessage.fatalV(SanityCheckCode.FATAL_DETECTOR_ANALYSIS_FAILURE,
                "Analysis failure for %s: %s.",
                getClass().getSimpleName(), ExceptionUtils.getMessageWithCauses(e));
    }
}
