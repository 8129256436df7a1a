/*
 * Storage contract for retrievable knowledge, reusing standard DAO operations with save throwing
 * IOException.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface RetrievableKnowledgeDAO extends IStandardDAO<RetrievableKnowledge> {
    @Override
    void save(RetrievableKnowledge rk) throws IOException;
}
