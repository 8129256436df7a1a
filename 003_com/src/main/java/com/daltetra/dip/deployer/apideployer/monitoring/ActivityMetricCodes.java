/*
 * Message codes for activity-metric info messages, each pairing a display title with a fixability
 * category. The prefix of each constant (INFO, WARN, ERR) matches its wording, but no separate
 * severity is stored here.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum ActivityMetricCodes implements InfoMessage.MessageCode {
    INFO_ACTIVITY_METRICS_NO_REQUESTS("No requests during the requested period", InfoMessage.FixabilityCategory.UNKNOWN),
    INFO_ACTIVITY_METRICS_NOT_ENABLED("Activity metrics monitoring not enabled for this infrastructure", InfoMessage.FixabilityCategory.USER_CONFIG),
    INFO_ACTIVITY_METRICS_NOT_SUPPORTED("Activity metrics monitoring not available for this type of infrastructure/scope", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_ACTIVITY_METRICS_NO_DATA("No activity metrics are recorded for this endpoint", InfoMessage.FixabilityCategory.DATA),
    ERR_ACTIVITY_METRICS_NO_FILE("No activity metrics file for this endpoint", InfoMessage.FixabilityCategory.DATA),

    ERR_ACTIVITY_METRICS_UNKNOWN("An error happened during the retrieval of the activity metrics", InfoMessage.FixabilityCategory.DATA),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    ActivityMetricCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's name, so renaming a constant changes the code returned
        // for it.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * Not one of the MessageCode overrides here; it returns the category set with each constant,
     * for example USER_CONFIG for the not-enabled case.
     */
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
