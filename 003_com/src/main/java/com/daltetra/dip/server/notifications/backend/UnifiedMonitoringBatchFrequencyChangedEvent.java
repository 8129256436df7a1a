/*
 * Defines three change notifications for unified-monitoring batch intervals, grouped under an
 * abstract parent with no members of its own so code can accept any of them as one type. Each
 * nested subclass carries a single public int and returns its own constant from getName.
 */
package com.daltetra.dip.server.notifications.backend;

public abstract class UnifiedMonitoringBatchFrequencyChangedEvent extends BackendEvent {

    public static class UnifiedMonitoringProjectsBatchFrequencyChangedEvent extends UnifiedMonitoringBatchFrequencyChangedEvent {

        public static final String NAME = "unified-monitoring-projects-batch-frequency-modified";
        /**
         * Minutes, unlike the system-metrics event, which carries seconds. The field is public and
         * non-final, so it can be changed after construction.
         */
        public int projectsBatchFrequencyInMinutes;

        public UnifiedMonitoringProjectsBatchFrequencyChangedEvent(int projectsBatchFrequencyInMinutes) {
            this.projectsBatchFrequencyInMinutes = projectsBatchFrequencyInMinutes;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    public static class UnifiedMonitoringEndpointsBatchFrequencyChangedEvent extends UnifiedMonitoringBatchFrequencyChangedEvent {

        public static final String NAME = "unified-monitoring-endpoints-batch-frequency-modified";
        /**
         * Also minutes, matching the projects event.
         */
        public int endpointsBatchFrequencyInMinutes;

        public UnifiedMonitoringEndpointsBatchFrequencyChangedEvent(int endpointsBatchFrequencyInMinutes) {
            this.endpointsBatchFrequencyInMinutes = endpointsBatchFrequencyInMinutes;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    public static class UnifiedMonitoringSystemMetricsBatchFrequencyChangedEvent extends UnifiedMonitoringBatchFrequencyChangedEvent {

        public static final String NAME = "unified-monitoring-system-metrics-batch-frequency-modified";
        /**
         * Seconds, not minutes: a value of 60 here is one minute, while 60 in the other two events
         * means an hour.
         */
        public int systemMetricsBatchFrequencyInSeconds;

        public UnifiedMonitoringSystemMetricsBatchFrequencyChangedEvent(int systemMetricsBatchFrequencyInSeconds) {
            this.systemMetricsBatchFrequencyInSeconds = systemMetricsBatchFrequencyInSeconds;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }
}
