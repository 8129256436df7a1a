package com.daltetra.dip.agents.skills;

import com.daltetra.dip.dao.IStandardDAO;

/**
 * DAO for AgentSkill objects.
 */
public interface AgentSkillsDAO extends IStandardDAO<AgentSkill> {
}
