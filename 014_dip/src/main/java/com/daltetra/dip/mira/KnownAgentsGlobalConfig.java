/*
 * Holds the global settings for known agents as a model exported to the UI, with every list
 * starting empty rather than null and the cost currency defaulting to "USD".
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.MiraParamDesc;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class KnownAgentsGlobalConfig {
    public List<BusinessKPI> businessKPIs = new ArrayList<>();
    public String modelCostCurrency = "USD";
    public String timezone;
    @UINullable public String logFetchManagedDatasetConnectionName;
    public double databricksDefaultCurrencyPerDbu = 0.55;
    /**
     * The flush settings start at zero and the boolean flags start at false until they are set.
     */
    public long openTelemetryDefaultFlushIntervalMs;
    public long openTelemetryDefaultFlushBytes;
    public List<MiraParamDesc> agentDynamicFields = new ArrayList<>();
    public List<TopicModelingFamily> topicModelingFamilies = new ArrayList<>();
    public boolean conversationBusinessKPIUseCustomLLM;
    public String conversationBusinessKPIDefaultLLMId;
    public boolean aiAlertServicesDisabled;
    public boolean aiFactsEnabled;
}
