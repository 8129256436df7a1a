/*
 * Holds global known-agent configuration: business KPIs, topic modeling families, model cost
 * currency (default "USD"), databricksDefaultCurrencyPerDbu (default 0.55), and a dynamic agent
 * fields switch with its JSON config. The list fields start empty, not null.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class KnownAgentsGlobalConfig {
    public List<BusinessKPI> businessKPIs = new ArrayList<>();
    public String modelCostCurrency = "USD";
    public double databricksDefaultCurrencyPerDbu = 0.55d;
    public boolean dynamicAgentFieldsEnabled;
    public String dynamicAgentFieldsConfigJson = "";
    public List<TopicModelingFamily> topicModelingFamilies = new ArrayList<>();
}
