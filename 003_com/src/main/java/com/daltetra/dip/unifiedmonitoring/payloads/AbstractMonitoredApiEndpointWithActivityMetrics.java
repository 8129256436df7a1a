/*
 * Polymorphic JSON base for API endpoints paired with activity metrics; the type tag
 * MANAGED_API_ENDPOINT or EXTERNAL_API_ENDPOINT picks the concrete subclass.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
        @Mapping(value = MonitoredManagedApiEndpointWithActivityMetrics.class, type = "MANAGED_API_ENDPOINT"),
        @Mapping(value = MonitoredExternalApiEndpointWithActivityMetrics.class, type = "EXTERNAL_API_ENDPOINT"),
})
public abstract class AbstractMonitoredApiEndpointWithActivityMetrics {

}
