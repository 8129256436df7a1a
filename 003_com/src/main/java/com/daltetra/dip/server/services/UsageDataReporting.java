package com.daltetra.dip.server.services;

/**
 * The settings of usage data reporting: whether usage data is reported, and how it is tied to the
 * instance.
 */
public class UsageDataReporting {
    public enum UsageDataReportingMode {
        DEFAULT,
        OPEN_ONLY,
        NO
    }

    public enum UsageDataReportingPrivacyMode {
        LINK
    }
}
