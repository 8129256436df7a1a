/*
 * Holds the filtering fields shared by every audit target type. Both filters default to ALL, so a
 * target accepts every message until a mode other than ALL is set.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Set;

/**
 * The JSON "type" value selects the concrete subclass, one of LOG4J, EVENT_SERVER, KAFKA or FS_LIKE.
 */
@UIModel
@PolyJSON({
    @Mapping(value=Log4JTargetSettings.class, type="LOG4J"),
    @Mapping(value=EventServerTargetSettings.class, type="EVENT_SERVER"),
    @Mapping(value=KafkaTargetSettings.class, type="KAFKA"),
    @Mapping(value=FsLikeTargetSettings.class, type="FS_LIKE")
})
public abstract class AuditTrailTargetSettings {
    public TopicsFiltering topicsFiltering = TopicsFiltering.ALL;
    // The dispatcher reads this set only when the topic mode is not ALL; an empty set then matches
    // nothing.
    public Set<String> topics = new HashSet<>();
    public RoutingKeyFiltering routingKeysFiltering = RoutingKeyFiltering.ALL;
    public Set<String> routingKeys = new HashSet<>();
}
