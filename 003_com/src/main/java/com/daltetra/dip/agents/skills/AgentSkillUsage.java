/*
 * Carries a list of saved models in its agents field, exposed to the UI.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class AgentSkillUsage {
    public List<SavedModel> agents;
}
