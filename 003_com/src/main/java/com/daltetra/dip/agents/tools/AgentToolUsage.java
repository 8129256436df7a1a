/*
 * UI model holding a list of saved models under the name agents.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class AgentToolUsage {
	public List<SavedModel> agents;
}
