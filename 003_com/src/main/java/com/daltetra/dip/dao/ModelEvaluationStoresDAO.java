/*
 * Declares the persistence contract for model evaluation stores, adding a save operation to the
 * standard DAO.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.mec.ModelEvaluationStore;

import java.io.IOException;

public interface ModelEvaluationStoresDAO extends IStandardDAO<ModelEvaluationStore> {
	
	public void save(ModelEvaluationStore obj) throws IOException;
	
}
