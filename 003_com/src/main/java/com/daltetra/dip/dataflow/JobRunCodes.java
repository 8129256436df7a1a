/*
 * Defines message codes for job run problems, to be used wherever an InfoMessage.MessageCode is
 * expected. Each constant carries a title and a fixability category. getCode() returns the
 * constant's own name, so renaming a constant changes the code string exposed to consumers. The
 * four ERR constants have readable titles, while the nine WARN constants all use "N/A" as their
 * title. Every constant is marked FixabilityCategory.IRRELEVANT.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.InfoMessage;

public enum JobRunCodes implements InfoMessage.MessageCode {
    ERR_JOB_INPUT_DATASET_NOT_READY_NO_TABLE("Input dataset is not ready (table does not exist)", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_JOB_INPUT_DATASET_NOT_READY_NO_FILES("Input dataset is not ready (no files found)", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_JOB_INPUT_DATASET_NOT_READY_OTHER("Input dataset is not ready", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_JOB_INPUT_DATASET_NOT_READY_ERROR("Failed accessing input dataset", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_QUEUED_CLOUD("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_QUEUED_SELF_MANAGED("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_K8S_QUOTA_EXCEEDED_CLOUD("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_K8S_QUOTA_EXCEEDED_SELF_MANAGED("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_K8S_POD_PENDING_CLOUD("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_K8S_POD_PENDING_SELF_MANAGED("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_K8S_CONTAINERSTARTING_CLOUD("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_K8S_CONTAINERSTARTING_SELF_MANAGED("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_WAITING_CONTAINERIZED_EXECUTION_IMAGE_BUILDING("N/A", InfoMessage.FixabilityCategory.IRRELEVANT),

    /**
     * The lone semicolon ends the constant list, so new constants can go above it with a trailing
     * comma.
     */
    ;

    JobRunCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    @Override
    public String getCode() {
        return this.name();
    }

    @Override
    public String getCodeTitle() {
		return title;
	}

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
