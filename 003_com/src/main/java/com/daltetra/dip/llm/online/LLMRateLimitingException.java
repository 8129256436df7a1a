/*
 * Unchecked exception for queries aborted because their TPM or RPM limits would require waiting
 * longer than the allowed delay.
 */
package com.daltetra.dip.llm.online;

public class LLMRateLimitingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LLMRateLimitingException(final String tpmOrRpm, final String maxTotalDelay) {
        super("This query is subject to " + tpmOrRpm + " limits that would require waiting for more than " + maxTotalDelay + ", aborting it.");
    }
}
