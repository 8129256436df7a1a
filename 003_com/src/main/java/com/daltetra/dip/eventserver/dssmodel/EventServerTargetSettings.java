/*
 * Holds public, mutable settings for one event-server target: which topics and routing keys to
 * accept, where to write (a streaming endpoint or a file-like connection path), and defaults for
 * partitioning and flushing.
 */
package com.daltetra.dip.eventserver.dssmodel;

import com.daltetra.dip.partitioning.TimeDimension;

import java.util.HashSet;
import java.util.Set;

public class EventServerTargetSettings {
    public enum TopicsFiltering {
        ALL,
        SELECTED
    }
    public TopicsFiltering topicsFiltering = TopicsFiltering.ALL;
    /**
     * Starts empty, alongside the ALL default.
     */
    public Set<String> topics = new HashSet<>();

    public enum RoutingKeyFiltering {
        ALL,
        SELECTED
    }
    public RoutingKeyFiltering routingKeysFiltering = RoutingKeyFiltering.ALL;
    public Set<String> routingKeys = new HashSet<>();

    public String requiredAuthKey;

    public enum TargetType {
        STREAMING_ENDPOINT,
        FILE_LIKE_CONNECTION_PATH
    }
    /**
     * Has no default, so it stays null until set.
     */
    public TargetType type;

    public String runAs;

    public String streamingEndpointProjectKey;
    public String streamingEndpointId;

    public String fileLikeConnectionName;
    public String fileLikePathWithinConnection;

    public TimeDimension.Period partitioningPeriod = TimeDimension.Period.DAY;

    /**
     * Defaults to 10,000,000; neither flush threshold is range-checked here.
     */
    public long flushEveryBytes = 10_000_000;
    public long flushEveryS = 900;

    /**
     * Both folder flags default to true.
     */
    public boolean folderByTopic = true;
    public boolean folderByRoutingKey = true;
}
