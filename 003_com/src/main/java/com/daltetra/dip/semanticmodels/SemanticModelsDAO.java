/*
 * Storage contract for semantic models, restating save from the standard DAO contract.
 */
package com.daltetra.dip.semanticmodels;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface SemanticModelsDAO extends IStandardDAO<SemanticModel> {
    @Override
    void save(SemanticModel semanticModel) throws IOException;
}
