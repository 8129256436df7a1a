/*
 * Holds a risk-exposure summary made of overview-wide counts, a list of agents and a flat list of
 * risk exposures. Exposures are not nested under agents; each one carries its own agentKey string,
 * and each agent has its own key string.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
@PartOfPublicAPI
public class MiraRiskExposureOverview {
    public int totalAgentCount;
    public int signedOffAgentCount;
    public int assessedAgentCount;
    public int highExposureAgentCount;
    public int infrastructureCount;
    public int mappedRiskCount;
    public int riskAssociationCount;
    public int totalControlCount;
    public int implementedControlCount;
    /**
     * Both lists start empty rather than null, so a newly constructed overview can be iterated
     * without null checks.
     */
    public List<Agent> agents = new ArrayList<>();
    public List<RiskExposure> riskExposures = new ArrayList<>();

    @UIModel
    @PartOfPublicAPI
    public static class Agent {
        public String key;
        public MiraInfraType infrastructureType;
        public String infrastructureName;
        public String infrastructureDisplayName;
        public String id;
        public String displayName;
        public boolean canManageRisk;
        public boolean signedOff;
        /**
         * A primitive long, so it reads 0 until set; nothing here ties its value to signedOff.
         */
        public long signedOffAt;
        public String signedOffBy;
    }

    @UIModel
    @PartOfPublicAPI
    public static class RiskExposure {
        public String agentKey;
        public String categoryId;
        public String categoryTitle;
        public String riskId;
        public String riskTitle;
        public int likelihood;
        public int impact;
        public int score;
        /**
         * Control counts for this one exposure, kept apart from the overview-wide
         * totalControlCount and implementedControlCount.
         */
        public int totalControlCount;
        public int implementedControlCount;
    }
}
