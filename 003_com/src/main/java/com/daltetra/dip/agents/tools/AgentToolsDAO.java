/*
 * Standard DAO for agent tools; save is redeclared to throw IOException.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface AgentToolsDAO extends IStandardDAO<AgentTool> {
    @Override
    void save(AgentTool obj) throws IOException;
}
