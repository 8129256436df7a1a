/*
 * Stored settings of a ServiceNow reporter: which channel to report through, incident title and
 * description, and values keyed by field id.
 */
package com.daltetra.dip.integrations.servicenow;

import com.daltetra.dip.integrations.IntegrationParams;

import java.util.HashMap;
import java.util.Map;

public class ServiceNowIntegrationParams implements IntegrationParams {
    public String channelId;
    public String title;
    public String description;

    /// Field id to value
    public Map<String, String> fieldValues = new HashMap<>();
}
