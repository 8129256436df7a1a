/*
 * Risk exposure summary for the UI and public API, made of top-level counts over agents, risks and
 * controls plus two flat lists. Agent rows describe each agent with its infrastructure, state,
 * tags, assessment and sign-off details. RiskExposure rows each carry an agentKey string with a
 * category, a risk, likelihood, impact, score and control counts.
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
     * The counts are plain fields set by whoever builds the overview; nothing in this class keeps
     * them in step with the lists or derives score from likelihood and impact.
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
        public KnownAgent.State state;
        public List<String> tags = new ArrayList<>();
        public boolean riskAssessed;
        public boolean canManageRisk;
        public boolean signedOff;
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
        public int totalControlCount;
        public int implementedControlCount;
    }
}
